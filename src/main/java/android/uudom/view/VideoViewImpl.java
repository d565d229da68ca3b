/*
 * Passes touches on a video surface to two optional listeners while every event still reaches the
 * parent view. Each event goes first to a GestureDetector, which reports double taps with their
 * coordinates. The switch then records the ACTION_DOWN position and compares it with ACTION_UP to
 * classify a swipe. Either listener may be left null, which silently drops that gesture. The value
 * returned to the framework is always the parent's.
 */
package android.uudom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.uudom.media.VideoViewExt;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The video surface the players place in their layouts. VideoViewExt takes every touch, so this
 * view reports swipes (VideoView's codes: 0 up, 1 down, 2 left, 3 right) and double taps itself.
 */
public class VideoViewImpl extends VideoViewExt {
    /** Shortest move, in pixels, that counts as a swipe (as in VideoView). */
    private static final float SWIPE_MIN_DISTANCE = 50f;

    /**
     * Null until set; a swipe with no listener is measured but not reported.
     */
    private OnTranslationRequestListener mTranslationListener;
    private OnDoubleTapListener mDoubleTapListener;
    private GestureDetector mGestureDetector;
    /**
     * View coordinates of the most recent ACTION_DOWN; ACTION_UP measures the swipe from here.
     */
    private float mDownX, mDownY;

    public VideoViewImpl(Context context) {
        super(context);
        init(context);
    }

    public VideoViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors call this, so the detector exists before the first touch reaches
     * onTouchEvent, which uses it without a null check.
     */
    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mDoubleTapListener != null) {
                    mDoubleTapListener.onDoubleTap(e.getX(), e.getY());
                }
                // onTouchEvent ignores the detector's result, so returning true here does not
                // change what this view returns.
                return true;
            }
        });
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        mDoubleTapListener = listener;
    }

    public void setOnTranslationRequestListener(OnTranslationRequestListener listener) {
        mTranslationListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Runs before the switch so double taps are seen for every event; its return value is
        // discarded.
        mGestureDetector.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getX();
                mDownY = e.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Example: down at (100,100), up at (160,120) gives dx 60 and dy 20; 60 reaches
                // the 50-pixel minimum, the x axis dominates and dx is positive, so code 3 (right)
                // is sent.
                float dx = e.getX() - mDownX, dy = e.getY() - mDownY;
                float absX = Math.abs(dx), absY = Math.abs(dy);
                // The dominant axis decides; a tie goes to the horizontal one.
                if (mTranslationListener != null && Math.max(absX, absY) >= SWIPE_MIN_DISTANCE) {
                    if (absX >= absY) {
                        mTranslationListener.onTranslationRequest(dx > 0 ? 3 : 2);
                    } else {
                        // Screen y grows downward, so a positive dy is a downward swipe, code 1.
                        mTranslationListener.onTranslationRequest(dy > 0 ? 1 : 0);
                    }
                }
                break;
            default:
                break;
        }
        // Swipes and double taps are not consumed here; the parent still gets every event.
        return super.onTouchEvent(e);
    }

    /**
     * Gets the position from the event GestureDetector passes to onDoubleTap, which is the down
     * event of the first tap.
     */
    public interface OnDoubleTapListener {
        void onDoubleTap(float x, float y);
    }

    /** Named by VideoView.resume's second form; it carries no callbacks. */
    public interface OnScaleStyleChangeListener {
    }
}
