/*
 * Tracks one SliderView row across touch events. Each down finds the row under the finger, closes
 * the previously tracked row if it differs, and remembers the row's scroll. A move that passes the
 * touch slop and is more sideways than vertical becomes a slide, which scrolls the row by the drag
 * distance; on release the row snaps open or shut. Other gestures fall through to normal ListView
 * scrolling and clicks.
 */
package android.goscam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A list whose {@link SliderView} rows open their menu with a sideways drag and close with the
 * opposite one; touching another row closes an opened one.
 */
public class SilderListView extends ListView {
    private final int mTouchSlop;
    private SliderView mSlider;
    private float mDownX, mDownY;
    /**
     * The row's scroll at the down event, so a drag on an already opened row continues from where
     * it is.
     */
    private int mStartScroll;
    private boolean mSliding;

    public SilderListView(Context context) {
        this(context, null);
    }

    public SilderListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SilderListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onDown(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isSideDrag(ev)) {
            mSliding = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean isSideDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // Needs a SliderView under the down point, and horizontal travel beyond the slop that
        // exceeds the vertical travel.
        return mSlider != null && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mSliding = false;
        // A point off every row gives position -1; the resulting negative index makes getChildAt
        // return null, so no row is tracked.
        View row = getChildAt(pointToPosition((int) mDownX, (int) mDownY) - getFirstVisiblePosition());
        SliderView touched = row instanceof SliderView ? (SliderView) row : null;
        if (mSlider != null && mSlider != touched) {
            mSlider.shrink();
        }
        mSlider = touched;
        mStartScroll = touched == null ? 0 : touched.getScrollX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (!mSliding && isSideDrag(ev)) {
                    mSliding = true;
                    // the list must not take the drag as a scroll or a click
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSliding) {
                    // Dragging left makes dx negative and the scroll larger: from 0, a 50 px drag
                    // to the left calls slideTo(50).
                    mSlider.slideTo(mStartScroll - (int) dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSliding) {
                    mSliding = false;
                    // Snaps at the halfway point: with a 160 px menu, a scroll of 90 opens it and
                    // a scroll of 70 closes it.
                    if (mSlider.getScrollX() > mSlider.getHolderWidth() / 2) {
                        mSlider.open();
                    } else {
                        mSlider.shrink();
                    }
                    // Consumes the release so it does not also count as a click on the row.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
