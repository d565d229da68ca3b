/*
 * Reads the refresh rate of the default display and turns it into a frame period in nanoseconds. A
 * missing window service or display, or a non-positive rate, falls back to 60 Hz.
 */
package android.uudom.media;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class MiscUtils {
    private MiscUtils() {
    }

    /** Nanoseconds between two refreshes of the default display (60 Hz when unknown). */
    public static long getDisplayRefreshNsec(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm != null ? wm.getDefaultDisplay() : null;
        float rate = display != null ? display.getRefreshRate() : 0f;
        if (rate <= 0f) {
            rate = 60f;
        }
        // At 60 Hz this gives about 16,666,667 ns; the float division is truncated to a long.
        return (long) (1000000000L / rate);
    }
}
