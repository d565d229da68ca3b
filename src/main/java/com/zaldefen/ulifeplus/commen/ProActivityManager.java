/*
 * Keeps one instance, created lazily; getInstance is synchronized so that threads racing on first
 * use still share the same object.
 */
package com.zaldefen.ulifeplus.commen;

/**
 * Single instance, reached through {@link #getInstance()}.
 */
public class ProActivityManager {
    private static ProActivityManager sInstance;

    private ProActivityManager() {
    }

    public static synchronized ProActivityManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProActivityManager();
        }
        return sInstance;
    }
}
