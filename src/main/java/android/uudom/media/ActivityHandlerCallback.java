/*
 * ActivityHandler calls this on the main looper, with the values unpacked from one updateControls
 * message.
 */
package android.uudom.media;

/**
 * Told on the UI thread when the recording controls of a VideoViewExt change.
 */
public interface ActivityHandlerCallback {
    void updateControls(boolean recordingEnabled, int recordMethod, boolean blitFramebufferAllowed);
}
