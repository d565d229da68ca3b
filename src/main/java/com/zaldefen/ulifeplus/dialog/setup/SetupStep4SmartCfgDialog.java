/*
 * Runs the smart-connection Wi-Fi pairing step of camera setup: it sends the chosen network's
 * credentials to a camera with a known UID and waits for that camera to answer on the LAN, then
 * registers it. onActivityCreated copies the setup fields into a SmartConfig and hands it to the
 * selected SmartConnection. onResume starts matching and onPause stops it. A match leads to
 * addSuccessToDo, which either adds the camera remotely, binds it through AncApi, or writes it
 * straight to the local database. A timeout counts retries and swaps the screen to a retry button
 * on page 2, or to a failure panel otherwise.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.dbg.dbg;
import android.goscam.smartconn.SmartConfig;
import android.goscam.smartconn.SmartConnection;
import android.goscam.utils.StringUtils;
import android.goscam.utils.WifiAdmin;
import android.goscam.utils.WifiUtils;
import android.goscam.view.ViewsUtils;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.net.cyulife.CyuLifeApi;
import com.zaldefen.ulifeplus.net.cyulife.GosgamCallBack;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeBaseResponse;

import java.util.List;

/**
 * 步骤04
 * <p>
 * 正在设置wifi(ez)，并查找摄像头
 */
public class SetupStep4SmartCfgDialog<T extends ActivityBase> extends SetupDialogBase<T> implements View.OnClickListener, SmartConnection.SmartConnectionCallback, AncApi.IAncApiCallback {
    /**
     * Chosen from mSmartCfgModule in onActivityCreated. It is stopped on a match, a timeout or a
     * pause, and released only in onDestroy.
     */
    private SmartConnection mSmartConnection;
    private SmartConfig mSmartConfig;
    private boolean mDeviceFound = false;
    private ImageView mImgPic;
    private WifiAdmin mWifiAdmin;
    private TextView mTxtTitle;
    private TextView mTvTip;
    /**
     * Written from connection callbacks, hence volatile. It resets to 0 on a match and rises by
     * one per timeout, so it counts consecutive timeouts since the last match.
     */
    private volatile int connectCount;//连接次数

    /**
     * Passed unchanged as the timeout argument to every SmartConnection.start call, both on resume
     * and on retry.
     */
    private final int SMART_CONNECTION_TIME_OUT = 120;

    /**
     * Creates the dialog, attaches the setup arguments and shows it under the class's simple name
     * as the fragment tag.
     */
    public static <T extends ActivityBase> SetupStep4SmartCfgDialog<T> show(T activityBase, Bundle args) {
        SetupStep4SmartCfgDialog<T> dialog = new SetupStep4SmartCfgDialog<T>();
        dialog.setArguments(args);
        dialog.show(activityBase.getSupportFragmentManager(), SetupStep4SmartCfgDialog.class.getSimpleName());
        return dialog;
    }

    public SetupStep4SmartCfgDialog() {
    }

    private RelativeLayout mRlayMessage;
    private Button nextBtn;

    @Override
    protected
    @LayoutRes
    int getLayoutResource() {
        return R.layout.dialog_setup04;

    }

    /**
     * Binds the views and routes all four buttons to onClick. Both failure buttons live inside
     * mRlayMessage, which the timeout path makes visible.
     */
    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        mImgPic = (ImageView) root.findViewById(R.id.img_setup03);
        mTvTip = (TextView) root.findViewById(R.id.tv_tip);
        mRlayMessage = (RelativeLayout) root.findViewById(R.id.rlay_fial_message);
        mRlayMessage.findViewById(R.id.btn_return_wifi_setup).setOnClickListener(this);
        mRlayMessage.findViewById(R.id.btn_return_add_camera).setOnClickListener(this);
        mTxtTitle = (TextView) root.findViewById(R.id.txt_device_info);
        mTxtTitle.setText(getString(R.string.setup02_title));
        View btnback = root.findViewById(R.id.btn_backspace);
        btnback.setOnClickListener(this);
        nextBtn = (Button) root.findViewById(R.id.btn_next_step);
        nextBtn.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registering here lets bind results reach onAncApiCallback. The matching removeCallback
        // is in onDestroy.
        AncApi.addCallback(this);
        // An existing config from the selected connection is reused; a fresh SmartConfig is
        // created only when none exists.
        mSmartConnection = SmartConnection.select(mSmartCfgModule);
        mSmartConfig = mSmartConnection.getConfig();
        if (mSmartConfig == null)
            mSmartConfig = new SmartConfig();

        // Both branches only log the restored or passed-in values; they do not change the flow.
        if (savedInstanceState != null) {
            dbg.i("recover:", mUser, mP2PUid, mDevName, mSSID, "mIsEthInstalling=" + (2 == mPage));
        }
        if (getArguments() != null) {
            dbg.i("args:", mUser, mP2PUid, mDevName, mSSID, "mIsEthInstalling=" + (2 == mPage));
        }
        // All fields are set before build() is called, and build() runs before config() hands the
        // object to the connection, so the connection receives a completed config.
        mSmartConfig.usr = mUser;
        mSmartConfig.matchUid = mP2PUid;
        mSmartConfig.ssid = mSSID;
        mSmartConfig.pwd = mPassword;
        mSmartConfig.bssid = mBSSID;
        mSmartConfig.phoneMac = mPhoneMac;
        mSmartConfig.localIp = mLocalIp;
        mSmartConfig.build();
        mSmartConnection.config(mSmartConfig);
        mWifiAdmin = new WifiAdmin(getBaseActivity());
    }

    /**
     * 匹配到了设备
     */
    @Override
    public void onSmartConnnectionMatched(String uid, boolean isMatched, long cost) {
        dbg.w("check device in lan", uid, "matched=" + isMatched, "cost=" + cost);
        if (isMatched) {//匹配上WiFi成功
            if (mSmartConnection != null) {
                mSmartConnection.stop();//停止WiFi匹配
            }
            mDeviceFound = true;
            connectCount = 0;//匹配次数重值为0次
            addSuccessToDo();//添加成功后的处理
        }
    }

    @Override
    public void onSmartConnnectionTimeout(String uid) {
        mDeviceFound = false;
        connectCount++;
        if (mSmartConnection != null) {
            mSmartConnection.stop();
        }
        final boolean isReSetFinal = connectCount < 3 ? false : true;
        send(new Runnable() {
            @Override
            public void run() {
                // On page 2 the next button is re-enabled as a retry. Other pages show the failure
                // panel, hide the next button and swap the picture, with some items hidden
                // according to app flags.
                if (mPage == 2) {
                    setButtonState(true);//重设连接状态
                    toast(formatString(isReSetFinal ? R.string.setup04_toast_setwifi_fail : R.string.setup04_toast_setwifi_timeout));
                } else {
                    if (!mHasEthernetSlot && getResources().getBoolean(R.bool.is_uplus_eye)) {
                        mRlayMessage.findViewById(R.id.txt_item6).setVisibility(View.GONE);
                        mRlayMessage.findViewById(R.id.btn_return_add_camera).setVisibility(View.GONE);
                    }
                    mRlayMessage.setVisibility(View.VISIBLE);//显示错误信息
                    nextBtn.setVisibility(View.GONE);//隐藏“下一步”的按钮。
                    mImgPic.setBackgroundResource(R.drawable.install_setup4_smartconn_fail);
                    if (getResources().getBoolean(R.bool.is_voox)) {
                        mTxtTitle.setText(R.string.setup02_title_fail);
                        mImgPic.setVisibility(View.INVISIBLE);

                        mRlayMessage.findViewById(R.id.txt_item6).setVisibility(View.GONE);
                    }
                    mTvTip.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the user, UID, SSID, phone MAC, BSSID and password only when a config exists,
        // under the same extra keys used for setup arguments.
        if (mSmartConfig != null) {
            outState.putString("extra_user", mSmartConfig.usr);
            outState.putString("extra_p2p_uid", mSmartConfig.matchUid);
            outState.putString("extra_device_name", mDevName);
            outState.putString("extra_wifi_name", mSmartConfig.ssid);
            outState.putString("extra_mac_addr", mSmartConfig.phoneMac);
            outState.putString("extra_wifi_bssid", mSmartConfig.bssid);
            outState.putString("extra_password", mSmartConfig.pwd);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Picks the picture and tip text by page, then clears the tip unless one of three app flags is
     * set. Matching is started on every resume, and onPause stops it, so leaving and returning
     * begins a new timed search.
     */
    @Override
    public void onResume() {
        super.onResume();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mImgPic.getLayoutParams();
        ViewsUtils.getRealSize(getContext());
        int resId;
        if (mPage == 2) {
            resId = R.drawable.install_setup4_lan_smartconn;
            mTvTip.setText(getResources().getString(R.string.step04_tv_tip_));
        } else {
            resId = R.drawable.install_setup4_smartconn;
            if (getResources().getBoolean(R.bool.is_voox)) {
                mTvTip.setText(getResources().getString(R.string.step04_tv_tip_));
            } else {
                mTvTip.setText(getResources().getString(R.string.step04_tv_tip));
            }
        }
        mImgPic.setImageResource(resId);

        if (getResources().getBoolean(R.bool.is_ideanext)
                || getResources().getBoolean(R.bool.is_zaldefen_app)
                || getResources().getBoolean(R.bool.is_voox)) {
        } else {
            mTvTip.setText("");
        }

        // Guards the matchUid read below in case no config was built.
        if (mSmartConfig == null)
            mSmartConfig = new SmartConfig();
        dbg.w("smart config: tomatch uid =" + mSmartConfig.matchUid, mSmartConfig.usr, mSmartConfig.ssid, mDevName);
        mSmartConnection.start(getContext(), mSmartConfig.matchUid, SMART_CONNECTION_TIME_OUT, this);
    }

    /**
     * Stops matching whenever the dialog leaves the foreground, so no search keeps running in the
     * background.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mSmartConnection != null) {
            mSmartConnection.stop();
        }
    }

    /**
     * Unregisters the AncApi callback before releasing the connection, so no bind result arrives
     * after teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AncApi.removeCallback(this);
        if (mSmartConnection != null) {
            mSmartConnection.release();
        }
    }

    /**
     * Hides the soft keyboard first, then dispatches on the clicked view's id.
     */
    @Override
    public void onClick(View v) {
        getBaseActivity().hideSoftInput();
        switch (v.getId()) {
            // Back and return-to-Wi-Fi share one path: page 2 goes back to step 2, any other page
            // to step 3, and this dialog is then dismissed after a delay.
            case R.id.btn_backspace:
            case R.id.btn_return_wifi_setup://返回到WiFi的设置界面,点击继续按钮,可以重新再次WiFi匹配。
                if (mPage == 2) {
                    SetupStep2Dialog.show(getBaseActivity(), getArgsSetup());
                } else {
                    SetupStep3Dialog.show(getBaseActivity(), getArgsSetup());
                }
                dismissDelayed();
                break;
            case R.id.btn_next_step://点击继续按钮,可以重新再次WiFi匹配。
                // Outside page 2, if the phone is no longer on the chosen SSID, it reconnects to the
                // saved configuration of the chosen SSID, then matching restarts.
                String connSSID = mWifiAdmin.getCurrentSSID();
                // Page 2 skips the reconnect entirely. If mSSID is null, the equals check is
                // entered, but no configuration matches, so nothing reconnects.
                if (mPage != 2) {
                    if (mSSID == null || !mSSID.equals(connSSID)) {
                        List<WifiConfiguration> list = mWifiAdmin.getConfiguration();
                        // Only the first saved configuration whose SSID, with double quotes
                        // removed, equals mSSID is used.
                        for (int i = 0; i < list.size(); i++) {
                            WifiConfiguration w = list.get(i);
                            if (WifiUtils.removeDoubleQuotes(w.SSID).equals(mSSID)) {
                                mWifiAdmin.connectConfiguration(w.networkId);
                                break;
                            }
                        }
                    }
                }
                // Restarts matching with the same UID and timeout, then greys out the button until
                // the next timeout re-enables it.
                mSmartConnection.start(getContext(), mSmartConfig.matchUid, SMART_CONNECTION_TIME_OUT, this);
                setButtonState(false);
                break;
            // Always returns to step 2, whatever the page.
            case R.id.btn_return_add_camera://返回到摄像头的添加页面
                SetupStep2Dialog.show(getBaseActivity(), getArgsSetup());
                dismissDelayed();
                break;
        }
    }

    /**
     * Stops with a toast when the user, UID or device name is empty. Otherwise it takes one of
     * three routes: the e-life remote add, an AncApi bind, or a direct database insert.
     */
    private void addSuccessToDo() {
        final DbHelper dbHelper = getBaseActivity().getDbHelper();
        if (StringUtils.hasEmptyArgs(mSmartConfig.usr, mSmartConfig.matchUid, mDevName)) {
            toast(R.string.add_device_null);
        } else {
            boolean isCallBack;

            AppLocal appLocal = (AppLocal) getBaseActivity().getApplication();
            if (appLocal.isFromElife()) {//来自e生活应用
                //绑定到e生活
                CyuLifeApi.addCamera(mSmartConfig.matchUid, mDevName, new GosgamCallBack<CyuLifeBaseResponse>() {
                    @Override
                    public void onSuccess(CyuLifeBaseResponse response) {
                        // With the e-life client, the local record is only written after the
                        // remote add returns 0; a failure goes to onFail.
                        if (response.getRet() == 0) {//绑定成功后,才可以操作
                            addCameraImpl(mSmartConfig, dbHelper);
                        }
                    }

                    @Override
                    public void onFail(String errMeg) {
                        // The failure handler re-enables the next button so the user can retry
                        // after a failed remote bind.
                        send(new Runnable() {
                            @Override
                            public void run() {
                                toast(R.string.um_device_bind_failed);
                                setButtonState(true);
                            }
                        });
                    }
                });
            } else {
                // The AncApi bind is used only when the hasUserManager flag is set and the app is
                // not in single CyuLife mode. The outcome then arrives later through
                // onAncApiCallback.
                isCallBack = getResources().getBoolean(R.bool.hasUserManager);
                if (isCallBack && !AppLocal.isCyuLifeSingle()) {
                    callAncBind(mSmartConfig);//绑定
                    getBaseActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.setText(getResources().getString(R.string.binding));
                        }
                    });
                } else {
                    addCameraImpl(mSmartConfig, dbHelper);
                }
            }
        }
    }

    /**
     * 调用绑定
     */
    private void callAncBind(SmartConfig config) {
        // Fires the bind request for the matched UID and device name; the result comes back
        // asynchronously to onAncApiCallback.
        AncApi.bind(config.matchUid, mDevName, true);
    }

    /**
     * A null api maps to the Unknown code and a null response to -101. Values are captured before
     * hopping to the UI thread. For example, a null response yields -101, which
     * handleAncBindResult ignores through its default branch.
     */
    @Override
    public void onAncApiCallback(AncApi.EAncApi api, CommonRespParser resp) {
        final int apiCode = (api == null) ? AncApi.EAncApi.Unknown.CODE : api.CODE;
        final int dataType = (resp == null) ? -101 : resp.getDataType();
        dbg.d(api, resp);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleAncBindResult(apiCode, dataType);
            }
        });
    }

    /**
     * Only bind results are handled. Codes 0 and -260 both store the camera locally. -102 shows a
     * timeout message and keeps the dialog open. -265, -261 and -263 show a message and dismiss.
     * Any other code is ignored.
     */
    private void handleAncBindResult(int apiCode, int retCode) {
        if (apiCode == AncApi.EAncApi.Bind.CODE) {
            switch (retCode) {
                case 0:
                    if (getBaseActivity() != null) {
                        getBaseActivity().stopLoading();
                        addCameraImpl(mSmartConfig, getBaseActivity().getDbHelper());
                    }
                    break;

                case -102:
                    getBaseActivity().showMessage(R.string.um_connect_timeout);
                    break;

                case -265:
                    getBaseActivity().showMessage(R.string.um_device_not_found);
                    dismiss();
                    break;

                case -260:
                    if (getBaseActivity() != null) {
                        getBaseActivity().stopLoading();
                        addCameraImpl(mSmartConfig, getBaseActivity().getDbHelper());
                    }
                    break;

                case -261:
                    getBaseActivity().showMessage(R.string.um_device_inused);
                    dismiss();
                    break;

                case -263:
                    getBaseActivity().showMessage(R.string.um_device_bind_failed);
                    dismiss();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 添加设备到数据库
     */
    private void addCameraImpl(SmartConfig config, DbHelper dbHelper) {
        if (dbHelper.hasUid(config.usr, config.matchUid)) {
            getContext().sendBroadcast(new Intent("action_devlist_changed"));
            toast(formatString(R.string.add_device_exist, config.matchUid));
            dismiss();
        } else {
            // The user value is passed as both the first and last argument of addDevice.
            dbHelper.addDevice(config.usr, config.matchUid, mDevName, config.usr);
            getContext().sendBroadcast(new Intent("action_devlist_changed"));
            send(new Runnable() {
                @Override
                public void run() {
                    // The success toast is shown only while the dialog is still showing and the
                    // activity is not finishing, since dismiss() below may run first.
                    if (getDialog() != null && getDialog().isShowing() && !isFinishing()) {
                        toast(formatString(R.string.add_device_success, config.matchUid));
                    }
                }
            });
            dismiss();
        }
    }


    /**
     * 设置按钮状态
     * <p>
     * enable true为可用状态, false为禁用(灰色)状态
     */
    private void setButtonState(boolean enable) {
        nextBtn.setEnabled(enable);
        nextBtn.setBackgroundResource(enable ? R.drawable.slt_common_btn : R.drawable.slt_common_gray_btn);
        int resId = enable ? R.string.setup04_button_fail : R.string.setup04_button_connecting;
        nextBtn.setText(formatString(resId));
    }
}
