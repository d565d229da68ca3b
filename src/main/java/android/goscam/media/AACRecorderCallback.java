/*
 * AudioRecorder calls these on its recording thread; onAACStreamStop comes even when recording
 * failed before onAACStreamStart.
 */
package android.goscam.media;

/** Receives a recording: its start, each encoded AAC frame, then its end. */
public interface AACRecorderCallback {
    void onAACStreamStart();

    void onAACFrameOutput(byte[] data);

    void onAACStreamStop();
}
