/*
 * Runs a live camera player screen. It ties the layout's buttons to snapshot, recording,
 * listening, push-to-talk, alarm ring and quality commands, and reacts to UI messages whose arg1
 * codes carry connection changes and command replies. A connection message starts a background
 * runnable that polls the focused camera until its state is 32769, then requests all parameters
 * and starts video; the parameter reply sets the ratio and applies or requests the ability set
 * that enables the buttons. Video frames go to the VideoView and, while recording, into the
 * recorder; audio frames are queued on a dedicated HandlerThread that feeds either a piped AAC
 * player or the recorder. Flags such as mAudioRecving, mIsAudioPlaying and isVideoRecording are
 * shared between these threads, and stopAll tears video, audio, talk and recording down together.
 */
package com.zaldefen.ulifeplus.fragment.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.goscam.dbg.dbg;
import android.goscam.media.AACPlayer;
import android.goscam.media.AACPlayerCallback;
import android.goscam.media.AACRecorder;
import android.goscam.media.AACRecorderCallback;
import android.goscam.media.AVFrameLinkedList;
import android.goscam.media.DSP;
import android.goscam.media.DSPSettingsDialog;
import android.goscam.media.FaadPlayer;
import android.goscam.media.Mp4Box;
import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.VoutFrame;
import android.goscam.media.ipc.DeviceAbilityInfoV3;
import android.goscam.media.ipc.IpCamera;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.utils.AndroidUtils;
import android.goscam.utils.StringUtils;
import android.zaldefen.view.DeviceItemView;
import android.goscam.view.StateButton;
import android.zaldefen.view.SwitchButton;
import android.goscam.view.VideoView;
import android.goscam.view.ViewsUtils;
import android.goscam.view.WheelView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.uudom.media.OnTakePhotoCallback;
import android.uudom.media.OnVideoRecorderCallback;
import android.uudom.media.VideoRatio;
import android.uudom.view.OnTranslationRequestListener;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obravia.avplayer.GosMediaPlayer;
import com.obravia.avplayer.contact.BufferCacheType;
import com.obravia.avplayer.contact.RecEventType;
import com.obravia.avplayer.jni.AvPlayerCodec;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.activity.TempMonitorActivityBase;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.fragment.MediaBaseFragment;
import com.zaldefen.ulifeplus.utils.FileUtils;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance serves as the callback for the camera, the VideoView, the gesture detector, the
 * buttons and the recorder, so every event from those sources lands on the same fields declared
 * below.
 */
public class MediaPlayerFragment extends MediaBaseFragment implements OnMediaEventCallback, VideoView.OnMediaContralCallback, OnTranslationRequestListener, WheelView.HandleCallback, View.OnTouchListener, GestureDetector.OnGestureListener, TutkCamera.BytesCalculator, VideoView.OnmMoreToSingleListener, OnTakePhotoCallback, OnVideoRecorderCallback, StateButton.OnVideoViewMeasureCallback, CompoundButton.OnCheckedChangeListener, VideoView.OnScaleStyleChangeListener {
    /**
     * The what codes of the audio queue, handled by handleAudioMessage: START asks the camera for
     * audio, FRAME_READY carries an AVFrame in obj, and STOP releases the player and both audio
     * threads.
     */
    protected static final int MSG_AUDIO_START = 0x201;
    protected static final int MSG_AUDIO_FRAME_READY = 0x202;
    protected static final int MSG_AUDIO_STOP = 0x203;

    /**
     * Capacity given to AVFrameLinkedList wherever the cached frame list is created, in startVideo
     * and on the first key frame in onNewVideoFrame.
     */
    private static final int MAX_VIDEO_CACHED_FRAME_COUNT = 150;
    /**
     * Cap for the debug audio dump, 10 * 1024 * 1024 = 10485760 bytes. saveAudioFrames checks it
     * before each write, so the file can exceed it by up to one frame.
     */
    private static final int MAX_AUDIO_FILE_SIZE = 10 * 1024 * 1024;//byte
    private static final int MAX_VIDEO_FILE_SIZE = 10 * 1024 * 1024;//byte
    /**
     * Fixed output paths used only by saveVideoFrames and saveAudioFrames.
     */
    private static final String FILE_VIDEO_SAVED = "/sdcard/out.h264";
    private static final String FILE_AUDIO_SAVED = "/sdcard/out.aac";
    private final boolean mVideoReady = false;
    /**
     * Created in onViewCreated from the hosting context, which must be an ActivityBase or the cast
     * throws.
     */
    private WeakReference<ActivityBase> mContext;
    private VideoView mVideoView;
    private GestureDetector mGestureDetector;
    private RelativeLayout mLayContrl;
    private ImageView mImgUp;
    private ImageView mImgDown;
    private RelativeLayout mLaySensor;
    private GridView mSensorGrid;
    private SoundPool mSoundPool;
    private int mCurFps;
    private int mCurFrameTimeDis;
    private int soundRecord;
    private int soundCamShot;


    // For dynamic VideoView:
    private RelativeLayout.LayoutParams mVideoViewParams;
    /**
     * Plain Handler made in onViewCreated on the thread that creates the view, and handed to the
     * VideoView.
     */
    private Handler mHander;

    // AVFrame linkedlist
    protected AVFrameLinkedList<AVFrame> mVFrameList;
    // video player thread:
    private Thread mVideoThread;
    // audio player:
    private GosMediaPlayer mGosMediaPlayer;
    private DSPSettingsDialog mDspDlg;
    private AACPlayer mAudioPlayer;
    /**
     * Receive thread whose looper backs mAudioHandler. startAudio replaces it, and the STOP
     * message quits it.
     */
    private HandlerThread mAudioRecvThread;
    /**
     * Runs audioThread; recreated by each startAudioPlayer call and interrupted on STOP.
     */
    private Thread mAudioPlayThread;
    FaadPlayer mFaadPlayer;

    /**
     * Non-null while a start-play runnable is running. The 32769 and 33040 cases check it so that
     * only one polling thread exists at a time.
     */
    private Thread mStartPlayThread;
    /**
     * Loop flag of mStartPlayRunnable. The runnable sets it to true on entry and back to false on
     * exit.
     */
    private boolean mStartPlayRunnableRunning;

    // Waits until the camera is connected, then starts the video
    private final Runnable mStartPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // Set before polling so the while condition below holds until the camera state is
            // reached.
            mStartPlayRunnableRunning = true;
            if (getFocusedCamera() != null) {
                try {
                    // getFocusedCamera is read again on every pass, so a change of focused camera
                    // while waiting changes which camera is polled. Each pass sleeps 500 ms, so
                    // the video starts up to half a second after the state is reached.
                    while (getFocusedCamera().getConnectionState() != 32769 && mStartPlayRunnableRunning) {
                        Thread.sleep(500);
                        dbg.i("sleep->start play");
                    }
                    if (mStartPlayRunnableRunning) {
                        dbg.i("启动播放");
                    }
                    // The parameter request and startVideo are handed to send rather than run on
                    // this polling thread.
                    send(new Runnable() {
                        @Override
                        public void run() {
                            if (mVideoView != null) {
                                mVideoView.setReConnectBtnShow(false);
                            }
                            dbg.i("播放器: 获取所有参数");
                            // The reply comes back as UI message 961, handled by
                            // updateUIFromDeviceAllParams, which sets the ratio and enables the
                            // controls.
                            getFocusedCamera().getAllParam();
                            getFocusedCamera().isAlarmRingPlaying();
                            startVideo();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Cleared after the loop and after an interrupt alike. Only then is
                // mStartPlayThread released below.
                mStartPlayRunnableRunning = false;
            }
            // Cleared when the runnable ends, so the next connect (32769 or 33040) starts it again.
            mStartPlayThread = null;
        }
    };

    // audio player stream: write-end
    private PipedOutputStream mAudioStream;

    /**
     * Bound to mAudioRecvThread's looper; null between a processed STOP and the next startAudio.
     * onNewAudioFrame drops frames while it is null.
     */
    private AudioHandler mAudioHandler;
    private Mp4Box mMp4Box;

    /**
     * Byte counters and open/closed flags for the two debug dump files written by saveVideoFrames
     * and saveAudioFrames.
     */
    private int mVideoBytesCount = 0;
    private boolean mFirstIFrameSaved = false;
    private boolean mVideoFileClosed = true;
    private int mAudioBytesCount = 0;
    private boolean mAudioFileClosed = true;

    /**
     * True between startVideoRecording and stopVideoRecording (or the 2Version pair). Frame
     * callbacks read it to route frames into mGosMediaPlayer, and the quality switch is ignored
     * while it is set.
     */
    @Deprecated
    private boolean isVideoRecording;
    /**
     * Random name derived from the device uid when a recording starts. It is reused for the
     * saved-recording toast and for the video thumbnail path.
     */
    private String mRecordFileName;
    private VideoRecordHandler mRecordHandler;


    // Preview:
    protected volatile boolean mVideoPlaying;
    /**
     * True after startVideo, stopVideo, a stream change or a lost frame. onNewVideoFrame clears it
     * only on a key frame, which restarts the cached frame list.
     */
    protected boolean isIFrameNeeded = true;

    /**
     * Gate for onNewAudioFrame. startAudio sets it before the receive thread starts, and the STOP
     * branch of handleAudioMessage clears it.
     */
    protected volatile boolean mAudioRecving;
    /**
     * Written by the player callbacks and the audio threads. handleAudioMessage reads it to start
     * a new player when the old one has stopped.
     */
    private volatile boolean mIsAudioPlaying;
    private TextView mRealTimeTempTx;
    private SwitchButton mSbtnVideoQuality;
    private RelativeLayout mLayContrlCentre;
    /**
     * Y offset of the centre control panel, computed once in onViewCreated from the shorter screen
     * side.
     */
    private int mLayContrlTopMargin;
    private String mRecmp4Name;
    private RelativeLayout mRealTimeTempRl;
    /**
     * False until the first key frame of a recording reaches mp4SaveVideoFrame. Earlier frames are
     * skipped so that the file starts on a key frame.
     */
    private boolean gotFirstRecordIframe;

    /**
     * Last ability set applied by setAllAbility. The recorder button reads its speaker flag to
     * decide whether to lock the talk button during recording.
     */
    private DeviceAbilityInfoV3 mCurrentAbilityInfo;

    private ImageView iv_logo_voxx;
    private RelativeLayout mScalePreRl;
    private RelativeLayout mScaleRangeRl;
    private RelativeLayout.LayoutParams mScalePreRlParams;
    private RelativeLayout.LayoutParams mScaleRangeRlParams;
    /**
     * Last zoom state reported by onScaleChanged; configureVideowScalePreview draws the preview
     * from the same values.
     */
    private boolean isCurrentScale;
    private VideoView.SCALE_STYLE currentScaleStyle;

    public MediaPlayerFragment() {
        super();
    }

    /**
     * Factory that attaches args as the fragment arguments before the fragment is added.
     */
    public static MediaPlayerFragment newInstance(Bundle args) {
        MediaPlayerFragment fragment = new MediaPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getFragmentTag() {
        // Constant tag of 0 reported to the base fragment.
        return 0;
    }

    @Deprecated
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pool of up to 10 streams on the music stream. load returns sound ids that are later
        // passed to play for the shutter and record cues.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        // 准备声音
        soundCamShot = mSoundPool.load(getContext(), R.raw.cam_shot, 1);
        soundRecord = mSoundPool.load(getContext(), R.raw.record, 1);
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.fragment_player;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        return root;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // Init a weak context:
        mContext = new WeakReference<>((ActivityBase) getContext());
        // The detector reports to this fragment's OnGestureListener methods. It receives events
        // only through onTouch for views other than the speaker button.
        mGestureDetector = new GestureDetector(mContext.get(), this);
        mHander = new Handler();
        mVideoView = (VideoView) root.findViewById(R.id.videoview);
        mVideoView.setHander(mHander);
        mVideoViewParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
        mVideoView.setLoading(true);
        mVideoView.setOnTakePhotoCallback(this);
        mVideoView.setOnVideoRecorderCallback(this);
        mVideoView.setMoreToSingleListener(this);
        mVideoView.setOnMediaContralCallback(this);
        mVideoView.setOnScaleChangeListener(this);
        iv_logo_voxx = (ImageView) root.findViewById(R.id.iv_play_page_logo);
        mTextMess = (TextView) root.findViewById(R.id.tv_player_message);
        mLayContrlCentre = (RelativeLayout) root.findViewById(R.id.layout_player_contrl_centre);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLayContrlCentre.getLayoutParams();
        Point point = ViewsUtils.getRealSize(getBaseActivity());
        int width = Math.min(point.x, point.y);
        // The shorter side times VR_720x576.HEIGHT over its WIDTH gives the height of a full-width
        // video box of that ratio, so the control panel starts just below it. The product is
        // computed before the division and the result is truncated to int.
        mLayContrlTopMargin = (int) ((width * VideoRatio.VR_720x576.HEIGHT) / VideoRatio.VR_720x576.WIDTH);
        params.topMargin = mLayContrlTopMargin;
        // Button height: the longer side minus the top margin and a 48dip bar, capped at the
        // shorter side and divided by 4. For example, on a 1080x1920 screen with an 864 px margin
        // and a 144 px bar, 1920 - 1008 = 912, min(1080, 912) = 912, and 912 / 4 = 228 px.
        mButtonHeight = Math.max(point.x, point.y) - (mLayContrlTopMargin + getResources().getDimensionPixelSize(R.dimen._48dip));
        mButtonHeight = Math.min(Math.min(point.x, point.y), mButtonHeight) / 4;

        mRealTimeTempRl = (RelativeLayout) root.findViewById(R.id.real_time_temp_rl);
        mRealTimeTempTx = (TextView) root.findViewById(R.id.real_time_temp_tx);

        rcChat_popup = root.findViewById(R.id.rcChat_popup);
        voice_rcd_hint_anim_area = root.findViewById(R.id.voice_rcd_hint_anim_area);
        voice_rcd_hint_cancel_area = root.findViewById(R.id.voice_rcd_hint_cancel_area);
        voice_rcd_hint_loading = root.findViewById(R.id.voice_rcd_hint_loading);
        voice_rcd_hint_tooshort = root.findViewById(R.id.voice_rcd_hint_tooshort);
        mLayContrl = (RelativeLayout) root.findViewById(R.id.pnl_player_contrl_down);
        mLaySensor = (RelativeLayout) root.findViewById(R.id.pnl_player_sensor);
        mImgUp = (ImageView) root.findViewById(R.id.iv_player_up);
        mImgDown = (ImageView) root.findViewById(R.id.iv_player_down);

        mSbtnVideoQuality = (SwitchButton) root.findViewById(R.id.sbtn_video_quality);
        mBtnAudio = (StateButton) root.findViewById(R.id.stbtn_audio);
        mBtnEvent = (ImageButton) root.findViewById(R.id.btn_player_contrl_event_list);
        mBtnMore = (ImageButton) root.findViewById(R.id.btn_player_contrl_more);
        String model = android.os.Build.MODEL;
        int sdk = android.os.Build.VERSION.SDK_INT;
        // The More button stays hidden for the isFromElife flavour, below API 22 (LOLLIPOP_MR1),
        // or on one specific device model. Its click handler therefore cannot be reached there.
        if (mAppLocal.isFromElife() || sdk < Build.VERSION_CODES.LOLLIPOP_MR1 || model.equalsIgnoreCase("SGH-I337")) {
            mBtnMore.setVisibility(View.GONE);
        }
        mBtnCapture = (StateButton) root.findViewById(R.id.stbtn_capture);
        mBtnRecorder = (StateButton) root.findViewById(R.id.stbtn_recorder);
        mBtnSpeaker = (StateButton) root.findViewById(R.id.stbtn_speaker);
        mBtnRemoteMusic = (StateButton) root.findViewById(R.id.stbtn_remotemusic);


        mBtnSpeaker.setImageResource(R.drawable.speaker_on, R.drawable.speaker_off);
        mBtnCapture.setImageResource(R.drawable.capture_on, R.drawable.capture_off);
        mBtnRecorder.setImageResource(R.drawable.videorecording_on, R.drawable.videorecording_off);
        mBtnRemoteMusic.setImageResource(R.drawable.slt_playalarmmusic, R.drawable.playalarmmusic_hl);
        mBtnAudio.setImageResource(R.drawable.audio_off, R.drawable.audio_off);

        mBtnAudio.setNeedLoading(false);
        mBtnCapture.setNeedLoading(false);
        mBtnCapture.setOnClickListener(this);
        mBtnRecorder.setOnClickListener(this);
        mBtnRemoteMusic.setOnClickListener(this);
        mImgUp.setOnClickListener(this);
        mImgDown.setOnClickListener(this);
        mBtnAudio.setOnClickListener(this);
        mBtnMore.setOnClickListener(this);
        mBtnEvent.setOnClickListener(this);
        mBtnSpeaker.setOnVideoViewMeasureCallback(this);
        // The speaker button takes raw touch events instead of clicks, because push-to-talk needs
        // separate press, move and release handling in onTouchIntercom.
        mBtnSpeaker.setOnTouchListener(this);// 录音功能
        mSbtnVideoQuality.setOnCheckedChangeListener(this);

        // Applies the layout for the orientation already in effect, since onConfigurationChanged
        // reports only later changes.
        changeLayoutByOrientation(getBaseActivity().getLastOrientation());

    }

    /**
     * Locks the quality switch, capture and record buttons while a newly selected camera loads.
     * setAllAbility re-enables capture and record once abilities arrive.
     */
    private void initViewEnable() {
        mSbtnVideoQuality.setEnabled(false);
        mBtnCapture.setEnabled(false);
        mBtnRecorder.setEnabled(false);
    }

    @Override
    public void onVideoViewMeasureCallBack(int widthMeasureSpec, int heightMeasureSpec) {
    }

    /**
     * Sizes the four state buttons from the decoded height of the capture_on drawable, with 6
     * passed as the second size argument and -2 as padding, then sets their labels and text
     * background. It runs on every onResume.
     */
    private void resetViewSize() {
        int mButtonHeight2 = mButtonHeight;
        int padding = -2;
        Bitmap captureImg = BitmapFactory.decodeResource(getResources(), R.drawable.capture_on);
        mBtnSpeaker.resizePx(captureImg.getHeight(), 6, padding);
        mBtnRecorder.resizePx(captureImg.getHeight(), 6, padding);
        mBtnCapture.resizePx(captureImg.getHeight(), 6, padding);
        mBtnAudio.resizePx(captureImg.getHeight(), 6, padding);

        mBtnCapture.setText(getString(R.string.snapshot));
        mBtnRecorder.setText(getString(R.string.recorder));
        mBtnSpeaker.setText(getString(R.string.speaker));
        mBtnAudio.setText(getString(R.string.audio));
        mBtnRecorder.setTextParams(R.drawable.shape_player_text);
        mBtnCapture.setTextParams(R.drawable.shape_player_text);
        mBtnAudio.setTextParams(R.drawable.shape_player_text);
        mBtnSpeaker.setTextParams(R.drawable.shape_player_text);
    }

    /**
     * The focused camera is looked up from the VideoView on every call, so consecutive calls can
     * return different cameras or null after a switch. Callers check for null each time.
     */
    @Nullable
    private TutkCamera getFocusedCamera() {
        return mVideoView.getFocusedCamera();
    }

    /**
     * Everything is switched off until three things hold: there is a focused camera, it has
     * abilities, and the all-parameter reply has arrived since the last onPause. Only then are the
     * camera's abilities applied to the buttons.
     */
    private void resetAbility() {
        if (getFocusedCamera() == null || getFocusedCamera().getCameraAbilities() == null || !mIsGetAllParams.get()) {
            setAllAbilityToOff();
        } else {
            if (getFocusedCamera().getCameraAbilities() == null) {
                String json = mDbHelper.getDeviceAbility(getFocusedCamera().p2pId);
                if (!TextUtils.isEmpty(json)) {
                    getFocusedCamera().setCameraAbilities(new DeviceAbilityInfoV3(json));
                    setAllAbility(getFocusedCamera().getCameraAbilities());
                }
            } else {
                setAllAbility(getFocusedCamera().getCameraAbilities());
            }
        }
    }

    /**
     * Applies an ability set to the talk, listen and PTZ controls and enables capture and record.
     * It also picks the HD ratio from the low 16 bits of resolution flag 0.
     */
    private void setAllAbility(DeviceAbilityInfoV3 info) {
        mCurrentAbilityInfo = info;

        setSpeakerAbility(info.isC_speaker_flag());
        setAudioAbility(info.isC_mic_flag());
        setPtzAbility(info.isC_ptz_flag(), true);

        mBtnCapture.setEnabled(true);
        mBtnRecorder.setEnabled(true);

        // The temperature panel is only ever made visible here. Switching abilities off later
        // leaves it shown.
        if (info.isC_temperature_flag()) {
            mRealTimeTempRl.setVisibility(View.VISIBLE);
        }

        dbg.i("info.getResolution()=" + info.getUn_resolution_0_flag(), info);
        // For example, a flag of 0x000103c0 masked with 0xffff gives 0x03c0 and selects 1280x960
        // as mHD. Any other value keeps the previous mHD, which starts as 1280x720.
        switch (info.getUn_resolution_0_flag() & 0xffff) {
            case 0x03c0:
                mHD = VideoRatio.VR_1280x960;
                break;
            default:
                break;
        }
    }

    /**
     * Used when no ability set can be applied. Capture, record, listen, talk and PTZ swipes all
     * become unavailable.
     */
    private void setAllAbilityToOff() {
        // 音频
        setAudioAbility(false);

        // 对讲
        setSpeakerAbility(false);
        setPtzAbility(false, false);
        mBtnCapture.setEnabled(false);
        mBtnRecorder.setEnabled(false);
    }

    /**
     * PTZ is enabled by registering this fragment as the VideoView's translation listener; passing
     * null turns swipe-to-pan off.
     */
    private void setPtzAbility(boolean hasPtz, boolean needSetWheel) {
        dbg.w("reloadBitmapImpl: " + hasPtz);
        mVideoView.setOnTranslationRequestListener((!hasPtz ? null : this));
    }

    /**
     * The enabled branch keeps the icon in step with the stream: if audio is being received,
     * setAudioEnabled(true) shows the on icons; otherwise the off icon is shown.
     */
    private void setAudioAbility(boolean hasAudio) {
        if (!hasAudio) {
            mBtnAudio.setEnabled(false);
            mBtnAudio.setImageResource(R.drawable.audio_invalid);
        } else {
            // Current state => update the audio icon ...
            mBtnAudio.setEnabled(true);
            if (mAudioRecving) {
                setAudioEnabled(hasAudio);
            } else {
                mBtnAudio.setImageResource(R.drawable.audio_off, R.drawable.audio_off);
            }
        }

    }

    /**
     * Without a speaker the talk button gets the invalid icon and is disabled, so onTouchIntercom
     * is not reached through it.
     */
    private void setSpeakerAbility(boolean hasSpeaker) {
        if (hasSpeaker) {
            mBtnSpeaker.setImageResource(R.drawable.speaker_on, R.drawable.speaker_off);
        } else {
            mBtnSpeaker.setImageResource(R.drawable.speaker_invalid);
        }
        mBtnSpeaker.setEnabled(hasSpeaker);
    }

    /**
     * Called when the VideoView switches from a multi-camera view to one camera. The activity's
     * camera and uid are updated first, then controls lock until the getAllParam reply re-enables
     * them.
     */
    @Override
    public void onMoreToSing(TutkCamera camera, String p2pId) {
        getBaseActivity().setIpCamera(camera);
        mP2PUid = p2pId;
        getBaseActivity().setP2PUid(p2pId);

        mVideoView.setLoading(true);
        initViewEnable();
        camera.getAllParam();
    }

    @Nullable
    private Cursor querySensor() {
        return null;
    }

    /**
     * Checked maps to quality index 1 and unchecked to 0, which indexes IpCamera.Quality.values().
     * The change is ignored while recording or when the focused camera is missing or disconnected.
     * The reply arrives as message 801 and is handled by updateUIFromStreamCtrlResp.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isVideoRecording && getFocusedCamera() != null && getFocusedCamera().isConnected()) {
            mVideoView.setLoading(true);
            mVideoQuality = isChecked ? 1 : 0;
            IpCamera.Quality quality = IpCamera.Quality.values()[mVideoQuality];
            dbg.w("switch quality: " + quality);
            getFocusedCamera().setQuality(quality);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The uid comes from the activity once it exists. Later camera switches overwrite it in
        // onMoreToSing.
        mP2PUid = getBaseActivity().getP2PUid();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the speaker button gets push-to-talk handling; any other view routes its events to
        // the gesture detector.
        if (v.getId() == R.id.stbtn_speaker) {
            return onTouchIntercom(event);
        } else {// 屏幕触摸
            return mGestureDetector.onTouchEvent(event);
        }

    }

    /**
     * startVoiceT is 0 while no talk recording has started. The move and release branches treat 0
     * as "nothing recorded yet".
     */
    private long startVoiceT, endVoiceT;

    /**
     * Push-to-talk. A press mutes listening and shows the popup, and recording starts 400 ms later
     * if the finger is still down. Moves enforce a 30 s limit. A release stops the recorder, sends
     * only on an UP at least 1 s after the recording started, and after 600 ms hides the popup and
     * restores listening. It always returns true so the button keeps receiving the gesture.
     */
    private boolean onTouchIntercom(MotionEvent event) {
        if (getFocusedCamera() == null) return true;

        {
            dbg.d("action:" + event.getAction());
            // 用户按下拨话键
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // While the popup is still visible, including during the 600 ms hide delay of the
                // previous press, a new press is ignored.
                if (rcChat_popup.getVisibility() != View.VISIBLE) {
                    // Remembers whether listening was on, so that the delayed release runnable can
                    // turn it back on.
                    if (mIsAudioEnabled) { // 如果开启了监听，对讲时候先关闭
                        mCurIsOpenAudio = true;
                    } else {
                        mCurIsOpenAudio = false;
                    }
                    setAudioEnabled(false);
                    onAudioControl(false);
                    isTouching = true;
                    mSoundPool.play(soundRecord, 1, 1, 0, 0, 1);
                    mBtnSpeaker.setLoading(true);
                    rcChat_popup.setVisibility(View.VISIBLE);
                    voice_rcd_hint_anim_area.setVisibility(View.GONE);
                    voice_rcd_hint_cancel_area.setVisibility(View.GONE);
                    voice_rcd_hint_loading.setVisibility(View.VISIBLE);
                    voice_rcd_hint_tooshort.setVisibility(View.GONE);
                    sendDelayed(new Runnable() { // 400ms 后正式开始AAC录音，此时间段仅作动画效果和用户体验用。
                        @Override
                        public void run() {
                            // isTouching is cleared on release. A finger lifted within 400 ms
                            // therefore never starts the recorder, startVoiceT stays 0, and the
                            // release shows the too-short hint.
                            if (isTouching) {
                                startAACRecord();
                            }
                        }
                    }, 400);
                }
            }

            // The 30 s limit is checked only on move events, so a finger that stays still is not
            // cut off by this branch.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (startVoiceT == 0) {
                } else {
                    endVoiceT = System.currentTimeMillis();
                    // For example, 30001 ms after recording started, a move stops the recorder and
                    // hides the popup. Because the popup is then GONE, the later release skips the
                    // send branch below.
                    if (endVoiceT - startVoiceT > 30000 && rcChat_popup.getVisibility() != View.GONE) {
                        toast(R.string.record_time_long);
                        mBtnSpeaker.setLoading(true);
                        AACRecorder.api.stop();
                        rcChat_popup.setVisibility(View.GONE);
                    }
                }
            } else { // 手指离开录音录屏幕
                // UP and CANCEL share the stop and cleanup path. Only UP can send.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() ==
                        MotionEvent.ACTION_CANCEL) {

                    if (rcChat_popup.getVisibility() != View.GONE) {
                        isTouching = false;
                        endVoiceT = System.currentTimeMillis();
                        long difference = endVoiceT - startVoiceT;
                        dbg.d("endVoiceT:" + endVoiceT + ",   startVoiceT:" + startVoiceT + ",  difference:" + difference);

                        // The recorder is stopped before the duration check, so a too-short press
                        // still closes its temp file through onAACStreamStop.
                        AACRecorder.api.stop();
                        if (mAudioPlayer != null) {
                            // Undoes the mute that startAACRecord applied to the listening player.
                            mAudioPlayer.setStereoVolume(1, 1);
                        }
                        // 只允许按下的时间大于1s才触发事件
                        if (difference >= 1000 && startVoiceT != 0) {
                            // 不是取消发送
                            if (event.getAction() == MotionEvent.ACTION_UP) {// 发送录音文件：
                                // For example, a 1200 ms hold ending in UP reaches startSpeaker.
                                // The same hold ending in CANCEL sends nothing and shows no hint,
                                // and an 800 ms hold shows the too-short hint.
                                if (getFocusedCamera() != null) {
                                    getFocusedCamera().startSpeaker();
                                }
                            }
                        } else {
                            voice_rcd_hint_anim_area.setVisibility(View.GONE);
                            voice_rcd_hint_cancel_area.setVisibility(View.GONE);
                            voice_rcd_hint_loading.setVisibility(View.GONE);
                            voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
                        }
                        // Reset so that moves after this release and the next press start timing
                        // from scratch.
                        startVoiceT = 0;
                        // Delayed 600 ms so the too-short or final hint stays visible. Listening
                        // is restored only if it was on when the press began.
                        sendDelayed(new Runnable() {
                            @Override
                            public void run() {
                                rcChat_popup.setVisibility(View.GONE);
                                mBtnSpeaker.setLoading(false);
                                if (mCurIsOpenAudio) {
                                    setAudioEnabled(true);
                                    onAudioControl(true);
                                }
                            }
                        }, 600);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Starts AAC capture into a temp file and mutes the listening player. It returns false only
     * when the external storage directory is missing; otherwise it returns true.
     */
    private boolean startAACRecord() {
        if (!Environment.getExternalStorageDirectory().exists()) {
            toast("No sdcard...");
            return false;
        } else {
            if (mAudioPlayer != null) {
                mAudioPlayer.setStereoVolume(0, 0);
            }
            // A fresh callback is installed for each press, so each session has its own output
            // stream field and frame counter.
            AACRecorder.api.setCallback(new AACRecorderCallback() {
                FileOutputStream mSpeakerOutStream;
                int i = 0;

                @Override
                public void onAACStreamStop() {
                    if (mSpeakerOutStream != null) {
                        try {
                            mSpeakerOutStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onAACStreamStart() {
                    // Set again below after start returns; whichever assignment runs last becomes
                    // the start time used by the 1 s and 30 s checks.
                    startVoiceT = System.currentTimeMillis();
                    try {
                        String tempPath = AppLocal.getWorkingDir("temp").concat("speaker_temp.aac");
                        File file = new File(tempPath);
                        // The previous session's file is deleted, so the temp path only ever holds
                        // the latest talk. If opening fails, mSpeakerOutStream stays null and
                        // frames are skipped.
                        if (file.exists()) {
                            file.delete();
                        }
                        mSpeakerOutStream = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAACFrameOutput(byte[] samples) {
                    try {
                        if (mSpeakerOutStream != null) {
                            mSpeakerOutStream.write(samples);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The hint switches from loading to the animation only once the recorder has been
            // asked to start.
            AACRecorder.api.start();
            voice_rcd_hint_anim_area.setVisibility(View.VISIBLE);
            voice_rcd_hint_cancel_area.setVisibility(View.GONE);
            voice_rcd_hint_loading.setVisibility(View.GONE);
            voice_rcd_hint_tooshort.setVisibility(View.GONE);

            startVoiceT = System.currentTimeMillis();
            if (mAudioPlayer != null) {
                mAudioPlayer.setStereoVolume(0, 0);
            }
            dbg.d("startVoiceT:" + startVoiceT);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dbg.i("TestFragment: 当前:" + PlayerActivity.getOrientationName(getBaseActivity().getLastOrientation()), "改变:" + PlayerActivity.getOrientationName(newConfig.orientation));
        changeLayoutByOrientation(newConfig.orientation);
        mVideoView.screenOrientationChanged(newConfig);
    }

    private void changeLayoutByOrientation(int orientation) {
        // Portrait stacks the video below the message text and shows the controls; landscape hides
        // them and centres the video. Each branch removes the other branch's rule, so rules do not
        // pile up over rotations.
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            iv_logo_voxx.setVisibility(View.VISIBLE);
            mLayContrl.setVisibility(View.VISIBLE);
            mLayContrlCentre.setVisibility(View.VISIBLE);
            ViewsUtils.removeRule(mVideoViewParams, RelativeLayout.CENTER_IN_PARENT);
            mVideoViewParams.addRule(RelativeLayout.BELOW, R.id.tv_player_message);
            mTextMess.setVisibility(View.VISIBLE);
        } else {
            iv_logo_voxx.setVisibility(View.GONE);
            mLayContrl.setVisibility(View.GONE);
            mLayContrlCentre.setVisibility(View.GONE);
            mVideoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            ViewsUtils.removeRule(mVideoViewParams, RelativeLayout.BELOW);
            mTextMess.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        PlayerActivity activity = getBaseActivity();
        // SENSOR lets the device rotate freely, which delivers the configuration changes handled
        // in onConfigurationChanged.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // Resume videoview:
        mVideoView.resume(mAppLocal, activity, this, this, mDbHelper, mP2PUid);

        // Button sizing runs before resetAbility, so the icons set by the ability code apply to
        // buttons that are already sized.
        resetViewSize();
        resetAbility();

        // Listening restarts on resume when the flag is still on. onPause does not stop audio
        // itself; stopAll in onDestroy does.
        if (mIsAudioEnabled) {
            startAudio();
        }
    }

    @Override
    public void onPause() {
        // Stops any recording first, then pauses the view and unhooks the byte counter and event
        // callback from the focused camera. Finally it clears mIsGetAllParams, so resetAbility
        // keeps the controls off until a new all-parameter reply arrives.
        super.onPause();
        if (isVideoRecording) {
            stopRecording(); // Stop recording
        }
        mVideoView.pause(this);
        if (getFocusedCamera() != null) {
            getFocusedCamera().setBytesCalculator(null);
            getFocusedCamera().removeEventCallback(this);
        }

        // Lets the VideoView keep its last frame for this uid, passing mP2PUid.
        mVideoView.saveLastScene(mP2PUid);

        // Clear state flags:
        mIsGetAllParams.compareAndSet(true, false);
    }

    /**
     * Video, listening, talk (silently) and recording are stopped in that order. stopRecording
     * also releases the recorder port and re-enables the talk button.
     */
    private void stopAll() {
        stopVideo();

        stopAudio();

        stopSpeaker(true);

        stopRecording();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mVideoView.setOnTranslationRequestListener(null);
    }

    @Override
    public void onDestroy() {
        // The event callback is removed before stopAll, so no new camera events arrive while the
        // streams are being torn down.
        super.onDestroy();
        if (getFocusedCamera() != null) {
            getFocusedCamera().removeEventCallback(this);
        }

        stopAll();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Traffic counters from the camera, reported per interval and forwarded to the VideoView's
     * speed overlay. They stop once onPause detaches the calculator.
     */
    @Override
    public void onBytesIn(long sec, int bytes) {
        if (mVideoView != null) mVideoView.updateDownloadSpeed(bytes);
    }

    @Override
    public void onBytesOut(long sec, int bytes) {
        if (mVideoView != null) mVideoView.updateUploadSpeed(bytes);
    }

    /**
     * Stops a running recording and re-enables the talk button. It does nothing when no recording
     * is running.
     */
    private void stopRecording() {
        if (isVideoRecording()) { // Stop recording:
            stopVideoRecording();

            speakerEnabled(true);
        }
    }

    /**
     * All buttons here need a connected focused camera; clicks are silently ignored otherwise. The
     * recorder toggles, capture takes a photo, remote music toggles the alarm ring, up/down swap
     * the panels, audio toggles listening, and the last two open other fragments.
     */
    @Override
    public void onClick(View v) {
        if (getFocusedCamera() == null) {
            // Camera is NULL ...
            return;
        }
        if (!getFocusedCamera().isConnected()) {
            return;
        }

        switch (v.getId()) {
            case R.id.stbtn_recorder:
                // While recording, the talk button is locked only when the current abilities
                // report a speaker. Stopping restores it through setSpeakerAbility and
                // speakerEnabled.
                if (getFocusedCamera() != null) {
                    boolean hasSpeaker = false;
                    if (mCurrentAbilityInfo != null && mCurrentAbilityInfo.isC_speaker_flag()) hasSpeaker = true;

                    if (isVideoRecording()) {

                        stopVideoRecording();
                        setSpeakerAbility(hasSpeaker);

                        speakerEnabled(true);
                    } else {
                        startVideoRecording();
                        if (hasSpeaker) {
                            speakerEnabled(false);
                        }

                        // The recorder button stays disabled for 5 s after a start, so a recording
                        // cannot be stopped right after it begins.
                        mBtnRecorder.setEnabled(false);
                        sendDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mBtnRecorder.setEnabled(true);
                            }
                        }, 5000);
                    }
                }
                break;
            case R.id.stbtn_capture:
                snapshot();
                break;
            case R.id.stbtn_remotemusic:
                if (getFocusedCamera() != null) {
                    // The button shows loading until the camera replies. The 958 and 953 cases
                    // clear it and update mRemoteMusicPlaying, which picks start or stop on the
                    // next click.
                    mBtnRemoteMusic.setLoading(true);

                    if (getFocusedCamera() != null) {
                        if (mRemoteMusicPlaying) {
                            getFocusedCamera().stopPlayAlarmRing();
                        } else {
                            getFocusedCamera().startPlayAlarmRing();
                        }
                    }
                }
                break;
            case R.id.iv_player_up:
                switchLayout(mLaySensor, mLayContrl);
                break;
            case R.id.stbtn_audio:
                // onAudioControl returns the requested state, or false when there is no camera.
                // The icon, the flag and mOpenAudio all follow that result.
                boolean enable = onAudioControl(!this.mIsAudioEnabled);
                setAudioEnabled(enable);

                dbg.w("mIsAudioEnabled:" + mIsAudioEnabled);
                mOpenAudio = enable;
                break;
            case R.id.iv_player_down:
                switchLayout(mLayContrl, mLaySensor);
                break;
            case R.id.btn_player_contrl_more:
                // Stop recording before leaving the player
                stopRecording();

                Bundle args = new Bundle();
                args.putString("extra_p2p_uid", mP2PUid);
                // The uid travels in the bundle under "extra_p2p_uid" to the fragment chosen by
                // code 4.
                getBaseActivity().replaceFragment(4, args);
                break;
            case R.id.btn_player_contrl_event_list:
                getBaseActivity().replaceFragment(5, null);
                break;
        }
    }

    /**
     * Enables or disables the talk button and sets its icon to match. Disabling shows the single
     * off icon.
     */
    private void speakerEnabled(boolean enabled) {
        mBtnSpeaker.setEnabled(enabled);
        if (enabled) {
            mBtnSpeaker.setImageResource(R.drawable.speaker_on, R.drawable.speaker_off);
        } else {
        	mBtnSpeaker.setImageResource(R.drawable.speaker_off);
        }
    }

    /**
     * Recording through the VideoView's own toggle instead of mGosMediaPlayer. The flag is set
     * first, the file is created under "video" with a random name, and tick 0 sends the start
     * message.
     */
    private void startVideoReocrding2Version() {
        isVideoRecording = true;

        mBtnRecorder.setLoading(true);
        mSoundPool.play(soundRecord, 1, 1, 0, 0, 1);
        if ((mRecordHandler == null)) {
            mRecordHandler = new VideoRecordHandler(this);
        }

        // The mp4 is named from the activity's uid and touched on disk before the VideoView starts
        // writing to it.
        mRecordFileName = AndroidUtils.randomFileName(getBaseActivity().getP2PUid());
        String mp4Name = AndroidUtils.touch("video", mRecordFileName, "mp4").getAbsolutePath();

        mVideoView.clickToggleRecording(mp4Name);
        updateRecordingTime(0);
    }

    /**
     * Counterpart of startVideoReocrding2Version. A null path toggles the VideoView recording off,
     * and -1 sends the stop message.
     */
    private void stopVideoRecording2Version() {
        isVideoRecording = false;
        mBtnRecorder.setLoading(true);
        mSoundPool.play(soundRecord, 1, 1, 0, 0, 1);

        if (mVideoView != null) {
            mVideoView.clickToggleRecording(null);
        }
        updateRecordingTime(-1);
    }

    /**
     * Only records the listen state and swaps the icon; starting and stopping the stream is done
     * by onAudioControl, startAudio and stopAudio.
     */
    public void setAudioEnabled(boolean enable) {
        this.mIsAudioEnabled = enable;
        if (enable) {
            mBtnAudio.setImageResource(R.drawable.slt_audio_on, R.drawable.slt_audio_off);
        } else {
        	mBtnAudio.setImageResource(R.drawable.slt_audio_off);
        }
    }

    /**
     * Listen state saved at the press of the talk button; the release runnable turns listening
     * back on if it was set.
     */
    private boolean mCurIsOpenAudio;
    private boolean isTouching = false;
    private View rcChat_popup;
    private View voice_rcd_hint_anim_area;
    private View voice_rcd_hint_cancel_area;
    private View voice_rcd_hint_loading;
    private View voice_rcd_hint_tooshort;
    /**
     * Timestamp of the first recorded key frame, set in mp4SaveVideoFrame. Elapsed seconds are
     * measured from it, and -1 means none yet.
     */
    private int recordTimeStart = -1;


    /**
     * Flag set by mp4SaveVideoFrame when the first recorded key frame is written; saveMp4Snapshot
     * clears it.
     */
    private boolean isSnapshot;
    private boolean isMp4Snapshot;
    private boolean mOpenAudio;
    private final int mScreenWidth = -1, mScreenHeight = -1;
    private final boolean mDspDlgShowing = false;

    private StateButton mBtnCapture, mBtnRecorder, mBtnAudio, mBtnSpeaker;
    private ImageButton mBtnMore, mBtnEvent;
    private StateButton mBtnRemoteMusic;
    private View.OnClickListener mVideoViewListener;
    private int mButtonHeight;
    /**
     * Index into IpCamera.Quality.values(). Camera replies overwrite it: the all-parameter reply
     * copies video_quality, and a failed quality change flips it back.
     */
    private int mVideoQuality = 1; // 0 = HD, else = SD
    /**
     * The ratio used for HD. It starts at 1280x720 and setAllAbility may replace it from the
     * resolution flag.
     */
    private VideoRatio mHD = VideoRatio.VR_1280x720; // HW specified
    /**
     * True once an all-parameter reply has been handled since the last onPause. resetAbility
     * refuses to enable controls without it.
     */
    private final AtomicBoolean mIsGetAllParams = new AtomicBoolean(false);
    /**
     * Mirrors the camera's alarm-ring state from the 953 and 958 replies. The remote-music click
     * reads it to choose stop or start.
     */
    private boolean mRemoteMusicPlaying = false;
    private boolean mIsAudioEnabled = true;

    private TextView mTextMess;


    /**
     * Passes 1 or 0 to the native DSP control, but only while listening is enabled.
     */
    public void setAudioIncrease(boolean enabled) {
        if (mIsAudioEnabled) {
            DSP.nativeDspCtrl(enabled ? 1 : 0);
        }
    }

    /**
     * Shows v1 and hides v2, swapping the sensor and control panels.
     */
    private void switchLayout(View v1, View v2) {
        v1.setVisibility(View.VISIBLE);
        v2.setVisibility(View.GONE);
    }

    /**
     * Listening control. Without a focused camera it does nothing and reports false; otherwise it
     * starts or stops the audio pipeline and echoes the requested state.
     */
    @Override
    public boolean onAudioControl(boolean enabled) {
        if (getFocusedCamera() == null) {
            enabled = false;
        } else if (enabled) {
            startAudio();
        } else {
            stopAudio();
        }
        return enabled;
    }

    /**
     * Hides the reconnect button and shows loading before forcing a reconnect of mP2PUid. Progress
     * then arrives through the usual connection messages.
     */
    @Override
    public void reConnect() {
        if (mVideoView != null) {
            mVideoView.setReConnectBtnShow(false);
            mVideoView.setLoading(true);
        }

        AppLocal.forceReconnect(mP2PUid);
    }

    /**
     * Wheel directions 12 to 16 map to continuous left, right, up, down and stop PTZ commands; any
     * other value is ignored.
     */
    @Override
    public void onHandleMoved(int direction) {
        if (getFocusedCamera() != null) {
            switch (direction) {
                case 12:
                    getFocusedCamera().sendPtzCtrl(AVIOCTRLDEFs.ENUM_PTZCMD.AVIOCTRL_PTZ_KEEP_LEFT);
                    break;
                case 13:
                    getFocusedCamera().sendPtzCtrl(AVIOCTRLDEFs.ENUM_PTZCMD.AVIOCTRL_PTZ_KEEP_RIGHT);
                    break;
                case 14:
                    getFocusedCamera().sendPtzCtrl(AVIOCTRLDEFs.ENUM_PTZCMD.AVIOCTRL_PTZ_KEEP_UP);
                    break;
                case 15:
                    getFocusedCamera().sendPtzCtrl(AVIOCTRLDEFs.ENUM_PTZCMD.AVIOCTRL_PTZ_KEEP_DOWN);
                    break;
                case 16:
                    getFocusedCamera().sendPtzCtrl(AVIOCTRLDEFs.ENUM_PTZCMD.AVIOCTRL_PTZ_STOP);
                    break;
            }
        }
    }

    /**
     * arg1 selects the case. For the quality and PTZ cases arg2 and obj are filled in beforehand
     * by preSendUiThreadMediaEvent on the event thread.
     */
    @Override
    public void onHandleFragmentUiMessage(PlayerActivity activity, Message msg) {
        super.onHandleFragmentUiMessage(activity, msg);

        dbg.i("got-resp: " + msg.arg1, getFocusedCamera().p2pState);

        switch (msg.arg1) {
            // Case 10 turns listening off, both the stream and the flag, before showing the
            // timeout toast.
            case 10:
                stopAudio();
                setAudioEnabled(false);

                toast(R.string.request_timeout);
                break;

            case 20:
                // arg2 is copied from args[0] and used as an index into ENUM_PTZCMD.values().
                int ptz_code = msg.arg2;
                dbg.i("P2P_VIDEO_PTZ_MOVED", AVIOCTRLDEFs.ENUM_PTZCMD.values()[ptz_code]);
                toast("云台控制成功: " + AVIOCTRLDEFs.ENUM_PTZCMD.values()[ptz_code]);
                break;

            // On a resolution change the cached frames are dropped and decoding waits for the next
            // key frame. Without this, frames from the old stream would be mixed with the new one.
            case 18:
                mVideoView.setMediaState(R.string.resolutions_changed);
                notifyVideoStreamChanged();

                IpCamera.Quality quality = IpCamera.Quality.values()[msg.arg2];
                switch (quality) {
                    default:
                        dbg.i("P2P_VIDEO_QUALITY_CHANGED", quality);
                        toast(R.string.resolutions_changed);
                        break;
                }
                break;
            case 19:
                mVideoView.setMediaState(R.string.resolutions_unchanged);

                IpCamera.Quality quality2 = IpCamera.Quality.values()[msg.arg2];
                dbg.i("P2P_VIDEO_QUALITY_UNCHANGED", quality2);
                toast(R.string.resolutions_unchanged);
                break;

            // The stop message keeps its state text (holdMediaState) and loading on while every
            // stream is torn down.
            case 29:
                dbg.i("playing -> stop device state:" + getFocusedCamera().p2pState);
                mVideoView.holdMediaState(DeviceItemView.getStateRes(msg.arg1));

                if (mVideoView != null) {
                    mVideoView.setLoading(true);
                }
                stopAll();
                break;
            case 32769:
                mVideoView.setMediaState(DeviceItemView.getStateRes(msg.arg1));
                // No second start-play thread while one is still waiting for the connection.
                if (mStartPlayThread == null) {

                    mStartPlayThread = new Thread(mStartPlayRunnable);
                    mStartPlayThread.start();
                }
                // Listening is restarted on reconnect when the flag is on, without waiting for the
                // polling thread to start video.
                if (mIsAudioEnabled) {
                    startAudio();
                }
                if (mVideoView != null) {
                    mVideoView.setReConnectBtnShow(false);
                }
                break;

            // Loading gives way to the reconnect button, and all streams stop until reConnect is
            // pressed.
            case 33024:
                dbg.d("收到超时消息");
                if (mVideoView != null) {
                    mVideoView.setLoading(false);
                    mVideoView.setReConnectBtnShow(true);
                }
                stopAll();
                break;
            // Event 21 is rewritten to arg1 33040 in preSendUiThreadMediaEvent. Streams are
            // stopped first, then the polling thread waits for state 32769 before restarting
            // video.
            case 33040:
                stopAll();
                mVideoView.setMediaState(DeviceItemView.getStateRes(msg.arg1));
                if (mStartPlayThread == null) {
                    mStartPlayThread = new Thread(mStartPlayRunnable);
                    mStartPlayThread.start();
                }
                if (mIsAudioEnabled) {
                    startAudio();
                }
                break;

            case 849: // 设置报警音
                toast(R.string.send_done);
                break;
            case 21329:
                toast(R.string.send_fali);
                break;
            case 953: // 获取报警音
                AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingResp respGetAlarmRing = (AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingResp) msg.obj;
                updateUIFromGetAlarmRingResp(respGetAlarmRing);
                break;
            case 850: // 控制报警音(取消报警)
                AVIOCTRLDEFs.SMsgAVIoctrlSpeakerProcessResp respSpeakerCtrl = (AVIOCTRLDEFs.SMsgAVIoctrlSpeakerProcessResp) msg.obj;
                if (respSpeakerCtrl.reserved[0] == 0x01) {
                    // 置为0和1, 实际上 reserved 是判断状态, 0 停止 1 开启。
                }
                break;
            case 958:
                updateUIFromPlayAlarmRingResp((AVIOCTRLDEFs.SMsgAVIoctrlPlayAlarmRingResp) msg.obj);
                break;

            case 801:
                AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlResp respSetSmartCtrl = (AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlResp) msg.obj;
                updateUIFromStreamCtrlResp(respSetSmartCtrl);
                break;

            case 961:
                AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq respGetAllParam = (AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq) msg.obj;
                // Replies for a camera other than the focused one are ignored.
                if (respGetAllParam.device_id.equals(getFocusedCamera().p2pId)) {
                    updateUIFromDeviceAllParams(respGetAllParam);
                }
                break;

            case 970:
                AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp respAbility = (AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp) msg.obj;
                updateUIFromDevABIV0Resp(respAbility);
                break;

            case 1285:
                AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV2 abilityResp2 = (AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV2) msg.obj;
                updateUIFromDevABIV1Resp(abilityResp2);
                break;

            case 1287:
                AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV3 abilityResp3 = (AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV3) msg.obj;
                updateUIFromDevABIV2Resp(abilityResp3);
                break;

            case 966:
                updateUIFromSetDeviceAuthResp((AVIOCTRLDEFs.SMsgAVIoctrlSetDeviceAuthenticationInfoResp) msg.obj);
                break;

            case 968:
                updateUIFromGetDeviceAuthResp((AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAuthenticationInfoResp) msg.obj);
                break;
            case 1002:
                // temperature_type 0 shows degrees Celsius and any other value Fahrenheit, using
                // the value formatted by ignorePoint. A null reply leaves the text unchanged.
                AVIOCTRLDEFs.SMsgAVIoctrlGetTemperatureAlarmParamResp temperatureResp = (AVIOCTRLDEFs.SMsgAVIoctrlGetTemperatureAlarmParamResp) msg.obj;
                if (temperatureResp != null) {
                    String temperatureStr = null;
                    if (temperatureResp.temperature_type == 0) {
                        temperatureStr = TempMonitorActivityBase.ignorePoint(temperatureResp.curr_temperature_value) + "℃";
                    } else {
                        temperatureStr = TempMonitorActivityBase.ignorePoint(temperatureResp.curr_temperature_value) + "℉";
                    }
                    mRealTimeTempTx.setText(temperatureStr);

                }
                break;
        }
    }

    /**
     * Handles the reply to a quality change. On success (result 0), quality 0 selects mHD and
     * anything else 720x576, and the view ratio is updated. On failure mVideoQuality is flipped
     * back: a requested 1 becomes 0, and 0 becomes 1. Loading is cleared in both cases.
     */
    private void updateUIFromStreamCtrlResp(AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlResp respSetSmartCtrl) {
        VideoRatio changeRatio = mHD;
        boolean isSuccess = true;
        if (respSetSmartCtrl.result == 0) {// 0 == success
            switch (mVideoQuality) {
                case 0: // HD
                    changeRatio = mHD;
                    mVideoQuality = 0;
                    break;

                default: // SD
                    changeRatio = VideoRatio.VR_720x576;
                    mVideoQuality = 1;
                    break;
            }
            resetRatio(changeRatio);
        } else {
            mVideoQuality = mVideoQuality == 0 ? 1 : 0;
            toast(R.string.set_fail);
        }
        dbg.w("ratio quality", mVideoQuality, "set quality:" + (respSetSmartCtrl.result != 0 ? false : isSuccess));

        mVideoView.setLoading(false);
    }

    /**
     * Applies the all-parameter reply: marks parameters as received, adopts the camera's quality,
     * syncs the switch, and sets the ratio. It then applies known abilities or requests them.
     */
    private void updateUIFromDeviceAllParams(AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq respGetAllParam) {
        {
            mIsGetAllParams.compareAndSet(false, true);
            // device_property
            int video_mirror_mode = respGetAllParam.video_mirror_mode; // 是否镜像显示
            mVideoQuality = respGetAllParam.video_quality; // 是否为高清
            int mMotionDectectionSensitivity = respGetAllParam.motion_detect_sensitivity;
            //
            String mDevId = respGetAllParam.device_id; // Dev Id
            String mMacAddr = respGetAllParam.macaddr;
            String mSoftware = respGetAllParam.soft_ver;
            String mFirmware = respGetAllParam.firm_ver;
            String mModelNum = respGetAllParam.model_num;
            String mWifiSSID = respGetAllParam.wifi_ssid;

            int mVideoMode = respGetAllParam.video_mirror_mode; // 视频模式

            dbg.i("获取到当前设备参数:", "mVideoQuality=" + respGetAllParam.video_quality, "pir_detect=" + respGetAllParam.pir_detect_switch, "mVideoMode=" + mVideoMode, "mirror_mode=" + respGetAllParam.video_mirror_mode, "mMotionDectectionSensitivity=" + mMotionDectectionSensitivity, mDevId, mMacAddr, mSoftware, mFirmware, mModelNum, mWifiSSID);

            VideoRatio ratio = null;
            boolean isSD = false;
            // For example, video_quality 0 selects mHD with the switch unchecked, while 1 or any
            // other value selects 720x576 with it checked. This matches the checked-to-1 mapping
            // in onCheckedChanged.
            switch (mVideoQuality) {
                case 0:
                    ratio = mHD;
                    break;

                default:
                    ratio = VideoRatio.VR_720x576;
                    isSD = true;
                    break;

            }
            mSbtnVideoQuality.setChecked(isSD, false);
            dbg.w("ratio", ratio, mVideoQuality, "isSD", isSD);
            resetRatio(ratio);

            // If abilities are not known yet, the request's reply comes back as 970, 1285 or 1287.
            // Each of those stores the set and calls resetAbility.
            if (getFocusedCamera().getCameraAbilities() != null) {
                resetAbility();
            } else {
                getFocusedCamera().getDeviceAbility();
            }
        }
    }

    /**
     * The three ability handlers differ only in the reply type. Each ignores replies for another
     * uid, stores the parsed set on the camera and as JSON in the database under mP2PUid, then
     * re-applies the controls.
     */
    private void updateUIFromDevABIV0Resp(AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp respAbility) {
        dbg.i("### 设备能力集0: IOTYPE_USER_IPCAM_GET_DEVICE_ABILITY_RESP");
        if (getFocusedCamera().p2pId.equals(respAbility.uid)) {
            DeviceAbilityInfoV3 info = new DeviceAbilityInfoV3(respAbility);
            getFocusedCamera().setCameraAbilities(info);

            mDbHelper.setDeviceAbility(mP2PUid, getFocusedCamera().getCameraAbilities().getJsonString());
            resetAbility();
        }
    }

    private void updateUIFromDevABIV1Resp(AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV2 abilityResp2) {
        dbg.i("### 设备能力集2: IOTYPE_USER_IPCAM_GET_DEVICE_ABILITY1_RESP");
        if (getFocusedCamera().p2pId.equals(abilityResp2.uid)) {
            DeviceAbilityInfoV3 info = new DeviceAbilityInfoV3(abilityResp2);
            getFocusedCamera().setCameraAbilities(info);

            mDbHelper.setDeviceAbility(mP2PUid, getFocusedCamera()
                    .getCameraAbilities().getJsonString());

            resetAbility();
        }
    }

    private void updateUIFromDevABIV2Resp(AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV3 abilityResp3) {
        dbg.i("### 设备能力集3: IOTYPE_USER_IPCAM_GET_DEVICE_ABILITY2_RESP");
        if (getFocusedCamera().p2pId.equals(abilityResp3.uid)) {
            DeviceAbilityInfoV3 info = new DeviceAbilityInfoV3(
                    abilityResp3);
            getFocusedCamera().setCameraAbilities(info);

            mDbHelper.setDeviceAbility(mP2PUid, getFocusedCamera()
                    .getCameraAbilities().getJsonString());
            resetAbility();
        }
    }

    /**
     * Only logs the user name parsed from the reply; no UI changes.
     */
    private void updateUIFromGetDeviceAuthResp(AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAuthenticationInfoResp respGetDeviceAuthenticationInfo) {
        dbg.i("DEVICE_AUTHENTICATION", StringUtils.parseCString(respGetDeviceAuthenticationInfo.user_name));
    }

    /**
     * Logs whether result 0 (success) was returned; nothing else changes.
     */
    private void updateUIFromSetDeviceAuthResp(AVIOCTRLDEFs.SMsgAVIoctrlSetDeviceAuthenticationInfoResp resp) {
        int res = resp.result;
        dbg.i("DEVICE_AUTHENTICATION", res == 0 ? "修改成功" : "修改失败");
        if (res == 0) { // 修改摄像头数据
            dbg.i("DEVICE_AUTHENTICATION", "修改camera数据");
        }
    }

    /**
     * Result 0 with reserved[0] equal to 1 means playing, and 0 means stopped. A non-zero result
     * leaves the state unchanged. Loading is cleared either way.
     */
    private void updateUIFromPlayAlarmRingResp(AVIOCTRLDEFs.SMsgAVIoctrlPlayAlarmRingResp respPlayAlarmRing) {

        boolean playing = false;
        dbg.i("respPlayAlarmRing.result=" + respPlayAlarmRing.result, "mRemoteMusicPlaying:" + respPlayAlarmRing.reserved[0],
                respPlayAlarmRing.reserved[1], respPlayAlarmRing.reserved[2], respPlayAlarmRing.reserved[3]);
        if (respPlayAlarmRing.result == 0) {
            if (respPlayAlarmRing.reserved[0] == 0x01) {// 置为0和1, 实际上 reserved 是判断状态, 0
                // 停止 1 开启。
                playing = true;
            }
            updateAlarmRingState(playing);
        }
        mBtnRemoteMusic.setLoading(false);
    }

    /**
     * The alarm-ring query reply sets the playing state from reserved[0] alone, without checking a
     * result field.
     */
    private void updateUIFromGetAlarmRingResp(AVIOCTRLDEFs.SMsgAVIoctrlGetAlarmRingResp respGetAlarmRing) {
        dbg.i("铃音索引/报警铃声编号: 默认 0;自定义 1;大海铃声 2;下雨 3;自然 4: alarm_ring_no=" + respGetAlarmRing.alarm_ring_no, respGetAlarmRing.reserved[0]);
        mBtnRemoteMusic.setLoading(false);
        updateAlarmRingState(respGetAlarmRing.reserved[0] == 0x01);
    }

    /**
     * Stores the state read by the remote-music click and swaps the button's normal icon.
     */
    private void updateAlarmRingState(boolean alarmRingPlaying) {
        this.mRemoteMusicPlaying = alarmRingPlaying;
        if (mRemoteMusicPlaying) {
            mBtnRemoteMusic.setImageResource(R.drawable.slt_playalarmmusic_hl, R.drawable.playalarmmusic_hl);
        } else {
            mBtnRemoteMusic.setImageResource(R.drawable.slt_playalarmmusic, R.drawable.playalarmmusic_hl);
        }
    }

    @Override
    public void onP2PMediaEvent(String uid, int eventType, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp,
            Object... args) {
        super.onP2PMediaEvent(uid, eventType, resp, args);
    }

    /**
     * Event codes 3 and 23 trigger a reconnect when the camera is not connected and return without
     * forwarding, so no UI message results. Codes 18 to 20 copy an Integer args[0] into arg2, and
     * 21 is rewritten to arg1 33040. Every forwarded message carries resp in obj.
     */
    @Override
    // 回调在其他线程中执行
    protected void preSendUiThreadMediaEvent(Message msg, String uid, int eventType,
            AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp, Object... args) {
        switch (eventType) {
            case 3:
            case 23:
                // connection always failed -> try to reconnect
                if (getFocusedCamera() != null && !getFocusedCamera().isConnected()) {
                    getFocusedCamera().connect();
                }

                dbg.w("uid: " + uid, "onP2PMediaEvent: restart ");
                return;
            case 18:
            case 19:
            case 20:
                msg.arg2 = ((Integer) args[0]);
                break;
            case 21:
                // The connection has closed.
                msg.arg1 = 33040;
                break;
        }

        msg.obj = resp;

        super.preSendUiThreadMediaEvent(msg, uid, eventType, resp, args);
    }

    /**
     * Swipe directions 0 to 3 map to down, up, right and left PTZ commands; other values send
     * nothing.
     */
    @Override
    public void onTranslationRequest(int direction) {
        if (getFocusedCamera() != null) {
            switch (direction) {
                case 0:
                    getFocusedCamera().sendPtzCtrl(IpCamera.Ptz.down);
                    break;
                case 1:
                    getFocusedCamera().sendPtzCtrl(IpCamera.Ptz.up);
                    break;
                case 2:
                    getFocusedCamera().sendPtzCtrl(IpCamera.Ptz.right);
                    break;
                case 3:
                    getFocusedCamera().sendPtzCtrl(IpCamera.Ptz.left);
                    break;
            }
        }
    }

    /**
     * Only stores the listener in mVideoViewListener.
     */
    protected void setOnClickListener(View.OnClickListener listener) {
        this.mVideoViewListener = listener;
    }

    protected void resetRatio(VideoRatio ratio) {
        if (mVideoView != null) {
            mVideoView.setVideoRatio(ratio);
        }
    }

    /**
     * The order matters. The key-frame wait and an empty frame list are set up, and any old player
     * thread is interrupted and replaced, before the camera is asked to start video. The first
     * frames therefore meet a fresh state.
     */
    protected void startVideo() {
        dbg.i("start video");
        mVideoPlaying = true;
        isIFrameNeeded = true;
        if (mVFrameList == null) {
            mVFrameList = new AVFrameLinkedList<AVFrame>(MAX_VIDEO_CACHED_FRAME_COUNT);
        } else {
            mVFrameList.clear();
        }

        if (mVideoThread != null)
            mVideoThread.interrupt();
        mVideoThread = new Thread(new VideoPlayer(this), "zaldefen-media-v");
        mVideoThread.start();

        if (getFocusedCamera() != null) {
            getFocusedCamera().startVideo();
        }
    }

    /**
     * Writes frames to mMp4Box only from the first key frame on, and reports elapsed whole
     * seconds. For example, with a start at 5000 and a frame at 12500, (12500 - 5000) / 1000 = 7.
     * A result of 0 is not sent, because 0 is the start code in handleRecordingMessage.
     */
    private void mp4SaveVideoFrame(AVFrame avFrame) {
        if (mMp4Box != null) {
            if (gotFirstRecordIframe) {
                mMp4Box.writeVideoFrame(avFrame.frmData, avFrame.isKeyFrame(), avFrame.timestamp,
                        avFrame.timestamp, avFrame.frmNo);
            } else { // Key frame.
                if (avFrame.isKeyFrame()) {
                    gotFirstRecordIframe = true;
                    recordTimeStart = avFrame.timestamp;
                    dbg.w("video-rec: real start....ts=" + recordTimeStart);
                    mMp4Box.writeVideoFrame(avFrame.frmData, true, avFrame.timestamp, avFrame.timestamp, avFrame.frmNo);
                    isMp4Snapshot = true;
                } else {
                    dbg.i("waiting for first key frame...", avFrame.timestamp, avFrame.camIndex, avFrame.frmNo);
                    return;
                }
            }

            int seconds = (avFrame.timestamp - recordTimeStart) / 1000;
            dbg.i("video-rec: avFrame.ts=" + avFrame.timestamp, "start.ts=" + recordTimeStart, seconds);
            if (seconds != 0) {
                updateRecordingTime(seconds);
            }
        } else {
            dbg.e("mp4box null!!!");
        }
    }

    /**
     * Passes the frame data, its timestamp twice and the frame number to mMp4Box when one exists.
     */
    @Deprecated
    private void mp4SaveAudioFrame(AVFrame avFrame) {
        if (mMp4Box != null) {
            mMp4Box.writeAudioFrame(avFrame.frmData, avFrame.timestamp, avFrame.timestamp, avFrame.frmNo);
        }
    }

    /**
     * The shutter sound plays and the capture button stays disabled until onTakePhotoDone
     * re-enables it after 500 ms or onTakePhotoFailed does so at once.
     */
    protected void snapshot() {
        File snapshot = AndroidUtils.touchWithTs("snapshot", getBaseActivity().getP2PUid(), "jpg");
        String snapshotPath = snapshot.getAbsolutePath();

        mSoundPool.play(soundCamShot, 1, 1, 0, 0, 1);

        mVideoView.takePhoto(snapshotPath);
        mBtnCapture.setEnabled(false);
    }

    /**
     * Saves a decoded frame as a timestamped jpg itself instead of going through
     * VideoView.takePhoto. The UI part, with a shortened path and the snapshot animation, is
     * handed to send.
     */
    @Deprecated
    private void saveSnapshot(VoutFrame frame) {
        isSnapshot = false;
        mSoundPool.play(soundCamShot, 1, 1, 0, 0, 1);
        try {
            final File snapshot = AndroidUtils.touchWithTs("snapshot", getBaseActivity().getP2PUid(), "jpg");
            final String snapshotPath = snapshot.getAbsolutePath();
            AndroidUtils.storeVideoFrame(getContext(), frame, snapshot);
            dbg.i("快照已保存...." + snapshot.getPath());

            String path = formatString(R.string.snapshot_saved, snapshot.getPath()).replace("/storage/emulated/0", "/sdcard");
            path.replace(getBaseActivity().getP2PUid(), "...");
            send(new Runnable() {
                @Override
                public void run() {
                    // Snapshot file ...
                    String path = formatString(R.string.snapshot_saved, snapshot.getPath()).replace("/storage/emulated/0", "/sdcard");
                    path = path.replace(getBaseActivity().getP2PUid(), "...");
                    mVideoView.setMediaState(path);
                    mBtnCapture.setLoading(false);
                    mVideoView.animateSnapshot(snapshotPath);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dbg.e("err: " + e);
        }
    }

    /**
     * Stores a frame as the jpg thumbnail named after the current recording and clears
     * isMp4Snapshot. Errors are only logged.
     */
    @Deprecated
    private void saveMp4Snapshot(VoutFrame frame) {
        isMp4Snapshot = false;
        try {
            File vthumbFile = AndroidUtils.touch("video-thumb", mRecordFileName, "jpg");
            AndroidUtils.storeVideoFrame(getContext(), frame, vthumbFile);
            dbg.i("视频缩略图已保存...." + vthumbFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            dbg.e("err: " + e);
        }
    }

    /**
     * The camera is told to stop before the player thread is interrupted. Both flags are reset so
     * the next startVideo waits for a key frame.
     */
    protected void stopVideo() {
        dbg.i("stop video");
        if (this.getFocusedCamera() != null) {
            getFocusedCamera().stopVideo();
        }
        if (mVideoThread != null) mVideoThread.interrupt();

        isIFrameNeeded = true; // Need I-Frame later.
        mVideoPlaying = false;
        mVideoThread = null;
    }

    /**
     * The START message is queued first, so the camera is asked for audio on the receive thread
     * before any frame arrives. The player thread is then started separately.
     */
    public void startAudio() {
        dbg.i("start audio");
        if (!this.mIsAudioEnabled) {
            this.mIsAudioEnabled = true;
        }

        // mAudioRecving must be set before frames arrive, because onNewAudioFrame drops every
        // frame while it is false. Each call creates a fresh receive thread and handler and does
        // not stop earlier ones; only a stop still pending from stopAudio is run at once here.
        if (mAudioHandler != null && mAudioHandler.hasMessages(MSG_AUDIO_STOP)) {
            mAudioHandler.removeMessages(MSG_AUDIO_STOP);
            handleAudioMessage(Message.obtain(mAudioHandler, MSG_AUDIO_STOP));
        }
        // Set before the new thread exists, so frames that arrive while the handler is being built
        // are the only ones dropped.
        mAudioRecving = true;
        // audio thread + player thread
        mAudioRecvThread = new HandlerThread("zaldefen-media-a");
        mAudioRecvThread.start();
        mAudioHandler = new AudioHandler(this, mAudioRecvThread.getLooper());

        // Start recving audio stream
        mAudioHandler.sendEmptyMessage(MSG_AUDIO_START);

        startAudioPlayer();// 启动音频播放
    }

    /**
     * A new player thread is started on every call. mIsAudioPlaying is set before it runs, so
     * handleAudioMessage does not start a second one while the first is setting up.
     */
    private void startAudioPlayer() {
        dbg.i("...");
        mIsAudioPlaying = true;
        mAudioPlayThread = new Thread(audioThread);
        mAudioPlayThread.start();
    }

    public boolean isOpenAudio() {
        return mOpenAudio;
    }

    // Plays the AAC stream written into mAudioStream
    private final Runnable audioThread = new Runnable() {
        // Each run creates a new pipe and AACPlayer and publishes the pipe's write end in
        // mAudioStream. Frames written later go to the newest pipe, and the player decodes from
        // its read end.
        @Override
        public void run() {
            dbg.i("...");
            mAudioStream = new PipedOutputStream();
            PipedInputStream pipeIn = new PipedInputStream();
            try {
                // If connecting fails, writes to mAudioStream throw IOException, which
                // handleAudioMessage ignores, so frames are lost.
                pipeIn.connect(mAudioStream);
            } catch (IOException e) {
                e.printStackTrace();
                dbg.e(e);
            }

            // Re-configure audio player ...
            int audioBufferCapacityMs = 92;
            // 92 ms of PCM buffering and 384 ms of decode buffering are passed to the player.
            int decodeBufferCapacityMs = 384;
            mAudioPlayer = new AACPlayer(audioBufferCapacityMs, decodeBufferCapacityMs, new AACPlayerCallback() {

                @Override
                public void playerStopped(int perf) {
                    dbg.e("called");
                    mIsAudioPlaying = false;
                }

                @Override
                public void playerStarted() {
                    mIsAudioPlaying = true;
                }

                @Override
                public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {

                }

                @Override
                public void playerMetadata(String key, String value) {
                    dbg.e("called");
                }

                @Override
                public void playerInterrupted() {
                    dbg.e("called");
                    mIsAudioPlaying = false;
                }

                @Override
                public void playerException(Throwable t) {
                    dbg.e("called");
                    mIsAudioPlaying = false;
                }

                @Override
                public void playerAudioTrackCreated(AudioTrack audioTrack) {
                    dbg.e("called");
                }
            });

            // Start play:
            try {
                // An exception from play marks the player stopped, so the next AAC frame makes
                // handleAudioMessage start a new player (unless recording).
                mAudioPlayer.play(pipeIn);
                dbg.i("====>");
                mIsAudioPlaying = true;
            } catch (Exception e) {
                dbg.e(e);
                e.printStackTrace();
                mIsAudioPlaying = false;
            }
        }
    };

    /**
     * Safe to call when audio never started. With a null handler it does nothing, so the audio
     * flags keep their current values.
     */
    protected void stopAudio() {
        dbg.i("stop audio");
        if (mAudioHandler != null) {
            // Pending frame messages are dropped first. The stop message is then delayed by 100 ms
            // so it runs on the audio thread after anything already executing there, unless
            // startAudio comes first and runs it at once.
            mAudioHandler.removeCallbacksAndMessages(null);
            mAudioHandler.sendEmptyMessageDelayed(MSG_AUDIO_STOP, 100);
        }
    }

    /**
     * Every frame goes to the recorder (while recording) and to the view; the key-frame gate below
     * only controls resetting mVFrameList.
     */
    @Override
    public void onNewVideoFrame(String uid, final AVFrame vframe) {
        // fps is updated before recording, so the header built for this frame uses the newest
        // estimate.
        countFps(vframe);

        // 取出数据写入gosmediaplayer
        if (mVideoView != null) {
            if (isVideoRecording)
                putRecordDataToGosMediaPlayer(vframe, true);
            mVideoView.pushBuffer(uid, vframe);

            // Loading and the reconnect button are hidden on every frame through send.
            send(new Runnable() {
                @Override
                public void run() {
                    if (mVideoView != null) {
                        mVideoView.setLoading(false);
                        mVideoView.setReConnectBtnShow(false);
                    }
                }
            });
        }

        // Until a key frame arrives after a start, stream change or loss, only the flag and the
        // cached list wait. On the key frame the list is cleared so that cached decoding starts
        // there.
        if (isIFrameNeeded) {
            if (!vframe.isKeyFrame()) {
                dbg.w("wait for first H264 I-Frame");
                return;
            } else {
                isIFrameNeeded = false;
            }

            send(new Runnable() {
                @Override
                public void run() {
                    if (mVideoView != null) {
                        mVideoView.setLoading(false);
                        mVideoView.setReConnectBtnShow(false);
                    }
                }
            });
            // 清空视频帧队列
            if (mVFrameList == null) {
                mVFrameList = new AVFrameLinkedList<AVFrame>(MAX_VIDEO_CACHED_FRAME_COUNT);
            } else {
                mVFrameList.clear();
            }
            dbg.i("video first iframe ready");
        }

        // A lost frame makes the cached path wait for the next key frame; the frame itself was
        // already pushed to the view above.
        if (vframe.lost) {
            isIFrameNeeded = true;
            send(new Runnable() {
                @Override
                public void run() {
                    if (mVideoView != null) {
                        mVideoView.setLoading(false);
                        mVideoView.setReConnectBtnShow(false);
                    }
                }
            });
            dbg.i("one video frame lost !!!");
        }
    }

    /**
     * Called from the video frame callback and from handleAudioMessage on the audio thread. The
     * class-wide lock keeps the header build and putFrame calls of the two from overlapping.
     */
    private void putRecordDataToGosMediaPlayer(AVFrame vframe, boolean isVideo) {
        synchronized (MediaPlayerFragment.class) {
            if (mGosMediaPlayer != null) {
                // Each frame is prefixed with a header built from the current fps and the video or
                // audio flag. The buffer is passed to the recorder.
                byte[] frameHeader = AVIOCTRLDEFs.RecoderVideoFrameHeader.parse(vframe, mCurFps, isVideo);
                // The buffer is the header followed by the payload. For example, an h-byte header
                // and a 1000-byte frame give h + 1000 bytes, and that full length is passed to
                // putFrame.
                byte[] contentWithHeaderBuf = new byte[vframe.frmData.length + frameHeader.length];
                System.arraycopy(frameHeader, 0, contentWithHeaderBuf, 0, frameHeader.length);
                System.arraycopy(vframe.frmData, 0, contentWithHeaderBuf, frameHeader.length, vframe.frmData.length);
                mGosMediaPlayer.putFrame(contentWithHeaderBuf, contentWithHeaderBuf.length);
            }
        }
    }

    /**
     * Reference frame for estimating fps when frames carry none. It is assigned only once, so each
     * later estimate spans from this first frame.
     */
    private AVFrame mLastAvFrame;

    private void countFps(AVFrame vframe) {
        // frame per second

        if (vframe.fps != 0) {
            // A frame that states its fps wins, and no estimate is made.
            mCurFps = vframe.fps;
        } else {
            if (mLastAvFrame == null) mLastAvFrame = vframe;
            else {
                final int timeStamp = vframe.timestamp - mLastAvFrame.timestamp;
                final int frameNoDis = vframe.frmNo - mLastAvFrame.frmNo;

                // For example, 10000 ms across 250 frames gives 40 ms per frame, so 1000 / 40 = 25
                // fps. A positive gap, a nonzero frame step and a per-frame gap of at least 1 ms
                // avoid division by zero.
                if (timeStamp > 0 && frameNoDis != 0) {
                    final int everyTimeStamp = timeStamp / frameNoDis;
                    // The first valid per-frame gap is stored and sets fps only if none was known.
                    // After that fps changes only when a new gap differs from the stored one. For
                    // example, a first gap of 40 gives 25 fps, and a later gap of 50 sets 20.
                    if (mCurFrameTimeDis == 0) {
                        mCurFrameTimeDis = everyTimeStamp;
                        if (mCurFps == 0 && everyTimeStamp != 0) mCurFps = 1000 / everyTimeStamp;
                    } else {
                        if (everyTimeStamp != 0 && mCurFrameTimeDis != everyTimeStamp) {
                            mCurFps = 1000 / everyTimeStamp;

                        }
                    }
                }
            }
        }
    }

    /**
     * Expects startVideo to have created mVFrameList. It is called from the quality-changed case.
     */
    protected void notifyVideoStreamChanged() {
        // 清空缓冲帧队列（客户端缓冲）
        mVFrameList.clear();

        // 是否需要关键帧才能解码
        isIFrameNeeded = true;
    }

    @Override
    public void onNewAudioFrame(String uid, AVFrame audioFrame) {
        // Frames are forwarded to the audio thread only while receiving and with a live handler;
        // otherwise they are dropped and only the state is logged.
        if (mAudioRecving && audioFrame != null && mAudioHandler != null) {
            Message.obtain(mAudioHandler, MSG_AUDIO_FRAME_READY, audioFrame).sendToTarget();
        } else {
            dbg.i("mAudioRecving=" + mAudioRecving, "audioFrame=" + (audioFrame == null ? "NULL" : "OK"), "mAudioHandler=" + (mAudioHandler == null ? "NULL" : "OK"));
        }
    }

    /**
     * Returning true on down is required for the detector to go on and report onSingleTapUp.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Reports the tap as consumed only when its x and y fall strictly inside the rectangle formed
     * by the VideoView's reported location and size; taps on the border or outside return false.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Intercept on the VideoView-extended area:
        if (mVideoView != null) {
            int[] location = new int[2];
            mVideoView.getVideoViewLocationOnScreen(location);
            if (e.getX() > location[0] && e.getX() < location[0] + mVideoView.getVideoViewWidth() && e.getY() > location[1] && e.getY() < location[1] + mVideoView.getVideoViewHeight()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Debug dump to FILE_VIDEO_SAVED that starts at the first key frame. Once the byte count
     * passes the limit the file is closed, and it is not reopened, because mFirstIFrameSaved stays
     * true.
     */
    protected void saveVideoFrames(AVFrame frame) {
        try {
            if (frame.isKeyFrame() && !mFirstIFrameSaved) {// 此帧是第一个关键帧
                mFirstIFrameSaved = true;
                if (mVideoOut == null) {
                    mVideoOut = new FileOutputStream(new File(FILE_VIDEO_SAVED));
                }
                mVideoFileClosed = false;
            }

            if (mFirstIFrameSaved && !mVideoFileClosed) {
                int frameSize = frame.frmData.length;
                byte iframeFlag = (byte) (frame.isKeyFrame() ? 0x1 : 0x0);// 关键帧标识 -->0x01
                // The header holds the key flag in the top byte and the size in the low 24 bits,
                // written big-endian before the frame. For example, a 5000-byte key frame gives
                // 0x01001388.
                int header = (iframeFlag << 24) | frameSize;// 高8位为关键帧标识, 低24位为帧大小
                mVideoOut.write(Packet.intToByteArray_Big(header));
                mVideoOut.write(frame.frmData);
                mVideoOut.flush();
                mVideoBytesCount += frameSize;
                if (mVideoBytesCount > MAX_VIDEO_FILE_SIZE) {
                    mVideoOut.close();
                    mVideoFileClosed = true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            dbg.e(e);
        } catch (IOException e) {
            e.printStackTrace();
            dbg.e(e);
        }
    }

    /**
     * Raw AAC frames are appended with no header. The limit is checked before each write: with
     * 10485000 bytes counted, a 2000-byte frame is still written, and the next call closes the
     * file.
     */
    protected void saveAudioFrames(AVFrame audioFrame) {
        try {
            // The stream is opened only while mAudioOut is null. A closed stream stays assigned,
            // so the dump is not restarted.
            if (mAudioOut == null) {
                mAudioOut = new FileOutputStream(new File(FILE_AUDIO_SAVED));
                mAudioFileClosed = false;
            }
            int frameSize = audioFrame.frmData.length;

            if (mAudioBytesCount < MAX_AUDIO_FILE_SIZE) {
                mAudioOut.write(audioFrame.frmData);// 将帧数据输出到文件
                mAudioOut.flush();
                mAudioBytesCount += frameSize;
            } else {
                if (!mAudioFileClosed) {
                    mAudioOut.close();
                    mAudioFileClosed = true;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            dbg.e(e);
        } catch (IOException e) {
            e.printStackTrace();
            dbg.e(e);
        }
    }

    private FileOutputStream mVideoOut;
    private FileOutputStream mAudioOut;

    /**
     * Messages arrive through mAudioHandler on the receive thread's looper. startAudio also calls
     * this directly for a pending STOP, on its own thread.
     */
    public void handleAudioMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUDIO_START:
                if (getFocusedCamera() != null) {
                    getFocusedCamera().startAudio();
                }
                break;
            case MSG_AUDIO_FRAME_READY: {
                AVFrame avFrame = (AVFrame) msg.obj;
                // Frames in any codec other than AAC are skipped.
                if (!avFrame.isAACCodec()) {
                    break;
                }

                // A stopped player is restarted on the next frame, except while recording, when
                // audio goes to the recorder and no player is needed.
                if (!mIsAudioPlaying && !isVideoRecording) {// 如果音频播放线程已经停止且没有在录像
                    startAudioPlayer();
                }

                // While recording, audio goes to the recorder instead of the speaker. A write that
                // fails, such as on a broken pipe, drops the frame silently.
                if (mAudioStream != null) {
                    if (isVideoRecording) {// 正在录像时把音频帧交给GosMediaPlayer
                        putRecordDataToGosMediaPlayer(avFrame, false);
                    } else {
                        try {
                            mAudioStream.write(avFrame.frmData);
                        } catch (IOException e) {
                        }
                    }
                }
                break;
            }

            // The camera is told to stop sending before the player and threads are released. The
            // handler and thread references are cleared so that startAudio builds a fresh set.
            case MSG_AUDIO_STOP:
                if (getFocusedCamera() != null) {
                    getFocusedCamera().stopAudio();
                }

                if (mAudioPlayer != null) {
                    mAudioPlayer.stop();
                    mAudioPlayer = null;
                }

                // quit ends the receive thread's looper. Dropping the references here lets a new
                // startAudio create a fresh pair of threads.
                if (mAudioRecvThread != null)
                    mAudioRecvThread.quit();
                if (mAudioPlayThread != null)
                    mAudioPlayThread.interrupt();
                if (mAudioHandler != null)
                    mAudioHandler.release();

                mAudioHandler = null;
                mAudioRecvThread = null;
                mAudioPlayThread = null;

                mAudioRecving = false;
                mIsAudioPlaying = false;

                break;
        }
    }

    @Deprecated
    protected boolean isVideoRecording() {
        return isVideoRecording;
    }

    /**
     * The value is sent as the message's what code: -1 stops, 0 starts, and other values are
     * elapsed time for the OSD. With no record handler the update is dropped.
     */
    private void updateRecordingTime(int timestamp) {
        dbg.i("video-record: ts=" + timestamp);
        if (mRecordHandler != null) {
            mRecordHandler.sendEmptyMessage(timestamp);
        }
    }

    /**
     * Handles the recording notifications sent by updateRecordingTime, dispatched on the what
     * code.
     */
    public void handleRecordingMessage(Message msg) {
        int timestamp = msg.what;
        // On stop, the handler is discarded after clearing its queue, so later ticks from the
        // recorder are ignored until the next start creates a new one.
        if (timestamp == -1) {// stop
            mVideoView.resetOsd(false);

            String content = formatString(R.string.recording_saved, mRecordFileName);
            toast(content);

            if (mRecordHandler != null) {
                mRecordHandler.removeCallbacksAndMessages(null);
                mRecordHandler.clear();
                mRecordHandler = null;
            }
            mBtnRecorder.setLoading(false);
            mBtnRecorder.setImageResource(R.drawable.slt_videorecording, R.drawable.videorecording_on);
        } else if (timestamp == 0) { // start
            mBtnRecorder.setLoading(false);
            mBtnRecorder.setImageResource(R.drawable.slt_videorecording_hl, R.drawable.videorecording_on);
            mVideoView.resetOsd(true);
            toast(R.string.recording_start);
        } else { // timestamp
            // Tick values go to the OSD; if updateOsd returns false the recording is stopped.
            if (!mVideoView.updateOsd(timestamp)) {
                stopVideoRecording();
            }
        }
    }

    /**
     * Records through mGosMediaPlayer, creating it on first use. A second start while recording
     * only refreshes the button. Audio is started so that AAC frames are diverted into the
     * recorder along with video.
     */
    protected void startVideoRecording() {
        if (mGosMediaPlayer == null) {
            mGosMediaPlayer = new GosMediaPlayer();
        }
        dbg.i("check start video recording: " + isVideoRecording);

        if (isVideoRecording) {
            // on recording:
            dbg.i("video-recording...");
            mBtnRecorder.setLoading(false);

            mBtnRecorder.setImageResource(R.drawable.slt_videorecording_hl, R.drawable.videorecording_on);
            return;
        }
        // 开启音频录像
        startAudio();
        mBtnRecorder.setLoading(true);
        mSoundPool.play(soundRecord, 1, 1, 0, 0, 1);
        { // start recording
            // The flag is set before the recorder is configured, so frames that arrive meanwhile
            // are passed to putFrame while it is set up.
            gotFirstRecordIframe = false;
            isVideoRecording = true;
            if (mRecordHandler == null) {
                mRecordHandler = new VideoRecordHandler(this);
            }

            mGosMediaPlayer.getPort();

            // The record cache gets 10 and 100 * 1024 = 102400 as its size arguments.
            mGosMediaPlayer.setBufferSize(BufferCacheType.RecordCache, 10, 100 * 1024);

            // Recorder progress comes back as a tick through updateRecordingTime, after truncating
            // the long value to int.
            mGosMediaPlayer.setOnRecCallBack(new AvPlayerCodec.OnRecCallBack() {
                @Override
                public void recCallBack(RecEventType recEventType, long l, long l1) {
                    updateRecordingTime((int) l);
                }
            });

            // The recording takes the VideoView's current size and the fps last derived by
            // countFps, which is 0 if no frame has been seen.
            mGosMediaPlayer.setRecordParam(mVideoView.getVideoViewWidth(), mVideoView.getVideoViewHeight(), mCurFps);

            mRecordFileName = AndroidUtils.randomFileName(getBaseActivity().getP2PUid());
            mRecmp4Name = AndroidUtils.touch("video", mRecordFileName, "mp4").getAbsolutePath();
            mGosMediaPlayer.startRecord(mRecmp4Name, 100);

            updateRecordingTime(0);
        }
    }

    /**
     * Shows the start toast and tells the focused camera to start talk, if there is one.
     */
    protected void startSpeaker() {
        toast(R.string.speaker_start);

        if (getFocusedCamera() != null) {
            getFocusedCamera().startSpeaker();
        }
    }

    /**
     * silent skips the sound and toast, as stopAll does.
     */
    protected void stopSpeaker(boolean silent) {
        if (!silent) {
        	mSoundPool.play(soundRecord, 1, 1, 0, 0, 1);
            toast(R.string.speaker_stop);
        }

        if (getFocusedCamera() != null) {
            getFocusedCamera().stopSpeaker();
        }
    }

    /**
     * False when there is no focused camera; otherwise the camera's own talk state.
     */
    protected boolean isSpeaking() {
        return (getFocusedCamera() != null && getFocusedCamera().isSpeaking());
    }

    /**
     * The flag is cleared first so frame callbacks stop feeding the recorder before stopRecord.
     * The stop notice is sent, audio is stopped, and the finished file is scanned into the media
     * store.
     */
    @Deprecated
    protected void stopVideoRecording() {
        dbg.i("check stop video recording: " + isVideoRecording);

        if (!this.isVideoRecording) {
            dbg.i("video-not recoring.");
        } else {
            mBtnRecorder.setLoading(true);
            mSoundPool.play(soundRecord, 1, 1, 0, 0, 1);

            isVideoRecording = false;
            gotFirstRecordIframe = false;
            updateRecordingTime(-1); // stop notification
            stopAudio();// 音频录像结束
            if (mGosMediaPlayer != null) {
                mGosMediaPlayer.stopRecord();
                mGosMediaPlayer.releasePort();
            }
            if (!TextUtils.isEmpty(mRecmp4Name)) {
                FileUtils.scanFile(getBaseActivity(), mRecmp4Name);
            }
        }
    }

    /**
     * Voice-call volume saved by openSpeaker and restored by closeSpeaker.
     */
    private int mSpeakerVolume;


    /**
     * Switches audio to in-call mode, saves the current voice-call volume, and turns the
     * speakerphone on if it is off. Any exception is only printed.
     */
    public void openSpeaker() {
        try {

            AudioManager audioManager = (AudioManager) getContext().getSystemService(android.content.Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            mSpeakerVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            if (!audioManager.isSpeakerphoneOn()) {
                dbg.d("audioManager.isSpeakerphoneOn():"+audioManager.isSpeakerphoneOn());
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The volume is restored only when the speakerphone was on, so a close without a matching open
     * changes nothing.
     */
    public void closeSpeaker() {
        try {

            AudioManager audioManager = (AudioManager) getContext().getSystemService(android.content.Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                    // 恢复原来的音量
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mSpeakerVolume, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the volatile play flag set by startVideo and cleared by stopVideo.
     */
    public boolean isVideoPlaying() {
        return mVideoPlaying;
    }

    /**
     * Returns the cached frame list itself. It is null until startVideo or the first key frame
     * creates it.
     */
    public AVFrameLinkedList<AVFrame> getVFrameList() {
        return this.mVFrameList;
    }


    @Override
    public void onTakePhotoLastScene(final String lastP) {
    }

    /**
     * The UI update is handed to send: clear loading, animate the photo, toast its path, and scan
     * a non-empty path into the media store.
     */
    @Override
    public void onTakePhotoDone(final String path) {
        send(new Runnable() {
            @Override
            public void run() {
                mBtnCapture.setLoading(false);
                MediaPlayerFragment.this.mVideoView.animateSnapshot(path);
                MediaPlayerFragment.this.toast(String.format(getString(R.string.snapshot_saved), path));
                if (!TextUtils.isEmpty(path)) {
                    FileUtils.scanFile(getBaseActivity(), path);
                }
            }
        });

        Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                mBtnCapture.setEnabled(true);
            }
        };
        // Capture is re-enabled 500 ms after a successful photo. A failed photo re-enables
        // it at once.
        sendDelayed(hideRunnable, 200 + 300);
    }

    /**
     * Reason -1 and -2 select a toast; any other reason shows none. Capture is re-enabled
     * immediately in every case.
     */
    @Override
    public void onTakePhotoFailed(String path, int reason) {
        String mess = null;
        switch (reason) {
            case -1:// REASON_NO_SPACE
                mess = getString(R.string.takephoto_not_space);
                break;
            case -2:// REASON_NO_READY
                mess = getString(R.string.takephoto_not_ready);
                break;
        }
        final String sendMess = mess;

        send(new Runnable() {

            @Override
            public void run() {
                if (sendMess != null) {
                    toast(sendMess);
                }
                mBtnCapture.setLoading(false);
                mBtnCapture.setEnabled(true);
            }
        });
    }

    @Override
    public void onVideoRecorderStart() {
    }

    @Override
    public void onVideoRecorderStop(String path) {
    }

    @Override
    public void onVideoRecorderInterrupted(int reason) {
        switch (reason) {
            default:
                break;
        }
    }

    /**
     * Recorder ticks take the same route as recorder callbacks: the value is truncated to int and
     * posted as an OSD update.
     */
    @Override
    public void onVideoRecorderTick(final long cost) {
        updateRecordingTime((int) cost);
    }

    // Shows a small preview of the whole frame with the zoomed area marked
    private void configureVideowScalePreview(boolean isScale, VideoView.SCALE_STYLE style, int width, int height) {
        // Rebuilds the zoom preview from scratch, removing the old one first so that repeated
        // calls do not stack views.
        dbg.d("tester", "preW=" + width + ",preH=" + height);
        mVideoView.removeView(mScalePreRl);
        if (isScale) {
            // The preview is a fifth of the view and the marked area half of that. For example, a
            // 1920x1080 view gives a 384x216 preview in the top-right corner with a 192x108 marker
            // placed according to the style.
            float preW = width / 5.0f;
            float preH = height / 5.0f;
            mScalePreRl = new RelativeLayout(getBaseActivity());
            mScaleRangeRl = new RelativeLayout(getBaseActivity());
            mScalePreRlParams = new RelativeLayout.LayoutParams((int) preW, (int) preH);
            mScaleRangeRlParams = new RelativeLayout.LayoutParams((int) (preW / 2.0f), (int) (preH / 2.0f));
            mScalePreRlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mScalePreRlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            switch (style) {
                case CENTER:
                    mScaleRangeRlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    break;
                case LEFT_TOP:
                    mScaleRangeRlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mScaleRangeRlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break;
                case LEFT_BOTTOM:
                    mScaleRangeRlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mScaleRangeRlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
                case RIGHT_TOP:
                    mScaleRangeRlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mScaleRangeRlParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    break;
                case RIGHT_BOTTOM:
                    mScaleRangeRlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mScaleRangeRlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    break;
                default:
                    break;
            }
            mScaleRangeRl.setLayoutParams(mScaleRangeRlParams);
            mScalePreRl.setLayoutParams(mScalePreRlParams);
            mScalePreRl.setBackgroundResource(R.drawable.scale_range_shape);
            mScaleRangeRl.setBackgroundResource(R.drawable.scale_range_shape);
            mScalePreRl.addView(mScaleRangeRl);
            mVideoView.addView(mScalePreRl);
        } else {
            mVideoView.removeView(mScalePreRl);
        }
    }

    /**
     * Stores the zoom state and redraws the preview at the VideoView's current width and height.
     */
    @Override
    public void onScaleChanged(boolean isScale, VideoView.SCALE_STYLE style) {
        isCurrentScale = isScale;
        currentScaleStyle = style;
        configureVideowScalePreview(isScale, style, mVideoView.getWidth(), mVideoView.getHeight());
        dbg.d("tester test:onScaleChanged,isScale=" + isScale + ",scaleStyle=" + style);
    }

}
