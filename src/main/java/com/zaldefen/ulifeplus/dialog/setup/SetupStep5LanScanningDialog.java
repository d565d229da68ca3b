/*
 * Runs the setup step that looks for the camera on the local network and, once it is found, either
 * binds it to an account or stores it in the local device database. onResume starts a LAN scan and
 * arms a two-minute timer. LanScan reports each device it finds to onLanScanCallback, which
 * compares the uid with mP2PUid and passes a match on to onSmartConnnectionMatched. That method
 * either calls AncApi.bind, whose reply comes back through onAncApiCallback and
 * handleAncBindResult, or goes straight to addCameraImpl. Timeouts are counted in connectCount,
 * and the buttons either move to other setup steps or open a tips dialog whose buttons route back
 * into onClick.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.dbg.dbg;
import android.goscam.net.LanScan;
import android.goscam.net.LanScanCallback;
import android.goscam.smartconn.SmartConfig;
import android.goscam.smartconn.SmartConnection;
import android.goscam.utils.StringUtils;
import android.goscam.utils.WifiAdmin;
import android.goscam.utils.WifiUtils;
import android.net.wifi.WifiConfiguration;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.ZaldefenAlertDialog;
import com.zaldefen.ulifeplus.db.DbHelper;

import java.util.List;

public class SetupStep5LanScanningDialog<T extends ActivityBase> extends SetupDialogBase<T>
        implements View.OnClickListener, SmartConnection.SmartConnectionCallback, LanScanCallback, AncApi.IAncApiCallback {

    /**
     * Counts timeouts since the last match and is reset to 0 on a match. Once it reaches 3, the
     * timeout path stops restarting the scan. It is volatile, so every reader sees the latest
     * write.
     */
    private volatile int connectCount;
    /**
     * Created in onActivityCreated. The next-step button uses it to read and change the phone's
     * current Wi-Fi network.
     */
    private WifiAdmin mWifiAdmin;
    /**
     * setButtonState does nothing while this is null.
     */
    private Button nextBtn;

    private RelativeLayout mRlayMessage;

    /**
     * The tips dialog opened by the check button. It is dismissed in onPause and at the start of
     * every click.
     */
    private ZaldefenAlertDialog mTipsDlg;




    /**
     * Creates the step, attaches args and shows it with the class's simple name as the fragment
     * tag.
     */
    public static <T extends ActivityBase> SetupStep5LanScanningDialog<T> show(T activity, Bundle args) {
        SetupStep5LanScanningDialog<T> dlg = new SetupStep5LanScanningDialog<T>();
        dlg.setArguments(args);
        dlg.show(activity.getSupportFragmentManager(), SetupStep5LanScanningDialog.class.getSimpleName());
        return dlg;
    }

    /**
     * Becomes true once any scanned uid matches mP2PUid. onResume clears it, and the two-minute
     * timer reads it to decide whether to report a timeout.
     */
    private boolean mHasMatched = false;
    /**
     * Set to true on a match and back to false on each timeout.
     */
    private boolean mDeviceFound = false;

    /**
     * The value is in seconds. onResume multiplies it by 1000L, so the scan window is 120 * 1000 =
     * 120000 ms.
     */
    private final int SMART_CONNECTION_TIME_OUT = 2 * 60;

    public SetupStep5LanScanningDialog() {

    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.dialog_setup05_lanscanning;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        root.findViewById(R.id.iv_setup05_lanscanning_state);

        // The check button opens the tips dialog, and back returns to the QR code step; both are
        // handled in onClick.
        root.findViewById(R.id.btn_setup5_chk_lanscanning).setOnClickListener(this);
        root.findViewById(R.id.btn_backspace).setOnClickListener(this);
        TextView txtDeviceInfo = (TextView) root.findViewById(R.id.txt_device_info);
        txtDeviceInfo.setText(R.string.setup05_intent);
        TextView mTxttip1 = (TextView) root.findViewById(R.id.tv_ambarella_tip1);
        TextView mTxttip2 = (TextView) root.findViewById(R.id.tv_ambarella_tip2);
        // mPage is set later, in onActivityCreated: the page comes from the arguments here.
        switch (getArguments().getInt("extra_page", mPage)) {

            // Page 4 shows the scan-failure tip texts.
            case 4:
                mTxttip1.setText(R.string.ambarella_setup05_fail_txt1_scan);
                mTxttip2.setText(R.string.ambarella_setup05_fail_txt2_scan);
                break;
            // Page 1 shows the general failure tips. When is_uplus_eye is set, the second tip is
            // hidden.
            case 1:
                mTxttip1.setText(R.string.ambarella_setup05_fail_txt1);
                mTxttip2.setText(R.string.ambarella_setup05_fail_txt2);

                boolean is_uplus_eye = getResources().getBoolean(R.bool.is_uplus_eye);
                if (is_uplus_eye) {
                    mTxttip2.setVisibility(View.GONE);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for bind replies and LAN scan results. onDestroy removes both registrations.
        AncApi.addCallback(this);
        mWifiAdmin = new WifiAdmin(getBaseActivity());

        LanScan.addCallback(this);
    }

    @Override
    public void onLanScanCallback(String uid, String devName, long timeMs) {
        // If either uid is null, the method returns here and the match state is left unchanged.
        if (uid == null || mP2PUid == null) return;

        // The match is a substring test in either direction. For example, with mP2PUid "AB12", a
        // scanned "xAB12y" matches, and so does "AB1".
        if (uid.contains(mP2PUid) || mP2PUid.contains(uid)) {
            mHasMatched = true;
        }

        // This passes mHasMatched rather than the result for this uid. Once any earlier result has
        // matched, every later callback is handled as a match too.
        onSmartConnnectionMatched(uid, mHasMatched, timeMs);
    }


    @Override
    public void onSmartConnnectionMatched(String p2pUID, boolean onlyOne, long timeInMills) {

        // On a match, the scan is stopped and the timeout count is reset to 0. If hasUserManager
        // is set and AppLocal.isCyuLifeSingle() is false, the device goes through AncApi.bind;
        // otherwise it is stored locally right away.
        if (onlyOne) {
            LanScan.getInstance().stop();
            mDeviceFound = true;
            connectCount = 0;
            boolean hasUserManager = getResources().getBoolean(R.bool.hasUserManager);
            if (hasUserManager && !AppLocal.isCyuLifeSingle()) {
                callAncBind();
            } else {
                addCameraImpl();
            }
        }

    }

    @Override
    public void onSmartConnnectionTimeout(String p2pUID) {
        mDeviceFound = false;
        // Trace: the first and second timeouts (count 1 and 2) restart the scan and show the
        // timeout toast. The third (count 3) leaves the scan stopped and shows the fail toast
        // instead.
        connectCount++;
        // after three timeouts scanning is not restarted any more
        final boolean reset = connectCount >= 3;

        if (!reset) LanScan.getInstance().start();
        // The button change and the toast happen only when mHasEthernetSlot is set.
        send(new Runnable() {
            @Override
            public void run() {
                if (mHasEthernetSlot) {
                    setButtonState(true);
                    toast(formatString(reset ? R.string.setup04_toast_setwifi_fail : R.string.setup04_toast_setwifi_timeout));
                } else {
                    if (!mHasEthernetSlot) {

                    }
                }
            }
        });
    }




    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the match flag so the new timer reacts only to matches made after this resume.
        mHasMatched = false;

        LanScan.getInstance().start();
        // After 120 s the scan is stopped whatever its state. A timeout is reported only if
        // nothing has matched in the meantime.
        sendDelayed(new Runnable() {
            @Override
            public void run() {

                LanScan.getInstance().stop();

                if (!mHasMatched) {
                    onSmartConnnectionTimeout(mP2PUid);
                }
            }

        }, SMART_CONNECTION_TIME_OUT * 1000L);

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTipsDlg != null) mTipsDlg.dismiss();

        // Scanning stops when the dialog leaves the foreground. onResume starts it again with a
        // new timer.
        LanScan.getInstance().stop();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AncApi.removeCallback(this);
        LanScan.removeCallback(this);
        // The scan instance is released only after this dialog has unregistered its callback.
        LanScan.getInstance().release();
    }

    @Override
    public void onClick(View v) {
        // Every click first hides the keyboard and closes the tips dialog, including clicks made
        // from that dialog's own buttons.
        getBaseActivity().hideSoftInput();

        if (mTipsDlg != null) mTipsDlg.dismiss();

        switch (v.getId()) {


            // This case falls through, so both back and return-to-Wi-Fi open the QR code step.
            case R.id.btn_backspace:

            case R.id.btn_return_wifi_setup: {
                SetupStep4ScanQRCodeDialog.show(getBaseActivity(), getArgsSetup());
                dismissDelayed();
                break;
            }

            case R.id.btn_next_step: {
                String currentSSID = mWifiAdmin.getCurrentSSID();
                // Only when page is not 2: if the phone is no longer on mSSID, it reconnects to
                // the saved configuration of mSSID, compared without the quotes Android puts
                // around it.
                if (mPage != 2) {
                    // A null mSSID also enters this loop, but no saved configuration can equal
                    // null, so no reconnect happens.
                    if (mSSID == null || !mSSID.equals(currentSSID)) {
                        List<WifiConfiguration> list = mWifiAdmin.getConfiguration();
                        for (int i = 0; i < list.size(); i++) {
                            WifiConfiguration wifiConfig = list.get(i);
                            if (WifiUtils.removeDoubleQuotes(wifiConfig.SSID).equals(mSSID)) {
                                mWifiAdmin.connectConfiguration(wifiConfig.networkId);
                                break;
                            }
                        }
                    }
                }

                // The button is disabled whether or not a reconnect was started.
                setButtonState(false);

                break;
            }

            case R.id.btn_ambarella_tosetup_wifi: {
                SetupStep3Dialog.show(getBaseActivity(), getArgsSetup());
                dismissDelayed();
                break;
            }
            case R.id.btn_ambarella_return_addcamrea: {
                SetupStep1Dialog.show(getBaseActivity(), mUser);
                dismissDelayed();
                break;
            }

            case R.id.btn_setup5_chk_lanscanning:
                // The tips dialog's buttons use this fragment as their listener, so their clicks
                // land in the cases above.
                mTipsDlg = new ZaldefenAlertDialog(getContext(), R.layout.dialog_setup05_ambarella_fail, new ZaldefenAlertDialog.ZaldefenAlertDialogCallback() {

                    @Override
                    public void onZaldefenAlertDialogStart(ZaldefenAlertDialog dlg, View root) {
                    }

                    @Override
                    public void onZaldefenAlertDialogViewCreate(ZaldefenAlertDialog dlg, View root) {
                        root.findViewById(R.id.btn_ambarella_tosetup_wifi).setOnClickListener(SetupStep5LanScanningDialog.this);
                        root.findViewById(R.id.btn_ambarella_return_addcamrea).setOnClickListener(SetupStep5LanScanningDialog.this);

                        boolean is_uplus_eye = getResources().getBoolean(R.bool.is_uplus_eye);
                        if (is_uplus_eye) {
                            root.findViewById(R.id.btn_ambarella_return_addcamrea).setVisibility(View.GONE);
                        }
                    }
                });

                mTipsDlg.show();
                break;


            case R.id.btn_return_add_camera:

            {
                SetupStep2Dialog.show(getBaseActivity(), getArgsSetup());
                dismissDelayed();
                break;
            }
            default:
                break;
        }
    }

    private void callAncBind() {
        // The bind reply is handled in onAncApiCallback.
        AncApi.bind(mP2PUid, mDevName, true);
    }



    @Override
    public void onAncApiCallback(AncApi.EAncApi api, CommonRespParser resp) {
        // A null api or resp is turned into a code so the UI step still runs. A null resp gives
        // -101, which handleAncBindResult ignores.
        final int apiCode = api == null ? AncApi.EAncApi.Unknown.CODE : api.CODE;
        final int ancRetCode = resp == null ? -101 : resp.getDataType();
        dbg.d(api, resp);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleAncBindResult(apiCode, ancRetCode);
            }
        });

    }

    /**
     * Only bind replies are acted on. Codes 0 and -260 both store the device; -260 also stops the
     * loading indicator, but only when the activity exists. Codes -263, -261 and -265 show a
     * message and close the dialog. Code -102 shows the timeout message and leaves the dialog
     * open. Any other code does nothing.
     */
    private void handleAncBindResult(int ancApiCode, int ancRetCode) {
        if (ancApiCode == AncApi.EAncApi.Bind.CODE) {
            switch (ancRetCode) {
                case 0:
                    addCameraImpl();
                    break;
                case -260:
                    if (getBaseActivity() != null) {
                        getBaseActivity().stopLoading();
                        addCameraImpl();
                    }

                    break;
                case -263:
                    getBaseActivity().showMessage(R.string.um_device_bind_failed);
                    dismiss();
                    break;
                case -261:
                    getBaseActivity().showMessage(R.string.um_device_inused);
                    dismiss();
                    break;
                case -265:
                    getBaseActivity().showMessage(R.string.um_device_not_found);
                    dismiss();
                    break;
                case -102:
                    getBaseActivity().showMessage(R.string.um_connect_timeout);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If the user, uid or name is empty, the device is not stored. If the uid is already saved for
     * this user, the list-changed broadcast is still sent and the dialog closes with an "exists"
     * toast.
     */
    private void addCameraImpl() {
        DbHelper dbHelper = getBaseActivity().getDbHelper();
        if (StringUtils.hasEmptyArgs(mUser, mP2PUid, mDevName)) {
            toast(R.string.add_device_null);
        }
        else if (dbHelper.hasUid(mUser, mP2PUid)) {
            getContext().sendBroadcast(new Intent("action_devlist_changed"));
            toast(formatString(R.string.add_device_exist, mP2PUid));
            dismiss();
        }
        else {
            // mUser is passed as both the first and the last argument.
            dbHelper.addDevice(mUser, mP2PUid, mDevName, mUser);
            getContext().sendBroadcast(new Intent("action_devlist_changed"));
            send(new Runnable() {
                @Override
                public void run() {
                    // When the posted task runs, the success toast appears only if the dialog is
                    // still showing and the host is not finishing.
                    if (getDialog() != null && getDialog().isShowing() && !isFinishing()) {
                        toast(formatString(R.string.add_device_success, mP2PUid));
                    }
                }
            });
            dismiss();
        }
    }

    /**
     * Takes the same steps as addCameraImpl, but the user and uid come from the SmartConnection
     * config selected by mSmartCfgModule. The device name still comes from mDevName.
     */
    private void addSuccessToDo() {

        final SmartConfig config = SmartConnection.select(mSmartCfgModule).getConfig();

        DbHelper dbHelper = getBaseActivity().getDbHelper();
        if (StringUtils.hasEmptyArgs(config.usr, config.matchUid, mDevName)) {
            toast(R.string.add_device_null);
        }
        else if (dbHelper.hasUid(config.usr, config.matchUid)) {
            getContext().sendBroadcast(new Intent("action_devlist_changed"));
            toast(formatString(R.string.add_device_exist, config.matchUid));
            dismiss();
        }
        else {
            dbHelper.addDevice(config.usr, config.matchUid, mDevName, config.usr);
            getContext().sendBroadcast(new Intent("action_devlist_changed"));
            send(new Runnable() {
                @Override
                public void run() {
                    if (getDialog() != null && getDialog().isShowing() && !isFinishing()) {
                        toast(formatString(R.string.add_device_success, config.matchUid));
                    }
                }
            });
            dismiss();
        }
    }


    /**
     * When enabled, the button gets the normal background and the fail text. When disabled, it
     * gets the gray background and the connecting text.
     */
    private void setButtonState(boolean enable) {
        if (nextBtn != null) {
            nextBtn.setEnabled(enable);
            nextBtn.setBackgroundResource(enable ? R.drawable.slt_common_btn : R.drawable.slt_common_gray_btn);
            nextBtn.setText(enable ? formatString(R.string.setup04_button_fail) : formatString(R.string.setup04_button_connecting));
        }
    }

}
