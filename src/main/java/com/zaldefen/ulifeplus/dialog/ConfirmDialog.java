/*
 * A yes/no dialog that reports the user's choice through OnConfirmDlgResultListener and hands back
 * the same arguments Bundle it was created with, so a caller can tell its requests apart. The
 * listener comes from show or, if none was given, from the host activity in onActivityCreated.
 * Both buttons share one click handler that hides the soft keyboard, dismisses the dialog and then
 * calls the listener.
 */
package com.zaldefen.ulifeplus.dialog;

import android.goscam.dbg.dbg;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;

/**
 * 确认对话框
 *
 */
public class ConfirmDialog<T extends ActivityBase> extends DialogBase<T> {

	/**
	 * Set by show before the fragment is attached. It is not written into the arguments, so after
	 * the fragment is rebuilt only the activity fallback in onActivityCreated can fill it again.
	 */
	private OnConfirmDlgResultListener mOnConfirmDlgResultListener;
	

	public static <T extends ActivityBase> ConfirmDialog<T> show(T activity, Bundle args) {
		return show(activity, args, null);
	}

	public static <T extends ActivityBase> ConfirmDialog<T> show(T activity, Bundle args, OnConfirmDlgResultListener listener) {
		ConfirmDialog<T> dlg = newInstance(args);
		dlg.mOnConfirmDlgResultListener = listener;
		dlg.show(activity.getSupportFragmentManager(), ConfirmDialog.class.getSimpleName());
		return dlg;
	}

	public static <T extends ActivityBase> ConfirmDialog<T> newInstance(Bundle args) {
		ConfirmDialog<T> dlg = new ConfirmDialog<>();
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	protected boolean resetWindowBackground() {
		return true;
	}

	@Override
	@LayoutRes
	protected int getLayoutResource() {
		return R.layout.dialog_confirm;
	}
	
	@Override
	public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);

		View.OnClickListener onClickListener = mOnClickListener;
		root.findViewById(R.id.btn_dlg_confirm).setOnClickListener(onClickListener);
		root.findViewById(R.id.btn_dlg_cancel).setOnClickListener(onClickListener);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        try {
            if (mOnConfirmDlgResultListener == null) {
                // A host activity that does not implement the interface throws ClassCastException
                // here. The exception is logged, the listener stays null, and the buttons then
                // only dismiss the dialog.
                mOnConfirmDlgResultListener = (OnConfirmDlgResultListener) getBaseActivity();
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbg.e(e);
        }
	}

	@Override
	public void onDestroy() {
		// Cleared so the destroyed dialog no longer holds a reference to the listener.
		mOnConfirmDlgResultListener = null;
		super.onDestroy();
	}

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getBaseActivity().hideSoftInput();
            switch (v.getId()) {
                case R.id.btn_dlg_confirm:
                    // getArguments() is null when show was given null args, so listeners must
                    // accept a null Bundle in both callbacks.
                    dismiss();
                    if (mOnConfirmDlgResultListener != null) {
                        mOnConfirmDlgResultListener.onConfirmDialogYes(getArguments());
                    }
                    break;
                case R.id.btn_dlg_cancel: {
                    dismiss();
                    if (mOnConfirmDlgResultListener != null) {
                        mOnConfirmDlgResultListener.onConfirmDialogNo(getArguments());
                    }
                }
                break;
            }
        }
    };


	public interface OnConfirmDlgResultListener {
		void onConfirmDialogYes(Bundle args);

		void onConfirmDialogNo(Bundle args);
	}
}
