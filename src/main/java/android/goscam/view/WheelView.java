/*
 * A joystick-style control drawn on a transparent, square SurfaceView: a round background with a
 * movable handle that the user drags or taps. onTouchEvent moves the handle, sorts drags that
 * reach the rim into four directions and reports them through HandleCallback, first as an
 * immediate move code, then as a delayed step, then as a repeated scan, with a scan stop after
 * release. Short taps are counted into single, double or triple clicks by scheduling and
 * cancelling delayed messages on WheelViewHandler. Drawing runs on a HandlerThread started in
 * surfaceCreated, repaints under mLock every 50 ms and stops in surfaceDestroyed, which also frees
 * the bitmaps.
 */
package android.goscam.view;

import android.content.Context;
import android.content.res.Configuration;
import android.goscam.dbg.dbg;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zaldefen.ulifeplus.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WheelView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static final boolean DBG_WHEELVIEW = true;

    /**
     * Message codes handled by WheelViewHandler; clicks and drag actions are sent with delays so
     * that later touches can cancel them.
     */
    private static final int MSG_CLICK_TIMEOUT = 0;
    private static final int MSG_SINGLE_CLICK = 1;
    private static final int MSG_DOUBLE_CLICK = 2;
    private static final int MSG_TRIPPLE_CLICK = 3;
    private static final int MSG_ACTION_STEP = 4;
    private static final int MSG_ACTION_SCAN = 5;
    private static final int MSG_ACTION_SCAN_STOP = 6;

    private static final int HANDLE_ACTION_STEP = 1;
    private static final int HANDLE_ACTION_SCAN = 2;

    /**
     * A press shorter than 150 ms counts as a click; accepted rim samples are at least 200 ms
     * apart; a release followed by a press within 300 ms extends a combo.
     */
    private static final long VALIDATE_CLICK_INNER_TIME = 150; // 点击时间的阈值
    private static final long DRAG_VALIDATE_INTERVAL = 200; // 拖动之间阈值
    private static final long COMBO_CLICKS_INTERVAL = 300; // 连击间隔时间

    /**
     * Codes passed to onHandleMoved. MOVE codes are reported at once on each accepted rim sample,
     * STEP and SCAN codes arrive 200 ms later through the handler, and SCAN_STOP arrives 300 ms
     * after a release that followed a scan.
     */
    public interface HandleCallback {
        public static final int HANDLE_MOVE_UP = 1;
        public static final int HANDLE_MOVE_LEFT = 2;
        public static final int HANDLE_MOVE_DOWN = 3;
        public static final int HANDLE_MOVE_RIGHT = 4;

        public static final int HANDLE_SINGLE_CLK = 5;
        public static final int HANDLE_DOUBLE_CLK = 6;
        public static final int HANDLE_TRIPPLE_CLK = 7;

        public static final int HANDLE_STEP_LEFT = 8;
        public static final int HANDLE_STEP_RIGHT = 9;
        public static final int HANDLE_STEP_UP = 10;
        public static final int HANDLE_STEP_DOWN = 11;

        public static final int HANDLE_SCAN_LEFT = 12;
        public static final int HANDLE_SCAN_RIGHT = 13;
        public static final int HANDLE_SCAN_UP = 14;
        public static final int HANDLE_SCAN_DOWN = 15;
        public static final int HANDLE_SCAN_STOP = 16;

        public void onHandleMoved(int move);
    }

    private SurfaceHolder mSurfaceHolder;
    private HandlerThread mThread;
    private WheelViewHandler mHandler;
    private DrawerHandler mDrawerHandler;
    private Canvas mCanvas;
    private Rect mBgRect = null;

    private boolean mNeedRefresh;
    /**
     * Side of the square view in pixels; every other size is derived from it in initialize.
     */
    private int mEdge;
    /**
     * Centre of the view, which is also the centre of the background circle.
     */
    private float mDotX;
    private float mDotY;

    /**
     * Guards the bitmaps and the canvas, which the UI thread and the drawer thread both use.
     */
    private final Lock mLock = new ReentrantLock();

    private Bitmap mBmpBackground;
    private Bitmap mBmpHandle;

    private Paint mClearPaint = new Paint();
    private Paint textPaint = new Paint();

    /**
     * Top-left corner of the handle bitmap, updated by touch and reset to the default on release.
     */
    private float mHandleCurrLeft = 0;
    private float mHandleCurrTop = 0;

    private int mBackgroundRadius;
    private int mHandleRadius;

    private int mBackgroundLeft = 0;
    private int mBackgroundTop = 0;

    private float mHandleDefLeft;
    private float mHandleDefTop;

    private long mTimeDown;
    private long mTimeUp;
    private long mLastTimeUp;
    private long mTimeCalcDisplacement = 0;

    private HandleCallback mHandleCb;

    private boolean mTriplexClick = false;
    private boolean mIsCombo = false;
    private boolean mDoubleClick = false;
    private boolean mClick = false;
    private boolean mIsLastCombo;
    private boolean mCalcDisplacement = false;
    private boolean mHandleScanned =false;
    /**
     * 0 after a press, 1 after a step was queued, 2 once a scan was queued; higher values send
     * nothing more.
     */
    private int mActionRound = 0;

    private int mLastDirection = -1;
    private int mCurrDirection = -1;

    public WheelView(Context context) {
        super(context);
        initialize(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        initialize(context, true);
    }

    public void resetEdge(Context context, int edge) {
        mEdge = edge;
        initialize(context, false);
    }

    /**
     * With autoResetEdge the edge comes from the smaller screen dimension and the density: an
     * extra-high-density screen of 720 px gets 432, one of 1080 px gets 360, and an
     * extra-extra-high-density screen of 1080 px gets 648; resetEdge passes false to keep a given
     * edge.
     */
    private void initialize(Context context, boolean autoResetEdge) {
        int dpi = 0;

        Point outSize = null;
        int min = 0;

        if (autoResetEdge) {
            outSize = ViewsUtils.getRealSize(context);
            min = Math.min(outSize.x, outSize.y);
            dpi = ViewsUtils.getDensityDpi(context);

            switch (dpi) {
                case DisplayMetrics.DENSITY_XHIGH:
                    if (min <= 720) {
                        mEdge = (min * 3) / 5;
                    } else {
                        mEdge = min / 3;
                    }
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    mEdge = (min * 3) / 5;
                    break;
                default:
                    mEdge = min / 3;
            }
        }
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(22);

        mSurfaceHolder = this.getHolder();
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        mSurfaceHolder.addCallback(this);

        this.setKeepScreenOn(true);

        this.setZOrderOnTop(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // Runs setEnabled, whose bitmap reload is skipped here because no drawer handler exists
        // yet; surfaceCreated loads the bitmaps later.
        this.setEnabled(false);

        // Worked through for mEdge 400: the first handle radius is 600/7 = 85, the background
        // radius is 200 - 85 = 115, so the background spans 85 to 315 and is centred at 200.
        mHandleRadius = (3 * (mEdge / 2)) / 7;
        mBackgroundRadius = (mEdge / 2) - mHandleRadius;

        mBackgroundLeft = mHandleRadius;
        mBackgroundTop = mHandleRadius;

        // For mEdge 400 this is 85 + 115 - 50 = 150, which centres a handle 100 px wide at 200,
        // matching mDotX.
        mHandleDefLeft = mHandleRadius + mBackgroundRadius - (mEdge / 2) / 4;
        mHandleDefTop = mHandleRadius + mBackgroundRadius - (mEdge / 2) / 4;

        mHandleCurrLeft = mHandleDefLeft;
        mHandleCurrTop = mHandleDefTop;

        // mHandleRadius is reused as half the handle's drawn size (50 for mEdge 400) once the
        // background layout no longer needs its first value.
        mHandleRadius = (mEdge / 2) / 4;

        mDotX = (mEdge / 2);
        mDotY = (mEdge / 2);

        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mBgRect = new Rect(this.mBackgroundLeft, this.mBackgroundTop, this.mBackgroundLeft + this.mBackgroundRadius * 2,
                this.mBackgroundTop + this.mBackgroundRadius * 2);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Swapping to the on or off images keeps the drawing in step with the enabled state.
        super.setEnabled(enabled);
        reloadBitmap(enabled);
    }

    public int getEdge() {
        return mEdge;
    }

    public void setHandleCallbackListener(HandleCallback l) {
        mHandleCb = l;
    }

    /**
     * The control is shown only in portrait; any other orientation hides it.
     */
    private void updateState() {
        int visibility;
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                visibility = View.VISIBLE;
                break;
            default:
                visibility = View.GONE;
                break;
        }
        setVisibility(visibility);
    }

    public void resume() {
        updateState();

    }

    public void pause() {
        setVisibility(View.GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateState();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(mEdge, mEdge);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored while disabled or while no surface exists, since mHandler is only
        // present between surfaceCreated and surfaceDestroyed.
        if (!isEnabled()) {
            return false;
        }

        if (mHandler == null) {
            return false;
        }

        boolean isConsume = true;
        // Distance of the touch from the centre, used to decide whether the handle is pinned to
        // the rim.
        double distanceHost = Math.sqrt(Math.pow(mDotX - (int) event.getX(), 2) + Math.pow(mDotY - (int) event.getY(), 2));

        // yD is flipped so that up is positive; acos gives 0 to pi, and negating it when the touch
        // is above centre yields an angle in screen coordinates. A touch straight above centre
        // gives acos(0) = pi/2, made -pi/2, so sin is -1 and the handle goes to the top.
        float xD = event.getX() - mDotX;
        float yD = mDotY - event.getY();
        float xyD = (float) Math.sqrt(Math.pow(xD, 2) + Math.pow(yD, 2));
        float cosA = xD / xyD;
        float currRadian = (float) Math.acos(cosA);// 角AOB的弧度
        currRadian = yD > 0 ? -currRadian : currRadian;
        double currTheta = currRadian;

        switch (event.getAction()) {
            // A new press resets the drag history and cancels every pending click, step, scan and
            // scan-stop message, so an earlier tap is only reported if no new press comes within
            // 300 ms of its release.
            case MotionEvent.ACTION_DOWN:
                mActionRound = 0;
                mHandleScanned = false;
                mLastDirection = -1;
                mCurrDirection = -1;

                mCalcDisplacement = true;
                mTimeDown = System.currentTimeMillis();
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessageDelayed(MSG_CLICK_TIMEOUT, VALIDATE_CLICK_INNER_TIME);
                break;
            case MotionEvent.ACTION_MOVE:

                // With a background radius of 115 the handle is pinned once the finger is 105 px
                // or more from the centre; inside that it follows the finger, centred on it.
                if (distanceHost >= mBackgroundRadius - 10) {
                    // keep the handle on the rim of the background circle
                    mHandleCurrLeft = (float) (mBackgroundRadius * Math.cos(currTheta)) + mDotX - mHandleRadius;
                    mHandleCurrTop = (float) (mBackgroundRadius * Math.sin(currTheta)) + mDotY - mHandleRadius;
                } else {
                    mHandleCurrLeft = (int) event.getX() - mHandleRadius;
                    mHandleCurrTop = (int) event.getY() - mHandleRadius;
                }
                if (mCalcDisplacement) {
                    invokeHandleCallback(distanceHost, currTheta);
                }

                break;
            case MotionEvent.ACTION_UP:
                invokeClickCallback();
                break;
            default:
                // Any other action, such as a cancel, stops drag reporting until the next press.
                mCalcDisplacement = false;
                break;
        }
        return isConsume;
    }

    private void invokeHandleCallback(double distanceHost, double currTheta) {
        if (mHandleCb == null || !isEnabled()) {
            return;
        }

        long time = System.currentTimeMillis();
        // A sample is accepted only if more than 200 ms have passed since the last accepted one
        // and the finger is at the rim; repeated samples in the same millisecond are dropped.
        boolean flag0 = time == mTimeCalcDisplacement ? false : time - mTimeCalcDisplacement > DRAG_VALIDATE_INTERVAL ? true
                : false;
        boolean flag1 = distanceHost >= mBackgroundRadius - 10 ? true : false;
        if (!flag0 || !flag1) {
            return;
        }
        mTimeCalcDisplacement = time;
        // The absolute angle in degrees splits the circle into quadrants: below 45 is right, above
        // 135 is left, and between them a positive angle (below centre on screen) is down and a
        // negative one is up.
        double angle = Math.abs(180 * currTheta / Math.PI);
        boolean isValidatePosition = true;
        int direction = 0;
        int messageWhat = MSG_ACTION_STEP;
        int action = 0;
        if (angle < 45) {
            // right step
            // right scan
            isValidatePosition = true;
            direction = HandleCallback.HANDLE_MOVE_RIGHT;
            messageWhat = HandleCallback.HANDLE_STEP_RIGHT;
            action = HandleCallback.HANDLE_SCAN_RIGHT;

        } else if (angle > 135) {
            // left step
            // left scan
            isValidatePosition = true;
            direction = HandleCallback.HANDLE_MOVE_LEFT;
            messageWhat = HandleCallback.HANDLE_STEP_LEFT;
            action = HandleCallback.HANDLE_SCAN_LEFT;
        } else {
            if (currTheta > 0) {
                // down step
                // down scan
                isValidatePosition = true;
                direction = HandleCallback.HANDLE_MOVE_DOWN;
                messageWhat = HandleCallback.HANDLE_STEP_DOWN;
                action = HandleCallback.HANDLE_SCAN_DOWN;
            } else {
                // up step
                // up scan
                isValidatePosition = true;
                direction = HandleCallback.HANDLE_MOVE_UP;
                messageWhat = HandleCallback.HANDLE_STEP_UP;
                action = HandleCallback.HANDLE_SCAN_UP;
            }
        }

        // Holding one direction counts rounds up: the first accepted sample queues a step, the
        // second queues a scan, later ones send nothing. Changing direction after a scan goes
        // straight to round 2 and scans the new way; changing before that starts again at a step.
        if (isValidatePosition) {
            // The first sample after a press sees mLastDirection as -1 and mActionRound as 0, so
            // it always lands in round 1.
            mLastDirection = mCurrDirection;
            mCurrDirection = direction;

            mHandleCb.onHandleMoved(mCurrDirection);
            if (mLastDirection == mCurrDirection) {
                mActionRound++;
            } else if (mActionRound > 1) {
                mActionRound++;
                mActionRound = 2;
            } else {
                mActionRound = 1;
            }

            Message msg = Message.obtain();
            if (mActionRound == 1) {
                msg.what = MSG_ACTION_STEP;
                msg.arg1 = messageWhat;
                mHandler.sendMessageDelayed(msg, DRAG_VALIDATE_INTERVAL);
            } else if (mActionRound == 2) {
                msg.what = MSG_ACTION_SCAN;
                msg.arg1 = action;
                // A step still pending is dropped so the direction is reported only as a scan.
                mHandler.removeMessages(MSG_ACTION_STEP);
                mHandler.sendMessageDelayed(msg, DRAG_VALIDATE_INTERVAL);
                mHandleScanned = true;
            }
        }
    }

    /**
     * Called on release: the handle snaps back to its default spot and drag reporting stops until
     * the next press.
     */
    private void invokeClickCallback() {
        mHandleCurrLeft = mHandleDefLeft;
        mHandleCurrTop = mHandleDefTop;
        mCalcDisplacement = false;
        mLastTimeUp = mTimeUp;
        mTimeUp = System.currentTimeMillis();

        // The flags shift one place per release, so mDoubleClick and mTriplexClick tell whether
        // the last one and two releases were clicks.
        mTriplexClick = mDoubleClick;
        mDoubleClick = mClick;

        // Taps at 0-100, 250-350 and 500-600 ms: the first queues a single click for 400; the
        // second is a combo (150 ms gap) after a click, so it queues a double for 650; the third
        // is a combo after a combo with two prior clicks, so the double is dropped and a triple
        // fires at 900.
        mClick = mTimeUp - mTimeDown < VALIDATE_CLICK_INNER_TIME ? true : false;
        if (mClick) {

            // A click ends the press, so the pending timeout that enables drag reporting is no
            // longer needed.
            mHandler.removeMessages(MSG_CLICK_TIMEOUT);

            mIsLastCombo = mIsCombo;
            mIsCombo = mTimeDown - mLastTimeUp < COMBO_CLICKS_INTERVAL ? true : false;
            if (mIsCombo && mIsLastCombo && mDoubleClick && mTriplexClick) {
                mHandler.removeMessages(MSG_DOUBLE_CLICK);
                mHandler.sendEmptyMessageDelayed(MSG_TRIPPLE_CLICK, COMBO_CLICKS_INTERVAL);
                // Resetting the history means a fourth quick tap starts a new count rather than
                // another triple.
                mIsCombo = false;
                mIsLastCombo = false;
                mDoubleClick = false;
                mTriplexClick = false;
            } else if (mIsCombo && mDoubleClick && !mIsLastCombo) {
                mHandler.removeMessages(MSG_SINGLE_CLICK);
                mHandler.sendEmptyMessageDelayed(MSG_DOUBLE_CLICK, COMBO_CLICKS_INTERVAL);
            } else {
                mHandler.sendEmptyMessageDelayed(MSG_SINGLE_CLICK, COMBO_CLICKS_INTERVAL);
            }
        }

        // Releasing after a scan drops anything still queued and reports the scan stop 300 ms
        // later, which also clears mHandleScanned.
        if (mHandleScanned) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(MSG_ACTION_SCAN_STOP, COMBO_CLICKS_INTERVAL);
        }
    }

    @Override
    public void run() {
        while (mNeedRefresh && !Thread.interrupted()) {
            try {
                draw();
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                dbg.e(ex);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The handler is made on the thread that runs this callback, so click and drag codes reach
        // the listener on that thread's looper.
        if (mHandler == null) {
            mHandler = new WheelViewHandler(this);
        }
        mNeedRefresh = true;

        // Draws the first frame 100 ms after start; draw then keeps posting the view's own run
        // loop on the same thread.
        Drawer mDrawer = new Drawer(this);

        mThread = new HandlerThread("wheelview-drawer");
        mThread.start();
        mDrawerHandler = new DrawerHandler(mThread.getLooper());
        mDrawerHandler.postDelayed(mDrawer, 100);

        boolean enable = isEnabled();
        // The reload was skipped while no drawer handler existed, so the bitmaps are loaded here
        // for the current state.
        reloadBitmap(enable);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag first makes the draw loop and reloadBitmapImpl stop before the bitmaps
        // are freed.
        mNeedRefresh = false;
        mThread.interrupt();
        mThread.quit();
        mThread = null;

        mHandler = null;

        recycle();
    }

    /**
     * Until a surface has been created there is no drawer handler and nothing is reloaded.
     */
    private void reloadBitmap(boolean isEnabled) {
        if (mDrawerHandler == null) {
            dbg.w("reloadBitmapImpl: " + isEnabled);
        } else {
            dbg.w("reloadBitmapImpl:2222 " + isEnabled);
            dbg.w("reloadBitmapImpl: before enabled=" + isEnabled);
            reloadBitmapImpl(isEnabled);
        }
    }

    private void reloadBitmapImpl(boolean enable) {
        dbg.w("reloadBitmapImpl: 进入  enabled=" + enable);
        if (!mNeedRefresh) {
            dbg.w("reloadBitmapImpl: enabled=" + enable);
            return;
        }
        dbg.w("reloadBitmapImpl: enabled=" + enable);
        // The old bitmaps are recycled and replaced under the lock so draw never sees one
        // mid-swap.
        mLock.lock();
        try {
            if (mBmpBackground != null) {
                mBmpBackground.recycle();
            }
            if (mBmpHandle != null) {
                mBmpHandle.recycle();
            }

            mBmpBackground = BitmapFactory.decodeResource(getResources(), enable ? R.drawable.wheel_bg : R.drawable.wheel_bg_off);

            mBmpHandle = BitmapFactory.decodeResource(getResources(), enable ? R.drawable.wheel_handle : R.drawable.wheel_handle_off);

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Each frame locks the canvas, clears it with the CLEAR transfer mode because the surface is
     * transparent, draws the background into mBgRect and the handle as a square of side 2 *
     * mHandleRadius from its current corner, then posts the canvas.
     */
    private synchronized void draw() {
        mLock.lock();
        try {
            mCanvas = mSurfaceHolder.lockCanvas();
            if (mCanvas == null)
                return;

            mCanvas.drawPaint(mClearPaint);

            // 清除背景.
            mCanvas.drawColor(Color.TRANSPARENT);

            if (mBgRect == null) {
                mBgRect = new Rect(mBackgroundLeft, mBackgroundTop, mBackgroundLeft + mBackgroundRadius * 2, mBackgroundTop + mBackgroundRadius
                        * 2);
            }
            if (mBmpBackground != null) {
                mCanvas.drawBitmap(mBmpBackground, null, mBgRect, null);
            }
            if (mBmpHandle != null) {
                int offset = 0;
                mCanvas.drawBitmap(mBmpHandle, null, new Rect((int) mHandleCurrLeft + offset, (int) mHandleCurrTop + offset,
                        (int) mHandleCurrLeft + mHandleRadius * 2, (int) mHandleCurrTop + mHandleRadius * 2), null);
            }
        } catch (Exception ex) {
            dbg.e(ex);
        } finally {
            try {
                if (mCanvas != null)
                    mSurfaceHolder.unlockCanvasAndPost(mCanvas);
            } catch (Exception ex) {
                dbg.e(ex);
            }
            mLock.unlock();
        }

        // Reschedules the run loop 50 ms later on the drawer thread, replacing any copy already
        // queued.
        if (mDrawerHandler != null) {
            mDrawerHandler.removeCallbacks(WheelView.this);
            mDrawerHandler.postDelayed(WheelView.this, 50);
        }
    }

    /**
     * Only supplies the drawer thread's looper for posted runnables; it handles no messages of its
     * own.
     */
    private static class DrawerHandler extends Handler {
        public DrawerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    }

    /**
     * Holds the view weakly so queued delayed messages do not keep it alive; once the view is
     * gone, the first message that arrives clears the whole queue.
     */
    private static class WheelViewHandler extends Handler {
        private WeakReference<WheelView> mWeakView;

        public WheelViewHandler(WheelView v) {
            mWeakView = new WeakReference<WheelView>(v);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mWeakView == null || mWeakView.get() == null) {
                this.removeCallbacksAndMessages(null);
                return;
            }
            WheelView v = mWeakView.get();

            // Messages that arrive while disabled or without a listener are dropped, not delayed.
            if (!v.isEnabled()) {
                return;
            }

            if (v.mHandleCb == null) {
                return;
            }

            switch (msg.what) {
                case MSG_CLICK_TIMEOUT:
                    dbg.d("MSG_CLICK_TIMEOUT");
                    // Marks the press as long enough to report drags.
                    v.mCalcDisplacement = true;
                    break;
                case MSG_SINGLE_CLICK:
                    dbg.d("MSG_SINGLE_CLICK");
                    v.mHandleCb.onHandleMoved(HandleCallback.HANDLE_SINGLE_CLK);
                    break;
                case MSG_DOUBLE_CLICK:
                    dbg.d("MSG_DOUBLE_CLICK");
                    v.mHandleCb.onHandleMoved(HandleCallback.HANDLE_DOUBLE_CLK);
                    break;
                case MSG_TRIPPLE_CLICK:
                    dbg.d("MSG_TRIPPLE_CLICK");
                    v.mHandleCb.onHandleMoved(HandleCallback.HANDLE_TRIPPLE_CLK);
                    break;
                case MSG_ACTION_STEP:
                    dbg.d("MSG_ACTION_STEP");
                    v.mHandleCb.onHandleMoved(msg.arg1);
                    break;
                case MSG_ACTION_SCAN:
                    dbg.d("MSG_ACTION_SCAN " );
                    v.mHandleCb.onHandleMoved(msg.arg1);
                    break;
                case MSG_ACTION_SCAN_STOP:
                    dbg.d("MSG_ACTION_SCAN_STOP");
                    // Clearing the flag means the next release does not send another scan stop
                    // unless a new scan happens.
                    v.mHandleScanned = false;
                    v.mHandleCb.onHandleMoved(HandleCallback.HANDLE_SCAN_STOP);
                    break;
            }
        }
    }

    /**
     * One-shot runnable that draws the first frame if the view still exists and either drawing is
     * active or a drag is in progress.
     */
    private static class Drawer implements Runnable {
        private WeakReference<WheelView> mWeakView;

        private Drawer(WheelView vv) {
            mWeakView = new WeakReference<WheelView>(vv);
        }

        @Override
        public void run() {
            if (mWeakView != null) {
                WheelView vv = mWeakView.get();
                if (vv != null && (vv.mNeedRefresh || vv.mCalcDisplacement)) {
                    vv.draw();
                }
            }
        }
    }

    /**
     * Frees both bitmaps and detaches the handler, clearing its weak reference so any message
     * still delivered hits the early return and empties the queue.
     */
    private void recycle() {
        if (mBmpBackground != null && !mBmpBackground.isRecycled()) {
            mBmpBackground.recycle();
            mBmpBackground = null;
        }
        if (mBmpHandle != null && !mBmpHandle.isRecycled()) {
            mBmpHandle.recycle();
            mBmpHandle = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            if (mHandler.mWeakView != null) {
                mHandler.mWeakView.clear();
            }
            mHandler.mWeakView = null;
            mHandler = null;
        }
    }
}
