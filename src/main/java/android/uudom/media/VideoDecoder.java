/*
 * Decodes H.264 ("video/avc") frames onto a Surface through a MediaCodec set up in the
 * constructor, and coordinates one-shot snapshots with a GLProgram. offerDecoder feeds one encoded
 * frame and stamps it with a presentation time derived from a frame counter. It then releases
 * every ready output buffer to the surface without waiting. takePhoto and execDrawNewImage share
 * two atomic flags and a destination path: takePhoto arms a capture, and the next draw builds
 * SnapshotOptions for the snapshot program. close releases the codec, after which offerDecoder
 * returns false.
 */
package android.uudom.media;

import android.annotation.TargetApi;
import android.goscam.dbg.dbg;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

class VideoDecoder {
    /**
     * Weak so the decoder does not keep the view alive; execDrawNewImage reads its mRatio when it
     * is still present.
     */
    private WeakReference<VideoViewExt> mWeakView;
    private GLProgram mSnapProgram;
    private MediaCodec mDecodeCodec;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    private int mFrameIndex = 0;
    private int mFrameRate = 0;
    /**
     * Destination of the next snapshot; it is not reset after a capture, so it keeps the last path
     * until takePhoto stores another.
     */
    private String mNewSnapshotPath;

    private AtomicBoolean mSavingPicture;
    /**
     * True from the moment takePhoto arms a capture until execDrawNewImage consumes it;
     * mSavingPicture marks the options being assembled.
     */
    private AtomicBoolean mDoingCapture;

    VideoDecoder(VideoViewExt videoView, Surface surface, GLProgram snapProgram, int frameRate, int surfaceWidth, int surfaceHeight) {
        mWeakView = new WeakReference<VideoViewExt>(videoView);
        mDoingCapture = new AtomicBoolean(false);
        mSavingPicture = new AtomicBoolean(false);
        this.mSurfaceWidth = surfaceWidth;
        this.mSurfaceHeight = surfaceHeight;
        mFrameRate = frameRate;
        mSnapProgram = snapProgram;
        init(surface);
    }

    /**
     * Both ratio arguments are ignored; only queued snapshot tasks are dropped.
     */
    void changeVideoRatio(VideoRatio fromRatio, VideoRatio toRatio) {
        if (mSnapProgram != null) {
            mSnapProgram.clearSnapshotTasks();
        }
    }

    /**
     * If the SDK is below JELLY_BEAN or creation fails with IOException, mDecodeCodec stays null,
     * and offerDecoder then returns false for every frame.
     */
    private void init(Surface surface) {
        // close also clears the view reference, so a re-init leaves the decoder without its view.
        if (null != mDecodeCodec) {
            close();
        }
        try {
            // 创建MediaFormat对象，设置宽、高等属性
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mDecodeCodec = MediaCodec.createDecoderByType("video/avc");
                MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", mSurfaceWidth,
                        mSurfaceHeight);

                // 设置播放的surface
                mDecodeCodec.configure(mediaFormat, surface, null, 0);// Surface
                mDecodeCodec.start();
            }

        } catch (IOException e) {
            dbg.e(e);
            e.printStackTrace();
        }
    }

    /**
     * After a successful release the field is null, so later calls do nothing; if stop or release
     * throws, the field keeps the codec.
     */
    void close() {
        if (null != mDecodeCodec) {
            dbg.i("mDecodeCodec release");
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mDecodeCodec.stop();
                    mDecodeCodec.release();
                }

                if (mWeakView != null) {
                    mWeakView.clear();
                    mWeakView = null;
                }
                mDecodeCodec = null;
            } catch (Exception e) {
                dbg.e(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false while a capture is pending, or if another thread wins the compareAndSet after
     * the path was stored.
     */
    private boolean takePhoto(String destFile) {
        boolean ok = false;// 如果当前正在截图，返回false
        if (mDoingCapture.get()) {// 保存图片完成后会置为false
            dbg.i("=================== doing pre snapshot");
        } else {
            // 设置图片保存路径
            mNewSnapshotPath = destFile;
            mSavingPicture.set(false);
            ok = mDoingCapture.compareAndSet(false, true);
        }
        return ok;
    }

    /**
     * Renders every output buffer that is already ready, polling with a zero timeout, so frames
     * may appear one or more calls later. Returns false when the codec is gone or any step throws.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    boolean offerDecoder(byte[] videoMsg, int length, int WIDTH, int HEIGHT) {
        if (null == mDecodeCodec) {
            return false;
        }
        try {
            // A timeout of -1 blocks until an input buffer frees up, so this call can stall the
            // caller while the decoder is full.
            ByteBuffer[] inputBuffers = mDecodeCodec.getInputBuffers();
            // 获取可用的buffer
            int inputBufferIndex = mDecodeCodec.dequeueInputBuffer(-1);
            while (inputBufferIndex < 0) {
                // do nothing here
            }

            // The timestamp grows by 1000000 / mFrameRate microseconds per frame: at 25 fps frame
            // 3 gets 3 * 1000000 / 25 = 120000. A zero frame rate makes that division throw, which
            // the catch turns into false.
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            // 时间戳
            long timestamp = mFrameIndex++ * 1000000L / mFrameRate; // 解码时所得到图形帧的正确顺序

            // clear resets position and limit so put writes from offset 0; a length above the
            // buffer capacity throws and yields false.
            inputBuffer.clear(); // 清空buffer
            inputBuffer.rewind();// markset的均取消
            inputBuffer.put(videoMsg, 0, length);
            // stream写出分片
            mDecodeCodec.queueInputBuffer(inputBufferIndex, 0, // offset buffer检查经常总是0
                    length, // size buffer检查经常总是0
                    timestamp, // pts！
                    0 // flag
            // KEY_FRAME = 1 CODECONFIG = 2 END_OF_STREAM = 4 PARTIAL_FRAME = 8
            );
            // Get the index of the next available buffer of processed data.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // 判断是否有解码完成
            for (int outputBufferIndex = mDecodeCodec.dequeueOutputBuffer(bufferInfo, 0);
                 outputBufferIndex >= 0;
                 outputBufferIndex = mDecodeCodec.dequeueOutputBuffer(bufferInfo, 0)) {
                // 将解码的数据显示到surface上
                mDecodeCodec.releaseOutputBuffer(outputBufferIndex, true);// 此处decode完成
            }
        } catch (Throwable t) {
            t.printStackTrace();
            return false;
        }
        return true;
    }

    private void execDrawNewImage(long statsUs) {
        // Falls back to 1280x720 when the view is gone or was cleared by close.
        VideoRatio ratio = VideoRatio.VR_1280x720;// 视频宽高
        if (mWeakView != null) {
            VideoViewExt videoView = mWeakView.get();
            if (videoView != null) {
                ratio = videoView.mRatio;
            }
        }
        // Both flags are cleared before drawNewImage runs, so takePhoto can arm the next capture
        // as soon as these options are handed over.
        if (mDoingCapture.get() && !mSavingPicture.get()) {
            mSavingPicture.compareAndSet(false, true);// 设置：isSaving = true;

            SnapshotOptions options = new SnapshotOptions();
            options.width = (int) ratio.WIDTH;
            options.height = (int) ratio.HEIGHT;
            options.surfaceWidth = mSurfaceWidth;
            options.surfaceHeight = mSurfaceHeight;

            // With no path set, the frame time statsUs picks the file name.
            if (mNewSnapshotPath == null) {
                mNewSnapshotPath = VideoViewExt.getSnapshotFile(statsUs).getAbsolutePath();
            }
            options.file = new File(mNewSnapshotPath);
            dbg.i("=================== do one snapshot",
                    options.surfaceWidth + "x" + options.surfaceHeight,
                    "==>" + options.width + "x" + options.height, mNewSnapshotPath);
            mSavingPicture.compareAndSet(true, false);// 设置：isSaving = false;
            mDoingCapture.compareAndSet(true, false);// 拍照完成标志
            if (mSnapProgram != null) {
                mSnapProgram.drawNewImage(options);
            }
        } else {// 非摄像中
            if (mSnapProgram != null) {
                // Null options mean a plain draw with no snapshot.
                mSnapProgram.drawNewImage(null);// 只是正常显示，不需要截图
            }
        }
    }
}
