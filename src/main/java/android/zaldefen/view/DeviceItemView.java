/*
 * Inflates a device list item holding a snapshot image, an overlay image, name and id marquee
 * labels, a status label, an info label and a splitter, and sizes the item itself. init inflates
 * the layout and caches the child views and pixel sizes. onMeasure then derives the image box and
 * the item height from the measured width. Callers fill the item through the setters, which only
 * touch the cached children, and loadSnapshot fetches a thumbnail file through Glide. Visibility
 * toggles feed back into measuring, because hidden status and splitter rows are left out of the
 * height.
 */
package android.zaldefen.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.goscam.view.ViewsUtils;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.utils.ThumbSignature;

/**
 * 自定义列表布局
 */
public class DeviceItemView extends LinearLayout {
	/**
	 * These defaults are replaced in init by the pixel sizes of the dimension resources with the
	 * same names; only _3dip is read while measuring.
	 */
	private int _3dip = 3;
	private int _12dip = 12;
	private int _24dip = 24;

	private TextView mTxtDevInfoTest, mTxtState;
	private RelativeLayout mRlayImage;
	private ImageView mImageView, mImageOffline, mImageSpliter;
	private MarqueeTextView mTxtHid, mTxtName;
	/**
	 * Real screen size from ViewsUtils.getRealSize, kept for subclasses; this class's own code
	 * does not read it.
	 */
	protected int mScreenWidth;
	protected int mScreenHeight;

	public DeviceItemView(final Context context) {
		this(context, null);
	}

	public DeviceItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * init runs after the superclass constructor, so every child view is cached before any setter
	 * can be called.
	 */
	public DeviceItemView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Only usable on API 21 and later, where LinearLayout has this four-argument constructor; it
	 * initialises the same way as the others.
	 */
	@TargetApi(21)
	public DeviceItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attributeSet) {
		// Inflating into this view attaches the layout's children directly, so the findViewById
		// calls below can only succeed after this line.
		inflate(context, R.layout.widget_device_item, this);
		_3dip = getResources().getDimensionPixelSize(R.dimen._3dip);
		_12dip = getResources().getDimensionPixelSize(R.dimen._12dip);
		_24dip = getResources().getDimensionPixelSize(R.dimen._24dip);

		final Point screenSize = ViewsUtils.getRealSize(context);
		mScreenWidth = screenSize.x;
		mScreenHeight = screenSize.y;

		mTxtState = (TextView) findViewById(R.id.txt_dev_status);
		mRlayImage = (RelativeLayout) findViewById(R.id.lay_devlastshot);
		mImageView = (ImageView) findViewById(R.id.img_devlastshot);
		mImageOffline = (ImageView) findViewById(R.id.img_devlastshot_alpha);
		mTxtName = (MarqueeTextView) findViewById(R.id.txt_devname);
		mTxtHid = (MarqueeTextView) findViewById(R.id.txt_devuid);
		mImageSpliter = (ImageView) findViewById(R.id.img_devspliter);
		mTxtDevInfoTest = (TextView) findViewById(R.id.txt_dev_info_test);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Height over width for a 16:9 picture.
		final float _w16_h9 = (float) 9 / 16;
		final float ratio = _w16_h9;

		final Resources resources = getResources();
		final int orientation = resources.getConfiguration().orientation;
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// The usable width excludes two _3dip gaps. For example, a width of 1080 px and a _3dip of
		// 9 px give a realWidth of 1062 and an image of 1062 by 597 (1062 × 0.5625 = 597.375,
		// truncated). They also give a name label 424 wide and an id label 637 wide.
		final int realWidth = width - _3dip - _3dip;
		final int realHeight = MeasureSpec.getSize(heightMeasureSpec);
		int measureHeight = 0;

		// These layout params are edited in place, so the sizes set below take effect when
		// super.onMeasure measures the children.
		final LayoutParams lpState = (LayoutParams) mTxtState.getLayoutParams();
		final LayoutParams lpSpliter = (LayoutParams) mImageSpliter.getLayoutParams();
		final LayoutParams lpImage = (LayoutParams) mRlayImage.getLayoutParams();
		final LayoutParams lpDevInfo = (LayoutParams) findViewById(R.id.pnl_devionfo).getLayoutParams();
		final LayoutParams lpName = (LayoutParams) mTxtName.getLayoutParams();
		final LayoutParams lpID = (LayoutParams) mTxtHid.getLayoutParams();

		// Only the default branch exists, so every orientation gets the same sizing.
		switch (orientation) {
		default:
			lpImage.width = realWidth;
			lpImage.height = (int) (realWidth * ratio);

			// Name and id split the row 2:5 and 3:5; integer division can leave a pixel or two
			// unused.
			lpName.width = realWidth * 2 / 5;
			lpID.width = realWidth * 3 / 5;

			// The height is the image, the info panel's layout height and three _3dip gaps. This
			// assumes fixed heights in the layout params, since match_parent and wrap_content are
			// negative constants and would be added as they are.
			measureHeight += (lpImage.height + lpDevInfo.height + _3dip + _3dip + _3dip);
			// Rows hidden through setStateVisibility or setSpliterVisibility are GONE and add
			// nothing.
			if (mTxtState.getVisibility() == View.VISIBLE) measureHeight += lpState.height;
			if (mImageSpliter.getVisibility() == View.VISIBLE) measureHeight += lpSpliter.height;
			break;
		}

		// The width is kept and the computed height replaces the requested one; each is passed to
		// ViewsUtils.makeMeasureSpec together with the parent's spec.
		super.onMeasure(
				ViewsUtils.makeMeasureSpec(widthMeasureSpec, width),
				ViewsUtils.makeMeasureSpec(heightMeasureSpec, measureHeight));
	}

	public void setDevInfo(String info) {
		// Null or empty text hides the label with GONE so it takes no room; any other text shows
		// it.
		if (TextUtils.isEmpty(info)) {
			mTxtDevInfoTest.setVisibility(GONE);
		} else {
			mTxtDevInfoTest.setText(info);
			mTxtDevInfoTest.setVisibility(VISIBLE);
		}
	}

	public void setName(String name) {
		mTxtName.setText(name);
	}

	public void setHid(String hid) {
		try {
			// Prefixes the id with the dev_id_sp string, and a null hid is appended as the text
			// "null". If the resource lookup throws, the bare id is shown instead.
			mTxtHid.setText(getResources().getString(R.string.dev_id_sp) + hid);
		} catch (Exception e) {
			mTxtHid.setText(hid);
		}
	}

	public void setStateRes(@StringRes int res) {
		mTxtState.setText(res);
	}

	public void setState(int state) {
		mTxtState.setText(getStateRes(state));
	}

	/**
	 * Maps a numeric connection state to a status string. Codes 32769 through 32775 each have
	 * their own text, while -32769 and every unlisted code fall back to the offline text.
	 */
	public static @StringRes int getStateRes(int state) {
		int txtRes;
		switch (state) {
		case 32769:
			txtRes = R.string.device_online;
			break;
		case 32770:
			txtRes = R.string.device_session_retry;
			break;
		case 32771:
			txtRes = R.string.device_session_waiting;
			break;
		case 32772:
			txtRes = R.string.device_session_created;
			break;
		case 32773:
			txtRes = R.string.device_channel_retry;
			break;
		case 32774:
			txtRes = R.string.device_channel_waiting;
			break;
		case 32775:
			txtRes = R.string.device_channel_created;
			break;
		case -32769:
		default:
			txtRes = R.string.device_offline;
			break;
		}
		return txtRes;
	}

	/**
	 * Distinguishes only online and offline; setState(int) also covers the session and channel
	 * states.
	 */
	@Deprecated
	public void setState(boolean isOnline) {
		mTxtState.setText(isOnline ? R.string.device_online : R.string.device_offline);
	}

	public void setState(String strState) {
		mTxtState.setText(strState);
	}

	public void loadSnapshot(String uid) {
		// A null or empty uid loads nothing and leaves whatever image the view already shows.
		if (!TextUtils.isEmpty(uid)) {
			// The thumbnail is read from the working dir's thumb folder as uid plus ".jpg". The
			// ThumbSignature built from the path becomes part of Glide's cache key for this load.
			final String path = AppLocal.getWorkingDir("thumb").concat(uid).concat(".jpg");
			Glide.with(getContext())
					.load(path)
					.signature(new ThumbSignature(path))
					.fitCenter()
					.crossFade()
					.into(mImageView);
		}
	}

	/**
	 * true shows and false hides the overlay image mImageOffline on top of the snapshot.
	 */
	public void setImageTransparency(boolean visible) {
		setVisibility(mImageOffline, visible);
	}

	public void setSpliterVisibility(boolean visible) {
		setVisibility(mImageSpliter, visible);
	}

	public void setStateVisibility(boolean visible) {
		setVisibility(mTxtState, visible);
	}

	/**
	 * Changes visibility only when the requested state differs. It hides with GONE rather than
	 * INVISIBLE, so onMeasure leaves the view's height out.
	 */
	private void setVisibility(View view, boolean visible) {
		final int visibility = view.getVisibility();
		if (visible && visibility != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
		} else if (!visible && visibility == View.VISIBLE) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds nothing to LinearLayout's layout; child sizes were already set in onMeasure.
	 */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
	}

}
