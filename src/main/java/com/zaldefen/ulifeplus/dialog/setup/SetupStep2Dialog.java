/*
 * Runs the second step of a device setup wizard as a dialog. The user scans a QR code through
 * CaptureActivity, and recognizeQRCode checks the decoded text against the setup mode held in
 * mIntentFromPage, then fills the UID field. The add button then either opens the next setup
 * dialog or stores the device locally, sometimes after an asynchronous AncApi bind whose result
 * comes back through onAncApiCallback. Inherited fields such as mPage, mP2PUid, mDevName and mUser
 * are shared by all these paths. onActivityCreated registers the AncApi callback and the
 * activity-result listener, and onDestroy unregisters both.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.app.Activity;
import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.dbg.dbg;
import android.goscam.qrcode.QRCodec;
import android.goscam.utils.StringUtils;
import android.goscam.view.NonSpecCharEditText;
import android.goscam.view.ViewsUtils;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.CaptureActivity;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.db.DbHelper;

public class SetupStep2Dialog<T extends ActivityBase> extends SetupDialogBase<T> implements View.OnClickListener, ActivityBase.OnActivityResultListener, TextWatcher
        , AncApi.IAncApiCallback {
    /**
     * Request code for the scanner activity; both result handlers accept only this value together
     * with RESULT_OK.
     */
    private static final int REQ_SCAN_QR_CODE = 1;
    private Button mBtnAddDev;
    private NonSpecCharEditText mEdQrCode, mEdDevName;
    private TextView mTvTip02;
    private LinearLayout mLlDevname;
    private QRCodec mQrCodec;
    /**
     * Capability of the last accepted QR code; it stays 0 until a scan passes every check, and is
     * passed on as "extra_ability".
     */
    private int mAbility = 0;
    private String mDevid;

    /**
     * A null Bundle is replaced with an empty one, and "extra_page" defaults to 1 only when the
     * caller did not set it. The dialog's fragment tag is the class's simple name.
     */
    public static <T extends ActivityBase> SetupStep2Dialog<T> show(T activity, Bundle arguments) {
        if (arguments == null) {
            arguments = new Bundle();
        }
        if (!arguments.containsKey("extra_page")) {
            arguments.putInt("extra_page", 1);
        }
        SetupStep2Dialog<T> dlg = new SetupStep2Dialog<>();
        dlg.setArguments(arguments);
        dlg.show(activity.getSupportFragmentManager(), SetupStep2Dialog.class.
                getSimpleName());
        return dlg;
    }

    @LayoutRes
    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_setup02;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        TextView txtTitle = (TextView) root.findViewById(R.id.txt_device_info);
        txtTitle.setText(getString(R.string.add_device));

        // The image is two thirds of the shorter screen side wide and keeps a 600:347 ratio. For
        // example, a 1080x1920 screen gives a width of 720 and a height of 720*347/600 = 416 after
        // integer division.
        Point screenSize = ViewsUtils.getRealSize(getContext());
        int smallWidth = Math.min(screenSize.x, screenSize.y);
        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) root.findViewById(R.id.img_setup04).getLayoutParams();
        int relativeWidth = smallWidth * 2 / 3;
        imgParams.width = relativeWidth;
        imgParams.height = imgParams.width * 347 / 600;
        mEdQrCode = (NonSpecCharEditText) root.findViewById(R.id.ed_devuid);
        mEdDevName = (NonSpecCharEditText) root.findViewById(R.id.ed_devname);
        mLlDevname = (LinearLayout) root.findViewById(R.id.ll_devname);

        // The UID field cannot be typed into, so its text comes only from a scan or from the
        // restored mP2PUid.
        mEdQrCode.setEnabled(false);
        mEdQrCode.addTextChangedListener(this);
        mEdDevName.addTextChangedListener(this);

        root.findViewById(R.id.btn_backspace).setOnClickListener(this);
        root.findViewById(R.id.btn_get_qrcode).setOnClickListener(this);
        mBtnAddDev = (Button) root.findViewById(R.id.btn_adddevice);
        mBtnAddDev.setOnClickListener(this);
        // Both fields are still empty here, so the add button starts disabled.
        updateBtnState();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These registrations are paired with the removals in onDestroy; until then, bind results
        // and forwarded activity results reach this dialog.
        AncApi.addCallback(this);
        getBaseActivity().setOnActivityResultListener(this);
        TextView txtTitle = (TextView) getView().findViewById(R.id.txt_device_info);
        // Replaces the title set in onViewCreated with the one chosen by getTitleResource.
        txtTitle.setText(getString(getTitleResource()));
        // Each setText fires afterTextChanged, which refreshes the add button.
        mEdQrCode.setText(mP2PUid);
        mEdDevName.setText(mDevName);
        // Page 3 hides the name row, but updateBtnState still reads the name field.
        if (mPage == 3) {
            mLlDevname.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDestroy() {
        mEdQrCode.removeTextChangedListener(this);
        mEdDevName.removeTextChangedListener(this);
        this.mQrCodec = null;
        getBaseActivity().setOnActivityResultListener(null);
        super.onDestroy();
        AncApi.removeCallback(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the current field text into the inherited fields before the base class saves
        // state.
        mP2PUid = mEdQrCode.getText().toString();
        mDevName = mEdDevName.getText().toString();
        super.onSaveInstanceState(outState);
    }


    /**
     * Scan results can arrive here or through onBaseActivityResult from the activity; both paths
     * apply the same checks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dbg.i("resultCode=" + resultCode, "requestCode=" + requestCode);
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_SCAN_QR_CODE) {
            // The scanner returns its text under "codedContent"; null or empty text only shows the
            // scan-error toast.
            String content = data.getStringExtra("codedContent");
            if (TextUtils.isEmpty(content)) {
                toast(R.string.setup_qrcscan_error);
            } else {
                Log.d("morgan", "content=" + content);
                if (mEdQrCode != null) {
                    recognizeQRCode(content);
                }
            }
        }
    }

    @Override
    public void onBaseActivityResult(int requestCode, int resultCode, Intent data) {
        dbg.i("resultCode=" + resultCode, "requestCode=" + requestCode);
        if (resultCode == Activity.RESULT_OK && requestCode == REQ_SCAN_QR_CODE) {
            String content = data.getStringExtra("codedContent");
            if (TextUtils.isEmpty(content)) {
                toast(R.string.setup_qrcscan_error);
            } else {
                if (mEdQrCode != null) {
                    recognizeQRCode(content);
                }
            }
        }
    }

    /**
     * Starts with the current page as the target and then switches to the mode in mIntentFromPage.
     * Mode 1 may redirect the target to 4. The error text stays the generic scan error unless the
     * brand check below replaces it. Nothing changes except a toast when decoding fails or any
     * check rejects the code.
     */
    private void recognizeQRCode(String qrtext) {
        int pageToChange = this.mPage, errorTip = R.string.setup_qrcscan_error;
        boolean errorQRCode = false;
        dbg.i("qrtext=" + qrtext);
        if (qrtext != null) {
            pageToChange = mIntentFromPage;
            mQrCodec = QRCodec.newRecognizedQRC(qrtext);
            if (mQrCodec != null) {
                // True when the decoded device ID is the whole scanned text, meaning the code
                // carries only a UID.
                boolean isRawUid = mQrCodec.szDevID.equals(qrtext);
                // These capability fields are overwritten even when the code is rejected later.
                mHasEthernetSlot = mQrCodec.hasEthernetSlot();
                mHasSmartConfig = mQrCodec.hasSmartWifi();
                mSmartCfgModule = mQrCodec.getSmartWifiModule();
                // Traced through onClick: mode 1 stays page 1 and opens SetupStep3Dialog; mode 1
                // without smart config becomes page 4, also SetupStep3Dialog; mode 2 opens
                // SetupStep4SmartCfgDialog; mode 3 adds or binds directly.
                switch (mIntentFromPage) {
                    case 1: {//普通(无线)安装
                        if (isRawUid) {
                            mQrCodec.rawIDToWiFiConfig();
                            // A bare UID in wireless mode is treated as supporting smart config.
                            mHasSmartConfig = true;
                            dbg.i("裸UID直接允许直接安装");
                        } else if (!mQrCodec.isFactoryProduction()) {
                            errorQRCode = true;
                            dbg.i("普通安装不能使用非出厂二维码:");
                        } else if (!mHasSmartConfig) {
                            pageToChange = 4;
                            dbg.i("无线安装, 且不支持Smart, 使用二维码进行WiFi配置");
                        }
                    }
                    break;
                    case 2: {//局域网安装
                        if (isRawUid) {
                            mQrCodec.rawIDToLanConfig();
                            dbg.i("裸UID直接允许直接安装");
                        } else if (!mQrCodec.isFactoryProduction()) {
                            errorQRCode = true;
                            dbg.i("局域网安装不能使用非出厂二维码:");
                        } else if (!mHasEthernetSlot) {
                            errorQRCode = true;
                            dbg.i("不支持有线, 且使用有线安装");
                        }
                    }
                    break;
                    case 3: {//分享添加
                        if (isRawUid) {//裸UID不允许添加
                            errorQRCode = true;
                            dbg.i("裸UID不直接允许直接安装");
                        } else if (!mQrCodec.isIPCSharing()) {
                            errorQRCode = true;
                            dbg.i("分享功能必须使用分享的二维码");
                        }
                    }
                    break;
                    case 4: {//二维码配置WiFi
                        if (isRawUid) {//裸UID不允许添加
                            errorQRCode = true;
                        } else if (!mQrCodec.isFactoryProduction()) {
                            errorQRCode = true;
                            dbg.i("普通安装不能使用非出厂二维码:");
                        } else {
                            // A factory code without this capability is still accepted, just
                            // without conversion.
                            if (mQrCodec.hasScanQrConWifi()) {
                                mQrCodec.rawIDToQRConfig();
                            }
                        }
                    }
                    break;
                    // Any other mode value rejects every code.
                    default:
                        errorQRCode = true;
                        break;
                }
                //彩易生活跳转只支持彩易二维码
                if (mAppLocal.isFromElife() && !mQrCodec.isElife()) {
                    errorQRCode = true;
                    dbg.i("彩易生活跳转, 不支持非彩易二维码");
                }
                //发布版的链接彩易应用，不管是什么功能都不支持
                if (!mAppLocal.isFromElife() && mQrCodec.isElife()) {
                    errorQRCode = true;
                    errorTip = R.string.elife_start_error;
                    dbg.i("公版二维码, 不支持彩易二维码");
                }
                dbg.i(mQrCodec, "qrc: smartwifi=" + mHasSmartConfig,
                        "eth=" + mHasEthernetSlot,
                        "cap=" + mQrCodec.capability,
                        "mIntentFromPage=" + mIntentFromPage,
                        "mSmartCfgModule=" + mSmartCfgModule,
                        "errorQRCode" + errorQRCode);
                // mAbility is updated only for accepted codes, so a rejected scan keeps the
                // earlier value.
                if (!errorQRCode) {
                    this.mAbility = mQrCodec.capability;
                }
            }
            // On error mQrCodec keeps the rejected codec, while mPage and the UID field stay
            // unchanged.
            if (errorQRCode || mQrCodec == null) {//错误或者解析出来都是null
                toast(errorTip);
            } else {//正确的二维码
                this.mPage = pageToChange;
                // Shows the decoded device ID rather than the raw scanned text, and this also
                // refreshes the add button.
                mEdQrCode.setText(mQrCodec.szDevID);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every button first hides the keyboard and builds arguments from the current field text,
        // even the back button.
        getBaseActivity().hideSoftInput();
        Bundle arguments = getArgumentsAndUpdateDevInfo(mEdQrCode.getText().toString(), mEdDevName.getText().toString());
        switch (v.getId()) {
            case R.id.btn_backspace: {
                SetupStep1Dialog.show(getBaseActivity(), mUser);
                dismissDelayed();
            }
            break;
            case R.id.btn_adddevice: {
                arguments.putInt("extra_ability", mAbility);
                switch (mPage) {
                    case 3: {
                        // A boolean resource decides whether a shared device is stored directly or
                        // is first bound through AncApi.
                        boolean hasUserManager = getResources().getBoolean(R.bool.hasUserManager);
                        if (!hasUserManager) {
                            addCameraImpl();
                        } else {
                            //通过AncApi绑定设备
                            callAncBind();
                        }
                    }
                    break;
                    case 2: {
                        SetupStep4SmartCfgDialog.show(getBaseActivity(), arguments);
                        dismissDelayed();
                    }
                    break;
                    case 4: {
                        SetupStep3Dialog.show(getBaseActivity(), arguments);
                        dismissDelayed();
                    }
                    break;
                    default:
                        SetupStep3Dialog.show(getBaseActivity(), arguments);
                        dismissDelayed();
                        break;
                }
            }
            break;
            case R.id.btn_get_qrcode: {
                if (mEdQrCode != null) {
                    // Clearing the UID disables the add button until a new scan fills the field
                    // again.
                    mEdQrCode.setText(null);// 先清空ＵＩＤ
                }
                Intent intent = new Intent(getBaseActivity(), CaptureActivity.class);
                startActivityForResult(intent, REQ_SCAN_QR_CODE);
            }
            break;
        }
    }

    /**
     * The loading indicator stays on until handleAncBindResult stops it or shows a message.
     */
    private void callAncBind() {
        getBaseActivity().showLoadingAWhile();
        AncApi.bind(mP2PUid, mDevName, false);
    }

    @Override
    public void onAncApiCallback(AncApi.EAncApi api, CommonRespParser resp) {
        // A null api maps to the Unknown code and is ignored. A null resp maps to -101, which
        // matches no case, so nothing happens.
        final int ancApiCode = api == null ? AncApi.EAncApi.Unknown.CODE : api.CODE;
        final int ancRetCode = resp == null ? -101 : resp.getDataType();
        dbg.d(api, resp);
        // The result is posted to the UI thread because it touches views and the activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleAncBindResult(ancApiCode, ancRetCode);
            }
        });
    }

    /**
     * Only Bind responses are handled. Codes 0 and -260 both stop loading and add the device. -102
     * shows a timeout message and keeps the dialog open. -261, -263 and -265 show a message and
     * close the dialog. Any other code is ignored.
     */
    private void handleAncBindResult(int ancApiCode, int ancRetCode) {
        //运行在UI线程
        if (ancApiCode == AncApi.EAncApi.Bind.CODE) {
            switch (ancRetCode) {
                case 0: {
                    getBaseActivity().stopLoading();
                    addCameraImpl();
                }
                break;
                case -102: {//连接超时
                    getBaseActivity().showMessage(R.string.um_connect_timeout);
                }
                break;
                case -260: {
                    getBaseActivity().stopLoading();
                    addCameraImpl();
                }
                break;
                case -261: {//设备已被使用
                    getBaseActivity().showMessage(R.string.um_device_inused);
                    dismiss();
                }
                break;
                case -263: {//绑定失败
                    getBaseActivity().showMessage(R.string.um_device_bind_failed);
                    dismiss();
                }
                break;
                case -265: {//设备未找到
                    getBaseActivity().showMessage(R.string.um_device_not_found);
                    dismiss();
                }
                break;
                default:
                    break;
            }
        }
    }

    /**
     * Needs a non-empty user, UID and name, otherwise it only shows a toast. A UID already stored
     * for this user is not added again, but that case still broadcasts "action_devlist_changed"
     * and closes the dialog, the same as a successful add.
     */
    private void addCameraImpl() {
        DbHelper dbHelper = getBaseActivity().getDbHelper();
        if (StringUtils.hasEmptyArgs(mUser, mP2PUid, mDevName)) {
            toast(R.string.add_device_null);
        } else if (dbHelper.hasUid(mUser, mP2PUid)) {
            getContext().sendBroadcast(new Intent("action_devlist_changed"));
            toast(formatString(R.string.add_device_exist, mP2PUid));
            dismiss();
        } else {
            dbHelper.addDevice(mUser, mP2PUid, mDevName, null);
            //发送广播通知设备列表刷新数据
            getContext().sendBroadcast(new Intent("action_devlist_changed"));
            toast(formatString(R.string.add_device_success, mP2PUid));
            dismiss();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Both edit fields share this watcher, so a change in either one updates the button.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateBtnState();
    }

    /**
     * The add button is enabled only when both UID and name are non-empty. The null check skips
     * calls that happen before onViewCreated assigns the button.
     */
    private void updateBtnState() {
        if (mBtnAddDev != null) {
            String uid = mEdQrCode.getText().toString();
            String name = mEdDevName.getText().toString();
            if (StringUtils.hasEmptyArgs(uid, name)) {
                mBtnAddDev.setBackgroundColor(getResources().getColor(R.color._999999));
                mBtnAddDev.setEnabled(false);
            } else {
                mBtnAddDev.setBackgroundResource(R.drawable.slt_common_btn);
                mBtnAddDev.setEnabled(true);
            }
        }
    }


}
