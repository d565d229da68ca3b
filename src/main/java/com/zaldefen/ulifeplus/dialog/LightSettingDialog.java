/*
 * Edits two light-on durations for one camera: a PIR duration picked from presets of 1, 5 or 20,
 * and a manual duration in minutes picked with hour and minute wheels. On view creation it finds
 * the camera by the host activity's "extra_p2p_uid" intent extra, registers for media events,
 * requests the current times and shows a loading dialog. Responses arrive in onP2PMediaEvent and
 * are posted to the UI thread to update the highlighted preset and the time text. Every write
 * sends both values together through setLightTime(pir, manual). toManul and toSetting swap between
 * the preset view and the wheel view.
 */
package com.zaldefen.ulifeplus.dialog;

import android.content.res.Resources;
import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.view.wheelscrollview.WheelPicker;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.util.ArrayList;
import java.util.List;

public class LightSettingDialog<T extends ActivityBase> extends DialogBase<T>
        implements View.OnClickListener, OnMediaEventCallback  {

    public WheelPicker mWheelPickerHour,mWheelPickerMin;
    private ImageButton mBtn_backspace;
    private TextView mTxt_title;
    private RelativeLayout mItem_manul_setting,mRl_pir;
    private TextView mTv_item1,mTv_item2,mTv_item3,mTv_time,mTv_cancel,mTv_done;
    /**
     * Which preset button is highlighted; it starts on the third until the device reports
     * otherwise.
     */
    private static final int CHECKED_ONE = 1;
    private static final int CHECKED_TWO = 2;
    private static final int CHECKED_THREE = 3;
    private int isChecked=CHECKED_THREE;
    private LoadingDialog mLoadingDialog;
    private String mP2PUid;
    private TutkCamera mIpCamera;
    /**
     * PIR value last read or chosen; it is the first argument of every setLightTime call.
     */
    private int mPirLightTime;
    /**
     * Manual minutes as last reported or confirmed by the device.
     */
    private int mManLightTime;

    /**
     * Suffixes appended to the wheel labels and stripped again when parsing a selection.
     */
    private static final String HOUR_STR = "h";
    private static final String MINUTE_STR = "min";
    private List<String> mHourList;
    private List<String> mMinuteList;
    /**
     * Wheel positions, updated only by the selection listeners; they stay 0 until a wheel reports
     * a selection.
     */
    private int mHourSelectePoi;
    private int mMinuteSelectePoi;
    /**
     * Manual value awaiting confirmation; it is copied into mManLightTime only on a success
     * response.
     */
    private int mManPreSetTime;

    public static <T extends ActivityBase> LightSettingDialog<T> show(T t, Bundle savedInstanceState) {
        LightSettingDialog<T> dialog = new LightSettingDialog<>();
        if (dialog != null) {
            // The given Bundle becomes the fragment arguments; the tag is the simple class name.
            dialog.setArguments(savedInstanceState);
        }
        dialog.show(t.getSupportFragmentManager(), LightSettingDialog.class.getSimpleName());
        return dialog;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_light_setting;
    }

    @Override
    public void onViewCreated(View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // Must run before the wheels receive their data below.
        initData();
        mLoadingDialog = new LoadingDialog(getBaseActivity(),false);
        mTxt_title = (TextView) root.findViewById(R.id.tv_tittle);
        mItem_manul_setting = (RelativeLayout) root.findViewById(R.id.item_manul_setting);
        mRl_pir = (RelativeLayout) root.findViewById(R.id.rl_PIR);
        mTv_item1 = (TextView) root.findViewById(R.id.tv_lightsetting1);
        mTv_item2 = (TextView) root.findViewById(R.id.tv_lightsetting2);
        mTv_item3 = (TextView) root.findViewById(R.id.tv_lightsetting3);
        mTv_time = (TextView) root.findViewById(R.id.tv_time);
        mTv_cancel = (TextView) root.findViewById(R.id.tv_cancel);
        mTv_done = (TextView) root.findViewById(R.id.tv_done);
        mBtn_backspace = (ImageButton) root.findViewById(R.id.btn_backspace);
        mWheelPickerHour = (WheelPicker) root.findViewById(R.id.option_hour);
        mWheelPickerMin = (WheelPicker) root.findViewById(R.id.option_min);

        mWheelPickerHour.setData(mHourList);
        mWheelPickerMin.setData(mMinuteList);
        mWheelPickerHour.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                mHourSelectePoi=position;
            }
        });

        mWheelPickerMin.setOnItemSelectedListener(new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
				mMinuteSelectePoi=position;
            }
        });
        mTv_item1.setOnClickListener(this);
        mTv_item2.setOnClickListener(this);
        mTv_item3.setOnClickListener(this);
        mItem_manul_setting.setOnClickListener(this);
        mItem_manul_setting.setOnClickListener(this);
        mBtn_backspace.setOnClickListener(this);
        mTv_cancel.setOnClickListener(this);
        mTv_done.setOnClickListener(this);

        mTxt_title.setText(R.string.light_control);
        // The uid comes from the host activity's intent, not from this dialog's arguments.
        mP2PUid=getActivity().getIntent().getStringExtra("extra_p2p_uid");
        mIpCamera=AppLocal.getIpCamera(mP2PUid);
        // Registering before the request lets the response to getLightOnTime reach this dialog.
        mIpCamera.addEventCallback(this);
        mIpCamera.getLightOnTime();

        if(mLoadingDialog!=null){
            mLoadingDialog.show();
        }
    }

    private void initData() {
        // Builds the hour labels "0h" to "99h" and the minute labels "0min" to "59min".
        mHourList=new ArrayList<>();
        mMinuteList=new ArrayList<>();
        for (int i=0;i<100;i++){
			mHourList.add(i+HOUR_STR);
			if(i<60){
				mMinuteList.add(i+MINUTE_STR);
			}
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_backspace:
                dismiss();
                break;
            case R.id.tv_lightsetting3:
                // Each preset sets the PIR value and sends it immediately, together with the
                // current manual value.
                isChecked=CHECKED_THREE;
                mPirLightTime=20;
                setCheckedIcon();
                setPirLightTime2Dev();
                break;
            case R.id.tv_lightsetting2:
                isChecked=CHECKED_TWO;
                mPirLightTime=5;
                setCheckedIcon();
                setPirLightTime2Dev();
                break;
            case R.id.tv_lightsetting1:
                isChecked=CHECKED_ONE;
                mPirLightTime=1;
                setCheckedIcon();
                setPirLightTime2Dev();
                break;
			case R.id.item_manul_setting:
				toManul();
			  break;
            case R.id.tv_done:
                // Labels are parsed back to numbers: "2h" and "30min" give 2 * 60 + 30 = 150
                // minutes, sent with the current PIR value.
                String hourStr=mHourList.get(mHourSelectePoi);
                String minStr=mMinuteList.get(mMinuteSelectePoi);
                int hour=Integer.valueOf(hourStr.replace(HOUR_STR,""));
                int min=Integer.valueOf(minStr.replace(MINUTE_STR,""));
                mManPreSetTime=hour * 60 + min;
                mIpCamera.setLightTime(mPirLightTime, mManPreSetTime);
				toSetting();
				break;
            case R.id.tv_cancel:
				// Returns to the preset view without sending anything.
				toSetting();
				break;
        }
    }

    private void toManul() {
        // Hides the preset controls and shows the wheels, with Cancel and Done replacing the back
        // button.
        mBtn_backspace.setVisibility(View.GONE);
        mTv_cancel.setVisibility(View.VISIBLE);
        mTv_done.setVisibility(View.VISIBLE);
        mTxt_title.setText(R.string.light_control_manul);
        mItem_manul_setting.setVisibility(View.GONE);
        mRl_pir.setVisibility(View.GONE);
        mWheelPickerHour.setVisibility(View.VISIBLE);
        mWheelPickerMin.setVisibility(View.VISIBLE);
    }

    private void toSetting() {
		// Reverses toManul. Cancel and Done become INVISIBLE, so they keep their layout space.
		mBtn_backspace.setVisibility(View.VISIBLE);
		mTv_cancel.setVisibility(View.INVISIBLE);
		mTv_done.setVisibility(View.INVISIBLE);
		mTxt_title.setText(R.string.light_control);
		mItem_manul_setting.setVisibility(View.VISIBLE);
		mRl_pir.setVisibility(View.VISIBLE);
		mWheelPickerHour.setVisibility(View.GONE);
		mWheelPickerMin.setVisibility(View.GONE);
    }

    private void setCheckedIcon() {
        // Clears all three backgrounds and then highlights the selected one; any other isChecked
        // value leaves all three unhighlighted.
        Resources res = getResources();
        Drawable img_on =res.getDrawable(R.drawable.shape_tv_light_select);
        Drawable img_off=res.getDrawable(R.drawable.shape_tv_light_noselect);
        mTv_item1.setBackground(img_off);
        mTv_item2.setBackground(img_off);
        mTv_item3.setBackground(img_off);

        if(isChecked==CHECKED_THREE){
            mTv_item3.setBackground(img_on);
        }else if(isChecked==CHECKED_TWO){
            mTv_item2.setBackground(img_on);
        }else if(isChecked==CHECKED_ONE){
            mTv_item1.setBackground(img_on);
        }
    }
    @Override
    public void onNewVideoFrame(String uid, AVFrame frame) {

    }

    @Override
    public void onNewAudioFrame(String uid, AVFrame frame) {

    }

    @Override
    public void onP2PMediaEvent(String uid, int eventType, final AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp,Object... args) {
   		switch (eventType){
			case 1014: // get light delay time response
				final AVIOCTRLDEFs.SMsgAVIoctrlGetLightTimeResp resp1 = (AVIOCTRLDEFs.SMsgAVIoctrlGetLightTimeResp) resp;
                getBaseActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mLoadingDialog!=null)
                            mLoadingDialog.dismiss();
                        // Storing both values lets later preset taps resend the current manual
                        // time unchanged.
                        mPirLightTime = resp1.un_pir_time;
                        mManLightTime = resp1.un_man_time;
                        setPirShowTime(resp1.un_pir_time);
                        setUserLightTimeShow(resp1.un_man_time);
                    }
                });
				break;
            case 1012: // set light delay time response
                final AVIOCTRLDEFs.SMsgAVIoctrlSetLightTimeResp resp2 = (AVIOCTRLDEFs.SMsgAVIoctrlSetLightTimeResp) resp;
                getBaseActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(null != mLoadingDialog && mLoadingDialog.isShowing()){
                            mLoadingDialog.dismiss();
                        }
                        int result=resp2.result;
                        // Only a result of 0 adopts the pending value. After a preset tap the
                        // pending value equals the current manual value, so the display stays the
                        // same.
                        if(result==0){
                            toast(R.string.set_success);
                            mManLightTime=mManPreSetTime;
                            setUserLightTimeShow(mManLightTime);
                        }else{
                            toast(R.string.set_fail);
                        }
                    }
                });
                break;
		}
    }

    private void setPirShowTime(int un_pir_time) {
        // Values other than 1, 5 and 20 keep the previous selection before the backgrounds are
        // redrawn.
        switch (un_pir_time){
            case 1:
                isChecked=CHECKED_ONE;
                break;
            case 5:
                isChecked=CHECKED_TWO;
                break;
            case 20:
                isChecked=CHECKED_THREE;
                break;
        }
        setCheckedIcon();
    }

    private void setUserLightTimeShow(int un_man_time) {
        // Minutes are formatted as text: 45 gives "45min", 150 gives "2h30min" and 0 gives "0min".
        // A negative value leaves the text unchanged.
        String tiemStr="0min";
        if(un_man_time >= 0){
            if(un_man_time == 0) {
                tiemStr="0min";
            } else if(un_man_time < 60) {
                tiemStr= un_man_time + "min";
            } else if(un_man_time >= 60) {
                int hour = un_man_time /60;
                int min = un_man_time % 60;
                tiemStr=hour + "h"+ min+"min";
            }
            mTv_time.setText(tiemStr);
        }
    }


    private void setPirLightTime2Dev() {
        // The pending value is reset to the current manual time, so a success response redisplays
        // the same manual value. The loading dialog then stays up until that response arrives.
        mManPreSetTime=mManLightTime;
        switch (isChecked){
            case CHECKED_ONE:
                mIpCamera.setLightTime(1, mManLightTime);
                break;
            case CHECKED_TWO:
                mIpCamera.setLightTime(5, mManLightTime);
                break;
            case CHECKED_THREE:
                mIpCamera.setLightTime(20, mManLightTime);
                break;
        }
        if(mLoadingDialog!=null){
            mLoadingDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the camera no longer calls into this dialog after it is destroyed.
        if(mIpCamera!=null){
            mIpCamera.removeEventCallback(this);
        }
    }
}
