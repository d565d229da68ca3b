/*
 * Shows a dialog with an image and a line of text, with an optional looping animation on the
 * image. Every public show variant except show() and showAWhile() packs its text, image, auto-hide
 * delay and animation flag into a LoadingInfo. It then posts that as MSG_SHOW_LOADING to a
 * DialogHandler bound to the looper of the thread that built the dialog. stop(), stopDelayed() and
 * dismiss() post MSG_HIDE_LOADING. handleDialogMessage routes both messages to startInternal or
 * hideInternal. Each show call removes any pending hide, and each stop removes any pending show,
 * so the last request decides whether the dialog ends up visible.
 */
package com.zaldefen.ulifeplus.dialog;

import android.app.Dialog;
import android.content.Context;
import android.goscam.dbg.dbg;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;

import java.lang.ref.WeakReference;

/**
 * 加载实现的类
 * Description : LoadingDialog
 *
 */
public class LoadingDialog extends Dialog {

    /**
     * Images used by showInfo, showFaq and showError, each paired with the caller's text.
     */
    private static final int DEFAULT_INFO_DRAWABLE = R.drawable.info;
    private static final int DEFAULT_FAQ_DRAWABLE = R.drawable.common_problms;
    private static final int DEFAULT_ERROR_DRAWABLE = R.drawable.load_error;
    private static final int DEFAULT_LOADING_DRAWABLE = R.drawable.loading;
    private static final int DEFAULT_LOADING_TEXT = R.string.loading;

    /**
     * The only two codes DialogHandler passes on; any other message is logged and dropped.
     */
    private static final int MSG_SHOW_LOADING = 0x10011000;
    private static final int MSG_HIDE_LOADING = 0x10011001;
    /**
     * 2000 ms is the auto-hide delay of the two-argument showState; 15000 ms is the delay
     * stopDelayed waits before hiding.
     */
    private static final int DEFAULT_DELAYED_DISMISS = 2000;
    private static final int DEFAULT_TIMEOUT_DISMISS = 15 * 1000;

    /**
     * Created first in the constructor, because every show and stop path checks it before posting.
     */
    private final DialogHandler mHandler;

    private ImageView mImageView;
    private TextView mTxtContent;
    private Animation mOperatingAnim;

    public LoadingDialog(Context context, boolean cancelable) {
        // A txtId of 0 keeps whatever text the layout already has.
        this(context, cancelable, 0);
    }

    public LoadingDialog(Context context, boolean cancelable, int txtId) {
        super(context, R.style.loading_dialog);

        mHandler = new DialogHandler(this);

        setContentView(R.layout.dialog_loading);
        // Only governs taps outside the dialog window.
        setCanceledOnTouchOutside(cancelable);


        mImageView = (ImageView) findViewById(R.id.iv_waiting);

        mOperatingAnim = AnimationUtils.loadAnimation(context, R.anim.loading);

        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        // Overrides any interpolator declared in the animation resource.
        mOperatingAnim.setInterpolator(interpolator);

        mTxtContent = (TextView) findViewById(R.id.tv_loading_content);
        if (txtId != 0)
            mTxtContent.setText(txtId);

    }

    /**
     * Restarts the animation from its beginning, but only if it has already been started once;
     * before the first start this does nothing.
     */
    public void restartLoading() {
        if (mOperatingAnim == null)
            return;
        if (mImageView == null)
            return;

        if (mOperatingAnim.hasStarted()) {
            mImageView.clearAnimation();
            mImageView.startAnimation(mOperatingAnim);
        }
    }

    /**
     * Sets the text at once on the calling thread, without going through the handler and without
     * showing the dialog.
     */
    public void showTitle(String title) {
        mTxtContent.setText(title);
    }

    public void showError(@StringRes int txtId) {
        showState(DEFAULT_ERROR_DRAWABLE, txtId);
    }

    public void showFaq(@StringRes int txtId) {
        showState(DEFAULT_FAQ_DRAWABLE, txtId);
    }

    public void showInfo(@StringRes int txtId) {
        showState(DEFAULT_INFO_DRAWABLE, txtId);
    }

    public void showState(@DrawableRes int imgId, @StringRes int txtId) {
        showState(imgId, txtId, DEFAULT_DELAYED_DISMISS);
    }

    /**
     * Status display: the animation is turned off and the dialog hides itself after delayMs.
     */
    public void showState(@DrawableRes int imgId, @StringRes int txtId, int delayMs) {
        show(imgId, txtId, delayMs, false);
    }

    /**
     * 显示指定文字，带loading动画，需手动关闭
     */
    public void show(@StringRes int txtId) {
        // Image 0 becomes the default loading drawable in the four-argument show, and delay 0
        // means no auto-hide.
        show(0, txtId, 0, true);
    }

    /**
     * 在固定时长后自动关闭，若需要手动关闭则delayMs设置为0;
     */
    protected void show(@DrawableRes int imgId, @StringRes int txtId, int delayMs) {
        show(imgId, txtId, delayMs, true);
    }

    /**
     * 作为loading view 显示，需手动关闭
     */
    protected void show(@DrawableRes int imgId, @StringRes int txtId, boolean showAnim) {
        show(imgId, txtId, 0, showAnim);
    }

    /**
     * Example: show(0, R.string.x, 3000, true) sets the loading image and text x, animates, and
     * queues a hide 3000 ms after the show message is handled.
     */
    public void show(@DrawableRes int imgId, @StringRes int txtId, int delayMs, boolean showAnim) {
        if (mHandler != null) {
            // Drops a hide queued by an earlier stopDelayed or auto-hide, so that it cannot close
            // the state being shown now.
            mHandler.removeMessages(MSG_HIDE_LOADING);
            if (txtId == 0 || txtId == -1) txtId = R.string.loading;
            if (imgId == 0 || imgId == -1) imgId = R.drawable.loading;

            // The string is resolved here on the caller's thread; only the finished text travels
            // in the message.
            LoadingInfo loadingInfo = new LoadingInfo(
                    getContext().getString(txtId), imgId, delayMs, showAnim);
            Message msg = Message.obtain(mHandler, MSG_SHOW_LOADING, loadingInfo);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 显示固定时长自动关闭
     */
    public void showAWhile() {
        // Shows at once, then queues a hide 15 s later; a later show call cancels that hide.
        show();
        stopDelayed();
    }

    /**
     * 以默认文字和图片显示
     */
    @Override
    public void show() {
        // Unlike the other variants, this shows synchronously; null info makes startInternal use
        // the default text and image with animation.
        if (mHandler != null) mHandler.removeMessages(MSG_HIDE_LOADING);
        startInternal(null);
    }

    /**
     * Calls the base hide directly, skipping the handler and leaving the animation running.
     */
    @Deprecated
    @Override
    public void hide() {
        super.hide();
    }

    @Override
    public void dismiss() {
        // Routes every dismissal, including the base class's own calls, through the handler queue.
        stop();
    }

    /**
     * 移除未处理的显示消息并立即关闭
     */
    public void stop() {
        if (mHandler != null) {
            // Removes a show still waiting in the queue, so it cannot reopen the dialog after this
            // hide.
            mHandler.removeMessages(MSG_SHOW_LOADING);
            mHandler.sendEmptyMessage(MSG_HIDE_LOADING);
        } else {
            super.dismiss();
        }
    }

    /**
     * 在限定的时间到后自动关闭
     */
    public void stopDelayed() {
        if (mHandler != null) {
            mHandler.removeMessages(MSG_SHOW_LOADING);
            // A show posted after this call removes the pending hide again.
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, DEFAULT_TIMEOUT_DISMISS);
        } else {
            super.dismiss();
        }
    }

    private void handleDialogMessage(Message msg) {
        boolean hasHandler = (mHandler != null);
        switch (msg.what) {
            case MSG_SHOW_LOADING:
                if (msg.obj != null && (msg.obj instanceof LoadingInfo)) {
                    LoadingInfo info = (LoadingInfo) msg.obj;
                    // Cancels any hide queued after this show message was posted.
                    if (hasHandler) mHandler.removeMessages(MSG_HIDE_LOADING);
                    startInternal(info);
                    // With delayMs of 0 or less, the dialog stays until stop or dismiss.
                    if (hasHandler && info.delayMs > 0) {
                        mHandler.sendEmptyMessageDelayed(MSG_HIDE_LOADING, info.delayMs);
                    }
                }
                break;
            case MSG_HIDE_LOADING:
                hideInternal();
        }
    }

    private void startInternal(LoadingInfo info) {
        if (info != null) {
            // A null description leaves the current text unchanged.
            if (info.description != null && mTxtContent != null)
                mTxtContent.setText(info.description);
            // 0 and -1 mean keep the current image; LoadingInfo's three-argument constructor uses
            // -1.
            if (info.imageId != 0 && info.imageId != -1)
                mImageView.setImageResource(info.imageId);
        } else {
            if (mTxtContent != null)
                mTxtContent.setText(DEFAULT_LOADING_TEXT);
            if (mImageView != null)
                mImageView.setImageResource(DEFAULT_LOADING_DRAWABLE);
        }

        // The no-info path, from show(), always animates.
        boolean showAnim = (info != null ? info.withAnimation : true);
        if (mOperatingAnim != null && mImageView != null) {
            if (showAnim) {
                mImageView.startAnimation(mOperatingAnim);

            } else {
                mImageView.clearAnimation();
            }
        }

        super.show();
    }

    private void hideInternal() {
        // Clears the animation before the window is dismissed.
        if (mImageView != null) mImageView.clearAnimation();
        super.dismiss();
    }

    /**
     * Holds the dialog weakly, so pending messages do not keep it in memory; a message that
     * arrives after the dialog is gone is logged and dropped.
     */
    private static class DialogHandler extends Handler {
        WeakReference<LoadingDialog> mWeakDlg;

        DialogHandler(LoadingDialog dlg) {
            mWeakDlg = new WeakReference<LoadingDialog>(dlg);
        }

        @Override
        public void handleMessage(Message msg) {
            LoadingDialog dlg = null;
            if (mWeakDlg == null || (dlg = mWeakDlg.get()) == null) {
                dbg.e("dlg not found!");
                return;
            }

            boolean ok = (MSG_HIDE_LOADING == msg.what
                    || MSG_SHOW_LOADING == msg.what);
            if (!ok) {
                dbg.e("msg incorrect!");
                return;
            }

            dlg.handleDialogMessage(msg);
        }
    }

    /**
     * Message payload for MSG_SHOW_LOADING; it is created per call and read once by startInternal.
     */
    private static class LoadingInfo {
        public LoadingInfo(String desc, int delayMs, boolean animation) {
            this(desc, -1, delayMs, animation);
        }

        public LoadingInfo(String desc, int imgId, int delayMs, boolean animation) {
            description = desc;
            imageId = imgId;
            this.delayMs = delayMs;
            withAnimation = animation;
        }

        public String description;
        public int delayMs;
        public int imageId;
        public boolean withAnimation;

        @Override
        public String toString() {
            // Text form used for logging, e.g. "LoadingInfo:desc=Loading,img=5,ms=0,anim=true".
            String className = getClass().getSimpleName();
            String message = className + ":desc=" + description
                    + ",img=" + imageId + ",ms=" + delayMs
                    + ",anim=" + withAnimation;
            return message;
        }
    }
}
