/*
 * Lets the user type a new device name, keeping it to 20 characters with a live counter, and shows
 * the previous name for reference. The previous name travels in the arguments bundle under
 * "extra_device_name", is read back in onActivityCreated and is displayed in onResume. The text
 * watcher enables the confirm button only when the text is non-empty and differs from the previous
 * name. Confirming sends the arguments bundle and the typed text to the host activity, if it
 * implements OnRenameDialogListener, and to any listener passed to show, and then dismisses the
 * dialog.
 */
package com.zaldefen.ulifeplus.dialog;

import android.goscam.dbg.dbg;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;
import com.zaldefen.ulifeplus.db.DbHelper;

public class RenameDialog<T extends ActivityBase> extends DialogBase<T> implements
		OnClickListener, TextWatcher {
	/**
	 * Interface definition for a callback to be invoked when a new device
	 * name is confirmed.
	 */
	public interface OnRenameDialogListener {
		/**
		 * When User click Done button.
		 * 
		 * @param bundle
		 *            the dialog's arguments
		 * @param newName
		 *            new device name
		 */
		void onRenameDialogYes(Bundle bundle, String newName);
	}

	private String mLastName = null;
	/**
	 * The activity listener is set by casting the host in onActivityCreated, and the dialog
	 * listener by the three-argument show; on confirm both are called, activity first.
	 */
	private OnRenameDialogListener mOnRenameDialogListenerAcitivty, mOnRenameDialogListenerDialog;

	private EditText mEtRename;
	private TextView mTxtPasswdLen;
	private Button mBtnConfirm;
	private Button mBtnCancel;
	private CharSequence mTextChanged;
	private TextView mTxtOldName;
	/**
	 * The previous name goes into the arguments, so it is still available when the dialog is
	 * recreated.
	 */
	public static <T extends ActivityBase> RenameDialog<T> show(T activity, String lastName){
		Bundle args = new Bundle();
		args.putString("extra_device_name",lastName);
		RenameDialog<T> dlg = newInstance(args);
		dlg.show(activity.getSupportFragmentManager(),RenameDialog.class.getSimpleName());
		return dlg;
	}
	
	public static <T extends ActivityBase> RenameDialog<T> show(T activity, String lastName,
			OnRenameDialogListener listener){
		RenameDialog<T> dlg = show(activity, lastName);
		// This listener is only a field and is not in the arguments, so a recreated dialog reports
		// only to the activity listener.
		dlg.mOnRenameDialogListenerDialog = listener;
		return dlg;
	}
	
	public static <T extends ActivityBase> RenameDialog<T> newInstance(Bundle args){
		RenameDialog<T> dlg = new RenameDialog<>();
		dlg.setArguments(args);
		return dlg;
	}
	
	private DbHelper mDbHelper;
	private String mP2PUid;

	@Override
	protected boolean resetWindowBackground() {
		return true;
	}
	
	@LayoutRes @Override
	protected int getLayoutResource() {
		return R.layout.dialog_rename;
	}
	
	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		TextView mTxtTitle = (TextView) root.findViewById(R.id.txt_device_info);
		mTxtTitle.setText(getString(R.string.device_name));
		mTxtPasswdLen = (TextView) root.findViewById(R.id.txt_password_length);
		mTxtOldName = (TextView) root.findViewById(R.id.tv_oldname);
		// The counter starts at 0 in gray because afterTextChanged has not run yet.
		mTxtPasswdLen.setText("0");
		mTxtPasswdLen.setTextColor(Color.GRAY);
		mEtRename = (EditText) root.findViewById(R.id.et_rename);
		mEtRename.addTextChangedListener(this);
		mBtnConfirm = (Button) root.findViewById(R.id.btn_dlg_confirm);
		// The button stays disabled until afterTextChanged finds a name that can be used.
		mBtnConfirm.setEnabled(false);
		mBtnConfirm.setOnClickListener(this);
		root.findViewById(R.id.btn_backspace).setOnClickListener(this);
		mDbHelper = new DbHelper(getBaseActivity());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments mLastName stays null, and only the empty-name check then applies in
		// afterTextChanged.
		if(getArguments()!=null){
			mLastName = getArguments().getString("extra_device_name");
		}
		// A host that does not implement the listener throws ClassCastException here; it is logged
		// and the activity listener stays null.
		try {
			mOnRenameDialogListenerAcitivty = (OnRenameDialogListener) getBaseActivity();
		} catch (Exception e) {
			dbg.e(e);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The old name is set here and not in onViewCreated because mLastName is only read in
		// onActivityCreated.
		mTxtOldName.setText(mLastName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dlg_confirm:
			// The raw text is sent as typed, without trimming.
			String name = mEtRename.getText().toString();
			if (mOnRenameDialogListenerAcitivty != null)
				mOnRenameDialogListenerAcitivty.onRenameDialogYes(getArguments(), name);
			if (mOnRenameDialogListenerDialog != null)
				mOnRenameDialogListenerDialog.onRenameDialogYes(getArguments(), name);
			dismiss();
			break;
		case R.id.btn_backspace:
		case R.id.btn_dlg_cancel:
			dismiss();
			break;

		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Keeps the latest text so afterTextChanged can check its length.
		mTextChanged = s;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (mTextChanged != null && s != null) {
			int pos_start = mEtRename.getSelectionStart();
			int pos_end = mEtRename.getSelectionEnd();
			// Over 20 characters, the range from one before the cursor to the selection end is
			// removed. For example, typing a 21st character at the end puts the cursor at 21, so
			// delete(20, 21) drops it. setText then runs this watcher again with 20 characters,
			// and the cursor is moved to the end.
			if (mTextChanged.length() > 20) {
				mTxtPasswdLen.setText(String.valueOf(20));
				mTxtPasswdLen.setTextColor(Color.RED);
				s.delete(pos_start - 1, pos_end);
				mEtRename.setText(s);
				mEtRename.setSelection(mEtRename.getText().length());
			} else if (mTextChanged.length() == 20) {
				mTxtPasswdLen.setText(String.valueOf(20));
				mTxtPasswdLen.setTextColor(Color.RED);
			} else {
				mTxtPasswdLen.setText(String.valueOf(s.length()));
				mTxtPasswdLen.setTextColor(Color.GRAY);
			}
			// Reads the field again because the over-limit branch may have changed its text.
			String name = mEtRename.getText().toString();
			boolean setDisable = false;
			if (name.length() < 1) {
				setDisable = true;
			}
			// With previous name "Cam", typing "Cam" keeps confirm disabled and "Cam1" enables it;
			// with a null previous name only an empty field disables it.
			if(mLastName!=null){
				if (setDisable || mLastName.equals(name)) {
					setDisable = true;
				}
			}
			if (setDisable) {
				mBtnConfirm.setEnabled(false);
				mBtnConfirm
						.setBackgroundResource(R.drawable.btn_default_shape);
			} else {
				mBtnConfirm.setEnabled(true);
				mBtnConfirm.setBackgroundResource(R.drawable.slt_common_btn);
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the watcher and click listener and drops both rename listeners when the view
		// goes away.
		mEtRename.removeTextChangedListener(this);
		mBtnConfirm.setOnClickListener(null);
		mOnRenameDialogListenerAcitivty = mOnRenameDialogListenerDialog = null;
	}

}
