/*
 * Shows up to four camera streams in a grid, one per slot 0–3, where slot 0 is the origin uid and
 * slots 1–3 are read from DbHelper rows keyed by that origin on every resume. Slots are filled
 * through DevicePickerActivity or DevicePickerDialog and emptied through their button, with memory
 * and database kept in step. A Detector on each view and button turns taps into focus or
 * setup/drop and double taps into a switch to the single player. Cameras from AppLocal report back
 * to this fragment, which routes each frame to the view whose slot holds the frame's uid.
 */
package com.zaldefen.ulifeplus.fragment.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.goscam.dbg.dbg;
import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.IpCamera;
import android.goscam.media.ipc.TutkCamera;
import android.zaldefen.view.MarqueeTextView;
import android.goscam.view.WheelView;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.uudom.media.OnTakePhotoCallback;
import android.uudom.view.OnTranslationRequestListener;
import android.uudom.view.VideoViewImpl;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.DevicePickerActivity;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.dialog.DevicePickerDialog;
import com.zaldefen.ulifeplus.fragment.MediaBaseFragment;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.lang.ref.WeakReference;

public class MultiPlayerFragment extends MediaBaseFragment implements OnMediaEventCallback,
        OnTranslationRequestListener, WheelView.HandleCallback, OnTakePhotoCallback, DevicePickerDialog.OnDevicePickerListener {
    /**
     * Sizes every per-slot array; index 0 is always the origin camera.
     */
    private static final int MAX_INSTANCES = 4;
    private static final boolean DBG_GESTURE_EVENT = false;
    /**
     * True between onPause and onResume; onNewVideoFrame drops frames while it is set because the
     * views are paused.
     */
    private boolean mIsOnPause;
    /**
     * Slot last focused through the one-argument setVideoFocus; onResume refocuses it, while
     * setupOrDropCamera focuses a slot without recording it here.
     */
    private int mCurrentIndex;
    private TextView[] mTxtNames;
    private TextView[] mTxtUids;
    private MarqueeTextView[] mTxtInfos;
    private VideoViewImpl[] mVideoSurfaces = null;
    private View[] mVideoSurfaceContainers = null;
    private Button[] mOptBtns = null;
    /**
     * Uid per slot, null when the slot is empty; null decides between setup and drop and drives
     * button visibility.
     */
    private String[] mP2PUids = null;
    private TutkCamera[] mTutkCameras = null;
    /**
     * Slot whose container carries the focus colour; rewritten by every setVideoFocus call.
     */
    private int mDisplayFocused = -1;
    /**
     * Slot whose camera onDestroy leaves running: set by gotoSinglePlayer so the single player
     * keeps streaming, forced to 0 by onBackPressed, and reset to -1 on resume so that by default
     * every camera is stopped.
     */
    private int mDoubleClkIdx = -1;

    /* 对外提供的构造方法=============================================================================================================================================================================================================*/
    public static MultiPlayerFragment newInstance(Bundle args) {
        MultiPlayerFragment playerFragment = new MultiPlayerFragment();
        playerFragment.setArguments(args);
        return playerFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_player_multi;
    }

    /**
     * 判断SDK的兼容性
     */
    private static final void checkCompat(VideoViewImpl vv, boolean compat) {
        // With compat true (below API 18) the view shows its software-decode surface and does not
        // use the MediaCodec muxer; otherwise the reverse.
        vv.setUseMediaCodecMuxer(!compat);
        vv.setSoftDecSurfaceVisible(compat);
    }

    private static final void loadUids(DbHelper db, String fromUid, String[] uids) {
        // uids needs at least four entries; slots 1–3 can come back null, which marks them empty.
        uids[0] = fromUid;
        uids[1] = db.getPlayerUid1(fromUid);
        uids[2] = db.getPlayerUid2(fromUid);
        uids[3] = db.getPlayerUid3(fromUid);
    }

    private static final void setLastSceneFilePath(VideoViewImpl vv, String uid) {
        // No separator is added, so a uid ABC yields the thumb working directory string followed
        // directly by ABC.jpg.
        vv.setLastSceneFilePath(AppLocal.getWorkingDir("thumb").concat(uid).concat(".jpg"));
    }

    /**
     * Null-tolerant; each started slot is switched to standard definition, so the whole grid
     * streams at the lower quality.
     */
    private static final void startIpCamera(TutkCamera cam) {
        if (cam != null) {
            cam.startVideo();
            cam.isAlarmRingPlaying();
            cam.setQuality(IpCamera.Quality.sd);//标清
        }
    }

    /**
     * Null-tolerant; video, audio and speaker are stopped together so a dropped or destroyed slot
     * leaves no stream running.
     */
    private static final void stopIpCamera(TutkCamera cam) {
        if (cam != null) {
            cam.stopVideo();
            cam.stopAudio();
            cam.stopSpeaker();
        }
    }

    @Override
    public void onHandleMoved(int direction) {
    }

    @Override
    public void onTranslationRequest(int direction) {
    }

    /**
     * Video surfaces move focus and buttons set up or drop the camera of their slot; no case sets
     * up or drops slot 0.
     */
    private void onSingleClick(int viewId) {
        switch (viewId) {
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
    }

    /**
     * Only video surfaces react; gotoSinglePlayer ignores the request if the slot is empty.
     */
    private void onDoubleClick(int viewId) {
        switch (viewId) {
            case R.id.videosurface0:
                gotoSinglePlayer(0);
                break;
            case R.id.videosurface1:
                gotoSinglePlayer(1);
                break;
            case R.id.videosurface2:
                gotoSinglePlayer(2);
                break;
            case R.id.videosurface3:
                gotoSinglePlayer(3);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        // The toolbar is hidden so the grid fills the screen, and hidden again in onResume in case
        // the activity showed it meanwhile.
        View titleBar = getActivity().findViewById(R.id.layout_player_toolbar);
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }

        // All per-slot arrays are created here, so lifecycle methods that index them depend on
        // onViewCreated having run first.
        this.mVideoSurfaces = new VideoViewImpl[MAX_INSTANCES];
        this.mVideoSurfaceContainers = new View[MAX_INSTANCES];
        this.mOptBtns = new Button[MAX_INSTANCES];
        this.mTxtNames = new TextView[MAX_INSTANCES];
        this.mTxtUids = new TextView[MAX_INSTANCES];
        this.mTxtInfos = new MarqueeTextView[MAX_INSTANCES];
        this.mTutkCameras = new TutkCamera[MAX_INSTANCES];
        this.mP2PUids = new String[MAX_INSTANCES];

        int[] vvctns = {R.id.vvcontainer_0, R.id.vvcontainer_1, R.id.vvcontainer_2, R.id.vvcontainer_3};
        int[] vvids = {R.id.videosurface0, R.id.videosurface1, R.id.videosurface2, R.id.videosurface3};
        int[] btnids = {R.id.btn_viewport_opt1, R.id.btn_viewport_opt1, R.id.btn_viewport_opt2, R.id.btn_viewport_opt3};
        // Each row gives the name, uid and info text ids of one slot, in that order.
        int[][] txtIds = {
                {R.id.txt_dev_info_test_01, R.id.txt_dev_info_test_02, R.id.txt_dev_info_test_03},
                {R.id.txt_dev_info_test_11, R.id.txt_dev_info_test_12, R.id.txt_dev_info_test_13},
                {R.id.txt_dev_info_test_21, R.id.txt_dev_info_test_22, R.id.txt_dev_info_test_23},
                {R.id.txt_dev_info_test_31, R.id.txt_dev_info_test_32, R.id.txt_dev_info_test_33}
        };

        boolean isLowLevelSDK = (Build.VERSION.SDK_INT < 18);
        for (int i = 0; i < MAX_INSTANCES; i++) {
            //绑定视频区
            mVideoSurfaceContainers[i] = root.findViewById(vvctns[i]);
            this.mVideoSurfaces[i] = (VideoViewImpl) root.findViewById(vvids[i]);
            // Each view gets its own Detector so getViewId tells the fragment which surface or
            // button was touched.
            this.mVideoSurfaces[i].setOnTouchListener(new Detector(this, this.mVideoSurfaces[i]));
            checkCompat(mVideoSurfaces[i], isLowLevelSDK);
            //绑定播放按钮区
            mOptBtns[i] = (Button) root.findViewById(btnids[i]);
            mOptBtns[i].setOnTouchListener(new Detector(this, mOptBtns[i]));
            //绑定提示和信息区
            this.mTxtNames[i] = (TextView) root.findViewById(txtIds[i][0]);
            this.mTxtUids[i] = (TextView) root.findViewById(txtIds[i][1]);
            this.mTxtInfos[i] = (MarqueeTextView) root.findViewById(txtIds[i][2]);
            //默认隐藏不可见
            this.mTxtNames[i].setVisibility(View.GONE);
            this.mTxtUids[i].setVisibility(View.GONE);
            this.mTxtInfos[i].setVisibility(View.GONE);
        }

        // Also sets mCurrentIndex to 0, which onResume restores until another slot is focused.
        setVideoFocus(0);
    }

    @Override
    public boolean onBackPressed() {
        // Marking slot 0 means onDestroy leaves the origin camera running when the grid is left
        // through back.
        mDoubleClkIdx = 0;
        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsOnPause = false;
        // Clearing the marker means a destroy after this resume with no double tap or back press
        // stops all four cameras.
        mDoubleClkIdx = -1;
        getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        View titleBar = getActivity().findViewById(R.id.layout_player_toolbar);
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }

        /*这里默认将4个视频窗体全部启播*/
        loadUids(mDbHelper, mP2PUidOrigin, mP2PUids);
        // Uids are reloaded from the database on every resume, so slots stored since the last
        // pause appear; the stored focus is only logged, not applied.
        int lastDisplayFocused = mDbHelper.getPlayerFocus(mP2PUidOrigin);
        dbg.e(mP2PUids[0], mP2PUids[1], mP2PUids[2], mP2PUids[3], lastDisplayFocused, mDisplayFocused);

        for (int i = 0; i < MAX_INSTANCES; i++) {
            //恢复启播
            this.mVideoSurfaces[i].onResume();
            if (this.mP2PUids[i] != null) {
                setLastSceneFilePath(mVideoSurfaces[i], mP2PUids[i]);
                // If AppLocal has no camera for this uid, nothing is registered or started and the
                // button keeps whatever visibility it had.
                mTutkCameras[i] = AppLocal.getIpCamera(mP2PUids[i]);
                if (mTutkCameras[i] != null) {
                    mTutkCameras[i].addEventCallback(this);
                    //隐藏按钮
                    mOptBtns[i].setVisibility(View.GONE);
                    //启播
                    startIpCamera(mTutkCameras[i]);
                }
            } else {
                mOptBtns[i].setVisibility(View.VISIBLE);
            }
        }

        //将当前保存焦点恢复
        setVideoFocus(mCurrentIndex);

        // Orientation is read only for logging; landscape was already requested above.
        int orientation = getResources().getConfiguration().orientation;
        dbg.d("orientation==" + orientation);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the views pause; cameras keep streaming, and mIsOnPause makes onNewVideoFrame
        // discard their frames until onResume.
        for (int i = 0; i < MAX_INSTANCES; i++) {
            //停止启播
            this.mVideoSurfaces[i].onPause();
        }
        mIsOnPause = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each camera loses its bytes calculator and this fragment as callback, so frames stop
        // arriving here; it is stopped unless its slot was handed to the single player through
        // mDoubleClkIdx.
        for (int i = 0; i < MAX_INSTANCES; i++) {
            this.mVideoSurfaces[i].onPause();
            if (mTutkCameras[i] != null) {
                mTutkCameras[i].setBytesCalculator(null);
                if (mDoubleClkIdx != i) {
                    stopIpCamera(mTutkCameras[i]);
                }
                mTutkCameras[i].removeEventCallback(this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the picker started by setupOrDropCamera, whose extras return the chosen uid and
        // target slot; the check rejects the -1 default and slots of 4 or more.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String uid = data.getStringExtra("extra_from_uid");
            int toIndex = data.getIntExtra("extra_dev_idx", -1);
            if (!TextUtils.isEmpty(uid) && toIndex != -1 && toIndex < 4) {
                //更新内存表
                mP2PUids[toIndex] = uid;
                //隐藏按钮
                mOptBtns[toIndex].setVisibility(View.GONE);
                //更新UID表
                if (mDbHelper != null) {
                    // Rows are keyed by the origin uid in slot 0; slot 0 itself has no case, so a
                    // pick into it changes memory only.
                    switch (toIndex) {
                        case 1:
                            mDbHelper.setPlayerUid1(mP2PUids[0], uid);
                            break;
                        case 2:
                            mDbHelper.setPlayerUid2(mP2PUids[0], uid);
                            break;
                        case 3:
                            mDbHelper.setPlayerUid3(mP2PUids[0], uid);
                            break;
                    }
                }
                //开始启播
                TutkCamera tutkCamera = AppLocal.getIpCamera(mP2PUids[toIndex]);
                mTutkCameras[toIndex] = tutkCamera;
                // A disconnected camera only triggers a reconnect: no callback is registered and
                // video is not started here, so the slot stays blank until the next onResume
                // registers and starts it.
                if (tutkCamera == null) {
                    // No camera object is registered for this uid, so the slot stays idle.
                } else if (!tutkCamera.isConnected()) {
                    AppLocal.forceReconnect(mP2PUids[toIndex]);
                } else {
                    setLastSceneFilePath(mVideoSurfaces[toIndex], mP2PUids[toIndex]);
                    tutkCamera.addEventCallback(this);
                    startIpCamera(tutkCamera);
                }
            }
        }
    }

    @Override
    public void onDevicePicked(String fromUid, int toIndex, Device devPicked) {
        dbg.e("fromUid=" + fromUid, "toidx=" + toIndex, "added=" + devPicked);
        if (toIndex >= 0 && toIndex < 4 && devPicked != null && devPicked.uid != null) {
            //更新内存表
            mP2PUids[toIndex] = devPicked.uid;
            //隐藏按钮
            mOptBtns[toIndex].setVisibility(View.GONE);
            //更新UID表
            if (mDbHelper != null) {
                switch (toIndex) {
                    case 1:
                        mDbHelper.setPlayerUid1(mP2PUids[0], devPicked.uid);
                        break;
                    case 2:
                        mDbHelper.setPlayerUid2(mP2PUids[0], devPicked.uid);
                        break;
                    case 3:
                        mDbHelper.setPlayerUid3(mP2PUids[0], devPicked.uid);
                        break;
                }
            }
            //开始启播
            TutkCamera tutkCamera = AppLocal.getIpCamera(mP2PUids[toIndex]);
            mTutkCameras[toIndex] = tutkCamera;
            if (tutkCamera == null) {
                // No camera object is registered for this uid, so the slot stays idle.
            } else if (!tutkCamera.isConnected()) {
                AppLocal.forceReconnect(mP2PUids[toIndex]);
            } else {
                setLastSceneFilePath(mVideoSurfaces[toIndex], mP2PUids[toIndex]);
                tutkCamera.addEventCallback(this);
                startIpCamera(tutkCamera);
            }

            getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Turns GestureDetector callbacks into fragment clicks for one view, holding fragment and view
     * weakly so the listener stored on the view does not keep them alive. onDown returns true so
     * the detector keeps receiving the gesture; taps are consumed while scroll and fling are not.
     */
    private static final class Detector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        private final GestureDetector mGestureDetector;
        private final WeakReference<MultiPlayerFragment> mWeakFragment;
        private final WeakReference<View> mWeakView;

        public Detector(MultiPlayerFragment fragment, View view) {
            this.mWeakFragment = new WeakReference<MultiPlayerFragment>(fragment);
            this.mWeakView = new WeakReference<View>(view);
            this.mGestureDetector = new GestureDetector(fragment.getContext(), this);
        }

        /**
         * Returns 0 once the view is collected; resource ids are never 0, so no switch case in the
         * fragment matches and the gesture is ignored.
         */
        private int getViewId() {
            int viewId = 0;
            if (this.mWeakView != null) {
                View view = mWeakView.get();
                if (view != null) {
                    viewId = view.getId();
                }
            }
            return viewId;
        }

        /**
         * Resolves the view's resource entry name, or null once the view is collected.
         */
        private String getViewName() {
            String name = null;
            if (this.mWeakView != null) {
                View view = this.mWeakView.get();
                if (view != null) {
                    Context ctx = view.getContext();
                    name = ctx.getResources().getResourceEntryName(view.getId());
                }
            }

            return name;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mWeakFragment != null) {
                MultiPlayerFragment fragment = mWeakFragment.get();
                if (fragment != null) {
                    fragment.onSingleClick(getViewId());
                }
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mWeakFragment != null) {
                MultiPlayerFragment fragment = mWeakFragment.get();
                if (fragment != null) {
                    fragment.onDoubleClick(getViewId());
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return true;
        }

        /**
         * GestureDetector calls this only after the double-tap window passes without a second tap,
         * so a double tap never also counts as a single click.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mWeakFragment != null) {
                MultiPlayerFragment fragment = mWeakFragment.get();
                if (fragment != null) {
                    fragment.onSingleClick(getViewId());
                }
            }
            return true;
        }

        @TargetApi(23)
        @Override
        public boolean onContextClick(MotionEvent e) {
            return true;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return this.mGestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public void onTakePhotoFailed(String path, int reason) {
    }

    @Override
    public void onTakePhotoDone(String path) {
    }

    @Override
    public void onTakePhotoLastScene(String path) {
        dbg.i(path);
    }

    @Override
    public int getFragmentTag() {
        return 4;
    }

    @Override
    public void onHandleFragmentUiMessage(PlayerActivity baseActivity, Message msg) {
        super.onHandleFragmentUiMessage(baseActivity, msg);
    }

    /**
     * Frames are dropped while paused; an uid found in no slot is drawn on slot 0's view because
     * matchIndex falls back to 0.
     */
    @Override
    public void onNewVideoFrame(String uid, AVFrame avf) {
        if (!mIsOnPause) {
            match(uid).displayAVFrame(avf);
        }
    }

    @Override
    public void onP2PMediaEvent(String uid, int msgType, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp ioresp, Object... caller) {
        super.onP2PMediaEvent(uid, msgType, ioresp, caller);
    }

    @Override
    public void onNewAudioFrame(String uid, AVFrame avFrame) {
        super.onNewAudioFrame(uid, avFrame);
    }

    /**
     * 匹配方法
     */
    public final int matchIndex(String uid) {
        int res = 0;
        for (int i = 0; i < MAX_INSTANCES; i++) {
            if (mP2PUids[i] != null && mP2PUids[i].equals(uid)) {
                res = i;
                break;
            } else {
                continue;
            }
        }
        return res;
    }

    public final VideoViewImpl match(String uid) {
        return mVideoSurfaces[matchIndex(uid)];
    }

    /**
     * Slot 0 is left alone. An empty slot shows the setup label and the button; a filled slot
     * shows the drop label and its button toggles, so focusing it once shows the button and
     * focusing it again hides it.
     */
    private void updateOptBtnState(int index) {
        if (index != 0) {//不操作主窗体
            int resId, visibility;
            visibility = mOptBtns[index].getVisibility();
            if (mP2PUids[index] == null) {
                resId = R.string.setup_camera;
                visibility = View.VISIBLE;
            } else {
                resId = R.string.drop_camera;
                visibility = visibility == View.GONE ? View.VISIBLE : View.GONE;
            }
            mOptBtns[index].setText(resId);
            mOptBtns[index].setVisibility(visibility);
        }
    }

    /**
     * Also records the slot in mCurrentIndex so onResume can restore it.
     */
    private void setVideoFocus(int index) {
        setVideoFocus(index, true);
        mCurrentIndex = index;
    }

    /**
     * Every container is reset to the plain colour before the chosen one is painted, so exactly
     * one slot shows focus; index must be 0–3.
     */
    private void setVideoFocus(int index, boolean updateBtnState) {
        updateOptBtnState(index);
        mDisplayFocused = index;
        for (int i = 0; i < MAX_INSTANCES; i++) {
            mVideoSurfaceContainers[i].setBackgroundColor(getResources().getColor(R.color._ffffff));
        }
        mVideoSurfaceContainers[index].setBackgroundColor(getResources().getColor(R.color.video_focus));
    }

    /**
     * Empty slot: focuses it without recording mCurrentIndex and opens DevicePickerActivity with
     * the current uids, null entries included, plus the origin uid and slot, which return in
     * onActivityResult. Filled slot: clears the view, stops and unregisters the camera, then
     * empties the slot in memory and in the database.
     */
    private void setupOrDropCamera(int idx) {
        if (mP2PUids[idx] == null) {//执行设置摄像头操作
            setVideoFocus(idx, false);
            PlayerActivity activity = getBaseActivity();
            if (activity != null) {
                Intent intent = new Intent(getContext(), DevicePickerActivity.class);
                intent.putExtra("extra_uid_whitelist", mP2PUids);
                intent.putExtra("extra_from_uid", mP2PUids[0]);
                intent.putExtra("extra_dev_idx", idx);

                startActivityForResult(intent, Activity.RESULT_FIRST_USER);
            }
        } else {//执行删除摄像头操作
            this.mOptBtns[idx].setText(R.string.setup_camera);
            this.mVideoSurfaces[idx].clean();
            stopIpCamera(mTutkCameras[idx]);
            if (mTutkCameras[idx] != null) {
                mTutkCameras[idx].removeEventCallback(this);
            }
            mP2PUids[idx] = null;
            mTutkCameras[idx] = null;
            dbDropCamera(mDbHelper, mP2PUidOrigin, idx);
        }
    }

    /**
     * Writes null into the stored uid for slots 1–3 under the origin uid; slot 0 and any other
     * index write nothing.
     */
    private void dbDropCamera(DbHelper db, String from, int idx) {
        if (db != null) {
            switch (idx) {
                case 1:
                    mDbHelper.setPlayerUid1(mP2PUidOrigin, null);
                    break;
                case 2:
                    mDbHelper.setPlayerUid2(mP2PUidOrigin, null);
                    break;
                case 3:
                    mDbHelper.setPlayerUid3(mP2PUidOrigin, null);
                    break;
            }
        }
    }

    /**
     * Only a filled slot is opened: it is marked in mDoubleClkIdx so onDestroy keeps its camera
     * running, its uid overwrites the one in the arguments (created if absent), and the activity
     * is asked to replace this fragment using 0.
     */
    private void gotoSinglePlayer(int index) {
        if (index >= 0 && index < mP2PUids.length && mP2PUids[index] != null) {
            mDoubleClkIdx = index;
            dbg.i("跳转到单画面播放界面: " + index, mP2PUids[index]);
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
            } else {
                String uid = args.getString("extra_p2p_uid");
                dbg.i("uid=" + uid);
            }
            args.putString("extra_p2p_uid", mP2PUids[index]);
            getBaseActivity().replaceFragment(0, false, args);
        }
    }
}
