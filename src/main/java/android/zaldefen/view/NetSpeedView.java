/*
 * Draws the current upload and download speeds, each as an icon followed by formatted text, on a
 * half-transparent background. reload computes fixed icon rectangles, text baselines and the
 * view's own size for a horizontal or vertical arrangement from dimension resources. onMeasure
 * reports that size, and onDraw paints from the precomputed values. The update methods store new
 * speeds, reformat the texts and call postInvalidate. Construction uses the vertical arrangement;
 * setOrientation recomputes everything and requests a new layout.
 */
package android.zaldefen.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.goscam.view.ViewsUtils;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.zaldefen.ulifeplus.R;

/**
 * 网速监测自定义视图
 */
public class NetSpeedView extends View {
	/**
	 * Values accepted by setOrientation; any value other than HORIZONTAL is laid out as VERTICAL.
	 */
	public final static int HORIZONTAL = 0, VERTICAL = 1;
	private int mOrientation = HORIZONTAL;
	private final static int TEXT_COLOR = 0xff2f9eda;

	private String mTextUpload = "", mTextDonwload = "";
	/**
	 * Text baselines computed in reload and read by drawContent.
	 */
	private float mXUpload, mYUpload, mXDonwload, mYDownload;
	private Bitmap mBmpUpload, mBmpDownload;
	private Rect mRectUpload, mRectDownload;

	private Paint mTxtPaint, mBmpPaint;
	/**
	 * Stays false until the first reload finishes, so the constructor's reload skips
	 * requestLayout.
	 */
	private boolean mInitialize = false;
	/**
	 * Raw speeds are kept so reload can rebuild the texts after an orientation change.
	 */
	private float mSpeedDownload = 0;
	private float mSpeedUpload = 0;
	private int mViewWidth = 0;
	private int mViewHeight = 0;

	public NetSpeedView(Context context) {
		this(context, null);
	}

	public NetSpeedView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetSpeedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@TargetApi(21)
	public NetSpeedView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attributeSet) {
		reload(context, attributeSet, VERTICAL);
	}

	/**
	 * Can run many times: paints, bitmaps and rectangles are created once and reused, while
	 * positions and size are recomputed on every call.
	 */
	protected void reload(Context context, AttributeSet attributeSet, int orientation) {
		mOrientation = orientation;
		// The alpha byte 0x80 makes the background about half transparent.
		setBackgroundColor(0x80333333);
		final Resources resources = context.getResources();
		final int _3dip = resources.getDimensionPixelSize(R.dimen._3dip);
		final int _6dip = resources.getDimensionPixelSize(R.dimen._6dip);
		final int _18dip = resources.getDimensionPixelSize(R.dimen._18dip);
		final int _24dip = resources.getDimensionPixelSize(R.dimen._24dip);
		final int _32dip = resources.getDimensionPixelSize(R.dimen._32dip);
		final int _60dip = resources.getDimensionPixelSize(R.dimen._60dip);

		final int iconWidth = _24dip, iconHeight = _24dip;
		final int textWidth = _60dip, textHeight = _32dip;
		final int offsetLeft = _3dip, offsetTop = _18dip;
		// paddingTop applies above and below the content; paddingLeft is zero, so only marginLeft
		// indents the upload icon.
		final int paddingLeft = 0, paddingTop = _6dip;
		final int marginLeft = paddingLeft + _6dip;

		if (mBmpPaint == null) {
			mBmpPaint = new Paint();
			mBmpPaint.setAntiAlias(true);
			mBmpPaint.setDither(true);
			mBmpPaint.setFilterBitmap(true);
		}

		if (mTxtPaint == null) {
			mTxtPaint = new Paint();
			mTxtPaint.setAntiAlias(true);
			mTxtPaint.setColor(TEXT_COLOR);
			mTxtPaint.setTextSize(resources.getDimensionPixelSize(R.dimen._14sp));
		}

		if (mBmpUpload == null) {
			// The cast requires these drawables to be bitmap drawables; any other drawable type
			// would throw ClassCastException here.
			mBmpUpload = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_menu_upload)).getBitmap();
		}

		if (mBmpDownload == null) {
			mBmpDownload = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_menu_download)).getBitmap();
		}

		if (mRectUpload == null) mRectUpload = new Rect();
		if (mRectDownload == null) mRectDownload = new Rect();

		switch (mOrientation) {
		// Horizontal puts both pairs in one row, with the download icon starting one text width
		// after the upload icon's right edge. The width is two icons plus two texts, and the
		// height is paddingTop twice plus the taller of icon and text.
		case HORIZONTAL:
			mRectUpload.left = paddingLeft + marginLeft;
			mRectUpload.top = paddingTop;
			mRectUpload.right = mRectUpload.left + iconWidth;
			mRectUpload.bottom = paddingTop + iconHeight;

			// Text is drawn _3dip right of its icon, on the baseline paddingTop + offsetTop.
			mXUpload = mRectUpload.right + offsetLeft;
			mYUpload = paddingTop + offsetTop;

			mRectDownload.left = mRectUpload.right + textWidth;
			mRectDownload.top = paddingTop;
			mRectDownload.right = mRectDownload.left + iconWidth;
			mRectDownload.bottom = paddingTop + iconHeight;

			mXDonwload = mRectDownload.right + offsetLeft;
			mYDownload = paddingTop + offsetTop;

			mViewWidth = paddingLeft + iconWidth * 2 + textWidth * 2;
			mViewHeight = paddingTop * 2 + Math.max(iconHeight, textHeight);
			break;
		// Vertical places the download pair directly below the upload pair, sharing its left edge.
		// With each _Ndip resource equal to N dip, the width is 24 + 60 = 84 and the height is 2 ×
		// 6 + 2 × max(24, 32) = 76.
		default:
			mRectUpload.left = paddingLeft + marginLeft;
			mRectUpload.top = paddingTop;
			mRectUpload.right = mRectUpload.left + iconWidth;
			mRectUpload.bottom = paddingTop + iconHeight;

			mXUpload = mRectUpload.right + offsetLeft;
			mYUpload = paddingTop + offsetTop;

			mRectDownload.left = mRectUpload.left;
			mRectDownload.top = mRectUpload.bottom;
			mRectDownload.right = mRectDownload.left + iconWidth;
			mRectDownload.bottom = mRectDownload.top + iconHeight;

			mXDonwload = mRectDownload.right + offsetLeft;
			mYDownload = mRectDownload.top + offsetTop;

			mViewWidth = paddingLeft + iconWidth + textWidth;
			mViewHeight = paddingTop * 2 + Math.max(iconHeight, textHeight) * 2;
			break;
		}

		mTextUpload = calc(mSpeedUpload);
		mTextDonwload = calc(mSpeedDownload);

		// Only later reloads request layout; onMeasure reads mViewWidth and mViewHeight, so a new
		// orientation needs a new measure pass.
		if (mInitialize) {
			requestLayout();
		}

		mInitialize = true;
	}

	public void setOrientation(final int orientation) {
		reload(getContext(), null, orientation);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Passes the precomputed size with the parent's specs to ViewsUtils.makeMeasureSpec, so
		// the size comes from reload rather than from the text.
		super.onMeasure(
				ViewsUtils.makeMeasureSpec(widthMeasureSpec, mViewWidth),
				ViewsUtils.makeMeasureSpec(heightMeasureSpec, mViewHeight));
	}

	/**
	 * Above 1024 the speed is divided by 1024 and shown with one decimal as "kb"; otherwise it is
	 * rounded to a whole "b". For example, 2048 gives "2.0 kb", 1536 gives "1.5 kb", and 1024
	 * stays "1024 b".
	 */
	private static String calc(float speed) {
		String text;
		if (speed > 1024) {
			speed /= 1024f;
			text = String.format("%.1f kb", speed);
		} else {
			text = String.format("%.0f b", speed);
		}

		return text;
	}

	public void updateUploadSpeed(final float speed) {
		mSpeedUpload = speed;
		mTextUpload = calc(mSpeedUpload);
		// postInvalidate may be called from any thread, so speed updates need not run on the UI
		// thread.
		postInvalidate();
	}

	public void updateDownloadSpeed(final float speed) {
		mSpeedDownload = speed;
		mTextDonwload = calc(mSpeedDownload);
		postInvalidate();
	}

	public void update(final float upload, final float download) {
		mSpeedUpload = upload;
		mSpeedDownload = download;
		mTextUpload = calc(mSpeedUpload);
		mTextDonwload = calc(mSpeedDownload);
		postInvalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		drawContent(canvas);
	}

	private void drawContent(final Canvas canvas) {
		// A null source rect draws the whole bitmap scaled into the target rectangle.
		canvas.drawBitmap(mBmpUpload, null, mRectUpload, mBmpPaint);
		canvas.drawText(mTextUpload, mXUpload, mYUpload, mTxtPaint);
		canvas.drawBitmap(mBmpDownload, null, mRectDownload, mBmpPaint);
		canvas.drawText(mTextDonwload, mXDonwload, mYDownload, mTxtPaint);
	}

}
