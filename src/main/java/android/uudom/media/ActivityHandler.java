/*
 * Bound to the main looper, so handleMessage always runs on the UI thread, whatever thread sent
 * the message. updateControls packs its three values into one message, and handleMessage unpacks
 * them for the current callback, which setCallback may replace at any time.
 */
package android.uudom.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Carries messages from the render thread to the UI thread, where the callback runs.
 */
public class ActivityHandler extends Handler {
    private static final int MSG_UPDATE_CONTROLS = 1;

    /**
     * volatile, since setCallback may run on a different thread from the UI thread that reads it.
     */
    private volatile ActivityHandlerCallback mCallback;

    public ActivityHandler(ActivityHandlerCallback callback) {
        super(Looper.getMainLooper());
        mCallback = callback;
    }

    public void setCallback(ActivityHandlerCallback callback) {
        mCallback = callback;
    }

    /** Callable from any thread; the callback gets the values on the UI thread. */
    public void updateControls(boolean recordingEnabled, int recordMethod, boolean blitFramebufferAllowed) {
        // recordingEnabled travels as 1 or 0 in arg1, recordMethod in arg2, and the third flag
        // boxed into obj.
        obtainMessage(MSG_UPDATE_CONTROLS, recordingEnabled ? 1 : 0, recordMethod, blitFramebufferAllowed)
                .sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        // Read once, so a callback swapped in between the null check and the call cannot let a
        // null through.
        ActivityHandlerCallback cb = mCallback;
        if (msg.what == MSG_UPDATE_CONTROLS && cb != null) {
            cb.updateControls(msg.arg1 == 1, msg.arg2, (Boolean) msg.obj);
        }
    }
}
