/*
 * The inflated layout puts the content frame and the holder side by side in this horizontal
 * layout. Sliding scrolls the whole view: scrollX 0 means closed, and the holder's width means
 * fully open. SilderListView calls the package-private slideTo and getHolderWidth while dragging.
 */
package android.goscam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zaldefen.ulifeplus.R;

/**
 * A list row whose content (the row's width) can be slid sideways to show the menu (id holder)
 * that lies beyond its right edge.
 * {@link SilderListView} drives the slide.
 */
public class SliderView extends LinearLayout {
    private FrameLayout mContent;
    private View mHolder;

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.widget_slider_view, this);
        mContent = (FrameLayout) findViewById(R.id.view_content);
        mHolder = findViewById(R.id.holder);
    }

    public void setContentView(View view) {
        mContent.removeAllViews();
        mContent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    int getHolderWidth() {
        // Zero before the first layout, so until then every slide ends at 0.
        return mHolder.getWidth();
    }

    /** Slides by x pixels from the closed position, within the menu's width. */
    void slideTo(int x) {
        // Clamps to the range 0 to the holder width: with a 120 px menu, 150 becomes 120 and -10
        // becomes 0.
        scrollTo(Math.max(0, Math.min(x, getHolderWidth())), 0);
    }

    public boolean isOpened() {
        // True for any partial slide, not only when fully open.
        return getScrollX() > 0;
    }

    public void open() {
        slideTo(getHolderWidth());
    }

    public void shrink() {
        slideTo(0);
    }
}
