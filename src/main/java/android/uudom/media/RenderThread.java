/*
 * Control runs one way: the public methods, called from other threads, post messages to a
 * RenderHandler bound to this thread's looper, which hands them to handleRenderMessage. The
 * expected order is start(), waitUntilReady(), then surface created (builds EGL, program, texture
 * and sprite), then surface changed (sets size), and after that video frames and vsync ticks.
 * Cross-thread state lives in volatile fields, and snapshots go through GLProgram's concurrent
 * queue. MSG_SHUTDOWN quits the looper, after which run() releases every GL object on this same
 * thread.
 */
package android.uudom.media;

import android.content.Context;
import android.goscam.dbg.dbg;
import android.goscam.media.Mp4Box;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.tutk.IOTC.AVFrame;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * The render thread of a VideoViewExt: H.264 frames are decoded into an external texture, which is
 * drawn as a GLSprite on the view's surface at each vsync. It also saves snapshots (the frame on
 * screen) and records the incoming frames into an MP4 file. Everything GL runs on this thread;
 * the public methods may be called from the UI thread.
 */
public class RenderThread extends Thread implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * Message codes for handleRenderMessage; arg1, arg2 and obj carry each message's values.
     */
    private static final int MSG_SURFACE_CREATED = 0;
    private static final int MSG_SURFACE_CHANGED = 1;
    private static final int MSG_DO_FRAME = 2;
    private static final int MSG_VIDEO_FRAME = 3;
    private static final int MSG_RECORDING = 4;
    private static final int MSG_AUDIO_FRAME = 5;
    private static final int MSG_RESET_DECODER = 6;
    private static final int MSG_REDRAW = 7;
    private static final int MSG_CLEAN = 8;
    private static final int MSG_SHUTDOWN = 9;

    /** Reasons given to onTakePhotoFailed. */
    public static final int REASON_NO_READY = -2;

    /**
     * Weak, so the thread does not keep the view alive; every use checks for null.
     */
    private final WeakReference<VideoViewExt> mWeakView;
    private final SurfaceHolder mHolder;
    private final ActivityHandler mActivityHandler;
    private final long mRefreshPeriodNs;
    /**
     * mStartLock and mReady form the handshake between run() and waitUntilReady().
     */
    private final Object mStartLock = new Object();
    private boolean mReady;
    /**
     * Set in run() and cleared when the loop ends; while it is null, post() silently drops
     * messages.
     */
    private volatile RenderHandler mHandler;

    private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * volatile, since queueSnapshot and the sprite calls read these from the UI thread while
     * setupGl and releaseGl write them here.
     */
    private volatile GLProgram mProgram;
    private volatile GLSprite mSprite;
    /**
     * -1 means no texture yet, the same value GLProgram.draw treats as untextured.
     */
    private int mTextureId = -1;
    private SurfaceTexture mSurfaceTexture;
    private Surface mDecoderSurface;
    private VideoDecoder mDecoder;
    /**
     * Orthographic projection in surface pixels, origin bottom-left; set on each surface change.
     */
    private final float[] mProjection = new float[16];
    private volatile int mWidth, mHeight;
    /**
     * Set by onFrameAvailable on whatever thread SurfaceTexture uses, and cleared in draw() when
     * the frame is latched.
     */
    private volatile boolean mFrameAvailable;
    /**
     * True once a decoded frame has reached the texture since the last clean; before that, draws
     * and snapshots have no image.
     */
    private boolean mHasImage;
    private long mLastDrawNs;

    /**
     * Checked before posting, so paused frames never reach the queue, the decoder or the
     * recording.
     */
    private volatile boolean mPauseDecode;
    private volatile boolean mUseMediaCodecMuxer = true;
    private volatile int mRecordMethod;
    private Mp4Box mMp4Box;
    private String mRecordPath;
    /**
     * Recording waits for a key frame; mRecordStartMs is the time base for both video and audio,
     * and mRecordLastTick is the last whole second reported.
     */
    private boolean mRecordGotKeyFrame;
    private long mRecordStartMs;
    private long mRecordLastTick;

    public RenderThread(Context context, VideoViewExt view, SurfaceHolder holder, ActivityHandler handler,
            long refreshPeriodNs) {
        mWeakView = new WeakReference<VideoViewExt>(view);
        mHolder = holder;
        mActivityHandler = handler;
        mRefreshPeriodNs = refreshPeriodNs;
    }

    @Override
    public void run() {
        // The looper must exist before RenderHandler, which binds to this thread's looper.
        Looper.prepare();
        mHandler = new RenderHandler(this);
        // Ready is published only after mHandler is assigned, so a caller woken in waitUntilReady
        // gets a non-null handler.
        synchronized (mStartLock) {
            mReady = true;
            mStartLock.notifyAll();
        }
        Looper.loop();
        // Runs after MSG_SHUTDOWN quits the loop, still on this thread where the EGL context is
        // current.
        releaseGl();
        mHandler = null;
        synchronized (mStartLock) {
            mReady = false;
        }
    }

    public void waitUntilReady() {
        // If interrupted it returns at once, even though the thread may not be ready and
        // getHandler may still return null.
        synchronized (mStartLock) {
            while (!mReady) {
                try {
                    mStartLock.wait();
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    public RenderHandler getHandler() {
        return mHandler;
    }

    /**
     * Drops the message when there is no handler, before run() starts or after shutdown.
     */
    private void post(int what, int arg1, int arg2, Object obj) {
        RenderHandler h = mHandler;
        if (h != null) {
            h.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }

    public void sendSurfaceCreated() {
        post(MSG_SURFACE_CREATED, 0, 0, null);
    }

    public void sendSurfaceChanged(int format, int width, int height) {
        // Width goes in arg1 and height in arg2.
        post(MSG_SURFACE_CHANGED, width, height, null);
    }

    public void sendDoFrame(long frameTimeNanos) {
        RenderHandler h = mHandler;
        if (h != null) {
            // Only the newest vsync is kept queued, so a busy thread handles one pending tick
            // instead of a backlog.
            h.removeMessages(MSG_DO_FRAME);
            h.obtainMessage(MSG_DO_FRAME, frameTimeNanos).sendToTarget();
        }
    }

    /** Stops the thread and waits for it. */
    public void sendShutdown() throws InterruptedException {
        // join() waits until run() has released GL. Called from the render thread itself it would
        // wait on itself and never return.
        post(MSG_SHUTDOWN, 0, 0, null);
        join();
    }

    public void postClean() {
        post(MSG_CLEAN, 0, 0, null);
    }

    public void setPauseDecode(boolean pause) {
        mPauseDecode = pause;
    }

    public void setActivityHandlerCallback(ActivityHandlerCallback callback) {
        mActivityHandler.setCallback(callback);
    }

    public void sendRecordMethod(int recordMethod) {
        mRecordMethod = recordMethod;
    }

    public void setUseMediaCodecMuxer(boolean use) {
        mUseMediaCodecMuxer = use;
    }

    public boolean isUsingMediaCodecMuxer() {
        return mUseMediaCodecMuxer;
    }

    public void checkVideoRatio(VideoRatio from, VideoRatio to) {
        if (from != to) {
            // The old and new ratios travel as an array in obj; after the reset, the next key
            // frame builds a new decoder.
            post(MSG_RESET_DECODER, 0, 0, new VideoRatio[]{from, to});
        }
    }

    public void checkVideoFrameRate(int from, int to) {
        if (from != to) {
            post(MSG_RESET_DECODER, 0, 0, null);
        }
    }

    public void sendRecordingEnabled(boolean enabled, String path, boolean useAudio) {
        post(MSG_RECORDING, enabled ? 1 : 0, useAudio ? 1 : 0, path);
    }

    public void displayAVFrame(AVFrame frame) {
        if (!mPauseDecode && frame != null && frame.frmData != null) {
            // arg1 carries the key-frame flag; the frame's data array is passed on as it is.
            post(MSG_VIDEO_FRAME, frame.isKeyFrame() ? 1 : 0, 0, frame.frmData);
        }
    }

    public void displayH264Frame(byte[] frame, int frameSize, boolean keyFrame, int timestamp, int width, int height) {
        if (!mPauseDecode && frame != null) {
            // Copies only the first frameSize bytes, so the caller may reuse its buffer once this
            // returns.
            post(MSG_VIDEO_FRAME, keyFrame ? 1 : 0, 0, Arrays.copyOf(frame, frameSize));
        }
    }

    public void writePCMFrame(byte[] buffer, int size) {
        post(MSG_AUDIO_FRAME, 0, 0, Arrays.copyOf(buffer, size));
    }

    /** Queues a snapshot of the frame on screen; false while nothing can be drawn yet. */
    public boolean takePhoto(String path) {
        return queueSnapshot(path, false);
    }

    /** Saves the frame on screen as the view's last scene. */
    public void catchLastScene() {
        VideoViewExt view = mWeakView.get();
        // Only runs when the view has a last-scene path.
        if (view != null && view.mLastSceneFilePath != null) {
            queueSnapshot(view.mLastSceneFilePath, true);
        }
    }

    /**
     * Returns true once queued, even with no image yet; draw() then reports the failure.
     */
    private boolean queueSnapshot(String path, boolean lastScene) {
        GLProgram program = mProgram;
        VideoViewExt view = mWeakView.get();
        if (program == null || path == null || view == null) {
            return false;
        }
        SnapshotOptions options = new SnapshotOptions();
        // Sizes are captured now on the calling thread, so the saved file uses the surface and
        // video sizes of the moment of the request.
        options.surfaceWidth = mWidth;
        options.surfaceHeight = mHeight;
        options.width = (int) view.mRatio.WIDTH;
        options.height = (int) view.mRatio.HEIGHT;
        options.file = new File(path);
        options.lastScene = lastScene;
        program.drawNewImage(options);
        // Forces a draw, so the snapshot is taken even when no new frame arrives.
        post(MSG_REDRAW, 0, 0, null);
        return true;
    }

    public void toggleMirrorMode() {
        GLSprite sprite = mSprite;
        if (sprite != null) {
            sprite.toggleViewPortMirror();
        }
    }

    public void toggleFlipMode() {
        GLSprite sprite = mSprite;
        if (sprite != null) {
            sprite.toggleViewPortFlip();
        }
    }

    public GLSprite.SCALE_STYLE getScaleStyle() {
        GLSprite sprite = mSprite;
        return sprite != null ? sprite.mScaleStyle : GLSprite.SCALE_STYLE.DEFAULT;
    }

    public boolean transDown() {
        return mSprite != null && mSprite.transDown();
    }

    public boolean transUp() {
        return mSprite != null && mSprite.transUp();
    }

    public boolean transLeft() {
        return mSprite != null && mSprite.transLeft();
    }

    public boolean transRight() {
        return mSprite != null && mSprite.transRight();
    }

    public boolean setInnerScale(float innerScale) {
        return setInnerScale(innerScale, innerScale);
    }

    public boolean setInnerScale(float innerScaleX, float innerScaleY) {
        GLSprite sprite = mSprite;
        if (sprite == null) {
            return false;
        }
        // The scale is relative to the surface. For example, 2 on a 1080x1920 surface gives
        // 2160x3840.
        sprite.setScale(mWidth * innerScaleX, mHeight * innerScaleY);
        return true;
    }

    public boolean setTranslateXY(float x, float y) {
        return mSprite != null && mSprite.setTranslateXY(x, y);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only sets a flag: updateTexImage must run on this thread, with the context current,
        // inside draw().
        mFrameAvailable = true;
    }

    /** Runs on this thread, from RenderHandler. */
    void handleRenderMessage(Message msg) {
        switch (msg.what) {
            case MSG_SURFACE_CREATED:
                setupGl();
                break;
            case MSG_SURFACE_CHANGED:
                mWidth = msg.arg1;
                mHeight = msg.arg2;
                // The viewport and projection both map one unit to one pixel, and the sprite is
                // centred to fill the surface.
                GLES20.glViewport(0, 0, mWidth, mHeight);
                Matrix.orthoM(mProjection, 0, 0, mWidth, 0, mHeight, -1, 1);
                if (mSprite != null) {
                    mSprite.setScale(mWidth, mHeight);
                    mSprite.setPosition(mWidth / 2f, mHeight / 2f);
                }
                break;
            case MSG_DO_FRAME:
                // Skips a vsync when the last draw is less than a refresh period old.
                long now = (Long) msg.obj;
                // Worked example at 60 Hz: half the period is about 8.3 ms, so a vsync 5 ms after
                // the last draw is skipped. Without a new decoded frame nothing is drawn or
                // swapped.
                if (mFrameAvailable && now - mLastDrawNs >= mRefreshPeriodNs / 2) {
                    mLastDrawNs = now;
                    draw();
                }
                break;
            case MSG_VIDEO_FRAME:
                decode((byte[]) msg.obj, msg.arg1 == 1);
                break;
            case MSG_AUDIO_FRAME:
                // Audio is written only once the recording has its first video key frame, and is
                // timed from the same start. For example, 2345 ms becomes 2 s and 345 ms.
                if (mMp4Box != null && mRecordGotKeyFrame) {
                    long ms = System.currentTimeMillis() - mRecordStartMs;
                    mMp4Box.writeAudioFrame((byte[]) msg.obj, (int) (ms / 1000), (int) (ms % 1000));
                }
                break;
            case MSG_RECORDING:
                if (msg.arg1 == 1) {
                    startRecording((String) msg.obj, msg.arg2 == 1);
                } else {
                    stopRecording();
                }
                break;
            case MSG_RESET_DECODER:
                if (mDecoder != null) {
                    if (msg.obj != null) {
                        VideoRatio[] ratios = (VideoRatio[]) msg.obj;
                        mDecoder.changeVideoRatio(ratios[0], ratios[1]);
                    }
                    // Closing the decoder is enough; decode() builds a new one with the view's
                    // current ratio and fps at the next key frame.
                    mDecoder.close();
                    mDecoder = null;
                }
                break;
            case MSG_REDRAW:
                // Draws even without a new frame, so queued snapshots are processed.
                draw();
                break;
            case MSG_CLEAN:
                if (mDecoder != null) {
                    mDecoder.close();
                    mDecoder = null;
                }
                // With mHasImage false, later draws show black until a new frame is latched.
                mHasImage = false;
                if (mEglSurface != EGL14.EGL_NO_SURFACE) {
                    GLES20.glClearColor(0f, 0f, 0f, 1f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
                }
                break;
            case MSG_SHUTDOWN:
                // Recording stops first, so the file is finished and onVideoRecorderStop fires
                // before the loop ends.
                stopRecording();
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any early return leaves mEglSurface as EGL_NO_SURFACE, so draw() does nothing from then on.
     */
    private void setupGl() {
        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
            dbg.e("eglInitialize failed");
            return;
        }
        // 8-bit RGBA, which matches the RGBA read-back in saveSnapshot, with ES 2 rendering.
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] num = new int[1];
        if (!EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, 1, num, 0) || num[0] < 1) {
            dbg.e("no EGL config");
            return;
        }
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], mHolder.getSurface(),
                new int[]{EGL14.EGL_NONE}, 0);
        // The context stays current on this thread; every later GL call in this class relies on
        // it.
        EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

        mProgram = new GLProgram();
        mTextureId = mProgram.createTextureObject();
        // The decoder renders into mDecoderSurface, which feeds mTextureId and calls
        // onFrameAvailable for each new frame.
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mDecoderSurface = new Surface(mSurfaceTexture);
        // The sprite gets its scale and position only on MSG_SURFACE_CHANGED.
        GLSprite sprite = new GLSprite(GLDrawable.gen(GLDrawable.Prefab.RECTANGLE));
        sprite.setTexture(mTextureId);
        mSprite = sprite;
    }

    private void decode(byte[] data, boolean keyFrame) {
        VideoViewExt view = mWeakView.get();
        if (view == null || mDecoderSurface == null) {
            return;
        }
        int w = (int) view.mRatio.WIDTH, h = (int) view.mRatio.HEIGHT;
        // The decoder is created lazily, sized from the view's current ratio and fps.
        if (mDecoder == null) {
            // A decoder can only start on a key frame.
            if (!keyFrame) {
                return;
            }
            mDecoder = new VideoDecoder(view, mDecoderSurface, mProgram, view.mFps, w, h);
        }
        // Each frame is also passed to record(), but only after a decoder exists, so frames
        // skipped here are never recorded either.
        mDecoder.offerDecoder(data, data.length, w, h);
        record(data, keyFrame, view);
    }

    private void draw() {
        if (mEglSurface == EGL14.EGL_NO_SURFACE || mSprite == null) {
            return;
        }
        // Latches the newest decoded frame into the external texture; frames between two draws are
        // skipped.
        if (mFrameAvailable) {
            mFrameAvailable = false;
            mSurfaceTexture.updateTexImage();
            mHasImage = true;
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mHasImage) {
            mSprite.draw(mProgram, mProjection);
        }
        VideoViewExt view = mWeakView.get();
        OnTakePhotoCallback cb = view != null ? view.mTakePhotoCallback : null;
        SnapshotOptions task;
        // Snapshots read the back buffer before eglSwapBuffers, while it still holds this frame.
        while ((task = mProgram.nextSnapshotTask()) != null) {
            // Nothing decoded yet: the snapshot fails.
            boolean saved = mHasImage && mProgram.saveSnapshot(task);
            String path = task.file.getAbsolutePath();
            // Without a callback, queued tasks are still taken and saved, but nobody is told.
            if (cb == null) {
                continue;
            }
            if (!saved) {
                // A failed last-scene capture is silent, and only photos report REASON_NO_READY.
                if (!task.lastScene) {
                    cb.onTakePhotoFailed(path, REASON_NO_READY);
                }
            } else if (task.lastScene) {
                cb.onTakePhotoLastScene(path);
            } else {
                cb.onTakePhotoDone(path);
            }
        }
        EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
    }

    private void startRecording(String path, boolean useAudio) {
        VideoViewExt view = mWeakView.get();
        if (view == null || path == null) {
            return;
        }
        // Any recording already running is stopped first, which fires onVideoRecorderStop for the
        // old path.
        stopRecording();
        mMp4Box = new Mp4Box(path, useAudio, (int) view.mRatio.WIDTH, (int) view.mRatio.HEIGHT, view.mFps, 0);
        mRecordPath = path;
        // A new recording waits for a key frame before writing anything.
        mRecordGotKeyFrame = false;
        mRecordLastTick = 0;
        if (view.mOnVideoRecorderCallback != null) {
            view.mOnVideoRecorderCallback.onVideoRecorderStart();
        }
    }

    private void record(byte[] data, boolean keyFrame, VideoViewExt view) {
        if (mMp4Box == null) {
            return;
        }
        // Frames before the first key frame are dropped, and the clock starts at that key frame,
        // so it is written at 0 s 0 ms.
        if (!mRecordGotKeyFrame) {
            if (!keyFrame) {
                return;
            }
            mRecordGotKeyFrame = true;
            mRecordStartMs = System.currentTimeMillis();
        }
        long ms = System.currentTimeMillis() - mRecordStartMs;
        // The elapsed time goes as seconds plus milliseconds; for example, 61250 ms becomes 61 and
        // 250.
        mMp4Box.writeVideoFrame(data, keyFrame, (int) (ms / 1000), (int) (ms % 1000));
        long seconds = ms / 1000;
        // A tick fires once each time the whole-second count changes; the first one is at second
        // 1, since mRecordLastTick starts at 0.
        if (seconds != mRecordLastTick && view.mOnVideoRecorderCallback != null) {
            mRecordLastTick = seconds;
            view.mOnVideoRecorderCallback.onVideoRecorderTick(seconds);
        }
    }

    private void stopRecording() {
        if (mMp4Box == null) {
            return;
        }
        mMp4Box.release();
        mMp4Box = null;
        VideoViewExt view = mWeakView.get();
        if (view != null && view.mOnVideoRecorderCallback != null) {
            view.mOnVideoRecorderCallback.onVideoRecorderStop(mRecordPath);
        }
        mRecordPath = null;
    }

    /**
     * Teardown order: the decoder before the surface it renders into, that surface before its
     * SurfaceTexture, GL objects while the context is still current, then the context is released
     * and the EGL objects destroyed.
     */
    private void releaseGl() {
        if (mDecoder != null) {
            mDecoder.close();
            mDecoder = null;
        }
        if (mDecoderSurface != null) {
            mDecoderSurface.release();
            mDecoderSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mSprite != null) {
            mSprite.release();
            mSprite = null;
        }
        if (mProgram != null) {
            mProgram.release();
            mProgram = null;
        }
        if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            EGL14.eglTerminate(mEglDisplay);
        }
        mEglDisplay = EGL14.EGL_NO_DISPLAY;
        mEglSurface = EGL14.EGL_NO_SURFACE;
        mEglContext = EGL14.EGL_NO_CONTEXT;
    }
}
