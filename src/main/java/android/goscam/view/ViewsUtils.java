/*
 * Static helpers; each reads the given Context's display or resources afresh and keeps no state.
 */
package android.goscam.view;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * Screen and layout helpers shared by the views and dialogs.
 */
public class ViewsUtils {

    /** The whole display's size in pixels, system bars included. */
    public static Point getRealSize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(size);
        return size;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest for positive values: 10.3 dp at density 2.0
        // is 20.6 + 0.5 = 21.1, giving 21.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /** A measure spec with the mode of {@code spec} and the given size. */
    public static int makeMeasureSpec(int spec, int size) {
        // Keeps the mode of spec (EXACTLY, AT_MOST or UNSPECIFIED) but replaces its size;
        // makeMeasureSpec takes the size first and the mode second.
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.getMode(spec));
    }

    public static void removeRule(RelativeLayout.LayoutParams params, int verb) {
        // removeRule exists from API 17; before that, setting the rule's anchor to 0 clears it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.removeRule(verb);
        } else {
            params.addRule(verb, 0);
        }
    }
}
