/*
 * Small file helper that turns a path into a File and passes it to AndroidUtils.scanFile.
 */
package com.zaldefen.ulifeplus.utils;

import android.content.Context;
import android.goscam.utils.AndroidUtils;

import java.io.File;

public class FileUtils {

    /** Has the media scanner pick up a file the app wrote, so galleries show it. */
    public static void scanFile(Context ctx, String path) {
        // A null path is ignored without any call.
        if (path != null) AndroidUtils.scanFile(ctx, new File(path));
    }
}
