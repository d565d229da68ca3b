/*
 * Gives the app's fragments a common base. On attach it takes the application object and, when the
 * host is an ActivityBase, that activity's DbHelper, and onCreateView inflates the layout the
 * subclass names. Work sent through send, sendDelayed and toast goes to one handler on the main
 * looper, so it runs on the UI thread. Plain messages come back to onHandleFragmentUiMessage
 * together with the host activity. The handler holds the fragment only weakly, and onDestroy drops
 * whatever is still queued.
 */
package com.zaldefen.ulifeplus.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.zaldefen.view.ContextUtils;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.db.DbHelper;

import java.lang.ref.WeakReference;

/**
 * Base of the app's fragments: inflates {@link #getLayoutResource()}, shares the host's database
 * helper, and has its own main-looper handler whose messages reach
 * {@link #onHandleFragmentUiMessage(ActivityBase, Message)}.
 */
public abstract class FragmentBase<T extends ActivityBase> extends Fragment implements View.OnClickListener {
    protected AppLocal mAppLocal;
    /**
     * Stays null when the host activity is not an ActivityBase, so subclasses must not assume it
     * is set.
     */
    protected DbHelper mDbHelper;

    /**
     * Created together with the fragment, so send and toast work even before attach, and always
     * tied to the main looper whatever thread builds the fragment.
     */
    private final FragmentHandler mHandler = new FragmentHandler(this);

    @Override
    public void onAttach(Context context) {
        // Cast without a check: if the application object is not an AppLocal, attaching throws
        // ClassCastException.
        mAppLocal = (AppLocal) context.getApplicationContext();
        if (context instanceof ActivityBase) {
            mDbHelper = ((ActivityBase) context).getDbHelper();
        }
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // false keeps the view out of container, because the fragment manager adds it itself;
        // container still supplies the layout params.
        return inflater.inflate(getLayoutResource(), container, false);
    }

    @LayoutRes
    protected abstract int getLayoutResource();

    @SuppressWarnings("unchecked")
    public T getBaseActivity() {
        // Unchecked cast, so a host of another type only fails where the caller uses the result as
        // T; the result is null before attach and after detach.
        return (T) getActivity();
    }

    protected boolean isFinishing() {
        // Returns false when detached, since then there is no activity that could be finishing.
        return getBaseActivity() != null && getBaseActivity().isFinishing();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * @return true when the host may leave this fragment
     */
    public boolean onBackPressed() {
        // Returning false keeps the host from leaving; subclasses override this to handle back
        // themselves.
        return true;
    }

    public int getFragmentTag() {
        // -1 is the default for fragments that give no tag of their own.
        return -1;
    }

    /**
     * Runs on the main thread for each Message sent through this fragment's handler; posted
     * Runnables run themselves and never reach it. activity is null once the fragment has
     * detached.
     */
    public void onHandleFragmentUiMessage(T activity, Message msg) {
    }

    protected Handler getHandler() {
        return mHandler;
    }

    /**
     * All send and remove helpers act on this fragment's one handler, so removeMessages and
     * removeCallbacks cancel only what was queued through this fragment.
     */
    protected boolean send(Runnable r) {
        return mHandler.post(r);
    }

    protected boolean sendDelayed(Runnable r, long delayMillis) {
        return mHandler.postDelayed(r, delayMillis);
    }

    protected boolean send(Message msg) {
        return mHandler.sendMessage(msg);
    }

    protected boolean sendDelayed(Message msg, long delayMillis) {
        return mHandler.sendMessageDelayed(msg, delayMillis);
    }

    protected boolean sendDelayed(int what, long delayMillis) {
        return mHandler.sendEmptyMessageDelayed(what, delayMillis);
    }

    protected void removeMessages(int what) {
        mHandler.removeMessages(what);
    }

    protected void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    protected void toast(@StringRes int resId) {
        // Checked here too because getString needs an attached fragment and throws otherwise.
        if (getContext() != null) {
            toast(getString(resId));
        }
    }

    protected void toast(final String text) {
        // Posted rather than shown at once so it may be called from any thread; the context is
        // checked again when it runs, since the fragment may have detached in between.
        send(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected String formatString(@StringRes int resId, Object... args) {
        return ContextUtils.formatString(getContext(), resId, args);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token matches everything, so every pending message and runnable of this handler
        // is removed.
        mHandler.removeCallbacksAndMessages(null);
    }

    private static class FragmentHandler extends Handler {
        /**
         * Weak so that delayed messages still in the queue don't keep a dead fragment alive; once
         * the fragment is collected, handleMessage just drops the message.
         */
        private final WeakReference<FragmentBase<?>> mWeakFragment;

        FragmentHandler(FragmentBase<?> fragment) {
            super(Looper.getMainLooper());
            mWeakFragment = new WeakReference<FragmentBase<?>>(fragment);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void handleMessage(Message msg) {
            FragmentBase f = mWeakFragment.get();
            if (f != null) {
                f.onHandleFragmentUiMessage(f.getBaseActivity(), msg);
            }
        }
    }
}
