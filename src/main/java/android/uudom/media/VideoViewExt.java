/*
 * A SurfaceView that hands its surface to a RenderThread and forwards video frames, PCM audio,
 * photo, recording, ratio, frame-rate and transform requests to that thread. The thread exists
 * only between surfaceCreated and surfaceDestroyed, so most public methods do nothing or return a
 * default while the field is null. Choreographer frame callbacks are re-posted each vsync and
 * relayed to the thread with the frame time. onPause and onResume pause and resume decoding and
 * remove and add the frame callback. Record-control state is pushed to an ActivityHandlerCallback
 * on the UI thread through updateControls.
 */
package android.uudom.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.goscam.dbg.dbg;
import com.tutk.IOTC.AVFrame;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoViewExt extends SurfaceView implements SurfaceHolder.Callback,
        Choreographer.FrameCallback {

    /**
     * Record-method values passed through setRecordMethod to the render thread and reported back
     * in updateControls.
     */
    public static final int RECMETHOD_DRAW_TWICE = 0;
    public static final int RECMETHOD_FBO = 1;
    public static final int RECMETHOD_BLIT_FRAMEBUFFER = 2;

    private static final String SNAPSHOT_FILE_PREFIX = "gl-test-snapshot";
    private static final String SNAPSHOT_FILE_EXTENSION = "jpg";

    private static int count = 0;

    OnTakePhotoCallback mTakePhotoCallback;
    OnVideoRecorderCallback mOnVideoRecorderCallback;
    String mLastSceneFilePath;
    /**
     * Defaults of 1280x720 and 25 fps; each setter passes the old and the new value to a live
     * render thread before storing the new one.
     */
    VideoRatio mRatio = VideoRatio.VR_1280x720;
    int mFps = 25;
    int mSelectedRecordMethod = 0;
    private float mPreviousX;
    private float mPreviousY;

    private float distance = 0;

    public VideoViewExt(Context context) {
        super(context);
        initVideoViewExt(context, null, 0, 0);
    }

    public VideoViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoViewExt(context, attrs, 0, 0);
    }

    public VideoViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initVideoViewExt(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void disableHardwareAcc() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void initVideoViewExt(Context context, AttributeSet attrs, int defStyle, int defAttr) {
        SurfaceHolder sh = getHolder();
        sh.addCallback(this);

        updateControls();
    }

    private RenderThread mRenderThread;

    private boolean mRecordingEnabled = false;

    private boolean mBlitFramebufferAllowed = false;

    boolean mIsSoftDecoderEnabled = true;
    /**
     * Last value given to setSoftDecoderEnabled, kept so that hiding the soft-decoder surface can
     * restore it.
     */
    private boolean mIsSoftDecoderEnabledLatest = true;
    boolean mIsSoftDecSurfaceVisible = false;

    ActivityHandlerCallback mActivityHandlerCallback;

    /**
     * Only stored here; onResume logs it after the thread's decoding has been resumed.
     */
    public void setLastSceneFilePath(String path) {
        dbg.i("===>lastSenceFilePath=" + path);
        this.mLastSceneFilePath = path;
    }

    /**
     * 拍照回调
     */
    public void setOnTakePhotoCallback(OnTakePhotoCallback callback) {
        this.mTakePhotoCallback = callback;
    }

    /**
     * 录制回调
     */
    public void setOnVideoRecorderCallback(OnVideoRecorderCallback onVideoRecorderCallback) {
        this.mOnVideoRecorderCallback = onVideoRecorderCallback;
    }

    /**
     * Posts the frame callback again, since onPause removed it, and un-pauses decoding when a
     * render thread exists.
     */
    public void onResume() {
        dbg.d("onResume hooking choreographer");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Choreographer.getInstance().postFrameCallback(this);
        }
        if (mRenderThread != null) {
            mRenderThread.setPauseDecode(false);
            dbg.d("onResume re-hooking choreographer: mLastSceneFilePath=" + mLastSceneFilePath);
        }

        updateControls();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // MotionEvent reports input details from the touch screen
        // and other input controls. In this case, you are only
        // interested in events where the touch position changed.
        float x = e.getX();
        float y = e.getY();
        float newDist = 0;
        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() == 1) {
                    float dx = x - mPreviousX;
                    float dy = y - mPreviousY;
                    dbg.d("dx: " + dx);
                    dbg.d("dy: " + dy);
                }
                // distance holds the finger spread from the previous two-finger move. Any event
                // that is not a two-finger move leaves newDist at 0, so the next pinch starts from
                // its own spread.
                if (e.getPointerCount() == 2) {
                    if (distance == 0) {
                        distance = fingerDist(e);
                    }
                    newDist = fingerDist(e);
                    float dScale = distance / newDist;
                    distance = newDist;
                }
                break;
            default:
                break;
        }
        distance = newDist;
        mPreviousX = x;
        mPreviousY = y;
        return true;
    }

    /**
     * Euclidean gap between pointers 0 and 1, so the event must carry at least two pointers; (0,0)
     * and (3,4) give 5.
     */
    protected final float fingerDist(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) (Math.sqrt(x * x + y * y));
    }

    /**
     * Decoding is paused and the last scene is captured before frame callbacks stop, while the
     * thread still exists.
     */
    public void onPause() {
        dbg.d("onPause unhooking choreographer");
        if (mRenderThread != null) {
            // notify the decode thread to wait
            mRenderThread.setPauseDecode(true);
            // catch the last sence on screen
            mRenderThread.catchLastScene();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    /**
     * The runnable runs on the UI thread and reads the three fields when it runs, not when it is
     * posted.
     */
    void updateControls() {

        post(new Runnable() {

            @Override
            public void run() {
                if (mActivityHandlerCallback != null) {
                    mActivityHandlerCallback.updateControls(mRecordingEnabled,
                            mSelectedRecordMethod, mBlitFramebufferAllowed);
                }

            }
        });
    }

    public void setRecordMethod(int recMethod) {
        mSelectedRecordMethod = recMethod;
        dbg.d("Selected rec mode " + mSelectedRecordMethod);
        if (mRenderThread != null) {
            mRenderThread.sendRecordMethod(mSelectedRecordMethod);
        }
    }

    public int getRecordMethod() {
        return mSelectedRecordMethod;
    }

    /**
     * 是否允许录屏
     */
    public boolean isRecordingEnabled() {
        return mRecordingEnabled;
    }

    public void setUseMediaCodecMuxer(boolean useMediaCodecMuxer) {
        if (mRenderThread != null) {
            mRenderThread.setUseMediaCodecMuxer(useMediaCodecMuxer);
        }
    }

    public boolean isUsingMediaCodecMuxer() {
        return mRenderThread != null ? mRenderThread.isUsingMediaCodecMuxer() : false;
    }

    public void setRatio(VideoRatio ratio) {
        if (ratio != null) {
            // The thread sees the old ratio before the field changes; a null ratio is ignored
            // entirely.
            if (mRenderThread != null) {
                mRenderThread.checkVideoRatio(this.mRatio, ratio);
            }
            this.mRatio = ratio;
        }
    }

    public void setVideoFramePerSecond(int fps) {
        // Clamps to 1–59 or 60: 0 or a negative becomes 25, 90 becomes 60, and 30 stays 30.
        if (fps <= 0) {
            fps = 25;
        } else if (fps >= 60) {
            fps = 60;
        }
        if (mRenderThread != null) {
            mRenderThread.checkVideoFrameRate(this.mFps, fps);
        }
        this.mFps = fps;
    }

    @Deprecated
    public void clickToggleRecording(View unused, String path) {
        clickToggleRecording(unused, path, true);
    }

    public void clickToggleRecording(String path) {
        clickToggleRecording(null, path, true);
    }

    public void clickToggleRecording(View unused, String path, boolean useAudio) {
        dbg.d("clickToggleRecording");
        // With no thread or no handler the flag is left as it was, so a call never toggles state
        // the thread cannot receive.
        if (mRenderThread == null || mRenderThread.getHandler() == null) {
            return;
        }

        // Flips the flag, pushes it to the UI callback, then tells the thread, passing the output
        // path and the audio choice.
        mRecordingEnabled = mRecordingEnabled ? false : true;
        updateControls();
        mRenderThread.sendRecordingEnabled(mRecordingEnabled, path, useAudio);
    }

    public boolean isBlitFramebufferAllowed() {
        return mBlitFramebufferAllowed;
    }

    void setBlitFramebufferAllowed(boolean blitFramebufferAllowed) {
        mBlitFramebufferAllowed = blitFramebufferAllowed;
    }

    /**
     * 视图更改通知事件回调
     */
    public void setActivityHandlerCallback(ActivityHandlerCallback callback) {
        mActivityHandlerCallback = callback;
        // A thread created later receives the callback through the ActivityHandler built in
        // surfaceCreated.
        if (mRenderThread != null) {
            mRenderThread.setActivityHandlerCallback(callback);
        }
    }

    /**
     * Returns false when there is no render thread; otherwise returns the thread's result.
     */
    public boolean takePhoto(String path) {
        boolean ret = false;
        if (mRenderThread == null) {
            dbg.i("===================render thread null");
        } else
            ret = mRenderThread.takePhoto(path);
        return ret;
    }

    public boolean isSoftDecoderEnabled() {
        return mIsSoftDecoderEnabled;
    }

    public void setSoftDecoderEnabled(boolean enabled) {
        mIsSoftDecoderEnabledLatest = enabled;
        mIsSoftDecoderEnabled = enabled;
    }

    public boolean isSoftDecSurfaceVisible() {
        return mIsSoftDecSurfaceVisible;
    }

    public void setSoftDecSurfaceVisible(boolean visible) {
        // While visible, soft decoding is forced on; when hidden, the last explicit value returns.
        // For example, after setSoftDecoderEnabled(false), showing the surface makes it true and
        // hiding it makes it false again.
        mIsSoftDecoderEnabled = visible ? true : mIsSoftDecoderEnabledLatest;
        mIsSoftDecSurfaceVisible = visible;
    }

    public void displayAVFrame(final AVFrame mGosAVFrame) {
        if (this.mRenderThread != null) {
            mRenderThread.displayAVFrame(mGosAVFrame);
        }
    }

    @Deprecated
    public void displayH264Frame(byte[] frame, int frameSize, boolean keyFrame, int timestamp,
            int width, int height) {
        if (this.mRenderThread != null) {
            mRenderThread.displayH264Frame(frame, frameSize, keyFrame, timestamp,
                    width, height);
        }
    }

    public void writePCMFrame(byte[] buffer, int size) {
        if (this.mRenderThread != null) {
            mRenderThread.writePCMFrame(buffer, size);
        }
    }

    public void toggleMirrorMode() {
        if (this.mRenderThread != null) {
            mRenderThread.toggleMirrorMode();
        }
    }

    public void toggleFlipMode() {
        if (this.mRenderThread != null) {
            mRenderThread.toggleFlipMode();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        dbg.d("surfaceCreated holder=" + holder);

        // Choreographer getInstance must be called from a Looper thread.

        mRenderThread = new RenderThread(this.getContext(), this, this.getHolder(),
                new ActivityHandler(mActivityHandlerCallback), MiscUtils.getDisplayRefreshNsec(this
                        .getContext()));
        mRenderThread.setName("surface-render-th");
        mRenderThread.start();
        mRenderThread.waitUntilReady();

        mRenderThread.sendSurfaceCreated();

        dbg.d("====>surface created...ready to render");
        // Starts the vsync loop that doFrame keeps alive.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        dbg.d("surfaceChanged fmt=" + format + " size=" + width + "x" + height + " holder="
                + holder);
        // Assumes surfaceCreated already set the thread, since the platform delivers created
        // before changed.
        mRenderThread.sendSurfaceChanged(format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        dbg.d("surfaceDestroyed holder=" + holder);

        // An interruption while the thread shuts down is rethrown unchecked.
        try {
            mRenderThread.sendShutdown();
        } catch (InterruptedException ie) {
            throw new RuntimeException("join was interrupted", ie);
        }
        // Clearing the field turns later calls into no-ops, and recording is marked off because
        // the thread that recorded is gone.
        mRenderThread = null;
        mRecordingEnabled = false;
        Choreographer.getInstance().removeFrameCallback(this);
        dbg.d("surfaceDestroyed complete");
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Choreographer callbacks fire once, so the callback re-posts itself only while the
        // thread's handler exists, and then relays the frame time to the thread.
        if (mRenderThread != null) {
            if (mRenderThread.getHandler() != null) {
                Choreographer.getInstance().postFrameCallback(this);
            }
            mRenderThread.sendDoFrame(frameTimeNanos);
        }

    }

    /**
     * Asks the render thread to clean; nothing happens without a thread.
     */
    public void clean() {
        if (mRenderThread != null) {
            mRenderThread.postClean();
        }

    }

    /**
     * Falls back to DEFAULT when no thread exists.
     */
    public GLSprite.SCALE_STYLE getScaleStyle() {
        return mRenderThread != null ? mRenderThread.getScaleStyle() : GLSprite.SCALE_STYLE.DEFAULT;
    }

    /**
     * Drops both callbacks and unregisters from the holder, so later surface events no longer
     * reach this view.
     */
    public void release() {
        dbg.e("===================> release....");
        mTakePhotoCallback = null;
        mOnVideoRecorderCallback = null;
        getHolder().removeCallback(this);
    }

    /**
     * Each transform helper returns false when no render thread exists, otherwise the thread's own
     * result.
     */
    protected boolean transDown() {
        return this.mRenderThread == null ? false : mRenderThread.transDown();

    }

    protected boolean transUp() {
        return this.mRenderThread == null ? false : mRenderThread.transUp();

    }

    protected boolean transLeft() {
        return this.mRenderThread == null ? false : mRenderThread.transLeft();

    }

    protected boolean transRight() {
        return this.mRenderThread == null ? false : mRenderThread.transRight();

    }

    protected boolean setInnerScale(float innerScale) {
        return this.mRenderThread == null ? false : mRenderThread.setInnerScale(innerScale);
    }

    protected boolean setInnerScale(float innerScaleX, float innerScaleY) {
        return this.mRenderThread == null ? false : mRenderThread.setInnerScale(innerScaleX,
                innerScaleY);

    }

    protected boolean setTranslateXY(float x, float y) {
        return this.mRenderThread == null ? false : mRenderThread.setTranslateXY(x, y);

    }

    /**
     * Generates a snapshot file in external storage.
     * <p>
     * External storage isn't guaranteed to be available, so callers should confirm.
     */
    static File getSnapshotFile(long presentationTimeUs) {
        // The name joins the prefix, a random 0–99, an underscore, the time in milliseconds and a
        // random 0–999 with no separator; 5,000,000 µs with randoms 42 and 7 gives
        // gl-test-snapshot42_50007.jpg.
        return new File(Environment.getExternalStorageDirectory(), SNAPSHOT_FILE_PREFIX
                + (int) (Math.random() * 100) + "_" + (presentationTimeUs / 1000) + (int) (Math.random() * 1000)
                + "." + SNAPSHOT_FILE_EXTENSION);
    }

}
