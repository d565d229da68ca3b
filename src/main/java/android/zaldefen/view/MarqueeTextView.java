/*
 * Single-line TextView that scrolls its text as an endlessly repeating marquee without needing
 * real focus.
 */
package android.zaldefen.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RemoteViews;
import android.widget.TextView;

/**
 * 字幕滚动条控件
 */
@RemoteViews.RemoteView
public class MarqueeTextView extends TextView {
	public MarqueeTextView(Context mContext, AttributeSet attrs, int defStyle) {
		super(mContext, attrs, defStyle);
		resetAttributeSet();
	}

	public MarqueeTextView(Context mContext, AttributeSet attrs) {
		super(mContext, attrs);
		resetAttributeSet();
	}

	public MarqueeTextView(Context mContext) {
		super(mContext);
		resetAttributeSet();
	}

	/**
	 * Every constructor runs this after the superclass, so these settings override matching XML
	 * attributes; a repeat limit of -1 repeats the marquee forever.
	 */
	private void resetAttributeSet() {
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setMarqueeRepeatLimit(-1);
		setHorizontallyScrolling(true);
		setSingleLine(true);
	}

	/**
	 * TextView animates a marquee only while focused, so reporting focus at all times keeps the
	 * text scrolling in rows that never receive focus.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}

	public void setScrollText(CharSequence text) {
		super.setText(text);
	}
}
