/*
 * Builds the live-video player screen. initView looks up the video view, control panels, direction
 * arrows and state buttons, and registers this activity as the callback target for clicks,
 * touches, gestures, photos, recording and view events. It also sizes the centre control panel and
 * the button height from the device's real screen size. initViewEnable then disables the quality
 * switch, capture and recorder controls, so it must run after initView has filled those fields.
 * The interface callbacks do no work here, and the boolean ones return false, so no touch or
 * gesture is consumed.
 */
package com.zaldefen.ulifeplus.activity;

import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.view.StateButton;
import android.zaldefen.view.SwitchButton;
import android.goscam.view.VideoView;
import android.goscam.view.ViewsUtils;
import android.goscam.view.WheelView;
import android.graphics.Point;
import android.os.Message;
import android.uudom.media.OnTakePhotoCallback;
import android.uudom.media.OnVideoRecorderCallback;
import android.uudom.media.VideoRatio;
import android.uudom.view.OnTranslationRequestListener;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

/**
 * Implementing every listener interface on the activity lets the single instance be passed as
 * `this` to each view and camera registration in initView.
 */
public class MediaPlayerActivity extends ActivityBase implements OnMediaEventCallback,
        VideoView.OnMediaContralCallback,
        OnTranslationRequestListener,
        WheelView.HandleCallback,
        View.OnTouchListener,
        GestureDetector.OnGestureListener,
        TutkCamera.BytesCalculator,
        VideoView.OnmMoreToSingleListener,
        OnTakePhotoCallback,
        OnVideoRecorderCallback,
        StateButton.OnVideoViewMeasureCallback,
        CompoundButton.OnCheckedChangeListener {

    private VideoView mVideoView;
    private TextView mTextMess,mRealTimeTempTx;
    private RelativeLayout.LayoutParams mVideoViewParams;
    private ImageView mImgUp, mImgDown;
    private StateButton mBtnSpeaker, mBtnCapture, mBtnRemoteMusic, mBtnAudio, mBtnRecorder;
    private ImageButton mBtnEvent, mBtnMore;
    private RelativeLayout mLayContrl, mLaySensor,mLayContrlCentre,mRealTimeTempRl;
    private GestureDetector mGestureDetector;
    private SwitchButton mSbtnVideoQuality;
    /**
     * Pixel top margin of the centre control panel, equal to the height the 720x576 ratio gives
     * for the screen's narrow side.
     */
    private int mLayContrlTopMargin;
    /**
     * A quarter of the smaller of the narrow screen side and the space left below the panel; set
     * by initView and not read in this class.
     */
    private int mButtonHeight;

    private View rcChat_popup;
    /**
     * 语音的popup布局中的控件
     */
    private View voice_rcd_hint_anim_area, voice_rcd_hint_cancel_area, voice_rcd_hint_loading, voice_rcd_hint_tooshort;

    @Override
    public void preOnCreateContentView() {
    }

    @Override
    public int getLayoutResource() {
        return 0;
    }

    private void initView() {
        // The activity serves as both the context and the gesture listener, so detected gestures
        // arrive at the onDown, onScroll and onFling overrides below.
        mGestureDetector = new GestureDetector(this, this);

        mVideoView = (VideoView) findViewById(R.id.videoview);
        mVideoViewParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
        // Puts the video view in its loading state before any frames have arrived.
        mVideoView.setLoading(true);
        mVideoView.setOnTakePhotoCallback(this);
        mVideoView.setOnVideoRecorderCallback(this);
        mVideoView.setMoreToSingleListener(this);
        mVideoView.setOnMediaContralCallback(this);



        mTextMess = (TextView) findViewById(R.id.tv_player_message);



        mLayContrlCentre = (RelativeLayout) findViewById(R.id.layout_player_contrl_centre);
        RelativeLayout.LayoutParams layParams = (RelativeLayout.LayoutParams) mLayContrlCentre
                .getLayoutParams();
        android.graphics.Point point = ViewsUtils.getRealSize(this);
        // Taking the smaller side gives the same margin in portrait and landscape.
        int screenSize = Math.min(point.x, point.y);
        // Multiplying before dividing keeps the product from being truncated early if the ratio
        // fields are integers; the cast then drops any fraction.
        mLayContrlTopMargin = (int) ((screenSize) * VideoRatio.VR_720x576.HEIGHT / VideoRatio.VR_720x576.WIDTH);
        // getLayoutParams returns the view's own params object, so changing topMargin here takes
        // effect at the next layout pass.
        layParams.topMargin = mLayContrlTopMargin;
        // Long side minus the panel margin and a 48dip strip. For example, a 1080x1920 screen with
        // an 864 px margin and 144 px for 48dip leaves 912.
        int bottomSpace = Math.max(point.x, point.y) - (mLayContrlTopMargin + getResources().getDimensionPixelSize(R.dimen._48dip));
        // Continuing the example, min(1080, 912) / 4 = 228 by integer division. If the margin plus
        // the strip exceed the long side, this goes negative.
        mButtonHeight = Math.min(Math.min(point.x, point.y),bottomSpace) / 4;

        mRealTimeTempRl=(RelativeLayout)findViewById(R.id.real_time_temp_rl);
        mRealTimeTempTx=(TextView)findViewById(R.id.real_time_temp_tx);



        // Views for the voice-recording popup and its hint states: animation, cancel, loading and
        // too-short.
        rcChat_popup = findViewById(R.id.rcChat_popup);
        voice_rcd_hint_anim_area = findViewById(R.id.voice_rcd_hint_anim_area);
        voice_rcd_hint_cancel_area = findViewById(R.id.voice_rcd_hint_cancel_area);
        voice_rcd_hint_loading = findViewById(R.id.voice_rcd_hint_loading);
        voice_rcd_hint_tooshort = findViewById(R.id.voice_rcd_hint_tooshort);

        mLayContrl = (RelativeLayout) findViewById(R.id.pnl_player_contrl_down);

        mLaySensor = (RelativeLayout) findViewById(R.id.pnl_player_sensor);
        mImgUp = (ImageView) findViewById(R.id.iv_player_up);//up
        mImgDown = (ImageView) findViewById(R.id.iv_player_down);
        mSbtnVideoQuality = (SwitchButton) findViewById(R.id.sbtn_video_quality);
        mBtnAudio = (StateButton) findViewById(R.id.stbtn_audio);
        mBtnEvent = (ImageButton) findViewById(R.id.btn_player_contrl_event_list);
        mBtnMore = (ImageButton) findViewById(R.id.btn_player_contrl_more);
        // When the app-local flag reports an Elife launch, the More button is removed from the
        // layout.
        if (mAppLocal.isFromElife()){
            mBtnMore.setVisibility(View.GONE);
        }

        mBtnCapture = (StateButton) findViewById(R.id.stbtn_capture);
        mBtnRecorder = (StateButton) findViewById(R.id.stbtn_recorder);
        mBtnSpeaker = (StateButton) findViewById(R.id.stbtn_speaker);
        mBtnRemoteMusic = (StateButton) findViewById(R.id.stbtn_remotemusic);

        // Each StateButton receives a pair of drawables for its two states.
        mBtnSpeaker.setImageResource(R.drawable.speaker_on,R.drawable.speaker_off);
        mBtnCapture.setImageResource(R.drawable.capture_on,R.drawable.capture_off);
        mBtnRecorder.setImageResource(R.drawable.videorecording_on,R.drawable.videorecording_off);
        mBtnRemoteMusic.setImageResource(R.drawable.slt_playalarmmusic,R.drawable.playalarmmusic_hl);
        mBtnAudio.setImageResource(R.drawable.audio_off, R.drawable.audio_off);
        mBtnAudio.setNeedLoading(false);// 这里控制加载框的显示
        mBtnCapture.setNeedLoading(false);

        // Passing `this` as the click listener means the activity gets View.OnClickListener
        // through ActivityBase, so these buttons go to its click handling.
        mBtnCapture.setOnClickListener(this);
        mBtnRecorder.setOnClickListener(this);
        mBtnRemoteMusic.setOnClickListener(this);
        mImgUp.setOnClickListener(this);
        mImgDown.setOnClickListener(this);
        mBtnAudio.setOnClickListener(this);
        mBtnMore.setOnClickListener(this);
        mBtnEvent.setOnClickListener(this);
        // The speaker button reports its measured size and raw touches instead of clicks. Because
        // onTouch returns false, the button's own handling still sees every event.
        mBtnSpeaker.setOnVideoViewMeasureCallback(this);
        mBtnSpeaker.setOnTouchListener(this);
        mSbtnVideoQuality.setOnCheckedChangeListener(this);


    }

    /**
     * Disables the controls that need a live stream. This throws NullPointerException if called
     * before initView has assigned the fields.
     */
    private void initViewEnable(){
        mSbtnVideoQuality.setEnabled(false);
        mBtnCapture.setEnabled(false);
        mBtnRecorder.setEnabled(false);
    }


    @Override
    public void onHandleUiMessage(ActivityBase activity, Message msg) {

    }




    /**
     * Receives the running total of bytes and the current rate as the camera counts them.
     */
    @Override
    public void onBytesIn(long totalBytes, int bps) {

    }

    @Override
    public void onBytesOut(long totalBytes, int bps) {

    }


    @Override
    public void onHandleMoved(int position) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Returning false from onDown makes the GestureDetector report the down event as unhandled.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Returns false, reporting that the audio toggle was not handled.
     */
    @Override
    public boolean onAudioControl(boolean on) {
        return false;
    }


    @Override
    public void reConnect() {

    }

    /**
     * Per-frame callbacks for a camera identified by its p2p id.
     */
    @Override
    public void onNewVideoFrame(String p2pId, AVFrame avFrame) {

    }

    @Override
    public void onNewAudioFrame(String p2pId, AVFrame avFrame) {

    }

    @Override
    public void onP2PMediaEvent(String p2pId, int p2pEvent, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp baseResp, Object... param) {

    }

    @Override
    public void onTakePhotoFailed(String id, int reason) {

    }

    @Override
    public void onTakePhotoDone(String filePath) {

    }

    @Override
    public void onTakePhotoLastScene(String filePath) {

    }

    /**
     * Returning false leaves the touch to the speaker button itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }


    @Override
    public void onTranslationRequest(int command) {

    }

    @Override
    public void onVideoRecorderStart() {

    }

    @Override
    public void onVideoRecorderTick(long seconds) {

    }

    @Override
    public void onVideoRecorderStop(String filePath) {

    }

    @Override
    public void onVideoRecorderInterrupted(int interruptedReason) {

    }

    @Override
    public void onVideoViewMeasureCallBack(int w, int h) {

    }

    /**
     * Called when the video view switches from several streams to one camera, passing that camera
     * and a string flag.
     */
    @Override
    public void onMoreToSing(TutkCamera toSingCamera, String isMultiBtnClick) {

    }
}
