/*
 * Full-screen dialog fragment base bound to an ActivityBase subclass. In onActivityCreated it
 * registers itself as the host's back-press listener, and it removes that listener in onDestroy; a
 * back press dismisses it after one second. Toasts, messages and runnables all go through the
 * host's UiHandler, so each send returns false once no host or handler is reachable. Subclasses
 * supply the layout and can opt into a full-size window with a custom background through
 * resetWindowBackground.
 */
package com.zaldefen.ulifeplus.base;

import android.zaldefen.view.ContextUtils;
import android.zaldefen.view.StatusBarCompat;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;

import java.lang.ref.WeakReference;

public abstract class DialogBase<T extends ActivityBase> extends DialogFragment
        implements ActivityBase.OnBackPressedListener {
    /**
     * Taken from the host in onCreateView, or in onActivityCreated if still null, and set to null
     * in onDestroy.
     */
    protected AppLocal mAppLocal;
    /**
     * Set lazily by getBaseActivity or in onActivityCreated, and cleared by release.
     */
    protected WeakReference<T> mWeakRef;

    /**
     * One shared runnable serves every delayed dismissal; it holds this dialog weakly.
     */
    private final DismissRunnable<T> mDismissRunnable = new DismissRunnable<>(this);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Works with the FEATURE_NO_TITLE request in onCreateView to show no title bar.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getBaseActivity() != null) {
            mAppLocal = getBaseActivity().mAppLocal;
        }
        // Window features must be requested before content is set, so this happens here rather
        // than after the view is attached.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return inflater.inflate(getLayoutResource(), container, false);
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
    }

    @ColorInt
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.bg_title_bar_);
    }

    @Size(min = 1)
    protected String getWindowBackgroundReset() {
        // Must be a string Color.parseColor accepts; it is read only when resetWindowBackground
        // returns true.
        return "#cc000000";
    }

    /**
     * Subclasses return true to make the window fill the screen and use getWindowBackgroundReset
     * as its background.
     */
    protected boolean resetWindowBackground() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The window changes are applied before super.onActivityCreated runs.
        if (resetWindowBackground()) {
            Window dlgWindow = getDialog().getWindow();
            dlgWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dlgWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor(getWindowBackgroundReset())));
        }
        super.onActivityCreated(savedInstanceState);

        // Unchecked cast: a host that is not a T throws ClassCastException here, before any
        // listener is registered.
        T base = (T) getActivity();
        base.addOnBackPressedListener(this);
        if (mAppLocal == null) {
            mAppLocal = base.mAppLocal;
        }

        // Replaces any reference that getBaseActivity cached earlier.
        mWeakRef = new WeakReference<>(base);

        StatusBarCompat.setStatusBarColor(getDialog(), getStatusBarColor());
    }

    @Override
    public void onBaseActivityBackPressed() {
        // The back press only schedules the dismissal with a 1000 ms delay on the host handler.
        dismissDelayed();
    }

    protected T getBaseActivity() {
        T base;
        // Caching happens on the first call made while attached. After that the cached reference
        // is used, so the method returns null only once it is collected or release has run.
        if (mWeakRef == null) {
            if (getActivity() == null) {
                base = null;
            } else {
                base = (T) getActivity();
                mWeakRef = new WeakReference<>(base);
            }
        } else {
            base = mWeakRef.get();
        }

        return base;
    }

    protected AppLocal getApp() {
        final T activity = getBaseActivity();
        // With no host, falls back to the application object of the attached activity, cast to
        // AppLocal.
        return activity != null ? activity.mAppLocal : (AppLocal) getActivity().getApplication();
    }

    protected void dismissDelayed() {
        dismissDelayed(1000);
    }

    protected void dismissDelayed(long delayMillis) {
        if (mDismissRunnable != null) {
            // If no host or handler is reachable, sendDelayed returns false and this call does not
            // dismiss.
            sendDelayed(mDismissRunnable, delayMillis);
        } else {
            dismiss();
        }
    }

    /**
     * Static, so the nested class holds no implicit reference to the dialog.
     */
    private static class DismissRunnable<T extends ActivityBase> implements Runnable {
        private WeakReference<DialogBase<T>> mWeakDlg;

        public DismissRunnable(DialogBase<T> dlg) {
            mWeakDlg = new WeakReference<>(dlg);
        }

        @Override
        public void run() {
            if (mWeakDlg != null) {
                DialogBase<T> dlg = mWeakDlg.get();
                // The reference is dropped after one dismissal, so the shared runnable dismisses
                // at most once for each dialog instance.
                if (dlg != null && !dlg.isFinishing()) {
                    dlg.dismiss();
                    mWeakDlg.clear();
                    mWeakDlg = null;
                }
            }
        }
    }

    protected boolean isFinishing() {
        return getBaseActivity() != null && getBaseActivity().isFinishing();
    }

    protected ActivityBase.UiHandler<?> getHandler() {
        return getBaseActivity() == null ? null : getBaseActivity().mHandler;
    }

    protected String formatString(@StringRes int resId, Object... args) {
        return ContextUtils.formatString(getContext(), resId, args);
    }

    protected void toast(@StringRes int resId) {
        // Taken from the Message pool and sent with no delay.
        Message msg = Message.obtain();
        // Both toast variants use ActivityBase.MSG_TOAST; resId travels in arg1 and text in obj, so the
        // handler must check both fields.
        msg.what = ActivityBase.MSG_TOAST;
        msg.arg1 = resId;
        send(msg);
    }

    protected void toast(String text) {
        Message msg = Message.obtain();
        msg.what = ActivityBase.MSG_TOAST;
        msg.obj = text;
        send(msg);
    }

    protected boolean send(int what) {
        return sendDelayed(what, 0);
    }

    protected boolean sendDelayed(int what, long delayMillis) {
        boolean send = false;
        // Returns false when there is no host or handler.
        if (getHandler() != null) {
            ActivityBase.UiHandler<?> handler = getHandler();
            if (handler != null) {
                send = handler.sendEmptyMessageDelayed(what, delayMillis);
            }
        }
        return send;
    }

    protected boolean send(Message msg) {
        return sendDelayed(msg, 0);
    }

    protected boolean sendDelayed(android.os.Message msg, long delayMillis) {
        boolean send = false;
        if (getBaseActivity() != null) {
            ActivityBase.UiHandler<?> handler = getHandler();
            if (handler != null) {
                send = handler.sendMessageDelayed(msg, delayMillis);
            }
        }
        return send;
    }

    protected boolean send(Runnable runnable) {
        return sendDelayed(runnable, 0);
    }

    protected boolean sendDelayed(Runnable runnable, long delayMillis) {
        boolean send = false;
        if (getBaseActivity() != null) {
            ActivityBase.UiHandler<?> handler = getHandler();
            if (handler != null) {
                send = handler.postDelayed(runnable, delayMillis);
            }
        }
        return send;
    }

    protected void remove(Runnable runnable) {
        if (getBaseActivity() != null) {
            ActivityBase.UiHandler<?> handler = getHandler();
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
        }
    }

    /**
     * The listener is removed before release clears the weak reference, because getBaseActivity
     * can still resolve the host at this point.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getBaseActivity() != null) {
            getBaseActivity().rmOnBackPressedListener(this);
        }
        if (mAppLocal != null) {
            mAppLocal = null;
        }

        release();
    }

    /**
     * 对象销毁时调用
     */
    protected void release() {
        // Subclasses that override release should call super so that this reference is cleared.
        if (mWeakRef != null) {
            mWeakRef.clear();
        }
        mWeakRef = null;
    }

    /**
     * Inflated in onCreateView without being attached to the container.
     */
    @LayoutRes
    protected abstract int getLayoutResource();
}
