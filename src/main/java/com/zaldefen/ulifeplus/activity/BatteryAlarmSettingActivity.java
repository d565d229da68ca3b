/*
 * The camera is found by extra_p2p_uid once, at creation. While the screen is resumed it receives
 * that camera's events, and it asks for the current alarm state on every resume. Event 1141
 * carries that state and sets the switches. Event 1139 carries the result of a change and is shown
 * as a toast. Both handlers post their view updates through runOnUiThread so views are only
 * touched on the UI thread.
 */
package com.zaldefen.ulifeplus.activity;

import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.TutkCamera;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.zaldefen.view.CommonItemView;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;

/**
 * The camera's battery alarms: message push, battery full, low and deep low. The camera's state
 * fills the switches, and each change sends all four.
 */
public class BatteryAlarmSettingActivity extends ActivityBase
        implements OnMediaEventCallback, CommonItemView.OnCheckedChangeListener {
    /**
     * Null when no camera is known for the uid. Every camera call is then skipped and the switches
     * keep their layout state.
     */
    private TutkCamera mIpCamera;
    private CommonItemView mItemPush, mItemFull, mItemLow, mItemDeepLow;

    @Override
    public void preOnCreateContentView() {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_battery_alarm_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.txt_device_info)).setText(R.string.settings_battery);
        findViewById(R.id.btn_backspace).setOnClickListener(this);
        mItemPush = (CommonItemView) findViewById(R.id.item_battery_push);
        mItemFull = (CommonItemView) findViewById(R.id.item_battery_full);
        mItemLow = (CommonItemView) findViewById(R.id.item_battery_low);
        mItemDeepLow = (CommonItemView) findViewById(R.id.item_battery_deeplow);
        mItemPush.setOnCheckedChangeListener(this);
        mItemFull.setOnCheckedChangeListener(this);
        mItemLow.setOnCheckedChangeListener(this);
        mItemDeepLow.setOnCheckedChangeListener(this);
        mIpCamera = AppLocal.getIpCamera(getIntent().getStringExtra("extra_p2p_uid"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIpCamera != null) {
            // Registered here and removed in onPause, so events arrive only while the screen is
            // visible. A response that lands while paused is lost, and the request on the next
            // resume fetches the state again.
            mIpCamera.addEventCallback(this);
            // Asked on every resume, so the switches show the camera's state after returning to
            // this screen.
            mIpCamera.getBatteryAlarmState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mIpCamera != null) {
            mIpCamera.removeEventCallback(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_backspace) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CommonItemView itemView, boolean isOn) {
        if (mIpCamera != null) {
            // Whichever switch changed, all four current states are sent as 1 or 0. Turning only
            // Low on, with the others off, sends 0, 0, 1, 0.
            mIpCamera.setBatteryAlarmState(mItemPush.isChecked() ? 1 : 0, mItemFull.isChecked() ? 1 : 0,
                    mItemLow.isChecked() ? 1 : 0, mItemDeepLow.isChecked() ? 1 : 0);
        }
    }

    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {

    }

    @Override
    public void onNewVideoFrame(String uid, AVFrame frame) {

    }

    @Override
    public void onNewAudioFrame(String uid, AVFrame frame) {

    }

    @Override
    public void onP2PMediaEvent(String uid, int event, final AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp, Object... args) {
        switch (event) {
            // The response of this event is taken to be the get-state response; any other type
            // would fail the cast.
            case 1141:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AVIOCTRLDEFs.SMsgAVIoctrlGetbatteryAlarmResp state = (AVIOCTRLDEFs.SMsgAVIoctrlGetbatteryAlarmResp) resp;
                        // Filled without trigger, so showing the camera's state sends nothing back.
                        mItemPush.setChecked(state.battery_alarm_msgpush_switch == 1, false);
                        mItemFull.setChecked(state.battery_full_alarm_switch == 1, false);
                        mItemLow.setChecked(state.battery_low_alarm_switch == 1, false);
                        mItemDeepLow.setChecked(state.battery_deeplow_alarm_switch == 1, false);
                    }
                });
                break;
            case 1139:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int result = ((AVIOCTRLDEFs.SMsgAVIoctrlSetbatteryAlarmResp) resp).result;
                        // Only 0 counts as success; any other value shows the failure text.
                        toast(result == 0 ? R.string.set_success : R.string.set_fail);
                    }
                });
                break;
        }
    }
}
