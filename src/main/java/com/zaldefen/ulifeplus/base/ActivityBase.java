/*
 * Gives every screen a common setup and shared helpers. onCreate gets the application, creates the
 * UI handler and reads extra_user. It then calls preOnCreateContentView before setting the layout
 * from getLayoutResource, which is skipped when that returns 0. The database helper and loading
 * dialog are created on first use, and the helper is closed in onDestroy. toast goes through the
 * main-looper handler, so it can be called from any thread. Back notifies registered listeners
 * before the normal handling, and a single listener receives activity results.
 */
package com.zaldefen.ulifeplus.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.dialog.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the app's activities: the application, a UI handler, the user of the screen
 * (extra_user), one database helper and one loading dialog.
 */
public abstract class ActivityBase extends FragmentActivity implements View.OnClickListener {
    /**
     * Message code of a toast sent through {@link UiHandler}: the text is in obj, or a string id
     * in arg1.
     */
    static final int MSG_TOAST = 4369;

    protected AppLocal mAppLocal;
    /**
     * Created in onCreate, so toast only works after onCreate has run.
     */
    protected UiHandler<?> mHandler;
    protected String mUser;

    private DbHelper mDbHelper;
    private LoadingDialog mLoading;
    /**
     * Copy-on-write lets a listener remove itself while onBackPressed is looping over the list.
     */
    private final List<OnBackPressedListener> mBackPressedListeners = new CopyOnWriteArrayList<>();
    /**
     * Only one listener is kept; setting a new one replaces the old.
     */
    private OnActivityResultListener mOnActivityResultListener;

    public interface OnBackPressedListener {
        void onBaseActivityBackPressed();
    }

    public interface OnActivityResultListener {
        void onBaseActivityResult(int requestCode, int resultCode, Intent data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppLocal = (AppLocal) getApplication();
        mHandler = new UiHandler<>(this);
        // When there is no intent, or no extra_user in it, mUser stays null.
        mUser = getIntent() == null ? null : getIntent().getStringExtra("extra_user");
        preOnCreateContentView();
        int layout = getLayoutResource();
        // A layout id of 0 means no content view is set here.
        if (layout != 0) {
            setContentView(layout);
        }
    }

    public abstract void preOnCreateContentView();

    public abstract int getLayoutResource();

    public abstract void onHandleUiMessage(ActivityBase activity, Message msg);

    @Override
    public void onClick(View v) {
    }

    public String getUser_2() {
        return mUser;
    }

    public DbHelper getDbHelper() {
        if (mDbHelper == null) {
            // Created lazily, and again after onDestroy has closed and cleared it.
            mDbHelper = new DbHelper(this);
        }
        return mDbHelper;
    }

    /**
     * The user's saved cameras with their live state; cameras not in the pool yet are added to it.
     */
    public CopyOnWriteArrayList<Device> getDevices(boolean loadAbilities) {
        // Devices are read for the user from extra_user, so a screen started without that extra
        // passes null.
        CopyOnWriteArrayList<Device> devices = getDbHelper().getDevices(getUser_2());
        AppLocal.refreshDevices(devices, getDbHelper(), loadAbilities);
        return devices;
    }

    public void toast(@StringRes int resId) {
        // The id goes in arg1 with no obj. The handler skips arg1 0, so a zero id shows nothing.
        Message.obtain(mHandler, MSG_TOAST, resId, 0).sendToTarget();
    }

    public void hideSoftInput() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    private LoadingDialog getLoading() {
        if (mLoading == null) {
            mLoading = new LoadingDialog(this, false);
        }
        return mLoading;
    }

    /** Shows the loading dialog until {@link #stopLoading()}. */
    public void show() {
        getLoading().show();
    }

    public void showTitle(String title) {
        getLoading().showTitle(title);
    }

    public void stopLoading() {
        // Does nothing if the dialog was never created.
        if (mLoading != null) {
            mLoading.stop();
        }
    }

    /** Shows the loading dialog; it closes by itself after a while. */
    public void showLoadingAWhile() {
        getLoading().showAWhile();
    }

    /** Shows a message in the loading dialog, which closes by itself. */
    public void showMessage(@StringRes int resId) {
        getLoading().showInfo(resId);
    }

    public void addOnBackPressedListener(OnBackPressedListener l) {
        // Null and duplicate listeners are ignored, so each one runs at most once per Back.
        if (l != null && !mBackPressedListeners.contains(l)) {
            mBackPressedListeners.add(l);
        }
    }

    public void rmOnBackPressedListener(OnBackPressedListener l) {
        mBackPressedListeners.remove(l);
    }

    @Override
    public void onBackPressed() {
        for (OnBackPressedListener l : mBackPressedListeners) {
            l.onBaseActivityBackPressed();
        }
        // Listeners are told first and cannot stop the normal Back handling that follows.
        super.onBackPressed();
    }

    public void setOnActivityResultListener(OnActivityResultListener l) {
        mOnActivityResultListener = l;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mOnActivityResultListener != null) {
            // The listener gets the result after the framework's own handling.
            mOnActivityResultListener.onBaseActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDbHelper != null) {
            // Cleared after closing so a later getDbHelper opens a new helper instead of using the
            // closed one.
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    /**
     * Runs on the main looper and holds its activity weakly: toasts message {@link #MSG_TOAST},
     * hands every other message to {@link #onHandleUiMessage(ActivityBase, Message)}.
     */
    public static class UiHandler<T extends ActivityBase> extends Handler {
        private final WeakReference<T> mWeakActivity;

        public UiHandler(T activity) {
            // Bound to the main looper whatever thread creates it, so toasts and UI messages
            // always run on the UI thread.
            super(Looper.getMainLooper());
            // Held weakly so queued messages don't keep a destroyed activity alive; once it is
            // collected, messages are dropped.
            mWeakActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            T activity = mWeakActivity.get();
            if (activity == null) {
                return;
            }
            if (msg.what == MSG_TOAST) {
                // Text in obj takes precedence over a string id in arg1.
                if (msg.obj != null) {
                    Toast.makeText(activity, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 != 0) {
                    Toast.makeText(activity, msg.arg1, Toast.LENGTH_SHORT).show();
                }
            } else {
                activity.onHandleUiMessage(activity, msg);
            }
        }
    }
}
