/*
 * Reads the camera's temperature alarm settings while the screen is in front and writes them back
 * on Save. onCreate finds the camera by the extra_p2p_uid extra. onResume registers this activity
 * for the camera's events and asks for the reading; onPause unregisters it. Answers reach
 * onP2PMediaEvent and are posted to the UI thread before any view is touched: one answer fills the
 * views, the other toasts whether the save worked. If AppLocal has no camera for the uid, nothing
 * is ever requested or sent.
 */
package com.zaldefen.ulifeplus.activity;

import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.TutkCamera;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.zaldefen.view.CommonItemView;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;

/**
 * The camera's temperature alarm: shows the current temperature and the alarm's switch, unit
 * (type 0 Celsius, 1 Fahrenheit) and limits, and Save sends them to the camera.
 */
public class TempMonitorActivityBase extends ActivityBase implements OnMediaEventCallback {
    /**
     * Null when AppLocal has no camera for the uid; every use is guarded by a null check.
     */
    private TutkCamera mIpCamera;
    private TextView mTxtCurrent;
    private CommonItemView mItemAlarm;
    private RadioGroup mRgUnit;
    private EditText mEtMax, mEtMin;

    /**
     * Drops a zero fraction: 25.0 gives "25", 25.5 gives "25.5".
     */
    public static String ignorePoint(double value) {
        // The cast to long truncates, so the two sides match only for whole numbers. For 25.5 the
        // cast gives 25, which differs, so the double's own text is returned.
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }

    @Override
    public void preOnCreateContentView() {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_temp_monitor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.txt_device_info)).setText(R.string.settings_temperature);
        findViewById(R.id.btn_backspace).setOnClickListener(this);
        findViewById(R.id.btn_temp_save).setOnClickListener(this);
        mTxtCurrent = (TextView) findViewById(R.id.txt_temp_current);
        mItemAlarm = (CommonItemView) findViewById(R.id.item_temp_alarm);
        mRgUnit = (RadioGroup) findViewById(R.id.rg_temp_unit);
        mEtMax = (EditText) findViewById(R.id.et_temp_max);
        mEtMin = (EditText) findViewById(R.id.et_temp_min);
        // Looked up once, so a camera added to AppLocal later is not picked up by this screen.
        mIpCamera = AppLocal.getIpCamera(getIntent().getStringExtra("extra_p2p_uid"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIpCamera != null) {
            // The callback is added before getTemp is called, so it is already in place when the
            // reading comes back. Removing it in onPause keeps a hidden screen from receiving
            // events.
            mIpCamera.addEventCallback(this);
            mIpCamera.getTemp();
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
        switch (v.getId()) {
            case R.id.btn_backspace:
                finish();
                break;
            case R.id.btn_temp_save:
                double max, min;
                // An empty field also makes Double.parseDouble throw. Either bad field toasts
                // set_fail and sends nothing.
                try {
                    max = Double.parseDouble(mEtMax.getText().toString());
                    min = Double.parseDouble(mEtMin.getText().toString());
                } catch (NumberFormatException e) {
                    toast(R.string.set_fail);
                    break;
                }
                if (mIpCamera != null) {
                    // Only the Fahrenheit button gives type 1. Celsius, or no button checked (id
                    // -1), gives 0.
                    int type = mRgUnit.getCheckedRadioButtonId() == R.id.rb_temp_fahrenheit ? 1 : 0;
                    // The alarm switch becomes an enable flag of 1 or 0, sent together with the
                    // unit and both limits in one call.
                    mIpCamera.setTemp(mItemAlarm.isChecked() ? 1 : 0, type, max, min);
                }
                break;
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
            // Event 1002 is handled as the temperature reading, so resp is cast to the
            // get-temperature response. The cast holds only while the event and the response type
            // match.
            case 1002:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AVIOCTRLDEFs.SMsgAVIoctrlGetTemperatureAlarmParamResp param =
                                (AVIOCTRLDEFs.SMsgAVIoctrlGetTemperatureAlarmParamResp) resp;
                        // Unit 0 shows °C; any other value shows °F, matching the radio choice
                        // made below.
                        String unit = param.temperature_type == 0 ? "℃" : "℉";
                        mTxtCurrent.setText(ignorePoint(param.curr_temperature_value) + unit);
                        mItemAlarm.setChecked(param.alarm_enale == 1, false);
                        mRgUnit.check(param.temperature_type == 0 ? R.id.rb_temp_celsius : R.id.rb_temp_fahrenheit);
                        // The limits go through ignorePoint too, so a whole-number limit can be
                        // saved back unchanged as typed.
                        mEtMax.setText(ignorePoint(param.max_alarm_value));
                        mEtMin.setText(ignorePoint(param.min_alarm_value));
                    }
                });
                break;
            // Event 1000 answers setTemp: a result of 0 toasts success, and any other value toasts
            // failure.
            case 1000:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int result = ((AVIOCTRLDEFs.SMsgAVIoctrlSetTemperatureAlarmParamResp) resp).result;
                        toast(result == 0 ? R.string.set_success : R.string.set_fail);
                    }
                });
                break;
        }
    }
}
