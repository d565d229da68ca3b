/*
 * A Robolectric shadow of Environment that always reports external storage as mounted, so the app
 * writes its working folder into Robolectric's per-test storage.
 */
package com.zaldefen.ulifeplus;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * External storage is mounted, as on a phone (robolectric.properties names this shadow): the app's
 * working folder is then in each test's own temporary storage, not in the machine's /sdcard, so no
 * test meets files an earlier test or run left.
 */
@Implements(value = Environment.class, isInAndroidSdk = false)
public class MountedStorage extends ShadowEnvironment {
    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }

    @Resetter
    public static void reset() {
        // Delegates to the parent's reset, so its state is cleared between tests.
        ShadowEnvironment.reset();
    }
}
