/*
 * Callback through which a video view reports the direction of a swipe.
 */
package android.uudom.view;

/**
 * Told of a swipe on a video view: 0 up, 1 down, 2 left, 3 right (the codes VideoView uses).
 */
public interface OnTranslationRequestListener {
    void onTranslationRequest(int direction);
}
