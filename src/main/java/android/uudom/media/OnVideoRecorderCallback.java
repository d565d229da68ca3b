/*
 * RenderThread calls start, tick and stop on its own thread. tick passes whole seconds counted
 * from the first recorded key frame.
 */
package android.uudom.media;

/**
 * Progress of a recording started with VideoViewExt.clickToggleRecording.
 */
public interface OnVideoRecorderCallback {
    void onVideoRecorderStart();

    void onVideoRecorderTick(long seconds);

    void onVideoRecorderStop(String filePath);

    void onVideoRecorderInterrupted(int interruptedReason);
}
