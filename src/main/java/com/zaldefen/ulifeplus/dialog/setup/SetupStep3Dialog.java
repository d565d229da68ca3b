/*
 * Collects the Wi-Fi name and password for a camera and acts in one of two modes set by the base
 * class's mForSetupWifiPurpose flag. In the setup flow, Next opens a step 4 dialog (QR code or
 * smart config) and back reopens step 2. In the other mode, Next sends the credentials to the
 * camera found by mP2PUid, and the dialog waits for event 835 to report the result. The SSID field
 * is read-only and is refilled from the phone's current connection on every resume. A shared text
 * watcher enforces the password length rules and enables Next.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.app.Activity;
import android.content.Intent;
import android.goscam.dbg.dbg;
import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.utils.WifiAdmin;
import android.goscam.utils.WifiUtils;
import android.goscam.view.CoverView;
import android.goscam.view.ViewsUtils;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.LayoutRes;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

public class SetupStep3Dialog<T extends ActivityBase> extends SetupDialogBase<T> implements View.OnClickListener,
		TextWatcher, OnMediaEventCallback {
	public static final int ADD_TYPE_HISILICON = 0;//海思
	public static final int ADD_TYPE_AMBARELLA = 1;//安霸

	/**
	 * Builds the dialog, attaches args as its arguments and shows it on the father's fragment
	 * manager, tagged with the class's simple name.
	 */
	public static <T extends ActivityBase> SetupStep3Dialog<T> show(T father, Bundle args) {
		SetupStep3Dialog<T> wfInfo = new SetupStep3Dialog<T>();
		wfInfo.setArguments(args);
		wfInfo.show(father.getSupportFragmentManager(), SetupStep3Dialog.class.getSimpleName());
		return wfInfo;
	}

	protected ImageView mImgGuide;

	protected TextView mTxtTitle;

	protected ImageButton mBtnToggleSSID;
	protected ImageButton mBtnTogglePassword;

	protected TextView mTvTip03;
	protected CoverView mCoverView;

	protected EditText mEtSSID;
	protected EditText mEtPassword;

	protected TextView mTxtPasswdLen;
	protected Button mBtnNext;

	protected int mAddType = ADD_TYPE_HISILICON;
	protected TutkCamera mIpCamera;
	private TextView tv_setup03_tips2;
	private boolean mPasswordVisible = false;

	@LayoutRes
	@Override
	protected int getLayoutResource() {
		return R.layout.dialog_setup03;
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		dbg.e("tester, SetupStep3Dialog onViewCreated");

		// set the image view size
		Point p = ViewsUtils.getRealSize(getContext());
		// Uses the shorter screen side so the guide image fits in either orientation.
		int smallWidth = (p.x < p.y ? p.x : p.y);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView.findViewById(R.id.img_setup02)
				.getLayoutParams();
		params.width = smallWidth - getResources().getDimensionPixelSize(R.dimen._12dip) * 2;
		// Keeps a 600:347 aspect ratio after removing a 12dip margin on each side; a 600px width
		// gives a 347px height.
		params.height = params.width * 347 / 600;

		rootView.findViewById(R.id.btn_backspace).setOnClickListener(this);

		mTxtTitle = (TextView) rootView.findViewById(R.id.txt_device_info);
		mTxtTitle.setText(getString(R.string.setup02_title));

		mImgGuide = (ImageView) rootView.findViewById(R.id.img_setup02);
		mTvTip03 = (TextView) rootView.findViewById(R.id.tv_setup03);
		tv_setup03_tips2 = (TextView) rootView.findViewById(R.id.tv_setup03_tips2);
		mBtnToggleSSID = (ImageButton) rootView.findViewById(R.id.btn_pickwifi);

		mEtSSID = (EditText) rootView.findViewById(R.id.ed_ssid);
		mEtPassword = (EditText) rootView.findViewById(R.id.ed_password);
		mCoverView = (CoverView) rootView.findViewById(R.id.coverview);

		// The user cannot type an SSID; it only changes when onResume reads the current
		// connection, for example after returning from the system Wi-Fi settings.
		mEtSSID.setEnabled(false);

		mTxtPasswdLen = (TextView) rootView.findViewById(R.id.txt_password_length);
		mTxtPasswdLen.setText("0");
		mTxtPasswdLen.setTextColor(Color.GRAY);

		mBtnTogglePassword = (ImageButton) rootView.findViewById(R.id.btn_toggle_password);

		mEtSSID.addTextChangedListener(this);
		mEtPassword.addTextChangedListener(this);
		mBtnTogglePassword.setOnClickListener(this);
		rootView.findViewById(R.id.btn_pickwifi).setOnClickListener(this);
		mBtnNext = (Button) rootView.findViewById(R.id.btn_next_step);
		mBtnNext.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores the base fields into the inputs; onResume runs later and replaces the SSID with
		// the live network name.
		mEtSSID.setText(mSSID);
		mEtPassword.setText(mPassword);
	}

	@Override
	public void onResume() {
		super.onResume();

		// 更新WIFI 信息
		WifiAdmin wm = new WifiAdmin(getContext());
		String strWifiName = null;
		if (wm.getWifiInfo() != null) {
			strWifiName = WifiUtils.removeDoubleQuotes(wm.getWifiInfo().getSSID());
		}
		// With no Wi-Fi info the field is set to null and shows empty, which keeps Next disabled
		// through afterTextChanged.
		mEtSSID.setText(strWifiName);

		if (mForSetupWifiPurpose) {
			// Removes the callback from the previously held camera before looking it up again, so
			// repeated resumes do not register this dialog twice.
			if (mIpCamera != null) {
				mIpCamera.removeEventCallback(this);
			}
			mIpCamera = AppLocal.getIpCamera(mP2PUid);
			if (mIpCamera != null) {
				mIpCamera.addEventCallback(this);
			}
		}
		if (mForSetupWifiPurpose) {
			mImgGuide.setVisibility(View.GONE);
			mTvTip03.setText(getResources().getString(R.string.step03_tv_voxx_1));

			tv_setup03_tips2.setVisibility(View.VISIBLE);
			mTxtTitle.setText(getString(R.string.device_wifi_set));
			mBtnToggleSSID.setBackgroundResource(R.drawable.install_pickwifi_icon_);
			mBtnTogglePassword.setBackgroundResource(R.drawable.pwd_show);

		} else {
			mImgGuide.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Copies the typed values into the base fields before calling super, so the base call sees
		// the current text.
		mSSID = mEtSSID.getText().toString();
		mPassword = mEtPassword.getText().toString();
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		// Ignores clicks that arrive while the dialog is closing.
		if (isFinishing()) {
			return;
		}
		getBaseActivity().hideSoftInput();

		mSSID = mEtSSID.getText().toString();
		mPassword = mEtPassword.getText().toString();
		// Every click first syncs mSSID and mPassword from the inputs and builds the argument
		// bundle used by whichever step opens next.
		Bundle args = getArgsAndUpdateWifiInfo(mSSID, mPassword);

		switch (v.getId()) {
		case R.id.btn_backspace:
			// Only the setup flow returns to step 2; in the Wi-Fi change mode back just closes
			// this dialog.
			if (!mForSetupWifiPurpose) {
				SetupStep2Dialog.show(getBaseActivity(), args);
			}

			dismissDelayed();
			break;
		case R.id.btn_toggle_password:
			mPasswordVisible = !mPasswordVisible;
			mBtnTogglePassword
					.setBackgroundResource(mPasswordVisible ? R.drawable.slt_password_visible
							: R.drawable.slt_password_invisible);
			if (mPasswordVisible) {
				mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				mBtnTogglePassword.setBackgroundResource(R.drawable.slt_password_visible);
			} else {
				mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				mBtnTogglePassword.setBackgroundResource(R.drawable.slt_password_invisible);
			}
			// Moves the caret to the end of the password after its input type changes.
			mEtPassword.setSelection(mEtPassword.getText().length());
			break;
		case R.id.btn_next_step:
			if (mForSetupWifiPurpose) {
				// Without a camera for mP2PUid, no request is sent and the user is told the device
				// is offline.
				if (mIpCamera == null) {
					toast(getString(R.string.device_offline));
					return;
				}
				// The loading cover stays up until the 835 response hides it in onP2PMediaEvent.
				mCoverView.showLoading();
				mIpCamera.setWifiParams(mSSID, mPassword);
			} else {
				if (!mHasSmartConfig) {
					SetupStep4ScanQRCodeDialog.show(getBaseActivity(), args);
					dismissDelayed();
				} else {
					// Even when smart config is available, page 4 sends the user to the QR code
					// step instead.
					if (mPage == 4) {
						SetupStep4ScanQRCodeDialog.show(getBaseActivity(), args);
					} else {
						SetupStep4SmartCfgDialog.show(getBaseActivity(), args);
					}
					dismissDelayed();
				}
			}
			break;
		case R.id.btn_pickwifi:
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			// Opens the system Wi-Fi settings with two extras for that screen; the new network is
			// picked up in onResume when the user comes back.
			intent.putExtra("extra_prefs_show_button_bar", true);
			intent.putExtra("wifi_enable_next_on_connect", true);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {

		// Both inputs share this watcher, so each edit re-reads both fields rather than relying on
		// s.
		String strPassword = mEtPassword.getText().toString();

		String strSSID = mEtSSID.getText().toString();

		int nPasswordLen = strPassword.length();
		mTxtPasswdLen.setText(String.valueOf(nPasswordLen));

		// The password limit is 20 characters, or 63 when the is_voox resource flag is set.
		int nIstvWifiPasswdLen = 20;

		if (getResources().getBoolean(R.bool.is_voox)) {
			nIstvWifiPasswdLen = 63;
		}
		// With a limit of 20, pasting 25 characters turns the counter red, shows a toast and cuts
		// the text to 20. That setText fires this method again with length equal to the limit,
		// which shows 20 in red.
		if (nPasswordLen > nIstvWifiPasswdLen) {
			mTxtPasswdLen.setTextColor(Color.RED);
			toast(R.string.wifi_password_too_long);
			mEtPassword.setText(strPassword.substring(0, nIstvWifiPasswdLen));
			mEtPassword.setSelection(mEtPassword.getText().length());
		} else if (nPasswordLen == nIstvWifiPasswdLen) {
			mTxtPasswdLen.setText(String.valueOf(nIstvWifiPasswdLen));
			mTxtPasswdLen.setTextColor(Color.RED);

		} else {
			mTxtPasswdLen.setText(String.valueOf(nPasswordLen));
			mTxtPasswdLen.setTextColor(Color.GRAY);
		}

		// Next is enabled only with a non-empty SSID and a password of at least 8 characters; 7
		// characters leaves it gray and disabled.
		int nMinPasswordLen = 8;
		if (TextUtils.isEmpty(strSSID) || nPasswordLen < nMinPasswordLen) {
			mBtnNext.setBackgroundColor(getResources().getColor(R.color._999999));
			mBtnNext.setEnabled(false);
		} else {
			mBtnNext.setBackgroundResource(R.drawable.slt_common_btn);
			mBtnNext.setEnabled(true);
		}
	}

	@Override
	public void onNewVideoFrame(String contact, AVFrame avFrame) {
	}

	@Override
	public void onNewAudioFrame(String contact, AVFrame avFrame) {
	}

	@Override
	public void onP2PMediaEvent(String uid, int what, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp result, Object... args) {
		// Only event 835 is handled; every other event is ignored.
		switch (what) {
		case 835:// set Wi-Fi response
			final AVIOCTRLDEFs.SMsgAVIoctrlSetWifiResp wifiResp = (AVIOCTRLDEFs.SMsgAVIoctrlSetWifiResp) result;
			// The view updates go through the base send(Runnable) instead of running directly in
			// this callback.
			super.send(new Runnable() {
				@Override
				public void run() {
					mCoverView.hide();
					// A result of 0 reports RESULT_OK through the base send and closes the dialog.
					// Any other value leaves it open with a failure toast so the user can try
					// again.
					if (wifiResp.result == 0) {
						toast(getString(R.string.set_success));
						send(Activity.RESULT_OK);
						dismissDelayed();
					} else {
						toast(getString(R.string.set_fail));
					}
				}
			});
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches both text listeners and the camera callback that onResume registered, so later
		// events do not reach a destroyed view.
		mEtSSID.removeTextChangedListener(this);
		mEtPassword.removeTextChangedListener(this);
		if (mIpCamera != null) {
			mIpCamera.removeEventCallback(this);
		}
	}
}
