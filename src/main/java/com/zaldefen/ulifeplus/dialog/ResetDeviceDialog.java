/*
 * Offers a device reset for the camera whose UID comes from the host activity's intent extra
 * "extra_p2p_uid". The dialog registers itself for that camera's events when its view is created
 * and unregisters in onDestroy. Tapping the reset entry opens a confirmation dialog. Choosing yes
 * there shows a loading dialog and sends the reset command. When event 1016 arrives, both the
 * loading and confirmation dialogs are closed, and a success toast is shown only if the result is
 * 0.
 */
package com.zaldefen.ulifeplus.dialog;

import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.TutkCamera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;
import com.zaldefen.ulifeplus.dialog.setup.ResetDeviceFinalDialog;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * Description：重置对话框 
 */

public class ResetDeviceDialog<T extends ActivityBase> extends DialogBase<T> implements View.OnClickListener, OnMediaEventCallback {

    private RelativeLayout mInitLayout;
    private TextView mTxtTitle;
    private LoadingDialog mLoadingDialog;
    private TutkCamera mIpCamera;
    protected String mP2PUid;
    private ResetDeviceFinalDialog mResetDeviceFinalDialog;

    public static <T extends ActivityBase> ResetDeviceDialog<T> show(T activity, Bundle args) {
        ResetDeviceDialog<T> dlg = new ResetDeviceDialog<T>();
        if (dlg != null) {
            dlg.setArguments(args);
        }
        dlg.show(activity.getSupportFragmentManager(), ResetDeviceDialog.class.getSimpleName());
        return dlg;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_device_init;
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // The UID is taken from the host activity's intent, not from this dialog's arguments.
        mP2PUid = getActivity().getIntent().getStringExtra("extra_p2p_uid");
        mIpCamera = AppLocal.getIpCamera(mP2PUid);
        // The callback is registered here, and it stays registered until onDestroy, after the view
        // is gone.
        mIpCamera.addEventCallback(this);
        mInitLayout = (RelativeLayout) root.findViewById(R.id.layout_reset);
        root.findViewById(R.id.btn_backspace).setOnClickListener(this);
        mTxtTitle = (TextView) root.findViewById(R.id.txt_device_info);
        mTxtTitle.setText(getString(R.string.device_init));
        mInitLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_backspace:
                dismiss();
                break;
            case R.id.layout_reset:  //重置
                // Each tap creates new loading and confirmation dialogs and replaces the fields
                // that the event handler later dismisses.
                mLoadingDialog = new LoadingDialog(getContext(), false);
                mResetDeviceFinalDialog = new ResetDeviceFinalDialog(getContext(), R.style.MyDialog);
                mResetDeviceFinalDialog.setOnDoneClickCallback(new ResetDeviceFinalDialog.OnDoneClickCallback() {
                    @Override
                    public void onYes() {
                        mLoadingDialog.show();
                        // The device's answer arrives later through onP2PMediaEvent.
                        mIpCamera.setDevReset();
                    }
                });
                mResetDeviceFinalDialog.show();
                break;
        }
    }

    @Override
    public void onNewVideoFrame(String deviceUid, AVFrame avFrame) {

    }

    @Override
    public void onNewAudioFrame(String deviceUid, AVFrame avFrame) {

    }

    @Override
    public void onP2PMediaEvent(String deviceUid, int eventType, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp baseResp, Object... values) {
        switch (eventType) {
            case 1016: {//重置设备结果
                // Both dialogs close before the result is checked, so they also close when the
                // reset fails. Both fields are set by the tap that sent the request.
                mLoadingDialog.dismiss();
                mResetDeviceFinalDialog.dismiss();
                AVIOCTRLDEFs.SMsgAVIoctrlResetResp resp = (AVIOCTRLDEFs.SMsgAVIoctrlResetResp) baseResp;
                // Only result 0 gets a toast, which is posted to the UI thread through the host
                // activity; any other result closes the dialogs without a message.
                if (resp.result==0){
                    getBaseActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            toast(R.string.setting_ok);
                        }
                    });
                }
            }
            break;
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops this dialog from receiving further camera events.
        mIpCamera.removeEventCallback(this);
    }
}
