/*
 * Shows live video from up to four network cameras, either one at a time in a single player or as
 * a four-slot grid, with taps, swipes and double taps on top. resume loads the slot uids from the
 * database, binds camera objects, starts a background decode thread and then applies the display
 * mode. pause stops that thread and the cameras and drops the activity and database references, so
 * it must follow a resume. In single display, unless the is_videolight resource is set, pushBuffer
 * queues frames in a shared list. The thread paces those frames and feeds them to a software
 * decoder, whose YUV420 output reaches an OpenGL renderer through a callback. In every other case
 * frames go straight to the surface matched by uid.
 */
package android.goscam.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.goscam.dbg.dbg;
import android.goscam.media.AVFrameLinkedList;
import android.goscam.media.DSP;
import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.IpCamera;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.view.surface.GLFrameSurface;
import android.goscam.view.surface.GlRenderer;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.util.Log;
import android.uudom.media.OnTakePhotoCallback;
import android.uudom.media.OnVideoRecorderCallback;
import android.uudom.media.VideoRatio;
import android.uudom.view.OnTranslationRequestListener;
import android.uudom.view.VideoViewImpl;
import android.zaldefen.view.NetSpeedView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obravia.avplayer.GosMediaPlayer;
import com.obravia.avplayer.contact.DecType;
import com.obravia.avplayer.jni.AvPlayerCodec;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.dialog.DevicePickerDialog;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class VideoView
  extends RelativeLayout
  implements View.OnClickListener, DevicePickerDialog.OnDevicePickerListener
{
  /**
   * Selects a branch of adjustToScreenSize. 1 takes the screen size and 2 the video's own size. 3
   * covers the screen, so one axis may overflow, and 0, through the default branch, fits inside
   * it. mAdjustedMode starts at 3.
   */
  private static final int ADJUSTED_MODE_EDGE = 0;
  private static final int ADJUSTED_MODE_EDGE_FULLSCREEN = 3;
  private static final int ADJUSTED_MODE_FULLSCREEN = 1;
  private static final int ADJUSTED_MODE_REGION = 2;
  private static final boolean DBG_ONMEASURE = false;
  public static final long DURATION_ANIMATE_SNAPSHOT = 200L;
  private static final boolean FIXED_VIEWPORT_SIZE_ON_PORTRAIT = true;
  private static final String KEY_AUDIO_ENABLED = "audio_enabled";
  private static final String KEY_VIDEO_RATIO = "ratio";
  private static final int MAX_INSTANCES = 4;
  /**
   * Passed to the frame list's constructor when pushBuffer first creates the list.
   */
  private static final int MAX_VIDEO_CACHED_FRAME_COUNT = 100;
  private static final int MOVE_DISTANCE_LIMIT = 50;
  private static final boolean SHOW_AUDIO_BUTTON = false;
  private static final boolean SHOW_FRAME_NO = false;
  private static final boolean SHOW_NET_BYTES_IO = false;
  private Bitmap lastBitmap;
  /**
   * Created lazily by pushBuffer in single display and filled on the caller's thread, while the
   * decode thread polls it. It is cleared on a quality switch and in pause.
   */
  private AVFrameLinkedList<AVFrame> mAVFrameLinkedList;
  private ActivityBase mActivity;
  private AppLocal mApp;
  private ImageButton mBtnAudio;
  private Button mBtnRetryCon;
  private CoverView mCoverView;
  private DbHelper mDbHelper;
  private GlRenderer glRenderer;
  private Thread mDecodeAndShowThread;
  private TextView mFrameInfoTv;
  private Handler mHandler;
  private ImageView mImgSnapshot;
  private boolean mIsRecording;
  private long mLastClickTime;
  private SCALE_STYLE mLastScaleStyle;
  private OnmMoreToSingleListener mMoreToSingleListener;
  private NetSpeedView mNetSpeedView;
  private OnMediaContralCallback mOnMediaContralCallback;
  private OnTakePhotoCallback mOnTakePhotoCallback;
  private OnTranslationRequestListener mOnTranslationRequestListener;
  /**
   * Slot 0 holds the primary device uid given to resume. Slots 1–3 hold companion uids that the
   * database stores under slot 0's uid. A null entry marks an empty slot.
   */
  private String[] mP2PUids = null;
  private OnScaleStyleChangeListener mScaleChangeListener;
  private VideoView.SnapshotAnimationSet mSnapshotAnimationSet;
  private TextView mTxtMediaState;
  private TextView mTxtRecordOsd;
  private Thread mUpdateRecThread;
  private int mVideoHeight;
  private int mVideoWidth;
  private Bundle mViewState;
  /**
   * The view arrays and mTutkCameras are parallel and indexed by slot 0–3. All are filled once in
   * init, except the cameras, which resume and onDevicePicked set.
   */
  private VideoViewImpl[] mVideoSurfaces = null;
  private View[] mVideoSurfaceContainers = null;
  private ImageView[] mVideoImageViews = null;
  private Button[] mOptBtns = null;
  private TutkCamera[] mTutkCameras = null;
  /**
   * -1 until a populated slot is focused. setVideoFocus only moves focus onto slots that have a
   * uid, and getFocusedCamera and setDisplayMode read -1 as slot 0.
   */
  private int mDisplayFocused = -1;
  private boolean mSingleDisplay = true;
  private SCALE_STYLE mScaleStyle = SCALE_STYLE.DEFAULT;
  private long mTimeLastClicked = -1L;
  private int mIdLastClicked = -1;
  private boolean mIsDoubleClick = false;
  /**
   * Maps the last clicked view id onto a focus change or a setup/drop action, as onClick does but
   * without the mode switch, then clears mIsDoubleClick.
   */
  private final Runnable SINGLE_CLICK_PERFORMER = new Runnable()
  {
    public void run()
    {
      switch (mIdLastClicked)
      {
      case R.id.videosurface0:
        setVideoFocus(0);
        break;
      case R.id.videosurface1:
        setVideoFocus(1);
        break;
      case R.id.btn_viewport_opt1:
        setupOrDropCamera(1);
        break;
      case R.id.videosurface2:
        setVideoFocus(2);
        break;
      case R.id.btn_viewport_opt2:
        setupOrDropCamera(2);
        break;
      case R.id.videosurface3:
        setVideoFocus(3);
        break;
      case R.id.btn_viewport_opt3:
        setupOrDropCamera(3);
        break;
      default:
        break;
      }
      
      // -1 is checked first because getResourceEntryName throws for an id that is not a resource.
      dbg.i(new Object[] { "mIsDoubleClick:=" + mIsDoubleClick, mIdLastClicked == -1 ? "-1=id" : getResources().getResourceEntryName(mIdLastClicked) });
      mIsDoubleClick = false;
    }
  };
  /**
   * Replaced by initMediaPlayer and released when the decode thread ends. Both initMediaPlayer and
   * decodeSoftShow lock this view, so a restart cannot swap the player in the middle of putFrame.
   */
  private GosMediaPlayer mediaPlayer;
  /**
   * Looked up on the decode thread's first run, and its renderer is attached there. The zoom code
   * reads it afterwards.
   */
  private GLFrameSurface singleGlSurfaceView;
  /**
   * Written on the UI thread by resume and pause and read by the decode loop on each pass;
   * volatile makes the change from pause visible to that loop.
   */
  private volatile boolean running;
  private float startX;
  private float startY;
  private final GestureDetector.SimpleOnGestureListener mSimpleGestureLtn = new GestureDetector.SimpleOnGestureListener()
  {
    public void onLongPress(MotionEvent e)
    {
      dbg.i(new Object[] { "onSingleTapConfirmed" });
    }
    
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
      dbg.i(new Object[] { "onSingleTapConfirmed" });
      return false;
    }
    
    public boolean onSingleTapUp(MotionEvent e)
    {
      dbg.i(new Object[] { "onSingleTapUp" });
      return true;
    }
    
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
      dbg.w(new Object[] { "tamsin 快速滑动, 断定几个触点: " + e1.getPointerCount() + ", " + e2.getPointerCount() });
      if ((e2 != null) && (e1 != null))
      {
        dbg.w(new Object[] { "快速滑动, 断定几个触点: " + e1.getPointerCount() + ", " + e2.getPointerCount() });
        float x = e2.getX() - e1.getX();
        float y = e2.getY() - e1.getY();
        Math.abs(x);
        Math.abs(y);
      }
      return true;
    }
  };
  /**
   * Starts in cover mode, so in landscape the video fills the screen width or height and may
   * overflow the other axis.
   */
  private int mAdjustedMode = 3;
  /**
   * -1 matches no real quality, so the first frame always starts the player. The decode thread
   * puts it back to -1 when it ends, so the next frame after a resume starts a new player.
   */
  private int currentVideoQuality = -1;
  /**
   * Set by initMediaPlayer; until then decoded frames are not sent to the renderer.
   */
  private boolean isSurfaceViewReady = false;
  /**
   * Called by the media player with each decoded frame. Only YUV420 output is forwarded, and
   * ByteBuffer.wrap shares the decoder's array for the first dataSize bytes rather than copying
   * it.
   */
  private AvPlayerCodec.OnDecCallBack callBack = new AvPlayerCodec.OnDecCallBack()
  {
    public void decCallBack(DecType type, byte[] data, int dataSize, int width, int height, int flag)
    {
      if (DecType.YUV420 == type && glRenderer != null && isSurfaceViewReady)
      {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, dataSize);
        glRenderer.update(buffer, width, height);
      }
    }
  };
  /**
   * Posted 3 s after setMediaState to blank the text. The holdMediaState overloads cancel it so
   * their text stays.
   */
  private final Runnable CLEAR_MEDIA_STATE = new Runnable()
  {
    public void run()
    {
      if (mTxtMediaState != null) {
        mTxtMediaState.setText(null);
      }
    }
  };
  /**
   * Used by onMeasure in landscape. reload falls back to VR_640x480, not this default, when
   * nothing was saved.
   */
  private VideoRatio mVideoRatio = VideoRatio.VR_720x576;
  private boolean mIsAudioEnabled = false;

  public VideoView(Context context)
  {
    this(context, null);
  }

  public VideoView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Each constructor ends in init, so every inflation path builds the same child views.
   */
  public VideoView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  @TargetApi(21)
  public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  /**
   * Below API 18 the surface uses its software-decode surface and turns off the MediaCodec muxer.
   * From 18 on the muxer is used and that surface is hidden, matching the API level where
   * MediaMuxer first exists.
   */
  private void checkCompat(VideoViewImpl videoView, boolean compat)
  {
    videoView.setUseMediaCodecMuxer(!compat);
    videoView.setSoftDecSurfaceVisible(compat);
  }

  /**
   * Must inflate before any findViewById, because every slot view and overlay comes from
   * widget_videolayout. Each slot's views are then cached by index from the parallel id arrays.
   */
  protected void init(Context context, AttributeSet attributeSet) {
    this.mVideoSurfaces = new VideoViewImpl[4];
    this.mVideoSurfaceContainers = new View[4];
    this.mVideoImageViews = new ImageView[4];
    this.mOptBtns = new Button[4];
    this.mTutkCameras = new TutkCamera[4];
    this.mP2PUids = new String[4];
    this.mViewState = new Bundle();

    inflate(context, R.layout.widget_videolayout, this);
    
    int[] containerIds = { R.id.vvcontainer_0, R.id.vvcontainer_1, R.id.vvcontainer_2, R.id.vvcontainer_3 };
    int[] surfaceIds = { R.id.videosurface0, R.id.videosurface1, R.id.videosurface2, R.id.videosurface3 };
    int[] imageViewIds = { R.id.videoimageview0, R.id.videoimageview1, R.id.videoimageview2, R.id.videoimageview3 };
    int[] buttonIds = { R.id.btn_viewport_opt1, R.id.btn_viewport_opt1, R.id.btn_viewport_opt2, R.id.btn_viewport_opt3 };
    // True only below API 18; checkCompat then applies it to the four grid surfaces and the single
    // player alike.
    boolean isLowLevelSDK = false;
    if(Build.VERSION.SDK_INT < 18){
        isLowLevelSDK = true;
    } else {
        isLowLevelSDK = false;
    }

    for (int i = 0;i < 4; i++) {
        this.mVideoSurfaceContainers[i] = findViewById(containerIds[i]);
        this.mVideoSurfaces[i] = ((VideoViewImpl)findViewById(surfaceIds[i]));
        this.mVideoSurfaces[i].setOnClickListener(this);
        this.mVideoImageViews[i] = ((ImageView)findViewById(imageViewIds[i]));
        this.mVideoImageViews[i].setOnClickListener(this);

        checkCompat(this.mVideoSurfaces[i], isLowLevelSDK);
        this.mOptBtns[i] = ((Button)findViewById(buttonIds[i]));
        this.mOptBtns[i].setOnClickListener(this);
    }

    checkCompat(getSinglePlayer(), isLowLevelSDK);
    
    // At this point every uid is null and focus is -1, so this call leaves focus unchanged.
    setVideoFocus(0);
    this.mCoverView = ((CoverView)findViewById(R.id.coverview));
    this.mNetSpeedView = ((NetSpeedView)findViewById(R.id.netspeedview));
    this.mFrameInfoTv = ((TextView)findViewById(R.id.tv_frame_info));
    this.mBtnAudio = ((ImageButton)findViewById(R.id.btn_audio_ctrl));
    this.mImgSnapshot = ((ImageView)findViewById(R.id.img_snapshot));
    this.mTxtRecordOsd = ((TextView)findViewById(R.id.txt_osd));
    this.mTxtMediaState = ((TextView)findViewById(R.id.txt_media_state));
    this.mBtnRetryCon = ((Button)findViewById(R.id.btn_retry_connect));
    this.mBtnRetryCon.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        if (mOnMediaContralCallback != null) {
          mOnMediaContralCallback.reConnect();
        }

      }
    });
    // The audio button, speed view and frame info start hidden; the later visibility methods keep
    // the audio button and speed view hidden.
    this.mBtnAudio.setVisibility(View.GONE);
    this.mNetSpeedView.setOrientation(NetSpeedView.HORIZONTAL);
    this.mNetSpeedView.setVisibility(View.INVISIBLE);
    this.mFrameInfoTv.setVisibility(View.INVISIBLE);
  }

  /**
   * Never switches display mode; the tap only updates focus and the option button.
   */
  private final void setVideoFocus(int idx)
  {
    setVideoFocus(idx, false);
  }

  public void setReConnectBtnShow(boolean isShow){
      if(isShow){
          mBtnRetryCon.setVisibility(View.VISIBLE);
      }else{
          mBtnRetryCon.setVisibility(View.GONE);
      }

  }
  
  /**
   * Tapping the already focused viewport toggles its option button. An empty slot always shows
   * "setup camera". When changeMode is set and the slot has a camera, the view switches to single
   * display on it and tells the listener.
   */
  private final void setVideoFocus(int idx, boolean changeMode) {
    if (this.mDisplayFocused == idx) {
      // Example: slot 2 has a uid, is focused and its button is GONE. The first tap shows "drop
      // camera" and the next tap hides it again.
      int visibility = this.mOptBtns[idx].getVisibility();
      int text = R.string.setup_camera;
      if (null == this.mP2PUids[idx]) {
        text = R.string.setup_camera;
        visibility = View.VISIBLE;
      } else {
        text = R.string.drop_camera;
        if (visibility == View.GONE) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.GONE;
        }
      }
      
      this.mOptBtns[idx].setText(text);
      this.mOptBtns[idx].setVisibility(visibility);
      // A repeat tap without changeMode ends here. With changeMode set, it goes on to enter single
      // display.
      if (!changeMode) {
        return;
      }
    }
    // An empty slot never takes focus, so mDisplayFocused stays on a populated slot or at -1.
    if (this.mP2PUids[idx] != null) {
        this.mDisplayFocused = idx;
        if (changeMode) {
            setDisplayMode(true);
            if (this.mMoreToSingleListener != null) {
                this.mMoreToSingleListener.onMoreToSing(
                        this.mTutkCameras[idx], this.mP2PUids[idx]);
            }
        }
    }
  }
  
  /**
   * For an empty slot it opens the picker with slot 0's uid as the source and every current uid,
   * and the picker's answer arrives in onDevicePicked. For a populated slot it stops that camera
   * and clears the uid and the camera. The picker does not open after pause, because mActivity is
   * null by then.
   */
  private void setupOrDropCamera(int idx)
  {
    setVideoFocus(idx);
    
    if (null == this.mP2PUids[idx]) {
      if (this.mActivity != null) {
        DevicePickerDialog.show(this.mActivity, this.mP2PUids[0], this.mP2PUids, idx, this);
      }

    }
    else
    {
      this.mOptBtns[idx].setText(R.string.setup_camera);
      stopIpCamera(this.mTutkCameras[idx]);
      this.mP2PUids[idx] = null;
      this.mTutkCameras[idx] = null;
    }
  }
  
  /**
   * Any tap on a populated grid surface reaches setVideoFocus with changeMode, so it switches to
   * single display on that slot. Option buttons set up or drop a camera instead.
   */
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.videosurface0: 
      setVideoFocus(0, true);
      break;
    case R.id.videosurface1: 
      setVideoFocus(1, true);
      break;
    case R.id.btn_viewport_opt1:
      setupOrDropCamera(1);
      break;
    case R.id.videosurface2: 
      setVideoFocus(2, true);
      break;
    case R.id.btn_viewport_opt2:
      setupOrDropCamera(2);
      break;
    case R.id.videosurface3: 
      setVideoFocus(3, true);
      break;
    case R.id.btn_viewport_opt3:
      setupOrDropCamera(3);
      break;
    default:
      break;
    }
  }
  
  /**
   * Ignores indexes outside 0–3 and devices without a uid. Only slots 1–3 are saved, keyed by slot
   * 0's uid, because slot 0 is the primary device itself. The camera then starts at the current
   * display mode's quality.
   */
  public void onDevicePicked(String fromUid, int toIndex, Device devPicked)
  {
    dbg.e(new Object[] { "fromUid=" + fromUid, "toidx=" + toIndex, "added=" + devPicked });
    if ((toIndex >= 0) && (toIndex < 4) && (devPicked != null) && (devPicked.uid != null)) {
      this.mP2PUids[toIndex] = devPicked.uid;
      this.mOptBtns[toIndex].setText(R.string.drop_camera);
      if (this.mDbHelper != null)
      {
        switch (toIndex)
        {
        case 1: 
          this.mDbHelper.setPlayerUid1(this.mP2PUids[0], devPicked.uid);
          break;
        case 2: 
          this.mDbHelper.setPlayerUid2(this.mP2PUids[0], devPicked.uid);
          break;
        case 3: 
          this.mDbHelper.setPlayerUid3(this.mP2PUids[0], devPicked.uid);
          break;
        default:
          break;
        }
      }

      this.mTutkCameras[toIndex] = AppLocal.getIpCamera(this.mP2PUids[toIndex]);
      startIpCamera(this.mTutkCameras[toIndex], this.mSingleDisplay);
    }
  }
  
  /**
   * A null camera is ignored. In grid mode each started camera is forced to standard quality,
   * while single display leaves quality as it is.
   */
  private static final void startIpCamera(TutkCamera camera, boolean singleDisplay)
  {
    if (null != camera) {
      camera.startVideo();
      camera.getAllParam();
      camera.isAlarmRingPlaying();
      if (!singleDisplay) {
        camera.setQuality(IpCamera.Quality.sd);
      }
    }
  }

  /**
   * Stops video, audio and the speaker together. A null slot is skipped.
   */
  private static final void stopIpCamera(TutkCamera camera) {
    if (camera != null) {
      camera.stopVideo();
      camera.stopAudio();
      camera.stopSpeaker();
    }
  }
  
  /**
   * Single display saves the mode under the focused uid, falling back to slot 0 when focus is -1.
   * It shows the single player, starts only that camera and stops the rest. Grid mode saves under
   * slot 0's uid and starts all four slots at standard quality.
   */
  public void setDisplayMode(boolean single) {
    this.mSingleDisplay = single;
    if (this.mSingleDisplay) {
      int focused;
      if (this.mDisplayFocused < 0) {
        focused = 0;
      }else {
        focused = this.mDisplayFocused;
      }

      if (null != this.mDbHelper) {
        this.mDbHelper.setPlayerModeSingle(this.mP2PUids[focused]);
      }  
      getMultiplePlayerContainer().setVisibility(View.GONE);
      getSinglePlayer().setVisibility(View.VISIBLE);
      startIpCamera(this.mTutkCameras[focused], this.mSingleDisplay);
      setLastSceneFilePath(this.mVideoSurfaces[focused], this.mP2PUids[focused]);
      // Every grid surface is hidden, including the focused one, because its video now plays in
      // the single player.
      for (int i = 0; i < 4; i++) {
        this.mVideoSurfaces[i].setVisibility(View.GONE);
        this.mVideoImageViews[i].setVisibility(View.GONE);
        if (i != focused)
          stopIpCamera(this.mTutkCameras[i]);
      }
    }else {
        if (null != this.mDbHelper) {
            this.mDbHelper.setPlayerModeMultiple(this.mP2PUids[0]);
        }
        getMultiplePlayerContainer().setVisibility(View.VISIBLE);
        getSinglePlayer().setVisibility(View.GONE);
        for(int i = 0;i < 4;i ++) {
            this.mVideoSurfaces[i].setVisibility(View.VISIBLE);
            this.mVideoImageViews[i].setVisibility(View.VISIBLE);
            startIpCamera(this.mTutkCameras[i], this.mSingleDisplay);
        }
    }
  }
  
  /**
   * Has a side effect: -1 becomes 0 for good. It can return null when the focused slot has no
   * camera.
   */
  public TutkCamera getFocusedCamera() {
    if (this.mDisplayFocused == -1)
      this.mDisplayFocused = 0;
    int index = this.mDisplayFocused;
    return this.mTutkCameras[index];
  }
  
  /**
   * Looked up through findViewById on every call rather than cached.
   */
  private final VideoViewImpl getSinglePlayer() {
    return (VideoViewImpl)findViewById(R.id.videosurface);
  }

  private GLFrameSurface getSingleGlSurfaceView() {
    return (GLFrameSurface)findViewById(R.id.gl_surface_view);
  }
  
  /**
   * Swipes are judged only on ACTION_UP, from the distance covered since ACTION_DOWN. Returning
   * true for ACTION_DOWN is what keeps the later MOVE and UP events coming to this view. Example:
   * down at (100,100) and up at (300,140) gives disX 200 and disY 40, so the request is 3, a
   * rightward swipe.
   */
  public boolean onTouchEvent(MotionEvent event)
  {
    switch (event.getAction())
    {
    case MotionEvent.ACTION_DOWN:
      dbg.d(new Object[] { "touch down" });
      this.startX = event.getX();
      this.startY = event.getY();
      break;
    case MotionEvent.ACTION_MOVE:
      dbg.d(new Object[] { "touch move" });
      break;
    case MotionEvent.ACTION_UP:
      dbg.d(new Object[] { "touch up" });
      float endX = event.getX();
      float endY = event.getY();
      float disX = endX - this.startX;
      float disY = endY - this.startY;
      float absX = Math.abs(disX);
      float absY = Math.abs(disY);
      // a short move counts as a tap
      if ((absX < 50.0F) && (absY < 50.0F)) {
        if (getResources().getBoolean(R.bool.is_voox)) {
          onDoubleVideoview(endX, endY);
        }
        // A tap returns false, so it is not reported as consumed.
        return false;
      }
      // A tie goes to the horizontal branch: absX equal to absY, both at 50 or more, counts as a
      // horizontal swipe.
      if ((absX >= absY) && (absX >= 50.0F))
      {
        if (disX > 0.0F) {
            if (mOnTranslationRequestListener != null) {
                mOnTranslationRequestListener.onTranslationRequest(3);
            }
        }else if (mOnTranslationRequestListener != null) {
            mOnTranslationRequestListener.onTranslationRequest(2);
        }
      }else if ((absY > absX) && (absY >= 50.0F)) {
          if (disY > 0.0F) {
              if (mOnTranslationRequestListener != null) {
                  mOnTranslationRequestListener.onTranslationRequest(1);
              }
          }else if (mOnTranslationRequestListener != null) {
              mOnTranslationRequestListener.onTranslationRequest(0);
          }
      }
      break;
    default:
      break;
    }
    return true;
  }

  /**
   * Toggles the zoom of the single GL surface. From DEFAULT it picks a quadrant from the tap point
   * and doubles the layout size. From any other style it goes back to DEFAULT and halves the size.
   * width and height are the current size, read before the new layout params take effect. Example
   * for CENTER: an 800x600 view becomes 1600x1200 and shifts by -400 and -300, which keeps the
   * original middle in view.
   */
  private void onDoubleVideoview(float x, float y) {
    boolean isScale = false;
    // Saved before the style changes, so the zoom-out check below sees the old style.
    this.mLastScaleStyle = this.mScaleStyle;
    if (this.mScaleStyle == SCALE_STYLE.DEFAULT) {
        judgeScaleType(x, y);
        isScale = true;
    }else {
        this.mScaleStyle = SCALE_STYLE.DEFAULT;
    }

    int width = singleGlSurfaceView.getWidth();
    int height = singleGlSurfaceView.getHeight();
    ViewGroup.LayoutParams layoutParams = singleGlSurfaceView.getLayoutParams();
    if (isScale) {
      layoutParams.width = (width * 2);
      layoutParams.height = (height * 2);
    }else {
      layoutParams.width = (width / 2);
      layoutParams.height = (height / 2);
    }
    
    singleGlSurfaceView.setLayoutParams(layoutParams);
    switch (mScaleStyle)
    {
    case LEFT_BOTTOM:
      singleGlSurfaceView.setTranslationY(-height / 4 * 3);
      break;
    case RIGHT_TOP:
      singleGlSurfaceView.setTranslationX(-width / 4 * 3);
      break;
    case RIGHT_BOTTOM:
      singleGlSurfaceView.setTranslationY(-height / 4 * 3);
      singleGlSurfaceView.setTranslationX(-width / 4 * 3);
      break;
    case CENTER:
      singleGlSurfaceView.setTranslationX(-layoutParams.width / 4);
      singleGlSurfaceView.setTranslationY(-layoutParams.height / 4);
      break;
    default:
      break;
    }

    singleGlSurfaceView.getWidth();
    singleGlSurfaceView.getHeight();
    // When zooming out, translation goes back to 0, so the halved view sits at its origin again.
    if (this.mLastScaleStyle != VideoView.SCALE_STYLE.DEFAULT) {
      singleGlSurfaceView.setTranslationX(0.0F);
      singleGlSurfaceView.setTranslationY(0.0F);
    }
    
    // isScale is true with the chosen quadrant when zooming in, and false with DEFAULT when
    // zooming out.
    if (this.mScaleChangeListener != null) {
      this.mScaleChangeListener.onScaleChanged(isScale, mScaleStyle);
    }
    
    dbg.d(new Object[] { "tamsin 双击事件生效" });
  }
  
  /**
   * Lets callers pass null: onConfigurationChanged then skips the super call and only does the
   * resize.
   */
  public void screenOrientationChanged(Configuration configuration)
  {
    onConfigurationChanged(configuration);
  }

  /**
   * In is_voox builds it reads this view's size 100 ms later and sizes the GL surface to it,
   * doubled while zoomed. It then tells the listener the zoom is still on. The cast needs the GL
   * surface's parent to be a FrameLayout.
   */
  protected void onConfigurationChanged(Configuration newConfig)
  {
    if (newConfig != null) {
      super.onConfigurationChanged(newConfig);
    }
    if (getResources().getBoolean(R.bool.is_voox)) {
      postDelayed(new Runnable() {

        public void run() {
          int width = getWidth();
          int height = getHeight();
          FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)singleGlSurfaceView.getLayoutParams();
          if (mScaleStyle != VideoView.SCALE_STYLE.DEFAULT) {
            layoutParams.width = (width * 2);
            layoutParams.height = (height * 2);
            if (mScaleChangeListener != null) {
              mScaleChangeListener.onScaleChanged(true,  mScaleStyle);
            }
          }else {
            layoutParams.width = width;
            layoutParams.height = height;
          }
          singleGlSurfaceView.setLayoutParams(layoutParams);
        }
      }
      , 100L);
    }
  }
  
  /**
   * Splits the single player's image view into quarters of its width and height, using integer
   * division. The middle box is CENTER and the four outer corners map to their styles. Points on
   * the edge strips go to a corner by which half they lie in. Example on 800x600 (offsets 200 and
   * 150): (700,100) is RIGHT_TOP and (100,400) is LEFT_BOTTOM. A zero size leaves the style
   * unchanged, and so does a point exactly on the vertical midline outside the center box.
   */
  private void judgeScaleType(float x, float y)
  {
    ImageView imageView = getSinglePlayerIv();
    int width = 0;
    int height = 0;
    if (imageView != null) {
      width = imageView.getWidth();
      height = imageView.getHeight();
    }
    if ((width != 0) && (height != 0)) {
      float offsetW = width / 4;
      float offsetH = height / 4;
      if ((x >= offsetW) && (x <= 3.0F * offsetW) && (y >= offsetH) && (y <= 3.0F * offsetH)){//中间
        mScaleStyle = VideoView.SCALE_STYLE.CENTER;
      }else if ( (x < offsetW)&& (y < offsetH)) {//左上角
        mScaleStyle = VideoView.SCALE_STYLE.LEFT_TOP;
      }else if  ((x < offsetW) && (y > 3.0F * offsetH)) {//左下角
          mScaleStyle = VideoView.SCALE_STYLE.LEFT_BOTTOM;
      }else if ((x > 3.0F * offsetW) && (y < offsetH)){//右上角
        mScaleStyle = VideoView.SCALE_STYLE.RIGHT_TOP;
      }else if ((x > 3.0F * offsetW) && (y > 3.0F * offsetH)) {//右下角
          mScaleStyle = VideoView.SCALE_STYLE.RIGHT_BOTTOM;
      }else if (x > 2.0F * offsetW){
        if (y > 2.0F * offsetH) {
          mScaleStyle = VideoView.SCALE_STYLE.RIGHT_BOTTOM;
        }else {
            mScaleStyle = VideoView.SCALE_STYLE.RIGHT_TOP;
        }
      }else if (x < 2.0F * offsetW) {
        if (y > 2.0F * offsetH) {
            mScaleStyle = VideoView.SCALE_STYLE.LEFT_BOTTOM;
        }else {
            mScaleStyle = VideoView.SCALE_STYLE.LEFT_TOP;
        }
      }
    }
  }
  
  private final ImageView getSinglePlayerIv()
  {
    ImageView imageView = (ImageView)findViewById(R.id.video_iv);
    return imageView;
  }
  
  private final View getMultiplePlayerContainer() {
    return findViewById(R.id.multiviews_panel);
  }
  
  /**
   * In grid mode it indexes by mDisplayFocused directly, so focus must already be 0–3.
   */
  public VideoViewImpl getFocusedVideoView() {
    VideoViewImpl videoView;
    if (this.mSingleDisplay) {
         videoView = getSinglePlayer();
    }
    else {
        videoView = this.mVideoSurfaces[this.mDisplayFocused];
    }

    return videoView;
  }

  
  /**
   * Builds the path as the "thumb" working dir plus uid plus ".jpg". saveLastScene writes to the
   * same path, so a frame captured at the end of one session becomes the placeholder for the next.
   */
  private static final void setLastSceneFilePath(VideoViewImpl videoView, String uid)
  {
    videoView.setLastSceneFilePath(AppLocal.getWorkingDir("thumb").concat(uid).concat(".jpg"));

  }
  
  /**
   * Slot 0 is always fromUid, and slots 1–3 are whatever the database holds for it; null there
   * means an empty slot.
   */
  private static final void loadUids(DbHelper db, String fromUid, String[] uids)
  {
    uids[0] = fromUid;
    uids[1] = db.getPlayerUid1(fromUid);
    uids[2] = db.getPlayerUid2(fromUid);
    uids[3] = db.getPlayerUid3(fromUid);
  }
  
  /**
   * Order matters. References and uids are stored first, then the surfaces resume and running is
   * set before the decode thread starts. Next each slot's camera is bound to the event callback
   * and byte calculator, and the option button is hidden when its camera is connected.
   * setDisplayMode comes last and is what actually starts the cameras.
   */
  public void resume(AppLocal app, PlayerActivity activity, OnMediaEventCallback callback, TutkCamera.BytesCalculator calculator, DbHelper dbHelper, String p2pUid) {
    this.mApp = app;
    this.mActivity = activity;
    this.mDbHelper = dbHelper;
    loadUids(dbHelper, p2pUid, this.mP2PUids);
    int lastDisplayFocused = this.mDbHelper.getPlayerFocus(p2pUid);
    dbg.e(new Object[] {  this.mP2PUids[0],  this.mP2PUids[1],  this.mP2PUids[2],  this.mP2PUids[3],  Boolean.valueOf( this.mSingleDisplay),  Integer.valueOf(lastDisplayFocused), Integer.valueOf( this.mDisplayFocused) });
    
    VideoViewImpl singleSurface = getSinglePlayer();
    singleSurface.setOnDoubleTapListener(new VideoViewImpl.OnDoubleTapListener() {
              public void onDoubleTap(float x, float y) {
                if (getResources().getBoolean(R.bool.is_voox)) {
                  onDoubleVideoview(x, y);
                }
              }
            });

    singleSurface.onResume();
    // Must be true before the thread starts, or its loop exits at once and goes straight to the
    // teardown.
    this.running = true;

    newDecodeAndShowThread();

    setLastSceneFilePath(singleSurface, p2pUid);
    for (int i = 0; i < 4; i++) {
      this.mVideoSurfaces[i].onResume();
      String uid = this.mP2PUids[i];
      if (null != uid) {
        setLastSceneFilePath(this.mVideoSurfaces[i], uid);
        this.mTutkCameras[i] = AppLocal.getIpCamera(uid);
        TutkCamera camera = this.mTutkCameras[i];
        if (null != camera) {
          camera.addEventCallback(callback);
          camera.setBytesCalculator(calculator);
          if (camera.isConnected())
            this.mOptBtns[i].setVisibility(View.GONE);
        }
      }else {
        this.mOptBtns[i].setVisibility(View.VISIBLE);
      }
    }
    
    setDisplayMode(this.mSingleDisplay);
  }

  /**
   * A consumer loop that runs on its own thread until pause clears running. It polls the shared
   * list and sleeps 20 ms when the list is empty. Each frame is decoded with pacing between
   * frames. When the loop ends it saves a last-scene capture for the focused camera, then stops
   * and releases the player.
   */
  private void newDecodeAndShowThread() {
    mDecodeAndShowThread = new Thread(new Runnable() {
      public long decodeEndTime;
      public long decodeStartTime;
      public long lastTimestamp;

      public void run() {
        if (singleGlSurfaceView == null) {
          singleGlSurfaceView = getSingleGlSurfaceView();
          singleGlSurfaceView.setEGLContextClientVersion(2);
          glRenderer = new GlRenderer(singleGlSurfaceView);
          singleGlSurfaceView.setRenderer(glRenderer);
        }

        while (running) {
          if (mAVFrameLinkedList != null){
            AVFrame avFrame = mAVFrameLinkedList.poll();
            Log.d("size", "size=" + mAVFrameLinkedList.size() + "::" + avFrame);
            if (avFrame == null) {
              SystemClock.sleep(20);
              continue;
            }
            // pace non-key frames by their timestamp gap minus the last decode time, at most 100 ms
              if (avFrame.isKeyFrame() || decodeStartTime == 0 || decodeEndTime == 0) {
              } else {
              // Example: timestamps 1000 then 1040 with a 15 ms previous decode give a 25 ms
              // sleep. A 500 ms gap is cut to 100.
              long sleep = (avFrame.timestamp - lastTimestamp) - (decodeEndTime - decodeStartTime);
              Log.d("sleep", "timestamp=" + sleep);
              if (sleep > 0) {
                if (sleep > 100) {
                  sleep = 100;
                }
                SystemClock.sleep(sleep);
                }
              }
              // The time around decodeSoftShow is recorded so the next frame's delay subtracts
              // this decode cost.
              decodeStartTime = System.currentTimeMillis();
              lastTimestamp = avFrame.timestamp;
              decodeSoftShow(avFrame);
              decodeEndTime = System.currentTimeMillis();

            }
          }
        saveLastScene(getFocusedCamera().p2pId);
        if(mediaPlayer != null){
          mediaPlayer.stop();
          mediaPlayer.releasePort();
          mediaPlayer = null;
        }
        // Reset here so the first frame after the next resume starts a new player.
        currentVideoQuality = -1;
      }
    });
      mDecodeAndShowThread.start();
  }

  public void resume(AppLocal app, PlayerActivity activity, OnMediaEventCallback callback, TutkCamera.BytesCalculator calculator, DbHelper dbHelper, String p2pUid, VideoViewImpl.OnScaleStyleChangeListener listener) {
    this.mApp = app;
    this.mActivity = activity;
    this.mDbHelper = dbHelper;
    loadUids(dbHelper, p2pUid, this.mP2PUids);
    int lastDisplayFocused = this.mDbHelper.getPlayerFocus(p2pUid);
    dbg.e(new Object[] {  this.mP2PUids[0],  this.mP2PUids[1],  this.mP2PUids[2],  this.mP2PUids[3],  Boolean.valueOf( this.mSingleDisplay),  Integer.valueOf(lastDisplayFocused), Integer.valueOf( this.mDisplayFocused) });

    VideoViewImpl singleSurface = getSinglePlayer();
      singleSurface.setOnDoubleTapListener(new VideoViewImpl.OnDoubleTapListener() {
              public void onDoubleTap(float x, float y) {
                  if (getResources().getBoolean(R.bool.is_voox)) {
                      onDoubleVideoview(x, y);
                  }
              }
            });

    singleSurface.onResume();
    // Set before the decode thread starts, as in the other resume overload.
    this.running = true;
    newDecodeAndShowThread();

    setLastSceneFilePath(singleSurface, p2pUid);
    for (int i = 0; i < 4; i++) {
        this.mVideoSurfaces[i].onResume();
        String uid = this.mP2PUids[i];
        if (null != uid) {
            setLastSceneFilePath(this.mVideoSurfaces[i], uid);
            this.mTutkCameras[i] = AppLocal.getIpCamera(uid);
            TutkCamera camera = this.mTutkCameras[i];
            if (null != camera) {
                camera.addEventCallback(callback);
                camera.setBytesCalculator(calculator);
                if (camera.isConnected())
                    this.mOptBtns[i].setVisibility(View.GONE);
            }
        }else {
            this.mOptBtns[i].setVisibility(View.VISIBLE);
        }
    }

    setDisplayMode(this.mSingleDisplay);
  }

  /**
   * running is cleared first, so the decode loop exits at its next check; the thread is not joined
   * and runs its own teardown. The queue is cleared and the grid surfaces are paused and hidden.
   * Cameras are stopped on a separate thread. Finally the activity, database and app references
   * are dropped, so the picker and database writes do nothing until the next resume.
   */
  public void pause(OnMediaEventCallback callback)
  {
    VideoViewImpl singleSurface = getSinglePlayer();
    singleSurface.onPause();
      this.running = false;
      if(mAVFrameLinkedList!=null) {
          mAVFrameLinkedList.clear();
      }
      mDecodeAndShowThread = null;
    for (int i = 0; i < 4; i++) {
        this.mVideoSurfaces[i].onPause();
        this.mVideoSurfaces[i].setVisibility(View.GONE);
      }
    new Thread(new Runnable() {
        public void run() {
        for (int i = 0; i < 4; i++) {
          if (null != mTutkCameras[i]) {
            mTutkCameras[i].setBytesCalculator(null);
            stopIpCamera(mTutkCameras[i]);
            mTutkCameras[i].removeEventCallback(callback);
          }
        }
      }
    }).start();

    getMultiplePlayerContainer().setVisibility(View.GONE);
    this.mDbHelper = null;
    this.mActivity = null;
    this.mApp = null;
  }
  
  public void setOnMediaContralCallback(OnMediaContralCallback listener) {
    this.mOnMediaContralCallback = listener;
  }
  
  public void setMoreToSingleListener(OnmMoreToSingleListener listener) {
    this.mMoreToSingleListener = listener;
  }
  
  /**
   * Stores the flag and swaps the audio button's background to match.
   */
  public void setAudioEnabled(boolean isEnabled) {
    this.mIsAudioEnabled = isEnabled;
    this.mBtnAudio.setBackgroundResource(isEnabled ? R.drawable.slt_audio_on : R.drawable.slt_audio_off);
  }
  
  /**
   * Ignored while audio is disabled; otherwise passes 1 or 0 to DSP.nativeDspCtrl.
   */
  public void setAudioIncrease(boolean enabled) {
    if (this.mIsAudioEnabled) {
      DSP.nativeDspCtrl(enabled ? 1 : 0);
    }
  }
  
  public boolean isAudioEnabled() {
    return this.mIsAudioEnabled;
  }
  
  /**
   * Only outside portrait the bar hides itself again after 5 s.
   */
  public void showControlBar() {
    int orientation = getResources().getConfiguration().orientation;

    if (Configuration.ORIENTATION_PORTRAIT != orientation) {
        mBtnAudio.setVisibility(View.GONE);
        postDelayed(
                new Runnable() {
                    public void run() {
                        hideControlBar();
                    }
                },
                5000L);
    }
  }
  
  /**
   * Both portrait and landscape only hide the audio button; other orientations change nothing.
   */
  public void hideControlBar() {
    int orientation = getResources().getConfiguration().orientation;
    switch (orientation)
    {
    case Configuration.ORIENTATION_LANDSCAPE:
        mBtnAudio.setVisibility(View.GONE);
        break;
    case Configuration.ORIENTATION_PORTRAIT:
        mBtnAudio.setVisibility(View.GONE);
        break;
    default:
        break;
    }
  }
  
  /**
   * Runs on every measure pass. The overlays get the single player's layout first, then the media
   * state text shows only in portrait. The speed view always ends INVISIBLE, since the second call
   * overrides the first.
   */
  private void resetChildrenVisibility(int orientation) {
    copyVideoSurfaceLayoutParams();
    
    int visibility;
    if (Configuration.ORIENTATION_PORTRAIT == orientation){
        visibility = View.VISIBLE;
    }else {
        visibility = View.GONE;
    }

    mBtnAudio.setVisibility(View.GONE);
    mTxtMediaState.setVisibility(visibility);
    mNetSpeedView.setVisibility(visibility);
    mNetSpeedView.setVisibility(View.INVISIBLE);
  }
  
  /**
   * Hands the single player's own LayoutParams object to the cover and the snapshot image, so both
   * overlay the video box.
   */
  private void copyVideoSurfaceLayoutParams() {
    RelativeLayout.LayoutParams vsParams = (RelativeLayout.LayoutParams)getSinglePlayer().getLayoutParams();
    mCoverView.setLayoutParams(vsParams);
    mImgSnapshot.setLayoutParams(vsParams);
  }
  
  /**
   * In portrait the single player spans the full width, with height scaled by VR_720x576's
   * HEIGHT/WIDTH. It is centered, and the whole view is measured to that box. In landscape the
   * real screen size is used with the long side as width, resized by adjustToScreenSize with
   * mAdjustedMode and mVideoRatio. In single display this also pads the view when the result is
   * taller than the screen.
   */
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int orientation = getResources().getConfiguration().orientation;

    RelativeLayout.LayoutParams vvParams = (RelativeLayout.LayoutParams)getSinglePlayer().getLayoutParams();
    RelativeLayout.LayoutParams multiVVContainerParams = (RelativeLayout.LayoutParams)findViewById(R.id.multiviews_panel).getLayoutParams();
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mTxtMediaState.getLayoutParams();
    RelativeLayout.LayoutParams osdRecParams = (RelativeLayout.LayoutParams)mTxtRecordOsd.getLayoutParams();
    
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    View.MeasureSpec.getSize(heightMeasureSpec);
    int height;
    
    vvParams.height = (int)(width * VideoRatio.VR_720x576.HEIGHT / VideoRatio.VR_720x576.WIDTH);
    multiVVContainerParams.height = vvParams.height;
    
    if (Configuration.ORIENTATION_PORTRAIT == orientation) {
        vvParams.width = width;
        vvParams.topMargin = 0;
        multiVVContainerParams.topMargin = 0;
        ViewsUtils.removeRule(vvParams, RelativeLayout.ALIGN_PARENT_TOP);
        ViewsUtils.removeRule(vvParams, RelativeLayout.ALIGN_PARENT_LEFT);
        vvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        height = vvParams.height;
        setPadding(0, 0, 0, 0);
    }else {
        ViewsUtils.removeRule(osdRecParams, RelativeLayout.BELOW);
        ViewsUtils.removeRule(vvParams, RelativeLayout.BELOW);
        ViewsUtils.removeRule(vvParams, RelativeLayout.CENTER_IN_PARENT);
        ViewsUtils.removeRule(multiVVContainerParams, RelativeLayout.BELOW);
        vvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        vvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        
        Point p = ViewsUtils.getRealSize(getContext());
        width = Math.max(p.x, p.y);
        height = Math.min(p.x, p.y);

        int[] adjusted = adjustToScreenSize(mAdjustedMode, width, height, mVideoRatio.WIDTH, mVideoRatio.HEIGHT);
        
        // center the video vertically when it is taller than the screen
        int offset = Math.abs(Math.max(height, adjusted[1]) - height) / 2;
        if (mSingleDisplay) {
          setPadding(0, offset, 0, -offset);
        }else {
          setPadding(0, 0, 0, 0);
        }
        width = adjusted[0];
        height = adjusted[1];
        
        vvParams.width = width;
        vvParams.height = height;
        
        // In landscape the grid takes the screen's short side as its height, whatever size the
        // single video got.
        multiVVContainerParams.height = Math.min(p.x, p.y);
    }
    
    resetChildrenVisibility(orientation);
    
    // Passes the computed size, together with the incoming specs, through
    // ViewsUtils.makeMeasureSpec, so the view measures to the video box rather than to the
    // parent's offer.
    super.onMeasure(ViewsUtils.makeMeasureSpec(widthMeasureSpec, width), ViewsUtils.makeMeasureSpec(heightMeasureSpec, height));
  }

  /**
   * Example with a 1920x1080 screen and a 720x576 video: ratioW 0.375 is below ratioH 0.533. Mode
   * 3 then gives 1920x1536, filling the width and overflowing the height, while mode 0 gives
   * 1350x1080, fitting inside. Mode 1 returns 1920x1080 and mode 2 returns 720x576. Equal ratios
   * return the screen size in modes 0 and 3.
   */
  public static int[] adjustToScreenSize(int adjustedMode, int screenWidth, int screenHeight, float videoWidth, float videoHeight) {
    float screenRatio = (float) screenWidth / screenHeight;
    float videoRatio = videoWidth / videoHeight;
    float ratioW = videoWidth / screenWidth;
    float ratioH = videoHeight / screenHeight;
    int width;
    int height;
    switch (adjustedMode)
    {
    case 1: 
      width = screenWidth;
      height = screenHeight;
      break;
    case 2: 
      width = (int) videoWidth;
      height = (int) videoHeight;
      break;
    case 3: 
      if (ratioW > ratioH) {
        height = screenHeight;
        width = (int) (screenHeight * videoRatio);
      } else if (ratioW < ratioH) {
        width = screenWidth;
        height = (int) (screenWidth / videoRatio);
      } else {
        width = screenWidth;
        height = screenHeight;
      }
      break;
    default: 
      if (ratioW > ratioH) {
        width = screenWidth;
        height = (int) (screenWidth / videoRatio);
      } else if (ratioW < ratioH) {
        width = (int) (screenHeight * videoRatio);
        height = screenHeight;
      } else {
        width = screenWidth;
        height = screenHeight;
      }
      break;
    }

    return new int[] { width, height };
  }
  
  /**
   * The same listener gets swipes detected by the single player and swipes from this view's own
   * onTouchEvent.
   */
  public void setOnTranslationRequestListener(OnTranslationRequestListener listener) {
    getSinglePlayer().setOnTranslationRequestListener(listener);
    this.mOnTranslationRequestListener = listener;
  }
  
  /**
   * The is_videolight build photographs through the focused surface. Otherwise the player captures
   * directly and reports to the callback, with -1 as the failure code. With no player yet it
   * reports -2 (not ready).
   */
  public void takePhoto(String path) {
    if (getResources().getBoolean(R.bool.is_videolight)) {
      getFocusedVideoView().takePhoto(path);
    }else if (mediaPlayer != null) {
      boolean success = mediaPlayer.capture(path);
          if (mOnTakePhotoCallback != null) {
            if (success) {
              mOnTakePhotoCallback.onTakePhotoDone(path);
            } else {
              mOnTakePhotoCallback.onTakePhotoFailed(path, -1);
            }
          }
    }else if (mOnTakePhotoCallback != null) {
      mOnTakePhotoCallback.onTakePhotoFailed(path, -2);
    }
  }
  
  /**
   * Captures the current decoded frame to the path that setLastSceneFilePath reads. It does
   * nothing while no player exists.
   */
  public void saveLastScene(String uid) {
    String file = AppLocal.getWorkingDir("thumb").concat(uid).concat(".jpg");
    if(mediaPlayer != null){
      mediaPlayer.capture(file);
    }
  }

  /**
   * Writes a JPEG at quality 100. It returns true only if the file opens and the flush and close
   * both succeed; any exception returns false.
   */
  public boolean saveBitmap(Bitmap mBitmap, String path) {
    boolean flag = false;
    File f = new File(path);
    FileOutputStream fOut = null;
    try {
      fOut = new FileOutputStream(f);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return flag;
    }
    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
    try {
      fOut.flush();
    } catch (IOException e) {
      e.printStackTrace();
      return flag;
    }
    try {
      fOut.close();
      flag = true;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return flag;

  }
  
  /**
   * Kept here for captures by the media player, and also given to all four grid surfaces and the
   * single player.
   */
  public void setOnTakePhotoCallback(OnTakePhotoCallback listener) {
    this.mOnTakePhotoCallback = listener;
    for (int i = 0; i < 4; i++) {
      mVideoSurfaces[i].setOnTakePhotoCallback(listener);
    }
    getSinglePlayer().setOnTakePhotoCallback(listener);
  }
  
  @Deprecated
  public void setLastSceneFilePath(String path) {}
  
  /**
   * Recording state and toggling go to whichever surface getFocusedVideoView picks, so grid mode
   * needs focus to be set.
   */
  public boolean isRecordingEnabled() {
    return getFocusedVideoView().isRecordingEnabled();
  }
  
  public void clickToggleRecording(String path) {
    getFocusedVideoView().clickToggleRecording(null, path);
  }
  
  /**
   * Given to all four grid surfaces and the single player, so whichever one records reports to the
   * same listener.
   */
  public void setOnVideoRecorderCallback(OnVideoRecorderCallback listener) {
    for (int i = 0; i < 4; i++) {
      mVideoSurfaces[i].setOnVideoRecorderCallback(listener);
    }
    getSinglePlayer().setOnVideoRecorderCallback(listener);
  }
  
  /**
   * The handler that startRecShow's thread posts blink updates through; it has to be set before
   * that thread reaches that point.
   */
  public void setHander(Handler hander) {
    this.mHandler = hander;
  }

  @Deprecated
  public void pushBuffer(byte[] h264data, boolean iframe)
  {
    // Sends the raw H.264 buffer to the single player with zeros for the trailing arguments.
    getSinglePlayer().displayH264Frame(h264data, h264data.length, iframe, 0, 0, 0);
  }
  
  @Deprecated
  public void pushBuffer(String uid, byte[] h264data, boolean iframe) {
    pushBuffer(uid, h264data, iframe, 0, 0);
  }

  /**
   * Always 0 in single display. In grid mode it returns the first slot whose uid equals the
   * argument, and an unknown uid also gives 0, so such frames land in slot 0.
   */
  public final int matchIndex(String uid)
  {
    if (!this.mSingleDisplay) {
      for (int i = 0; i < 4; i++) {
        String str = this.mP2PUids[i];
        if ((str != null) && (str.equals(uid)))
        {
          return i;
        }
      }
    }
    else
    {
      return 0;
    }
    return 0;
  }
  
  public final VideoViewImpl match(String uid)
  {
    if (this.mSingleDisplay) {
      return getSinglePlayer();
    }
    return this.mVideoSurfaces[matchIndex(uid)];
  }
  
  private final ImageView matchForIv(String uid)
  {
    if (this.mSingleDisplay) {
      return getSinglePlayerIv();
    }
    return this.mVideoImageViews[matchIndex(uid)];
  }
  
  @Deprecated
  public void pushBuffer(String uid, byte[] pixels, boolean iframe, int width, int height) {
    VideoViewImpl videoView = match(uid);
    videoView.displayH264Frame(pixels, pixels.length, iframe, 0, width, height);
  }

  /**
   * Runs on the caller's thread. Grid mode and is_videolight builds show the frame on the matched
   * surface right away. Otherwise the frame goes into the list shared with the decode thread.
   */
  public void pushBuffer(String uid, AVFrame avFrame)
  {
    if (!mSingleDisplay || getResources().getBoolean(R.bool.is_videolight)) {
      match(uid).displayAVFrame(avFrame);
    }else {
      if (mAVFrameLinkedList == null) {
          mAVFrameLinkedList = new AVFrameLinkedList<>(MAX_VIDEO_CACHED_FRAME_COUNT);
      }

      // a quality switch restarts the decoder
      if(avFrame.videoQuality != currentVideoQuality){
        // The first frame always differs from -1 and starts the player. Clearing the list drops
        // queued frames of the old quality.
        currentVideoQuality = avFrame.videoQuality;
        mAVFrameLinkedList.clear();
        initMediaPlayer();
      }
      mAVFrameLinkedList.add(avFrame);
    }
  }

  /**
   * Any previous player is stopped and its port released before a new one is made. The start
   * call's argument passes through as given. isSurfaceViewReady stays true from here on, which
   * lets decoded frames reach the renderer.
   */
  private synchronized void initMediaPlayer(){
    if(mediaPlayer != null){
      mediaPlayer.stop();
      mediaPlayer.releasePort();
    }

    mediaPlayer = new GosMediaPlayer();
    mediaPlayer.getPort();
    mediaPlayer.setDecodeType(DecType.YUV420);
    mediaPlayer.setOnDecCallBack(callBack);
    mediaPlayer.start(101);
    isSurfaceViewReady = true;

  }

  /**
   * Prepends the header parsed from the frame and its fps to the payload. A header of h bytes and
   * a payload of n bytes make one array of h+n, header first, handed to the player in a single
   * putFrame. Nothing is sent while no player exists.
   */
  private void decodeSoftShow(AVFrame avFrame) {
    synchronized (this) {
      if (mediaPlayer != null) {
        if (avFrame != null) {
          byte[] header = AVIOCTRLDEFs.RecoderVideoFrameHeader.parse(avFrame,avFrame.fps,true);
          byte[] data = new byte[header.length + avFrame.frmData.length];
          System.arraycopy(header,0,data,0,header.length);
          System.arraycopy(avFrame.frmData,0,data,header.length,avFrame.frmData.length);
          mediaPlayer.putFrame(data,data.length);
        }
      }
    }
  }

  /**
   * Applies the ratio to the focused surface and stores it for the landscape measure.
   * requestLayout makes onMeasure recompute the box.
   */
  public void setVideoRatio(VideoRatio videoRatio) {
    getFocusedVideoView().setRatio(videoRatio);
    this.mVideoRatio = videoRatio;
    dbg.i(new Object[] { "requestLayout, mVideoRatio=" + this.mVideoRatio });
    requestLayout();
  }

  /**
   * Any pending clear is cancelled and posted again, so the text vanishes 3 s after the latest
   * call.
   */
  public void setMediaState(@StringRes int resId)
  {
    this.mTxtMediaState.setText(resId);
    getHandler().removeCallbacks(this.CLEAR_MEDIA_STATE);
    getHandler().postDelayed(this.CLEAR_MEDIA_STATE, 3000L);
  }
 
  public void setMediaState(@Nullable String text)
  {
    this.mTxtMediaState.setText(text);
    getHandler().removeCallbacks(this.CLEAR_MEDIA_STATE);
    getHandler().postDelayed(this.CLEAR_MEDIA_STATE, 3000L);
  }

  /**
   * Cancels the pending clear, so this text stays until the next setMediaState.
   */
  public void holdMediaState(@StringRes int resId)
  {
    getHandler().removeCallbacks(this.CLEAR_MEDIA_STATE);
    this.mTxtMediaState.setText(resId);
  }

  public void holdMediaState(@Nullable String text)
  {
    getHandler().removeCallbacks(this.CLEAR_MEDIA_STATE);
    this.mTxtMediaState.setText(text);
  }
  
  public void updateUploadSpeed(float upload) {}
  
  public void updateDownloadSpeed(float download) {}

  public void updateNetSpeed(float upload, float download) {}
  
  public void updateFrameInfo(int frameNo, boolean isIFrame) {}
  
  public void resetOsd(boolean isShow) {
    if (mTxtRecordOsd != null) {
      // 8 is View.GONE.
      mTxtRecordOsd.setVisibility(isShow ? View.VISIBLE : 8);
    }
  }
  
  /**
   * Starts at most once while mUpdateRecThread is unset. The counter goes up on each pass. Blink
   * updates are posted only once tiem/60 reaches 10, that is after 600 passes, with visibility set
   * by the counter's parity.
   */
  private void startRecShow() {
    if (mUpdateRecThread == null) {
      mUpdateRecThread = new Thread( new Runnable()
      {
        private boolean isShowRecTv;
        private long tiem;

        public void run()
        {
          while (mIsRecording) {
            if (tiem % 2L == 0L) {
              isShowRecTv = true;
            }else {
              isShowRecTv = false;
            }

            this.tiem += 1L;
            if (tiem / 60L >= 10L) {
              mHandler.post(new Runnable() {
                        public void run() {
                          if (mTxtRecordOsd != null){
                            mTxtRecordOsd.setVisibility(isShowRecTv ? View.VISIBLE : View.INVISIBLE );
                          }
                        }
              });
            }
          }
          mIsRecording = false;
        }
      });
      this.mUpdateRecThread.start();
    }
  }
  
  /**
   * Shows the OSD on even seconds and hides it on odd ones. Example: 125 gives minute 2 and second
   * 5, so it is hidden and the method returns true. 600 gives minute 10, so it hides, shows
   * recording_saved and returns false. It also returns false when the OSD view is absent.
   */
  public boolean updateOsd(int timestamp) {
    boolean res = false;
    if (mTxtRecordOsd != null) {
      int min = timestamp / 60;
      int sec = timestamp % 60;
      if (sec % 2 == 0){
        mTxtRecordOsd.setVisibility(View.VISIBLE);
      }else{
        mTxtRecordOsd.setVisibility(View.GONE);
      }

      // recording stops after 10 minutes
      if (min >= 10) {
        mTxtRecordOsd.setVisibility(View.GONE);
        setMediaState(R.string.recording_saved);
      }else {
          res = true;
      }
    }
    
    return res;
  }
  
  public void setLoading(boolean loading) {
    if (loading){
       mCoverView.showLoading();
    }else {
       mCoverView.hide();
    }
  }

  /**
   * Builds the animation once, bound to the snapshot image. Each call loads the new file and posts
   * the run to the UI queue. A file that fails to decode leaves the previous bitmap in place.
   */
  public synchronized void animateSnapshot(String file) {
    if (mImgSnapshot != null) {
      if (mSnapshotAnimationSet == null) {
        mSnapshotAnimationSet = new VideoView.SnapshotAnimationSet(mImgSnapshot);
      }
      
      mSnapshotAnimationSet.reloadBitmap(file);
      post(mSnapshotAnimationSet);
    }
  }
  
  public void getVideoViewLocationOnScreen(int[] location) {
    getSinglePlayer().getLocationOnScreen(location);
  }
  
  public int getVideoViewWidth() {
    return this.getSinglePlayer().getWidth();
  }
  
  public int getVideoViewHeight() {
    return this.getSinglePlayer().getHeight();
  }

  /**
   * Kept only in this view's own Bundle; reload reads it back.
   */
  public void save() {
    mViewState.putString(KEY_VIDEO_RATIO, mVideoRatio.name());
    mViewState.putBoolean(KEY_AUDIO_ENABLED, mIsAudioEnabled);
  }

  /**
   * A ratio that was never saved becomes VR_640x480, and a missing audio flag reads as false.
   */
  public void reload() {
    String videoRatioName = mViewState.getString(KEY_VIDEO_RATIO);
    if (videoRatioName == null) {
      videoRatioName = VideoRatio.VR_640x480.name();
    }
    mVideoRatio = VideoRatio.valueOf(videoRatioName);
    mIsAudioEnabled = mViewState.getBoolean(KEY_AUDIO_ENABLED);
  }

  private void startLoadingView() {}

  public void setOnScaleChangeListener(OnScaleStyleChangeListener scaleChangeListener) {
    this.mScaleChangeListener = scaleChangeListener;
  }
  
  private int getVideoWidth() {
    return this.mVideoWidth;
  }

  private int getVideoHeight() {
    return this.mVideoHeight;
  }
  
  /**
   * DEFAULT means unzoomed. The corner styles and CENTER name the part of the picture that
   * onDoubleVideoview keeps in view when zoomed.
   */
  public static enum SCALE_STYLE {
    DEFAULT, CENTER, LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, mLastScaleStyle, RIGHT_BOTTOM;

    private SCALE_STYLE() {}
  }

  /**
   * A posted Runnable that shows the last snapshot on the image and plays a 200 ms accelerating
   * set. The image slides by half its own size, shrinks to 0.1 about its center and fades to 0.1
   * alpha. It then clears and hides the image when the set ends. Weak references mean this object
   * alone keeps neither the view nor the bitmap alive.
   */
  private static class SnapshotAnimationSet implements Animation.AnimationListener, Runnable
  {
    private WeakReference<Bitmap> mWeakBmp;
    private WeakReference<ImageView> mWeakImg;
    private AnimationSet mSnapshotAnim;
    
    public SnapshotAnimationSet(ImageView imageView) {
      this.mWeakImg = new WeakReference<>(imageView);
      this.mSnapshotAnim = new AnimationSet(true);
      this.mSnapshotAnim.setDuration(DURATION_ANIMATE_SNAPSHOT);
      this.mSnapshotAnim.setInterpolator(new AccelerateInterpolator());
      
      TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
          Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F);
      ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, 0.1F, 1.0F, 0.1F,
          Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 0.1F);
      this.mSnapshotAnim.addAnimation(translateAnimation);
      this.mSnapshotAnim.addAnimation(scaleAnimation);
      this.mSnapshotAnim.addAnimation(alphaAnimation);
      this.mSnapshotAnim.setAnimationListener(this);
    }
    
    /**
     * The new file is decoded first, and only a successful decode recycles the old bitmap, if it
     * is still reachable, and replaces it. If the new bitmap is collected before run, run shows
     * nothing.
     */
    public synchronized void reloadBitmap(String path) {
      Bitmap bmp = BitmapFactory.decodeFile(path);
      if (bmp != null) {
        if (this.mWeakBmp != null) {
          Bitmap old = this.mWeakBmp.get();
          if (null != old) {
            try {
            mWeakBmp.clear();
            old.recycle();
          }catch (Exception e){
              dbg.e(new Object[]{e});
          }
          }

        }

        this.mWeakBmp = new WeakReference<>(bmp);
      }
    }
    
    /**
     * A recycled bitmap is not set as background. The finally block still shows the view and
     * starts the animation even if setting the background throws.
     */
    public void run() {
        if (this.mWeakImg != null) {
            ImageView imageView = this.mWeakImg.get();
            if ((null != imageView) && (null != this.mWeakBmp)) {
                Bitmap bmp = this.mWeakBmp.get();
                if (null != bmp) {
                    try{
                        if (!bmp.isRecycled()) {
                            imageView.setBackgroundDrawable(new BitmapDrawable(bmp));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        dbg.e(new Object[]{e});
                    }finally {

                      imageView.setVisibility(View.VISIBLE);
                      imageView.startAnimation(this.mSnapshotAnim);
                    }
                }
            }
        }
    }
    
    /**
     * Clearing the background drops the drawable that holds the bitmap before the view is hidden.
     */
    public void onAnimationEnd(Animation animation) {
        if (this.mWeakImg != null) {
            ImageView imageView = this.mWeakImg.get();
            if (imageView != null) {
                imageView.setBackgroundDrawable(null);
                imageView.setVisibility(View.GONE);
            }
        }
    }
    
    public void onAnimationRepeat(Animation animation) {}
    
    public void onAnimationStart(Animation animation) {}
  }

  public static abstract interface VideoQualityChangedCallback {
      public abstract void onVideoQualityChanged(boolean isHd);
  }
  
  /**
   * isScale is true with a quadrant on zoom in and after a configuration change while zoomed, and
   * false with DEFAULT on zoom out.
   */
  public static abstract interface OnScaleStyleChangeListener {
    public abstract void onScaleChanged(boolean isScale, SCALE_STYLE style);
  }
  
  /**
   * reConnect is called by the retry button.
   */
  public static abstract interface OnMediaContralCallback {
    public abstract boolean onAudioControl(boolean isOpen);
    public abstract void reConnect();
  }
  
  /**
   * Called when a grid tap enters single display, with that slot's camera, possibly null, and its
   * uid.
   */
  public static abstract interface OnmMoreToSingleListener {
      public abstract void onMoreToSing(TutkCamera camera, String uid);
  }
}
