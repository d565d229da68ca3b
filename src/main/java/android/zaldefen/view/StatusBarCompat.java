/*
 * Colours a dialog's status bar; nothing happens for a null dialog, a dialog without a window, or
 * releases before Lollipop.
 */
package android.zaldefen.view;

import android.app.Dialog;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar colour of a window, where the platform has one (Lollipop on).
 */
public class StatusBarCompat {

    public static void setStatusBarColor(Dialog dialog, @ColorInt int color) {
        Window window = dialog == null ? null : dialog.getWindow();
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without this flag the window does not draw the status bar background, so the colour
            // set next would not show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }
}
