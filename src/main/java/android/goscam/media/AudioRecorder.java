/*
 * start() launches a thread that runs run(). That thread sets up the encoder and opens the
 * microphone. It then reads 2048-byte PCM blocks and passes each through the encoder until
 * mRunning is cleared or a read fails. stop() clears the flag and joins the thread, so once it
 * returns the microphone and encoder have been released. The callback is read once per recording,
 * so setCallback takes effect at the next start.
 */
package android.goscam.media;

import android.goscam.dbg.dbg;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone on its own thread and hands each frame of
 * 1024 samples to an encoder; every encoded frame goes to the callback, between
 * onAACStreamStart and onAACStreamStop.
 */
public class AudioRecorder implements Runnable {
    public static final int SAMPLE_RATE = 16000;
    /**
     * 1024 samples × 2 bytes of 16-bit mono is 64 ms of audio at 16 kHz.
     */
    private static final int FRAME_BYTES = 1024 * 2;
    private static final int BIT_RATE = 32000;

    public enum AudioCodec {
        AAC
    }

    public interface AudioEncoder {
        AudioCodec getCodec();

        void initAudioEncoder(int samplerate, int channel, int bitRate);

        void freeAudioEncoder();

        /** The encoded frame, or null when the encoder gives none for this input. */
        byte[] encodePCMFrame(byte[] audioSample);
    }

    private final AudioEncoder mEncoder;
    private volatile AACRecorderCallback mCallback;
    private volatile boolean mRunning;
    private Thread mThread;

    public AudioRecorder(AudioEncoder encoder) {
        mEncoder = encoder;
    }

    public void setCallback(AACRecorderCallback cb) {
        mCallback = cb;
    }

    public boolean isRecording() {
        return mRunning;
    }

    /** Does nothing while a recording runs. */
    public synchronized void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        // The thread name carries the codec, for example "AudioRecorder-AAC".
        mThread = new Thread(this, "AudioRecorder-" + mEncoder.getCodec());
        mThread.start();
    }

    /** Ends the recording and waits until the callback has had onAACStreamStop. */
    public void stop() {
        final Thread thread;
        synchronized (this) {
            mRunning = false;
            // The thread reference is taken and cleared under the lock, then joined outside it, so
            // start() is not blocked meanwhile.
            thread = mThread;
            mThread = null;
        }
        // The join is skipped when stop() is called from the recording thread itself, such as from
        // a callback, which would otherwise wait on itself forever.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        final AACRecorderCallback cb = mCallback;
        // Asks for at least four frames of buffer: 8192 bytes, or the platform minimum if that is
        // larger.
        final int bufSize = Math.max(FRAME_BYTES * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord record = null;
        mEncoder.initAudioEncoder(SAMPLE_RATE, 1, BIT_RATE);
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufSize);
            record.startRecording();
            if (cb != null) {
                cb.onAACStreamStart();
            }
            final byte[] pcm = new byte[FRAME_BYTES];
            while (mRunning) {
                final int n = record.read(pcm, 0, FRAME_BYTES);
                // Zero or a negative error code ends the recording; the finally block still stops
                // the microphone and reports the end.
                if (n <= 0) {
                    dbg.w("AudioRecord.read=" + n);
                    break;
                }
                // A short read is trimmed to n bytes, so the encoder never sees stale samples from
                // the previous block; a full read passes the reused buffer itself.
                final byte[] frame = mEncoder.encodePCMFrame(n == FRAME_BYTES ? pcm : Arrays.copyOf(pcm, n));
                if (frame != null && cb != null) {
                    cb.onAACFrameOutput(frame);
                }
            }
        } catch (RuntimeException e) {
            dbg.e(e);
        } finally {
            // Also cleared here, so isRecording() turns false when the loop ends on its own after
            // a failed read or an exception.
            mRunning = false;
            if (record != null) {
                // stop() is called only while recording; release() frees the microphone either
                // way.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                record.release();
            }
            mEncoder.freeAudioEncoder();
            // Sent even when the microphone could not be opened, so a listener always gets a
            // matching end.
            if (cb != null) {
                cb.onAACStreamStop();
            }
        }
    }
}
