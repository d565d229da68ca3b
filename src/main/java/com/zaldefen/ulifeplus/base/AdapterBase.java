/*
 * Base list adapter that holds its owning activity only through a weak reference, so the adapter
 * never keeps that activity alive, and records the screen size once at construction. Each helper
 * looks the activity up again on every call and skips its work when the activity has been
 * collected, and text toasts are posted to the activity's UI thread.
 */
package com.zaldefen.ulifeplus.base;

import android.zaldefen.view.ContextUtils;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * package: com.zaldefen.ulifeplus.base
 *
 */
public abstract class AdapterBase<T extends ActivityBase> extends BaseAdapter {
    /**
     * Subclasses must null-check getBaseActivity() before use, because this reference can be
     * cleared at any time.
     */
    protected WeakReference<T> mWeakActivity;
    protected int mScreenWidth;
    protected int mScreenHeight;

    public AdapterBase(T activity) {
        mWeakActivity = new WeakReference<>(activity);

        // Read only here, so later size changes such as a rotation are not reflected in these
        // fields.
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    protected T getBaseActivity() {
        // Returns null both when the reference was never set and when the activity has been
        // collected.
        return mWeakActivity != null && mWeakActivity.get() != null ?
                mWeakActivity.get() : null;
    }

    protected boolean isFinishing() {
        return getBaseActivity() != null && getBaseActivity().isFinishing();
    }

    protected String formatString(@StringRes int resId, Object ... args) {
        return ContextUtils.formatString(getBaseActivity(), resId, args);
    }

    protected void toast(@StringRes final int resId) {
        if (getBaseActivity() != null) {
            toast(getBaseActivity().getString(resId));
        }
    }

    protected void toast(final String text) {
        if (getBaseActivity() != null) {
            // Posting through runOnUiThread lets toast be called from a background thread.
            getBaseActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseActivity(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

}
