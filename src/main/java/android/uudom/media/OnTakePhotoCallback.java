/*
 * RenderThread calls these on its own thread after reading back a drawn frame; a failed last-scene
 * capture is never reported.
 */
package android.uudom.media;

/**
 * Result of VideoViewExt.takePhoto and of the last-scene capture made on pause.
 */
public interface OnTakePhotoCallback {
    void onTakePhotoDone(String filePath);

    void onTakePhotoFailed(String filePath, int reason);

    void onTakePhotoLastScene(String filePath);
}
