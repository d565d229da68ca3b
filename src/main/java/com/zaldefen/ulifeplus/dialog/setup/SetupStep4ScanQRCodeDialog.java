/*
 * Shows a QR code that encodes the camera's P2P uid, SSID and password, for the camera to scan
 * during setup. Values come first from saved state, then from the arguments for any that are still
 * empty, with defaults for user and device name. The bitmap is built asynchronously by
 * QRBitmapCreater and set in onQRBitmapCreated. Unless a stored preference turns it off, a tip
 * popup opens 200 ms after the activity is created. Its checkbox writes that preference back.
 * mTipsDlg holds whichever popup is currently open: the tip or the no-sound help.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.content.DialogInterface;
import android.goscam.dbg.dbg;
import android.goscam.qrcode.QRCodec;
import android.goscam.view.ViewsUtils;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;
import com.zaldefen.ulifeplus.base.ZaldefenAlertDialog;
import com.zaldefen.ulifeplus.utils.QRBitmapCreater;
import com.zaldefen.ulifeplus.utils.SPUtils;

public class SetupStep4ScanQRCodeDialog<T extends ActivityBase> extends DialogBase<T>
		implements Runnable, View.OnClickListener, QRBitmapCreater.QRBitmapCallback, DialogInterface.OnDismissListener {

	/**
	 * Builds the dialog, attaches args as its arguments and shows it on the father's fragment
	 * manager, tagged with the class's simple name.
	 */
	public static <T extends ActivityBase> SetupStep4ScanQRCodeDialog<T> show(T father, Bundle args) {
		SetupStep4ScanQRCodeDialog<T> scanqrc = new SetupStep4ScanQRCodeDialog<T>();
		scanqrc.setArguments(args);
		scanqrc.show(father.getSupportFragmentManager(), SetupStep4ScanQRCodeDialog.class.getSimpleName());
		return scanqrc;
	}

	/**
	 * Preference key for showing the scan tip; when nothing is stored, it reads as true.
	 */
	private static final String PREF_NEED_PROMPT = "need_prompt";
	private ImageView mImgQRcode;
	private String mUser;
	private String mP2PUid;
	private String mDevName;
	private String mSSID;
	private String mPassword;
	private int mAbility;
	private CheckBox mCkbNeedPrompt;
	// 是否弹出扫描提示
	private boolean mNeedPrompt;
	/**
	 * Tracks one popup at a time; it is reused for both the tip and the no-sound dialogs.
	 */
	private ZaldefenAlertDialog mTipsDlg;
	private Button mBtnCancel;
	private Button mBtnConfirm;
	private Button mBtnFailConfirm;

	@LayoutRes
	@Override
	protected int getLayoutResource() {
		return R.layout.dialog_setup04_scanqrc;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tip shows until its "don't remind me" box is ticked, which stores false here.
		mNeedPrompt = (Boolean) SPUtils.getValue(PREF_NEED_PROMPT, true);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		rootView.findViewById(R.id.btn_backspace).setOnClickListener(this);

		TextView txtTitle = (TextView) rootView.findViewById(R.id.txt_device_info);
		txtTitle.setText(getString(R.string.setup_qrcscan_title));

		// Saved state is read first, then arguments fill only fields that are still empty.
		if (savedInstanceState != null) {
			mUser = savedInstanceState.getString("extra_user");
			mP2PUid = savedInstanceState.getString("extra_p2p_uid");
			mDevName = savedInstanceState.getString("extra_device_name");
			mSSID = savedInstanceState.getString("extra_wifi_name");
			mPassword = savedInstanceState.getString("extra_password");
			if (savedInstanceState.containsKey("extra_page")) {
				;
			}
			mAbility = savedInstanceState.getInt("extra_ability");
		}

		if (getArguments() != null) {
			if (TextUtils.isEmpty(mUser))
				mUser = getArguments().getString("extra_user");
			if (TextUtils.isEmpty(mP2PUid)) {
				mP2PUid = getArguments().getString("extra_p2p_uid");
			}
			if (TextUtils.isEmpty(mDevName)) {
				mDevName = getArguments().getString("extra_device_name");
			}
			if (TextUtils.isEmpty(mSSID)) {
				mSSID = getArguments().getString("extra_wifi_name");
			}
			if (TextUtils.isEmpty(mPassword)) {
				mPassword = getArguments().getString("extra_password");
			}
			if (getArguments().containsKey("extra_page")) {
				;
			}
			// mAbility is not guarded like the strings, so whenever arguments exist they replace
			// the saved value; getInt gives 0 when the key is absent.
			mAbility = getArguments().getInt("extra_ability");
		}

		// Falls back to a fixed user name and the default device name when neither source supplied
		// one.
		if (TextUtils.isEmpty(mUser)) {
			mUser = "setupuser";
		}
		if (TextUtils.isEmpty(mDevName)) {
			mDevName = getString(R.string.def_device_name);
		}
		showQRCodeViews(getView());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Posts this object as a Runnable, so run() opens the tip popup 200 ms later.
		if (mNeedPrompt) {
			// show the tips
			getHandler().postDelayed(this, 200);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// 弹出对话框
	@Override
	public void run() {
		mTipsDlg = new ZaldefenAlertDialog(getContext(), R.layout.dialog_setup04_tip_scanqrc,
				new ZaldefenAlertDialog.ZaldefenAlertDialogCallback() {
					@Override
					public void onZaldefenAlertDialogViewCreate(ZaldefenAlertDialog dialog, View rootView) {
						// Width is the shorter screen side minus two 12dip margins, and height
						// keeps a 481:258 ratio; a 481px width gives 258px.
						int width = getImageViewWidth();
						// set ImageView size
						ImageView mImgPrompt = (ImageView) rootView.findViewById(R.id.img_ambarella_mess);
						RelativeLayout.LayoutParams mparams = (RelativeLayout.LayoutParams) mImgPrompt
								.getLayoutParams();

						mparams.width = width;
						mparams.height = (width * 258) / 481;

						// set the on click listener
						rootView.findViewById(R.id.btn_confirm_qrcscan_tip).setOnClickListener(
								SetupStep4ScanQRCodeDialog.this);
						rootView.findViewById(R.id.txt_tip_chk_qrcode_scanning).setOnClickListener(
								SetupStep4ScanQRCodeDialog.this);
						// The checkbox exists only after the tip popup is built, which is why
						// onClick null-checks it.
						mCkbNeedPrompt = (CheckBox) rootView.findViewById(R.id.cbx_remessge);
					}

					@Override
					public void onZaldefenAlertDialogStart(ZaldefenAlertDialog dialog, View rootView) {

					}
				});
		mTipsDlg.show();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	private void showQRCodeViews(View rootView) {
		rootView.findViewById(R.id.rlay_ambarella_operation).setVisibility(View.VISIBLE);
		// 二维码

		mImgQRcode = (ImageView) rootView.findViewById(R.id.iv_ambarella_qrcode);

		// The QR payload is built from the uid, SSID and password resolved in onViewCreated.
		String qrStr = QRCodec.getSmartCfgQRTextV1(mP2PUid, mSSID, mPassword);
		dbg.i("qrText generated");

		// set the width of Qrcode

		Point p = ViewsUtils.getRealSize(getBaseActivity());
		int mWidth = (p.x < p.y ? p.x : p.y);

		ViewGroup.LayoutParams param = mImgQRcode.getLayoutParams();

		// The image is a square two thirds of the shorter screen side; 1080px gives 720px.
		mWidth = (int) (mWidth / 1.5);
		param.height = mWidth;
		param.width = mWidth;
		int mQRSize = mWidth - ViewsUtils.dp2px(getBaseActivity(), getResources().getDimension(R.dimen._12dip))
				- ViewsUtils.dp2px(getBaseActivity(), 2.0F);

		// The bitmap is built with the handler and a 720px-style square size, and the result
		// arrives in onQRBitmapCreated.
		new QRBitmapCreater(getHandler(), qrStr, mWidth, mWidth, this).execute();

		rootView.findViewById(R.id.btn_scanqrc_ok).setOnClickListener(this);
		rootView.findViewById(R.id.btn_scanqrc_no_reply).setOnClickListener(this);
	}

	@Override
	public void onQRBitmapCreated(Bitmap bmp, boolean success) {
		// On failure, or if the image view is gone, the image is left blank.
		if (success && mImgQRcode != null)
			mImgQRcode.setImageBitmap(bmp);
	}

	/**
	 * With 12dip equal to 36px, a 1080px shorter side gives 1008px.
	 */
	private int getImageViewWidth() {
		Point pt = ViewsUtils.getRealSize(getBaseActivity());
		return (pt.x < pt.y ? pt.x : pt.y) - getBaseActivity().getResources().getDimensionPixelSize(R.dimen._12dip) * 2;
	}

	/**
	 * Writes the current values into the dialog's own arguments bundle when one exists, otherwise
	 * into a new one, and returns it for the next step.
	 */
	public Bundle getBundle() {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString("extra_user", mUser);
		args.putString("extra_device_name", mDevName);
		args.putString("extra_p2p_uid", mP2PUid);
		args.putString("extra_wifi_name", mSSID);
		args.putString("extra_password", mPassword);
		args.putInt("extra_ability", mAbility);
		return args;
	}

	@Override
	public void onClick(View v) {
		Bundle args = getBundle();
		switch (v.getId()) {
		case R.id.btn_backspace:
			// Back reopens step 3 with the current values and closes any open popup.
			SetupStep3Dialog.show(getBaseActivity(), args);
			if (mTipsDlg != null) {
				mTipsDlg.dismiss();
				mTipsDlg = null;
			}
			dismissDelayed();
			break;
		case R.id.btn_confirm_qrcscan_tip:
			// A checked "don't remind me" box stores false, so onCreate skips the tip next time;
			// with no checkbox, the current flag is stored unchanged.
			if (mCkbNeedPrompt != null)
				mNeedPrompt = !mCkbNeedPrompt.isChecked();
			SPUtils.setValue(PREF_NEED_PROMPT, mNeedPrompt);
			if (mTipsDlg != null) {
				mTipsDlg.dismiss();
				mTipsDlg = null;
			}
			break;
		case R.id.txt_tip_chk_qrcode_scanning:
			// Tapping the label toggles the checkbox as well.
			if (mCkbNeedPrompt != null)
				mCkbNeedPrompt.setChecked(!mCkbNeedPrompt.isChecked());
			break;
		case R.id.btn_scanqrc_ok:
			SetupStep5LanScanningDialog.show(getBaseActivity(), args);
			dismissDelayed();
			break;
		case R.id.btn_scanqrc_no_reply:
			// Closes the tip first so that mTipsDlg only ever tracks the popup being replaced.
			if (mTipsDlg != null) {
				mTipsDlg.dismiss();
			}
			mTipsDlg = new ZaldefenAlertDialog(getContext(), R.layout.dialog_setup04_ambarella_not_sound,
					new ZaldefenAlertDialog.ZaldefenAlertDialogCallback() {
						@Override
						public void onZaldefenAlertDialogViewCreate(ZaldefenAlertDialog dialog, View rootView) {
							rootView.findViewById(R.id.btn_scanqrc_no_reply_confirm).setOnClickListener(
									SetupStep4ScanQRCodeDialog.this);
						}

						@Override
						public void onZaldefenAlertDialogStart(ZaldefenAlertDialog dialog, View rootView) {

						}
					});
			mTipsDlg.show();
			break;
		// Closes the no-sound help popup and clears the reference.
		case R.id.btn_scanqrc_no_reply_confirm:
			if (mTipsDlg != null) {
				mTipsDlg.dismiss();
				mTipsDlg = null;
			}
			break;
		}
	}
}
