/*
 * play runs on the caller's thread. It creates and starts an AudioTrack and starts a FaadCodec,
 * whose decoded PCM comes back through onFaadCodecDataCallback. It then feeds the codec one ADTS
 * frame at a time until the stream ends, stop() is called or reading fails. stop() from another
 * thread sets a flag and interrupts the play thread; the finally block always stops the codec,
 * then the track, and reports playerStopped(0). A volume set before play is remembered and applied
 * to the next track.
 */
package android.goscam.media;

import android.goscam.dbg.dbg;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Plays an AAC (ADTS) stream: play() splits the input into frames, decodes them through
 * FaadCodec (16 kHz, 16-bit stereo) and writes the PCM to an AudioTrack. It blocks until the
 * stream ends or stop() is called.
 */
public class AACPlayer implements FaadCodec.FaadCodecDataCallback {
    private static final int SAMPLE_RATE = 16000;
    private static final int ADTS_HEADER = 7;

    private final int mAudioBufferCapacityMs;
    private final AACPlayerCallback mCallback;
    private volatile boolean mStopped;
    private volatile Thread mPlayThread;
    private volatile AudioTrack mTrack;
    private float mLeftVolume = 1, mRightVolume = 1;

    public AACPlayer(int audioBufferCapacityMs, int decodeBufferCapacityMs, AACPlayerCallback cb) {
        mAudioBufferCapacityMs = audioBufferCapacityMs;
        mCallback = cb;
    }

    public void play(InputStream in) {
        mStopped = false;
        mPlayThread = Thread.currentThread();
        mCallback.playerStarted();
        // 16000 samples/s × 2 channels × 2 bytes is 64000 bytes/s, or 64 bytes per ms; a 500 ms
        // capacity asks for 32000 bytes unless the platform minimum is larger.
        final int bytesPerMs = SAMPLE_RATE * 2 * 2 / 1000;
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
            Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT), mAudioBufferCapacityMs * bytesPerMs), AudioTrack.MODE_STREAM);
        mCallback.playerAudioTrackCreated(track);
        // Published only after the callback has seen the track; from then on decoded PCM and
        // volume changes reach it.
        mTrack = track;
        setStereoVolume(mLeftVolume, mRightVolume);
        track.play();
        final FaadCodec codec = new FaadCodec(SAMPLE_RATE, 16, 2, false, this);
        codec.start();
        try {
            byte[] frame;
            while (!mStopped && (frame = readAdtsFrame(in)) != null) {
                codec.feed(frame, frame.length);
            }
        } catch (InterruptedIOException e) {
            dbg.i("aac-player interrupted");
        } catch (IOException e) {
            // After stop() a read failure is expected, so it is not reported.
            if (!mStopped) {
                mCallback.playerException(e);
            }
        } finally {
            // mTrack is cleared before the track is stopped and released, so callbacks that read
            // mTrack after this point skip the write.
            codec.stopImpl();
            mTrack = null;
            track.stop();
            track.release();
            mPlayThread = null;
            mCallback.playerStopped(0);
        }
    }

    /** Ends play(): the thread blocked in it returns. */
    public void stop() {
        mStopped = true;
        final Thread t = mPlayThread;
        if (t != null) {
            t.interrupt();
        }
    }

    public void setStereoVolume(float left, float right) {
        mLeftVolume = left;
        mRightVolume = right;
        final AudioTrack track = mTrack;
        if (track != null) {
            track.setStereoVolume(left, right);
        }
    }

    @Override
    public void onFaadCodecDataCallback(byte[] pcm, int size, boolean isEncoder) {
        // Reads the volatile field once, so the null check and the write use the same track.
        final AudioTrack track = mTrack;
        if (track != null && !mStopped) {
            track.write(pcm, 0, size);
        }
    }

    /**
     * The next ADTS frame (header included), skipping bytes until a sync word; null at the end of
     * the stream. The frame length is the 13 bits that start at header bit 30.
     */
    private static byte[] readAdtsFrame(InputStream in) throws IOException {
        final byte[] head = new byte[ADTS_HEADER];
        int b;
        while ((b = in.read()) != -1) {
            if (b != 0xff) {
                continue;
            }
            final int b1 = in.read();
            if (b1 == -1) {
                return null;
            }
            // The top four bits of the second byte complete the 0xFFF sync word; otherwise
            // scanning goes on with the byte after b1.
            if ((b1 & 0xf0) != 0xf0) {
                continue;
            }
            head[0] = (byte) b;
            head[1] = (byte) b1;
            if (!readFully(in, head, 2, ADTS_HEADER - 2)) {
                return null;
            }
            // Example: head[3]=0x01, head[4]=0x20, head[5]=0x40 give (1<<11) | (0x20<<3) |
            // (0x40>>5) = 2048 + 256 + 2 = 2306 bytes.
            final int len = (head[3] & 0x03) << 11 | (head[4] & 0xff) << 3 | (head[5] & 0xe0) >> 5;
            // A length shorter than the header itself cannot be a frame, so it is treated as a
            // false sync and skipped.
            if (len < ADTS_HEADER) {
                continue;
            }
            final byte[] frame = new byte[len];
            System.arraycopy(head, 0, frame, 0, ADTS_HEADER);
            // A stream that ends mid-frame yields null, which ends play's loop; the partial frame
            // is dropped.
            return readFully(in, frame, ADTS_HEADER, len - ADTS_HEADER) ? frame : null;
        }
        return null;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; returns false when the
     * stream ends before len bytes arrive.
     */
    private static boolean readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            final int n = in.read(buf, off, len);
            if (n < 0) {
                return false;
            }
            off += n;
            len -= n;
        }
        return true;
    }
}
