/*
 * A FrameLayout overlay built entirely in code: a translucent black background with a centered
 * indeterminate spinner. showLoading and hide only switch between VISIBLE and GONE, so while
 * hidden the cover takes no layout space.
 */
package android.goscam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A cover laid over a screen while it waits: a dimmed layer with a spinner that takes the touches
 * meant for the views under it. Hidden until showLoading().
 */
public class CoverView extends FrameLayout {

	public CoverView(Context context) {
		this(context, null);
	}

	public CoverView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CoverView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Alpha 0x66 is 102 of 255, about 40% opaque black.
		setBackgroundColor(0x66000000);
		// Being clickable makes the cover consume touch events instead of passing them to the
		// views below.
		setClickable(true);
		ProgressBar progress = new ProgressBar(context);
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setVisibility(GONE);
	}

	public void showLoading() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
