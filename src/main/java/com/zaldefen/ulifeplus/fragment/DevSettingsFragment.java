/*
 * Drives a camera settings screen by wiring layout items to click, check and selection listeners
 * and turning each user change into a command on the connected TutkCamera, with a loading dialog
 * shown while it waits. Replies come back through onHandleFragmentUiMessage, which switches on
 * msg.arg1 and updates the items or cached device fields. onResume registers this fragment as the
 * camera's event callback, posts a delayed MSG_REQUEST_ALL_PARAMS message that triggers
 * getAllParam, and arms a timeout runnable. The all-params reply (961) restores every item state
 * and cancels that timeout. onPause unregisters the callback, and shared devices get a reduced
 * view with most items hidden.
 */
package com.zaldefen.ulifeplus.fragment;

import android.content.Intent;
import android.goscam.dbg.dbg;
import android.goscam.media.ipc.DeviceAbilityInfoV3;
import android.goscam.media.ipc.IpCamera;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.utils.StringUtils;
import android.zaldefen.view.CommonItemMotionView;
import android.zaldefen.view.CommonItemView;
import android.goscam.view.CoverView;
import android.zaldefen.view.MarqueeTextView;
import android.zaldefen.view.SegmentView;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.BatteryAlarmSettingActivity;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.activity.TempMonitorActivity;
import com.zaldefen.ulifeplus.dialog.ConfirmDialog;
import com.zaldefen.ulifeplus.dialog.DeviceInfoDialog;
import com.zaldefen.ulifeplus.dialog.LightSettingDialog;
import com.zaldefen.ulifeplus.dialog.LoadingDialog;
import com.zaldefen.ulifeplus.dialog.MusicDialog;
import com.zaldefen.ulifeplus.dialog.ResetDeviceDialog;
import com.zaldefen.ulifeplus.dialog.ResetTimeDialog;
import com.zaldefen.ulifeplus.dialog.SharedToFriendDialog;
import com.zaldefen.ulifeplus.dialog.setup.SetupStep3Dialog;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.lang.ref.WeakReference;

/**
 * 摄像机设置页面
 */

public class DevSettingsFragment extends MediaBaseFragment
        implements CommonItemView.OnCheckedChangeListener,
        SegmentView.OnSegmentChangedListener,
        CommonItemMotionView.OnItemSelectedListener {
    /**
     * arg1 of the delayed message posted in onResume; onHandleFragmentUiMessage matches it and
     * calls getAllParam. The value shares the arg1 space with the reply codes in that switch, so
     * it must stay distinct from -2 and the other handled codes.
     */
    private static final int MSG_REQUEST_ALL_PARAMS = 0x11;
    /**
     * Delay in milliseconds before the timeout message from onResume runs TimeOut, unless the
     * all-params reply removes it first.
     */
    private static final int REQUEST_TIMEOUT_MS = 5000;

    private boolean mAlarmCtrlEnabled = false;
    private final boolean mMotionDetectionEnabled = false;
    private TextView mMusicName;
    private MarqueeTextView mTxtFirmwareVer, mTxtSoftVersion, mTxtMacAddress, mTxtDeviceId, mTxtWifiSSID;
    private RelativeLayout mRlBattery, mRlMusic;
    private CommonItemView mItemWifiSet, mItemDeviceInit;
    private CommonItemMotionView mItemMotion, mItemRecordingTime, mItemSoundDetection;
    private CommonItemView mItemInfo, mItemPirDetection, mItemManualVideo, mItemDevShare,
            mItemFlipMode, mItemMirrorMode, mItemLightControl, mItemBattery, mItemMusic;

    private CoverView mCoverView;
    private MusicDialog mMusicDialog;
    // camera params
    private int mVideoMode = 0;
    /**
     * Index into IpCamera.Quality.values(). onSegmentChanged sets it to 0 or 1, and the all-params
     * reply overwrites it with the camera's video_quality.
     */
    private int mVideoQuality = 1;
    /**
     * Kept in the range 0 to 4 by updateItemAlarmRing, which maps anything out of range to 0.
     */
    private int mAlarmRingNum = 0;
    /**
     * Taken from the host activity in onViewCreated. The status queries at the end of
     * onViewCreated, the share item and toResetTime use it without a null check, so the activity
     * must already hold a camera when the view is created.
     */
    private TutkCamera mIpCamera;
    /**
     * Filled by the device-info reply (817) or the all-params reply (961). Until one of them
     * arrives it stays null, and the Wi-Fi setup item passes it as the uid and uses it for the
     * name lookup.
     */
    private String mDevId;
    private String mWifiSSID;
    /**
     * Segment index of the recording time last read from the camera (0 = 20S, 1 = OFF, 2 = 60, 3 =
     * 90), set by reply 791. Reply 789 re-selects it when its result equals 1.
     */
    private int mCurRecordTimeType;
    /**
     * Cached for DeviceInfoDialog, along with mSoftware, mFirmware and mWifiSSID, from reply 817
     * or 961.
     */
    private String mMacAddr;
    private String mSoftware;
    private String mFirmware;
    private String mModelNum;
    /**
     * Divider under the Wi-Fi item; it is hidden together with that item for shared devices and
     * null-checked because the layout may not contain it.
     */
    private View mWifiSetDivider;

    /**
     * Created in onViewCreated and posted as the callback of the timeout message in onResume;
     * reply 961 removes it with removeCallbacks.
     */
    private TimeOut timeOutRunnable;
    /**
     * Shown before each command and in onResume, then closed by the matching reply case, the -2
     * case or TimeOut.
     */
    private LoadingDialog mLoadingDialog;
    private ImageView mImgBattery, mImgBatteryCharge;

    /**
     * Stores args as the fragment arguments so they survive fragment recreation.
     */
    public static DevSettingsFragment newInstance(Bundle args) {
        DevSettingsFragment fragment = new DevSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.fragment_devsettings;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // The camera is fetched before any listener is set, because the item listeners and the
        // queries below read mIpCamera.
        mIpCamera = getBaseActivity().getIpCamera();
        root.findViewById(R.id.btn_remove_device).setOnClickListener(this);

        // 得到布局文件里的控件
        mItemWifiSet = (CommonItemView) root.findViewById(R.id.item_wifi_setup);
        mWifiSetDivider = root.findViewById(R.id.devsetting_view);
        mItemWifiSet.setOnClickListener(this);
        // The dialog is built once per view and reused by every command path in this class.
        mLoadingDialog = new LoadingDialog(getBaseActivity(), false);
        mCoverView = (CoverView) root.findViewById(R.id.coverview);
        mItemInfo = (CommonItemView) root.findViewById(R.id.item_device_info);
        mItemMotion = (CommonItemMotionView) root.findViewById(R.id.item_motion_detection);
        mTxtDeviceId = (MarqueeTextView) root.findViewById(R.id.txt_device_id);
        mTxtMacAddress = (MarqueeTextView) root.findViewById(R.id.txt_macaddr);
        mTxtSoftVersion = (MarqueeTextView) root.findViewById(R.id.txt_software);
        mTxtFirmwareVer = (MarqueeTextView) root.findViewById(R.id.txt_firmware);
        mItemManualVideo = (CommonItemView) root.findViewById(R.id.item_manual_video);
        mItemPirDetection = (CommonItemView) root.findViewById(R.id.item_infrared_detection);
        mItemSoundDetection = (CommonItemMotionView) root.findViewById(R.id.item_sound_detection);

        //隐藏中间按钮
        if (getResources().getBoolean(R.bool.is_voox))
            mItemSoundDetection.setMiddleButtonInvisible();

        mItemLightControl = root.findViewById(R.id.item_light_control);
        mItemDeviceInit = root.findViewById(R.id.item_device_init);

        // When the is_videolight resource is false, the light control and device init items are
        // removed from the layout.
        if (!getResources().getBoolean(R.bool.is_videolight)) {
            mItemLightControl.setVisibility(View.GONE);
            mItemDeviceInit.setVisibility(View.GONE);
        }

        mRlMusic = root.findViewById(R.id.rl_music);
        mItemMusic = root.findViewById(R.id.item_music);
        mItemRecordingTime = root.findViewById(R.id.item_recording_time);
        mMusicName = root.findViewById(R.id.music_name);
        mRlBattery = root.findViewById(R.id.rl_battery);
        mItemBattery = root.findViewById(R.id.item_battery);
        mImgBattery = root.findViewById(R.id.img_battery);
        mImgBatteryCharge = root.findViewById(R.id.img_battery_charge);
        // mItemTimeSetting and mItemTemperatureAlarm are declared further down in the class, just
        // above onClick.
        mItemTimeSetting = root.findViewById(R.id.item_time_setting);
        mItemMirrorMode = root.findViewById(R.id.item_mirror_mode);
        mItemFlipMode = root.findViewById(R.id.item_flip_mode);
        mItemLightControl = root.findViewById(R.id.item_light_control);
        mItemTemperatureAlarm = root.findViewById(R.id.item_device_temperature);
        mItemDevShare = root.findViewById(R.id.item_device_share);


        // The is_uplus_eye resource removes the share item before its click listener is set.
        if (getResources().getBoolean(R.bool.is_uplus_eye))
            mItemDevShare.setVisibility(View.GONE);

        // 注册事件
        mItemMirrorMode.setOnCheckedChangeListener(this);
        mItemFlipMode.setOnCheckedChangeListener(this);
        mItemTemperatureAlarm.setOnClickListener(this);
        mItemManualVideo.setOnCheckedChangeListener(this);
        mItemInfo.setOnClickListener(this);
        mItemDevShare.setOnClickListener(this);
        mItemTimeSetting.setOnClickListener(this);
        mItemDeviceInit.setOnClickListener(this);
        mRlMusic.setOnClickListener(this);
        mItemMusic.setOnClickListener(this);
        mItemBattery.setOnClickListener(this);
        // Label order fixes the index meaning used by the listener below and by reply 791: index 0
        // is 20 seconds, 1 is off, 2 is 60 and 3 is 90.
        mItemRecordingTime.setContentText("20S",
                "OFF",
                "60",
                "90");
        mItemRecordingTime.setMiddleButtonInvisible();
        mItemRecordingTime.setOnItemSelectedListener(new CommonItemMotionView.OnItemSelectedListener() {
            @Override
            public void onItemSelectedListener(int type) {
                // Maps the selected index to seconds, so type 1 sends 0 (OFF) and type 3 sends 90.
                // An index outside 0 to 3 leaves durasecond at 0.
                if (mIpCamera != null) {
                    int durasecond = 0;
                    switch (type) {
                        case 0:
                            durasecond = 20;
                            break;
                        case 1:
                            durasecond = 0;
                            break;
                        case 2:
                            durasecond = 60;
                            break;
                        case 3:
                            durasecond = 90;
                            break;
                    }
                    mIpCamera.setRcdTime(durasecond);

                    // The dialog stays up until reply 789 or the timeout closes it.
                    if (mLoadingDialog != null)
                        mLoadingDialog.show();
                }
            }
        });
        // Recording time and music items exist only when the is_voox resource is true.
        if (!getResources().getBoolean(R.bool.is_voox)) {
            mItemRecordingTime.setVisibility(View.GONE);
            mRlMusic.setVisibility(View.GONE);
        }


        mItemLightControl.setOnClickListener(this);
        mItemMotion.setOnItemSelectedListener(this);
        mItemSoundDetection.setOnItemSelectedListener(new CommonItemMotionView.OnItemSelectedListener() {
            @Override
            public void onItemSelectedListener(int type) {
                // The index order is reversed against the level: type 0 sends level 3 and type 3
                // sends level 0. setSoundDetectNotInvokeListener applies the inverse when the
                // camera reports a level, and an index outside 0 to 3 sends 0.
                if (mIpCamera != null) {
                    int level = 0;
                    switch (type) {
                        case 0:
                            level = 3;
                            break;
                        case 1:
                            level = 2;
                            break;
                        case 2:
                            level = 1;
                            break;
                        case 3:
                            level = 0;
                            break;
                    }
                    mIpCamera.setVoiceDetectionLev(level);
                    if (mLoadingDialog != null)
                        mLoadingDialog.show();
                }
            }
        });
        // TimeOut holds only weak references, so a timeout message still pending after the view
        // goes away does not keep the fragment or the cover alive.
        timeOutRunnable = new TimeOut(this, mCoverView);
        mMusicDialog = new MusicDialog();
        // The music, recording-time and battery queries are sent once per view creation, which is
        // before onResume registers this fragment as the event callback.
        mIpCamera.getMusicState();
        mIpCamera.getRcdTime();
        mIpCamera.getBatteryState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the same condition as the all-params reply, so a shared device is shown reduced
        // right away instead of only after the reply arrives.
        if (!(mAppLocal.isFromElife()) && AppLocal.isDeviceFromShared(mP2PUid)) {
            reloadViewsForSharedDevice();
        }
    }

    /**
     * 根据获取摄像机特性内容，设置该页面的UI，是否隐藏某项
     *
     * @param info
     */
    private void resetAbility(DeviceAbilityInfoV3 info) {

        // Only hides items and never makes one visible again; reloadViewsState, run on the
        // all-params reply, sets visibility both ways. A null ability object hides just the PIR
        // item.
        if (info == null) {
            //各种不支持
            mItemPirDetection.setVisibility(View.GONE);
        } else {
            if (!info.isC_pir_flag()) {
                mItemPirDetection.setVisibility(View.GONE);
            }
            //不支持温度或为qilive应用时隐藏温度项
            if (!info.isC_temperature_flag() || getResources().getBoolean(R.bool.is_qilive_app))
                mItemTemperatureAlarm.setVisibility(View.GONE);
            if (!info.isC_audio_alarm_detection_flag()) {
                mItemSoundDetection.setVisibility(View.GONE);
            }
            if (!info.isC_motion_detection_flag()) {
                mItemMotion.setVisibility(View.GONE);
            }
            // A battery flag of 0 hides the battery row; any other value leaves it visible here.
            if (info.getBatteryFlag() == 0) {
                mRlBattery.setVisibility(View.GONE);
            }
            // In is_voox builds the Wi-Fi item is always hidden, and manual recording is hidden
            // when the camera reports a manual-video flag of 0.
            if (getResources().getBoolean(R.bool.is_voox)) {
                mItemWifiSet.setVisibility(View.GONE);
                if (info.getManualVideoFlag() == 0)
                    mItemManualVideo.setVisibility(View.GONE);
            }
        }
    }

    private void hideAbility(View view) {
        view.setEnabled(false);
    }

    @Override
    public void onSegmentChanged(SegmentView item, int idx) {
        // Commands go out only to a connected camera; otherwise a toast is shown and nothing is
        // sent.
        if (mIpCamera != null && mIpCamera.isConnected()) {

            if (mLoadingDialog != null) {
                mLoadingDialog.show();
            }
            IpCamera.Quality quality;
            // Only segments 0 and 1 are accepted, and any other index returns before a quality is
            // sent.
            switch (idx) {
                case 0:
                    mVideoQuality = 0;
                    break;
                case 1:
                    mVideoQuality = 1;
                    break;
                default:
                    return;
            }
            // The stored index selects the enum constant, so idx 1 sends
            // IpCamera.Quality.values()[1].
            quality = IpCamera.Quality.values()[mVideoQuality];
            dbg.w("switch quality: " + quality);
            mIpCamera.setQuality(quality);
        } else {
            toast("IPC offline!!!");
        }
    }

    @Override
    public void onItemSelectedListener(int type) {
        // Maps the motion segment to a sensitivity: 0 sends 30, 1 sends 60, 2 sends 90, and any
        // other index sends 100. setMotionDetectNotInvokeListener maps these back, so 90 selects 2
        // and 100 selects 3.
        if (mIpCamera != null) {
            int sensitivity = 100;
            switch (type) {
                case 0:
                    sensitivity = 30;
                    break;
                case 1:
                    sensitivity = 60;
                    break;
                case 2:
                    sensitivity = 90;
                    break;
            }
            mIpCamera.setMotionDetect(sensitivity);
            if (mLoadingDialog != null)
                mLoadingDialog.show();
        }
    }

    @Override
    public void onCheckedChanged(CommonItemView item, boolean isChecked) {
        try {
            // Commands are sent only while the camera is connected. Any exception thrown by the
            // camera calls is caught and logged below, so a failed command does not crash the
            // screen.
            if (mIpCamera != null && mIpCamera.isConnected()) {

                if (mLoadingDialog != null) {
                    mLoadingDialog.show();
                }


                switch (item.getId()) {
                    case R.id.item_manual_video: {
                        mIpCamera.setManualRecord(isChecked ? 1 : 0);
                    }
                    break;

                    case R.id.item_infrared_detection: {
                        // PIR is switched with 5 for on and 0 for off; the all-params reply treats
                        // any value above 0 as on.
                        mIpCamera.SetPirdetect(isChecked ? 5 : 0);
                    }
                    break;

                    case R.id.item_mirror_mode: {
                        // The new mode comes from mVideoMode, the last state the camera confirmed,
                        // with only one bit toggled, not from the checkbox. For example, with
                        // mVideoMode 2 (flip only), toggling mirror sends getVideoMode(true, true)
                        // = 3.
                        boolean mirror = (1 == mVideoMode || 3 == mVideoMode);
                        boolean flip = (2 == mVideoMode || 3 == mVideoMode);
                        // mVideoMode itself changes only when reply 881 reports success.
                        mIpCamera.setVideoMode(getVideoMode(!mirror, flip));
                    }
                    break;
                    case R.id.item_flip_mode: {
                        boolean mirror = (1 == mVideoMode || 3 == mVideoMode);
                        boolean flip = (2 == mVideoMode || 3 == mVideoMode);
                        mIpCamera.setVideoMode(getVideoMode(mirror, !flip));
                    }
                    break;
                }
            } else {
                toast("IPC offline!!!");
            }

        } catch (Exception e) {
            e.printStackTrace();
            dbg.e(e);
        }

    }

    @Override
    public int getFragmentTag() {
        return 1;
    }

    @Override
    public void onHandleFragmentUiMessage(PlayerActivity activity, Message msg) {
        super.onHandleFragmentUiMessage(activity, msg);
        dbg.i("got-resp: " + msg.arg1);
        switch (msg.arg1) {
            // Handles arg1 -2, the value the timeout message from onResume also carries: it shows
            // the timeout toast and closes the loading dialog.
            case -2: {
                // 请求超时
                int resId = R.string.request_timeout;
                toast(resId);
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case MSG_REQUEST_ALL_PARAMS: {
                if (mIpCamera != null) {
                    // 获取设备所有配置参数
                    dbg.i("设备系统设置: 获取所有参数");
                    // The full parameter request is made here, after the 500 ms delay set in
                    // onResume, and its reply is code 961.
                    mIpCamera.getAllParam();
                }
            }
            break;

            case 789: {
                AVIOCTRLDEFs.SMsgAVIoctrlSetRcdDurationResp respSetRcdTime =
                        (AVIOCTRLDEFs.SMsgAVIoctrlSetRcdDurationResp) msg.obj;
                // When the set-duration result equals 1, the selector goes back to the index last
                // read from the camera without firing the listener.
                if (respSetRcdTime.result == 1) {
                    mItemRecordingTime.selectedTypeNotCallBack(mCurRecordTimeType);
                }
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;
            case 791: {
                AVIOCTRLDEFs.SMsgAVIoctrlGetRcdDurationResp respGetRcdTime =
                        (AVIOCTRLDEFs.SMsgAVIoctrlGetRcdDurationResp) msg.obj;
                // Maps the camera's seconds to the segment index and stores it; for example 60
                // selects index 2. Any other value leaves both the selection and
                // mCurRecordTimeType unchanged.
                switch (respGetRcdTime.durasecond) {
                    case 0:
                        //OFF
                        mCurRecordTimeType = 1;
                        mItemRecordingTime.selectedTypeNotCallBack(1);
                        break;
                    case 20:
                        mCurRecordTimeType = 0;
                        mItemRecordingTime.selectedTypeNotCallBack(0);
                        break;
                    case 60:
                        mCurRecordTimeType = 2;
                        mItemRecordingTime.selectedTypeNotCallBack(2);
                        break;
                    case 90:
                        mCurRecordTimeType = 3;
                        mItemRecordingTime.selectedTypeNotCallBack(3);
                        break;
                }
            }
            break;

            case 803: {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case 805: {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case 807: {
                AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectResp respGetMotionDetect =
                        (AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectResp) msg.obj;
                // The selection is made without calling the listener, so showing the camera's
                // value does not send it back as a new command.
                setMotionDetectNotInvokeListener(respGetMotionDetect.sensitivity);
            }
            break;

            case 817: {
                AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp respDeviceInfo = (AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp)
                        msg.obj;
                // Fields are assigned one after another, so if parsing fails partway, the fields
                // before the failure hold new values and the rest keep old ones.
                try {
                    mDevId = StringUtils.parseCString(respDeviceInfo.device_id);
                    mMacAddr = StringUtils.parseCString(respDeviceInfo.macaddr);
                    mSoftware = StringUtils.parseCString(respDeviceInfo.soft_ver);
                    mFirmware = StringUtils.parseCString(respDeviceInfo.firm_ver);
                    mModelNum = StringUtils.parseCString(respDeviceInfo.model_num);
                } catch (Exception e) {
                    e.printStackTrace();
                    dbg.e(e);
                }
            }
            break;

            case 881: {
                AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeResp setVideoModeResp = (AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeResp) msg.obj;
                // On result 0 the confirmed mode is rebuilt from both checkboxes; for example,
                // mirror checked and flip unchecked gives 1.
                if (setVideoModeResp.result == 0) {
                    mVideoMode = getVideoMode(mItemMirrorMode.isChecked(), mItemFlipMode.isChecked());
                }

                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case 947: {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case 949: {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case 951: {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case 953: {
                AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingResp respGetAlarmRing = (AVIOCTRLDEFs
                        .SMsgAVIoctrlGetAlarmRingResp) msg.obj;

                // Ring 0 clears the name and resets the dialog's current number. Otherwise the
                // name is set only when reserved[0] is 1 and the number is 7 to 12; all other
                // cases leave the view unchanged.
                if (respGetAlarmRing.alarm_ring_no == 0) {
                    mMusicName.setText("");
                    mMusicDialog.setCurPlayNum(0);
                } else {
                    //当前处于播放状态才去显示一些具体得设置
                    if (respGetAlarmRing.reserved[0] == 1) {
                        switch (respGetAlarmRing.alarm_ring_no) {
                            case 7:
                                mMusicName.setText(R.string.music_song1);
                                mMusicDialog.setCurPlayNum(7);
                                break;
                            case 8:
                                mMusicName.setText(R.string.music_song2);
                                mMusicDialog.setCurPlayNum(8);
                                break;
                            case 9:
                                mMusicName.setText(R.string.music_song3);
                                mMusicDialog.setCurPlayNum(9);
                                break;
                            case 10:
                                mMusicName.setText(R.string.music_song4);
                                mMusicDialog.setCurPlayNum(10);
                                break;
                            case 11:
                                mMusicName.setText(R.string.music_song5);
                                mMusicDialog.setCurPlayNum(11);
                                break;
                            case 12:
                                mMusicName.setText(R.string.music_song6);
                                mMusicDialog.setCurPlayNum(12);
                                break;
                        }
                    }
                }
            }
            break;

            case 958: {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case 961: {
                // 获取所有参数返回
                AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq respGetAllParam = (AVIOCTRLDEFs
                        .SMsgAVIoctrlGetAllParamResq) msg.obj;
                // The reply carries plain strings, unlike the byte fields of reply 817, so no
                // parsing is needed.
                mDevId = respGetAllParam.device_id;
                mMacAddr = respGetAllParam.macaddr;
                mSoftware = respGetAllParam.soft_ver;
                mFirmware = respGetAllParam.firm_ver;
                mModelNum = respGetAllParam.model_num;
                mWifiSSID = respGetAllParam.wifi_ssid;
                mVideoQuality = respGetAllParam.video_quality;
                // mVideoMode is set before either reload method runs, because both derive the
                // mirror and flip checkboxes from it.
                mVideoMode = respGetAllParam.video_mirror_mode;
                dbg.i("获取到当前设备参数:",
                        "mVideoQuality=" + mVideoQuality,
                        "video_mirror_mode=" + respGetAllParam.video_mirror_mode,
                        "mVideoMode=" + mVideoMode,
                        "manual_record_switch=" + respGetAllParam.manual_record_switch,
                        "mMotionDectectionSensitivity=" + respGetAllParam.motion_detect_sensitivity,
                        "pir_detect_switch=" + respGetAllParam.pir_detect_switch,
                        mDevId, mMacAddr, mSoftware, mFirmware, mModelNum, mWifiSSID);
                if (!mAppLocal.isFromElife() && AppLocal.isDeviceFromShared(mP2PUid)) {
                    reloadViewsForSharedDevice();
                } else {
                    reloadViewsState(respGetAllParam);
                }

                // Removing the runnable cancels the pending TimeOut, so its toast does not appear
                // after a successful load.
                removeCallbacks(timeOutRunnable);

                if (mLoadingDialog != null) {
                    // Dismissed here without the isShowing check used in other cases.
                    mLoadingDialog.dismiss();
                }
            }
            break;

            case 970: {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case 984: {
                AVIOCTRLDEFs.SMsgAVIoctrlSetManualRecordResp respManulRecord = (AVIOCTRLDEFs
                        .SMsgAVIoctrlSetManualRecordResp) msg.obj;
                dbg.i("MANUAL_RECORD= " + respManulRecord.result);
                // Any non-zero result counts as failure. The checkbox is flipped back with its
                // listener detached, so the revert does not send another manual-record command.
                if (respManulRecord.result != 0) {
                    //操作失败，恢复复选框状态
                    mItemManualVideo.setOnCheckedChangeListener(null);
                    mItemManualVideo.setChecked(!mItemManualVideo.isChecked());
                    mItemManualVideo.setOnCheckedChangeListener(DevSettingsFragment.this);
                    int mess = R.string.manual_record_operation_error;
                    // Results 2 to 6 pick a specific message; any other non-zero result keeps the
                    // generic error text.
                    switch (respManulRecord.result) {
                        case 2:
                            mess = R.string.manual_record_not_card;
                            break;
                        case 3:
                            mess = R.string.manual_record_card_error;
                            break;
                        case 4:
                            mess = R.string.manual_record_not_space;
                            break;
                        case 5:
                            mess = R.string.manual_record_recording;
                            break;
                        case 6:
                            mess = R.string.manual_record_frequently_opr;
                            break;
                    }
                    toast(mess);
                }
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case 992: {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case 996: {
                if (mLoadingDialog != null) {
                    mLoadingDialog.dismiss();
                }
                AVIOCTRLDEFs.SMsgAVIoctrlSetTimeParamResp resp = (AVIOCTRLDEFs.SMsgAVIoctrlSetTimeParamResp) msg.obj;
                // Result 0 counts as success; every other value shows the failure toast.
                if (resp.result == 0) {
                    toast(R.string.time_reset_success);
                } else {
                    toast(R.string.time_reset_failed);
                }
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case 1008: {
                AVIOCTRLDEFs.SMsgAVIoctrlSetAudioAlarmResp audioAlarmResp = (AVIOCTRLDEFs.SMsgAVIoctrlSetAudioAlarmResp) msg.obj;
                int result = audioAlarmResp.result;

                if (mLoadingDialog != null && mLoadingDialog.isShowing())
                    mLoadingDialog.dismiss();
            }
            break;

            case 1137: {
                AVIOCTRLDEFs.SMsgAVIoctrlGetbatteryResp resp1 = (AVIOCTRLDEFs.SMsgAVIoctrlGetbatteryResp) msg.obj;
                // Charge state 1 shows the charging icon and 0 hides it; any other value leaves it
                // as it was.
                if (resp1.un_charge_state == 1) {
                    mImgBatteryCharge.setVisibility(View.VISIBLE);
                } else if (resp1.un_charge_state == 0) {
                    mImgBatteryCharge.setVisibility(View.GONE);
                }
                // Battery states 0 to 3 select the high, middle, low or missing image; any other
                // value keeps the current image.
                switch (resp1.un_battery_state) {
                    case 0:    // 电池电量高
                        mImgBattery.setImageResource(R.drawable.battery_high);
                        break;
                    case 1:    // 电池电量中
                        mImgBattery.setImageResource(R.drawable.battery_middle);
                        break;
                    case 2:    // 电池电量低
                        mImgBattery.setImageResource(R.drawable.battery_low);
                        break;
                    case 3:    // 电池不存在
                        mImgBattery.setImageResource(R.drawable.battery_off);
                        break;
                }
            }
            break;

            case 1285: {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            case 1287: {
                if (mLoadingDialog != null) {
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }
            }
            break;

            default:
                return;
        }
    }

    /**
     * Sorts a sensitivity into segments by upper bounds: up to 30 selects 0, up to 60 selects 1,
     * up to 99 selects 2, and anything above selects 3. For example, 45 selects 1 and 100 selects
     * 3.
     */
    private void setMotionDetectNotInvokeListener(int motion_detect_sensitivity) {
        dbg.i("setMotionDetectNotInvokeListener->", motion_detect_sensitivity);
        if (motion_detect_sensitivity <= 30) {
            mItemMotion.selectedTypeNotCallBack(0);
        } else if (motion_detect_sensitivity <= 60) {
            mItemMotion.selectedTypeNotCallBack(1);
        } else if (motion_detect_sensitivity <= 99) {
            mItemMotion.selectedTypeNotCallBack(2);
        } else {
            mItemMotion.selectedTypeNotCallBack(3);
        }
    }

    /**
     * Inverse of the mapping in the sound listener: level 3 selects 0, 2 selects 1, 1 selects 2,
     * and any other value, such as 0 or 5, selects 3.
     */
    private void setSoundDetectNotInvokeListener(int audio_alarm_sensitivity) {
        if (audio_alarm_sensitivity == 3) {
            mItemSoundDetection.selectedTypeNotCallBack(0);
        } else if (audio_alarm_sensitivity == 2) {
            mItemSoundDetection.selectedTypeNotCallBack(1);
        } else if (audio_alarm_sensitivity == 1) {
            mItemSoundDetection.selectedTypeNotCallBack(2);
        } else {
            mItemSoundDetection.selectedTypeNotCallBack(3);
        }
    }

    /**
     * 为分享的设备重新加载View的状态
     */
    private void reloadViewsForSharedDevice() {
        // Items that change camera settings are hidden; the optional views are null-checked
        // because they may be absent from the layout.
        mItemPirDetection.setVisibility(View.GONE);
        mItemSoundDetection.setVisibility(View.GONE);
        mItemManualVideo.setVisibility(View.GONE);
        mItemMotion.setVisibility(View.GONE);
        mItemDevShare.setVisibility(View.GONE);
        mItemTemperatureAlarm.setVisibility(View.GONE);
        mItemTimeSetting.setVisibility(View.GONE);
        mItemWifiSet.setVisibility(View.GONE);
        if (mWifiSetDivider != null) {
            mWifiSetDivider.setVisibility(View.GONE);
        }
        if (mRlMusic != null) {
            mRlMusic.setVisibility(View.GONE);
        }
        if (mItemDeviceInit != null) {
            mItemDeviceInit.setVisibility(View.GONE);
        }
        if (mItemRecordingTime != null) {
            mItemRecordingTime.setVisibility(View.GONE);
        }
        if (mRlBattery != null) {
            mRlBattery.setVisibility(View.GONE);
        }
        if (mItemLightControl != null) {
            mItemLightControl.setVisibility(View.GONE);
        }

        // Listeners are detached while the checkboxes are synced to mVideoMode, so restoring the
        // state does not send a set-video-mode command.
        mItemFlipMode.setOnCheckedChangeListener(null);
        mItemMirrorMode.setOnCheckedChangeListener(null);
        boolean mirror = (1 == mVideoMode || 3 == mVideoMode);
        boolean flip = (2 == mVideoMode || 3 == mVideoMode);
        mItemMirrorMode.setChecked(mirror);
        mItemFlipMode.setChecked(flip);
        mItemFlipMode.setOnCheckedChangeListener(this);
        mItemMirrorMode.setOnCheckedChangeListener(this);

        // In is_voox builds, mirror and flip are hidden too, after their state has been set.
        if (getResources().getBoolean(R.bool.is_voox)) {
            mItemFlipMode.setVisibility(View.GONE);
            mItemMirrorMode.setVisibility(View.GONE);
        }
    }

    /**
     * 重新加载View的状态
     */
    private void reloadViewsState(AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq resp) {

        // All four checkbox listeners are detached across the setChecked calls and reattached
        // afterwards, so showing the camera's state does not send commands back to it.
        mItemFlipMode.setOnCheckedChangeListener(null);
        mItemMirrorMode.setOnCheckedChangeListener(null);
        mItemPirDetection.setOnCheckedChangeListener(null);
        mItemManualVideo.setOnCheckedChangeListener(null);
        boolean mirror = (1 == mVideoMode || 3 == mVideoMode);
        boolean flip = (2 == mVideoMode || 3 == mVideoMode);

        mItemMirrorMode.setChecked(mirror);
        mItemFlipMode.setChecked(flip);
        // PIR counts as on for any value above 0, and manual recording only for exactly 1.
        mItemPirDetection.setChecked(resp.pir_detect_switch > 0);
        mItemManualVideo.setChecked(resp.manual_record_switch == 1);
        setMotionDetectNotInvokeListener(resp.motion_detect_sensitivity);
        setSoundDetectNotInvokeListener(resp.audio_alarm_sensitivity);
        mItemFlipMode.setOnCheckedChangeListener(this);
        mItemMirrorMode.setOnCheckedChangeListener(this);
        mItemPirDetection.setOnCheckedChangeListener(this);
        mItemManualVideo.setOnCheckedChangeListener(this);

        if (mAppLocal.isFromElife()) {
            mItemDevShare.setVisibility(View.GONE);
        }

        // Unlike resetAbility, this sets visibility in both directions, so items hidden earlier
        // come back when the current abilities support them. Nothing changes when the camera or
        // its abilities are null.
        if (mIpCamera != null) {
            DeviceAbilityInfoV3 info = mIpCamera.getCameraAbilities();
            if (info != null) {
                if (info.isC_pir_flag()) {
                    mItemPirDetection.setVisibility(View.VISIBLE);
                } else {
                    mItemPirDetection.setVisibility(View.GONE);
                }
                if (info.isC_audio_alarm_detection_flag()) {
                    mItemSoundDetection.setVisibility(View.VISIBLE);
                } else {
                    mItemSoundDetection.setVisibility(View.GONE);
                }
                if (info.isC_motion_detection_flag()) {
                    mItemMotion.setVisibility(View.VISIBLE);
                } else {
                    mItemMotion.setVisibility(View.GONE);
                }
                // The temperature item also stays hidden whenever the is_qilive_app resource is
                // true.
                if (info.isC_temperature_flag() && !getResources().getBoolean(R.bool.is_qilive_app)) {
                    mItemTemperatureAlarm.setVisibility(View.VISIBLE);
                } else
                    mItemTemperatureAlarm.setVisibility(View.GONE);
                if (info.getBatteryFlag() == 1) {
                    mRlBattery.setVisibility(View.VISIBLE);
                } else {
                    mRlBattery.setVisibility(View.GONE);
                }
                if (getResources().getBoolean(R.bool.is_voox)) {
                    if (info.getManualVideoFlag() == 1)
                        mItemManualVideo.setVisibility(View.VISIBLE);
                    else
                        mItemManualVideo.setVisibility(View.GONE);
                }
            }
        }
    }

    private void reloadViewsState() {
        mItemFlipMode.setOnCheckedChangeListener(null);
        mItemMirrorMode.setOnCheckedChangeListener(null);

        boolean mirror = (1 == mVideoMode || 3 == mVideoMode);
        boolean flip = (2 == mVideoMode || 3 == mVideoMode);
        mItemMirrorMode.setChecked(mirror);
        mItemFlipMode.setChecked(flip);

        mItemFlipMode.setOnCheckedChangeListener(this);
        mItemMirrorMode.setOnCheckedChangeListener(this);
        updateItemAlarmRing(mAlarmRingNum);
    }

    public void updateItemAlarmRing(int alarmRingNum) {
        // Clamps the ring number: negatives become 0, values up to 4 are kept, and anything above
        // 4 becomes 0. For example, -3 stores 0, 4 stores 4 and 7 stores 0. Only the field is
        // updated, not any view.
        if (alarmRingNum < 0) {
            alarmRingNum = 0;
        }
        int index = alarmRingNum > 4 ? 0 : alarmRingNum;
        mAlarmRingNum = index;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is shown on each resume and stays up until reply 961 or the timeout closes
        // it.
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        }
        if (mIpCamera != null) {
            mIpCamera.addEventCallback(this);
            // MSG_REQUEST_ALL_PARAMS is posted 500 ms after the event callback is registered. It
            // comes back through onHandleFragmentUiMessage, which then calls getAllParam.
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = MSG_REQUEST_ALL_PARAMS;
            sendDelayed(msg, 500);
            // Abilities already known are applied at once; the all-params reply applies them again
            // through reloadViewsState.
            resetAbility(mIpCamera.getCameraAbilities());
        }

        // The device name shown here is also what DeviceInfoDialog receives as the description.
        mItemInfo.setDescription(getBaseActivity().getDeviceName());

        // The timeout message carries the runnable as its callback, so the handler runs only the
        // runnable. When it fires after REQUEST_TIMEOUT_MS (5000 ms), the runnable hides the cover,
        // shows a toast and closes the loading dialog, unless it was cancelled first.
        Message msg = Message.obtain(getHandler(), timeOutRunnable);
        msg.what = 1;
        msg.arg1 = -2;
        sendDelayed(msg, REQUEST_TIMEOUT_MS);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the event callback stops camera replies from reaching this fragment while it is
        // paused; onResume registers it again.
        if (mIpCamera != null) {
            mIpCamera.setBytesCalculator(null);
            mIpCamera.removeEventCallback(this);
        }

    }

    /**
     * Both fields are found in onViewCreated and used by the click, visibility and shared-device
     * paths.
     */
    private CommonItemView mItemTemperatureAlarm;
    private CommonItemView mItemTimeSetting;

    @Override
    public void onClick(View v) {

        // Dispatches on the view id; ids without a case are ignored.
        switch (v.getId()) {

            case R.id.item_light_control:
                LightSettingDialog.show(getBaseActivity(), null);
                break;

            case R.id.item_device_temperature:
                Intent intent = new Intent(getBaseActivity(), TempMonitorActivity.class);
                // Target activities receive the device uid under the key extra_p2p_uid.
                intent.putExtra("extra_p2p_uid", mP2PUid);
                startActivity(intent);
                break;

            case R.id.item_battery:
                Intent intent1 = new Intent(getBaseActivity(), BatteryAlarmSettingActivity.class);
                intent1.putExtra("extra_p2p_uid", mP2PUid);
                startActivity(intent1);
                break;
            case R.id.item_music:
                mMusicDialog.show(getBaseActivity().getSupportFragmentManager(), MusicDialog.class.getSimpleName());
                break;
            case R.id.item_device_share:
                Bundle args = new Bundle();
                args.putString("extra_p2p_uid", mP2PUid);
                // The share dialog receives the camera's P2P user and password along with the uid.
                args.putString("extra_user", mIpCamera.p2pUser);
                args.putString("extra_password", mIpCamera.p2pPasswd);
                SharedToFriendDialog.show(getBaseActivity(), args);
                break;

            case R.id.item_time_setting:
                ResetTimeDialog<PlayerActivity> dialog = ResetTimeDialog.show(getBaseActivity(), null);
                // Confirming the dialog calls toResetTime, which shows the loading dialog and
                // sends the camera request.
                dialog.setOnResetClickCallback(new ResetTimeDialog.OnResetClickCallback() {
                    @Override
                    public void onReset() {
                        toResetTime();
                    }
                });
                break;

            case R.id.item_device_info:
                // Shows the cached fields, which are null until reply 817 or 961 has arrived.
                DeviceInfoDialog.show(getBaseActivity(),
                        mItemInfo.getDescription(),
                        getBaseActivity().getP2PUid(),
                        mMacAddr,
                        mSoftware,
                        mFirmware,
                        mWifiSSID);
                break;

            case R.id.item_wifi_setup: {
                Bundle data = new Bundle();
                data.putString("extra_user", getBaseActivity().getUsrName());
                // mDevId must already be filled by reply 817 or 961, because it is both the uid
                // passed on and the key for the name lookup.
                data.putString("extra_p2p_uid", mDevId);
                data.putString("extra_device_name", mDbHelper.getDeviceName(mDevId));
                // Tells the setup dialog to run only its Wi-Fi step.
                data.putBoolean("extra_setup_wifi_only", true);
                SetupStep3Dialog.show(getBaseActivity(), data);
            }
            break;

            case R.id.item_device_init: {
                ResetDeviceDialog.show(getBaseActivity(), null);
            }
            break;
            case R.id.btn_remove_device: {
                ConfirmDialog.show(getBaseActivity(), null);
            }
            break;
        }
    }

    private void toResetTime() {
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        }

        // The loading dialog shown above is closed by the reply case that handles this request or
        // by the timeout.
        mIpCamera.getTimeParam();
    }

    /**
     * Encodes the two flags as mirror = 1, flip = 2 and both = 3, with 0 for neither. The mirror
     * and flip checks elsewhere reverse this: mirror is on for 1 or 3, and flip is on for 2 or 3.
     */
    private static int getVideoMode(boolean mirror, boolean flip) {
        return (mirror && flip) ? 3 : ((mirror && !flip) ? 1 : ((!mirror && flip) ? 2 : 0));
    }

    private void gotoSharedDevice() {
        toast("gotoSharedDevice");
    }

    /**
     * Exposes the device info item so outside code can read or update the shown device name.
     */
    public CommonItemView getItemInfo() {
        return mItemInfo;
    }

    /**
     * Runs when the timeout message from onResume reaches the handler, unless reply 961 removed it
     * first.
     */
    static class TimeOut implements Runnable {
        WeakReference<DevSettingsFragment> ref;
        WeakReference<CoverView> view;

        public TimeOut(DevSettingsFragment ref, CoverView view) {
            this.ref = new WeakReference<DevSettingsFragment>(ref);
            this.view = new WeakReference<CoverView>(view);
        }

        @Override
        public void run() {
            // Does nothing once either the fragment or the cover view has been garbage collected.
            if (ref.get() != null && view.get() != null) {
                view.get().hide();
                ref.get().toast(R.string.request_timeout);
                ref.get().mLoadingDialog.dismiss();
            }
        }
    }
}
