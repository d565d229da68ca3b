/*
 * Shows a camera's details and SD card storage, and lets the user rename the device and format the
 * card. show packs the name, ID, MAC, software, hardware and Wi-Fi strings into the arguments
 * Bundle, and setViewData copies them into the text views once the activity exists. onResume looks
 * up the IpCamera by the displayed ID, requests storage info, registers for events and shows a
 * loading cover. onP2PMediaEvent then fills in used and free space and hides the cover. A format
 * confirmed through ConfirmDialog calls formatStorage and then makes a fresh storage request, and
 * onPause unregisters the callback.
 */
package com.zaldefen.ulifeplus.dialog;

import android.goscam.dbg.dbg;
import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.IpCamera;
import android.goscam.view.CoverView;
import android.zaldefen.view.MarqueeTextView;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Size;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * 摄像机硬件信息界面
 */
public class DeviceInfoDialog<T extends ActivityBase> extends DialogBase<T> implements View.OnClickListener, RenameDialog.OnRenameDialogListener, OnMediaEventCallback, ConfirmDialog.OnConfirmDlgResultListener {
    private MarqueeTextView mTxtDevName;
    private MarqueeTextView mTxtDevId;
    private MarqueeTextView mTxtMacAddr;
    private MarqueeTextView mTxtSoftware;
    private MarqueeTextView mTxtFirmware;
    private MarqueeTextView mTxtWifi;
    private MarqueeTextView mTxtUsed;
    private MarqueeTextView mTxtUnused;
    private Button mformatSD;
    private View mDeviceInfoArrow;
    private CoverView mCoverView;
    /**
     * Null when no camera matches the displayed ID; in that case no storage request is made and
     * format confirmations return early.
     */
    private IpCamera mIpCamera;
    /**
     * Megabytes per gigabyte; getStorage takes sizes in MB and divides by this.
     */
    private final int GB = 1024;


    /**
     * These keys are the ones setViewData reads back; changing a key on only one side leaves that
     * field blank.
     */
    public static <T extends ActivityBase> DeviceInfoDialog<T> show(T activity, String devName, String p2pUid, String macAddr, String software, String hardware, String ssid) {
        Bundle args = new Bundle();
        args.putString("extra_device_name", devName);
        args.putString("extra_p2p_uid", p2pUid);
        args.putString("extra_mac_addr", macAddr);
        args.putString("extra_software", software);
        args.putString("extra_hardware", hardware);
        args.putString("extra_wifi_ssid", ssid);
        DeviceInfoDialog<T> dlg = newInstance(args);
        dlg.show(activity.getSupportFragmentManager(), DeviceInfoDialog.class.getSimpleName());
        return dlg;
    }

    public static <T extends ActivityBase> DeviceInfoDialog<T> newInstance(Bundle args) {
        DeviceInfoDialog<T> dlg = new DeviceInfoDialog<>();
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    protected boolean resetWindowBackground() {
        return true;
    }

    @Override
    @Size(min = 1)
    protected String getWindowBackgroundReset() {
        return "#DDDDDC";
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.dialog_device_info;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        (root.findViewById(R.id.btn_backspace)).setOnClickListener(this);
        mTxtDevId = ((MarqueeTextView) root.findViewById(R.id.txt_device_id));
        mTxtMacAddr = ((MarqueeTextView) root.findViewById(R.id.txt_macaddr));
        mTxtSoftware = ((MarqueeTextView) root.findViewById(R.id.txt_software));
        mTxtFirmware = ((MarqueeTextView) root.findViewById(R.id.txt_firmware));

        mTxtDevName = ((MarqueeTextView) root.findViewById(R.id.txt_device_name));
        mTxtWifi = ((MarqueeTextView) root.findViewById(R.id.txt_device_wifi));
        mTxtUsed = ((MarqueeTextView) root.findViewById(R.id.txt_storage_used));
        mTxtUnused = ((MarqueeTextView) root.findViewById(R.id.txt_storage_unused));
        mformatSD = ((Button) root.findViewById(R.id.btn_formatSDe));
        mDeviceInfoArrow = root.findViewById(R.id.img_item_arrow);
        mCoverView = ((CoverView) root.findViewById(R.id.coverview));
        //设置title
        ((TextView) (root.findViewById(R.id.txt_device_info))).setText(R.string.device_info);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setViewData();
    }


    private void setViewData() {
        String devName = null;
        String p2pUid = null;
        String macAddr = null;
        String software = null;
        String hardware = null;
        String wifiSsid = null;
        // Without arguments every field stays null and the text views show empty text.
        if (getArguments() != null) {
            devName = getArguments().getString("extra_device_name");
            p2pUid = getArguments().getString("extra_p2p_uid");
            macAddr = getArguments().getString("extra_mac_addr");
            software = getArguments().getString("extra_software");
            hardware = getArguments().getString("extra_hardware");
            wifiSsid = getArguments().getString("extra_wifi_ssid");
        }

        dbg.w(p2pUid, macAddr, software, hardware, wifiSsid);

        mTxtDevId.setText(p2pUid);
        mTxtMacAddr.setText(macAddr);
        mTxtSoftware.setText(software);
        mTxtFirmware.setText(hardware);
        mTxtDevName.setText(devName);
        mTxtWifi.setText(wifiSsid);


        // The condition reduces to isFromElife false and isDeviceFromShared true: such a device
        // loses the rename arrow and the format button, and its name gets no click handler. In
        // every other case both rename and format are enabled.
        if (!(mAppLocal.isFromElife() || !AppLocal.isDeviceFromShared(mTxtDevId.getText().toString()))) {
            mDeviceInfoArrow.setVisibility(View.GONE);
            mformatSD.setVisibility(View.GONE);
        } else {
            mTxtDevName.setOnClickListener(this);
            mformatSD.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backspace:
                dismiss();      //返回
                break;
            case R.id.txt_device_name://修改名称
                //rename
                RenameDialog.show(getBaseActivity(), mTxtDevName.getText().toString(), this);
                break;
            // The confirm dialog gets null arguments and this dialog as its listener, so only
            // onConfirmDialogYes acts, and its Bundle is null.
            case R.id.btn_formatSDe: {
                //格式化SD卡
                ConfirmDialog.show(getBaseActivity(), null, this);
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is found by the ID text set in setViewData, which runs in onActivityCreated
        // before onResume.
        mIpCamera = AppLocal.getIpCamera(mTxtDevId.getText().toString());
        if (mIpCamera != null) {
            mIpCamera.getStorageInfo();                  //获取SD卡信息
            mIpCamera.addEventCallback(this);
            // The loading cover is shown when a storage request is made. It is hidden only when a
            // storage-info reply arrives.
            mCoverView.showLoading();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mIpCamera != null) {
            // Unregistering while paused stops storage and format replies from touching the views;
            // onResume registers again and repeats the request.
            mIpCamera.removeEventCallback(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onRenameDialogYes(Bundle args, final String newName) {
        // Storing the name in the arguments lets setViewData show it again if the view is rebuilt.
        getArguments().putString("extra_device_name", newName);
        send(new Runnable() {
            @Override
            public void run() {
                mTxtDevName.setText(newName);
            }
        });
    }

    @Override
    public void onNewVideoFrame(String p2pUid, AVFrame frame) {

    }

    @Override
    public void onNewAudioFrame(String p2pUid, AVFrame frame) {

    }

    /**
     * 将以MB为单位的容量格式化为显示文本
     *
     * @param num  容量（MB）
     */
    private String getStorage(int num) {
        // Worked values: 512 gives 512MB; 1536 is not a multiple of 1024 and gives 1.50GB; 2048
        // gives 2GB; 0 is a multiple and gives 0GB.
        String storage;
        if (num % GB != 0) {//除以1024，如果÷不整除
            int i = num / GB;
            if (i == 0) {//不够1GB，以MB为单位
                storage = String.format("%sMB", num);
            } else {//大于1GB，以GB为单位
                storage = String.format("%.2fGB", num / (float) GB);
            }
        } else {//整除，以GB为单位
            storage = String.format("%sGB", num / GB);
        }
        return storage;
    }

    @Override
    public void onP2PMediaEvent(String p2pUid, int avIoctrlMsgType, final AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp, Object... args) {
        switch (avIoctrlMsgType) {
            case 986: {//SD卡信息应答
                // The reply is cast to the storage-info type; unuse_value and used_value are MB
                // counts, as getStorage expects.
                final AVIOCTRLDEFs.SMsgAVIoctrlGetStorageInfoResp storgeResp = (AVIOCTRLDEFs.SMsgAVIoctrlGetStorageInfoResp) resp;

                send(new Runnable() {
                    @Override
                    public void run() {
                        mTxtUnused.setText(getStorage(storgeResp.unuse_value));
                        mTxtUsed.setText(getStorage(storgeResp.used_value));
                        // A result of -1, or zero used and zero free space, is treated as no
                        // usable card and hides the format button; nothing in this class makes it
                        // visible again.
                        if (storgeResp.result==-1||(storgeResp.unuse_value == 0 && storgeResp.used_value == 0)) {
                            mformatSD.setVisibility(View.GONE);
                        }
                        mCoverView.hide();
                    }
                });
            }
            break;
            case 988: {//格式化SD卡应答
                final AVIOCTRLDEFs.SMsgAVIoctrlFormatStorageResp formatResp = (AVIOCTRLDEFs.SMsgAVIoctrlFormatStorageResp) resp;
                send(new Runnable() {
                    @Override
                    public void run() {
                        // On success the storage is requested again and the cover comes back, so
                        // the new sizes replace the old ones when the next storage reply arrives;
                        // on failure only a toast is shown.
                        if (formatResp.result == 0) {
                            mIpCamera.getStorageInfo();
                            mCoverView.showLoading();
                            toast(getString(R.string.format_sdcard_success));
                        } else {
                            toast(getString(R.string.format_sdcard_fail));
                        }
                    }
                });
            }
            break;
        }

    }

    @Override
    public void onConfirmDialogYes(Bundle args) {
        // Without a camera no format command is sent and no cover is shown.
        if (mIpCamera == null) {
            return;
        }
        mIpCamera.formatStorage();
        send(new Runnable() {
            @Override
            public void run() {
                // The cover shown here is hidden only by a later storage-info reply, which the
                // format reply requests on success.
                mCoverView.showLoading();
            }
        });
    }

    @Override
    public void onConfirmDialogNo(Bundle args) {

    }
}
