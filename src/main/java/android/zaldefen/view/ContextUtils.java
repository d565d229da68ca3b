/*
 * Fetches a string resource by id and fills its format specifiers with params through
 * String.format.
 */
package android.zaldefen.view;

import android.content.Context;

/**
 * UI相关工具类
 */
public class ContextUtils {

    /**
     * format字符串
     */
    public static String formatString(Context ctx, int id, Object... params) {
        String value = ctx.getString(id);
        return String.format(value, params);
    }

}
