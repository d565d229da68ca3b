/*
 * Two-choice toggle made of a left and a right text label. The selected side gets white text on a
 * highlight shape, and the other side gets the title-bar colour on a plain shape. Clicking a label
 * selects that side, clicking anywhere else on the view flips the selection, and each click
 * reports the resulting index to the registered listener. The view is its own click listener and
 * discards listeners set from outside; it starts with RIGHT selected.
 */
package android.zaldefen.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;

/**
 * 单选项(列表项)
 */
public class SegmentView extends RelativeLayout implements View.OnClickListener {
	public static final boolean isShowTitle = false;
	public static final int LEFT = 0, RIGHT = 1;

	private TextView mTxtLeft, mTxtRight;
	/**
	 * Holds the raw value given to setSegment; values other than LEFT are drawn as RIGHT.
	 */
	private int mSegment = RIGHT;
	private OnSegmentChangedListener mOnSegmentChangedListener;

	public interface OnSegmentChangedListener {
		void onSegmentChanged(SegmentView view, int index);
	}

	public SegmentView(Context context) {
		this(context, null);
	}

	public SegmentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SegmentView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	@TargetApi(21)
	public SegmentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	protected void init(Context context, AttributeSet attributeSet) {
		inflate(context, R.layout.widget_segment_view, this);
		mTxtLeft = (TextView) findViewById(R.id.txt_segment_left);
		// The right label is found by id txt_fragment1, the same id onClick matches.
		mTxtRight = (TextView) findViewById(R.id.txt_fragment1);

		mTxtLeft.setOnClickListener(this);
		mTxtRight.setOnClickListener(this);
		setSegment(RIGHT);
		// The layout's icon and name views are hidden, so only the two labels show.
		findViewById(R.id.img_item_icon).setVisibility(View.GONE);
		findViewById(R.id.txt_item_name).setVisibility(View.GONE);
		// super is used because this class's own setOnClickListener discards its argument.
		super.setOnClickListener(this);
	}

	public void setIcon() {

	}

	public void setTextLeft() {

	}

	public void setTextRight() {

	}

	/**
	 * 设置选择框
	 * 
	 * @param segment
	 */
	public void setSegment(int segment) {
		// Stored unchanged even when it is neither LEFT nor RIGHT, while the styling treats any
		// such value as RIGHT.
		mSegment = segment;
		switch (mSegment) {
		case LEFT:
			mTxtLeft.setTextColor(getResources().getColor(R.color._ffffff));
			mTxtLeft.setBackgroundResource(R.drawable.shape_fragment_left_hl);
			mTxtRight.setTextColor(getResources().getColor(R.color.bg_title_bar));
			mTxtRight.setBackgroundResource(R.drawable.shape_fragment_right);
			break;
		case RIGHT:
		default:
			mTxtLeft.setTextColor(getResources().getColor(R.color.bg_title_bar));
			mTxtLeft.setBackgroundResource(R.drawable.shape_fragment_left);
			mTxtRight.setTextColor(getResources().getColor(R.color._ffffff));
			mTxtRight.setBackgroundResource(R.drawable.shape_fragment_right_hl);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// A click on a label selects that side and reports it, even when it was already selected.
		case R.id.txt_fragment1:
			setSegment(RIGHT);
			if (mOnSegmentChangedListener != null) {
				mOnSegmentChangedListener.onSegmentChanged(this, RIGHT);
			}
			break;
		case R.id.txt_segment_left:
			setSegment(LEFT);
			if (mOnSegmentChangedListener != null) {
				mOnSegmentChangedListener.onSegmentChanged(this, LEFT);
			}
			break;
		// Any other id, such as the view itself, flips the selection: LEFT becomes RIGHT, and
		// anything else becomes LEFT. The new mSegment is then reported.
		default:
			if (mSegment == LEFT) {
				setSegment(RIGHT);
			} else {
				setSegment(LEFT);
			}
			if (mOnSegmentChangedListener != null) {
				mOnSegmentChangedListener.onSegmentChanged(this, mSegment);
			}

			break;
		}

	}

	/**
	 * 屏蔽事件
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {

	}

	/**
	 * 监听
	 * 
	 * @param l
	 */
	public void setOnFragmentIndexChangeListener(OnSegmentChangedListener l) {
		// Replaces any previous listener; null stops notifications, since onClick checks for it.
		mOnSegmentChangedListener = l;
	}

}
