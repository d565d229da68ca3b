/*
 * Shows a dialog fragment with seven music rows for the camera named by the hosting activity's
 * "extra_p2p_uid" extra, marking the selected row with a flag image. The selected number lives in
 * the static mCurNum, so it persists between dialog openings and is shared by every instance. A
 * row click stores the old number in mPrevNum, sets the new one, calls setMusicStop and shows a
 * loading dialog. What happens next depends on camera events delivered to onP2PMediaEvent. There,
 * event 958 with reserved[0] 0 leads to setMusicToPlay, event 951 with result 0 leads to
 * setMusicPlay, and event 958 with reserved[0] 1 moves the flag. A nonzero result in either event
 * restores mPrevNum. The event callback is registered in onViewCreated and removed in onDestroy.
 */
package com.zaldefen.ulifeplus.dialog;

import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.TutkCamera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.DialogBase;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

public class MusicDialog<T extends ActivityBase> extends DialogBase<T> implements View.OnClickListener, OnMediaEventCallback {

    /**
     * Valid values are 0 and 7 to 12, as set by the row clicks and read by changeSongs.
     */
    private static int mCurNum = 0;

    /**
     * Copies the static value when the instance is created; restored into mCurNum when the camera
     * reports failure.
     */
    private int mPrevNum = mCurNum;

    protected String mP2PUid;

    /**
     * Rows 1 to 6 select numbers 7 to 12, and row 7 selects 0; see onClick and changeSongs.
     */
    public LinearLayout mMusic1;
    public LinearLayout mMusic2;
    public LinearLayout mMusic3;
    public LinearLayout mMusic4;
    public LinearLayout mMusic5;
    public LinearLayout mMusic6;
    public LinearLayout mMusic7;
    public ImageView mMusicFlag1;
    public ImageView mMusicFlag2;
    public ImageView mMusicFlag3;
    public ImageView mMusicFlag4;
    public ImageView mMusicFlag5;
    public ImageView mMusicFlag6;
    public ImageView mMusicFlag7;

    private TutkCamera mIpCamera;
    private LoadingDialog mLoadingDialog;
    private TextView mTxtTitle;

    public MusicDialog() {

    }

    /**
     * Sets the arguments, then shows the dialog tagged with the class's simple name through the
     * given activity's support fragment manager.
     */
    public static <T extends ActivityBase> MusicDialog<T> show(T dlg, Bundle args) {
        MusicDialog<T> musicDialog = new MusicDialog<>();
        if (musicDialog != null) {
            musicDialog.setArguments(args);
        }

        musicDialog.show(dlg.getSupportFragmentManager(), MusicDialog.class.getSimpleName());
        return musicDialog;
    }

    /**
     * Writes the static field, so it affects every instance; calling it before the view exists
     * decides which flag onViewCreated marks first.
     */
    public void setCurPlayNum(int curPlayNum) {
        mCurNum = curPlayNum;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.dialog_music;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The uid comes from the activity's intent, not from the fragment arguments set in show.
        mP2PUid = getActivity().getIntent().getStringExtra("extra_p2p_uid");
        mIpCamera = AppLocal.getIpCamera(mP2PUid);
        mIpCamera.addEventCallback(this);
        // Outside taps do not close this loading dialog; it is closed by the event handlers.
        mLoadingDialog = new LoadingDialog(getBaseActivity(), false);

        view.findViewById(R.id.btn_backspace).setOnClickListener(this);

        mTxtTitle = (TextView) view.findViewById(R.id.txt_device_info);
        mTxtTitle.setText(getString(R.string.music));

        mMusic1 = (LinearLayout) view.findViewById(R.id.layout_music1);
        mMusic2 = (LinearLayout) view.findViewById(R.id.layout_music2);
        mMusic3 = (LinearLayout) view.findViewById(R.id.layout_music3);
        mMusic4 = (LinearLayout) view.findViewById(R.id.layout_music4);
        mMusic5 = (LinearLayout) view.findViewById(R.id.layout_music5);
        mMusic6 = (LinearLayout) view.findViewById(R.id.layout_music6);
        mMusic7 = (LinearLayout) view.findViewById(R.id.layout_music7);

        mMusicFlag1 = (ImageView) view.findViewById(R.id.music_flag1);
        mMusicFlag2 = (ImageView) view.findViewById(R.id.music_flag2);
        mMusicFlag3 = (ImageView) view.findViewById(R.id.music_flag3);
        mMusicFlag4 = (ImageView) view.findViewById(R.id.music_flag4);
        mMusicFlag5 = (ImageView) view.findViewById(R.id.music_flag5);
        mMusicFlag6 = (ImageView) view.findViewById(R.id.music_flag6);
        mMusicFlag7 = (ImageView) view.findViewById(R.id.music_flag7);

        mMusic1.setOnClickListener(this);
        mMusic2.setOnClickListener(this);
        mMusic3.setOnClickListener(this);
        mMusic4.setOnClickListener(this);
        mMusic5.setOnClickListener(this);
        mMusic6.setOnClickListener(this);
        mMusic7.setOnClickListener(this);

        // Marks the stored selection; a number outside 0 and 7 to 12 leaves every flag hidden.
        changeSongs(mCurNum);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_backspace:
                dismiss();
                break;
            case R.id.layout_music1:
                // Row-to-number mapping, e.g. layout_music4 gives 10 and layout_music7 gives 0.
                selectOrUnSelectMusic(7);
                break;
            case R.id.layout_music2:
                selectOrUnSelectMusic(8);
                break;
            case R.id.layout_music3:
                selectOrUnSelectMusic(9);
                break;
            case R.id.layout_music4:
                selectOrUnSelectMusic(10);
                break;
            case R.id.layout_music5:
                selectOrUnSelectMusic(11);
                break;
            case R.id.layout_music6:
                selectOrUnSelectMusic(12);
                break;
            case R.id.layout_music7:
                selectOrUnSelectMusic(0);
                break;
            default:
                break;
        }
    }

    /**
     * Tapping the current selection does nothing. Otherwise the flag is not moved yet, only the
     * number: with mCurNum 8 and a tap on row 4, mPrevNum becomes 8, mCurNum 10, and the camera is
     * asked to stop.
     */
    private void selectOrUnSelectMusic(int num) {
        if (mCurNum != num) {
            mPrevNum = mCurNum;
            mCurNum = num;
            mIpCamera.setMusicStop();
            if (mLoadingDialog != null) {
                mLoadingDialog.show();
            }
        }
    }

    /**
     * Sets the number without saving the previous one, so a later failure restores whatever
     * mPrevNum held before.
     */
    private void stopCurPlaying(int num) {
        mIpCamera.stopPlayAlarmRing();
        mCurNum = num;
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        }
    }

    /**
     * Hides all seven flags so that changeSongs can mark exactly one.
     */
    public void resetSongs() {
        mMusicFlag1.setVisibility(View.INVISIBLE);
        mMusicFlag2.setVisibility(View.INVISIBLE);
        mMusicFlag3.setVisibility(View.INVISIBLE);
        mMusicFlag4.setVisibility(View.INVISIBLE);
        mMusicFlag5.setVisibility(View.INVISIBLE);
        mMusicFlag6.setVisibility(View.INVISIBLE);
        mMusicFlag7.setVisibility(View.INVISIBLE);
    }

    /**
     * Number to flag: 0 goes to flag 7 and 7 to 12 go to flags 1 to 6; any other number leaves the
     * flags as they are.
     */
    public void changeSongs(int num) {
        switch (num) {
            case 0:
                resetSongs();
                mMusicFlag7.setVisibility(View.VISIBLE);
                break;
            case 7:
                resetSongs();
                mMusicFlag1.setVisibility(View.VISIBLE);
                break;
            case 8:
                resetSongs();
                mMusicFlag2.setVisibility(View.VISIBLE);
                break;
            case 9:
                resetSongs();
                mMusicFlag3.setVisibility(View.VISIBLE);
                break;
            case 10:
                resetSongs();
                mMusicFlag4.setVisibility(View.VISIBLE);
                break;
            case 11:
                resetSongs();
                mMusicFlag5.setVisibility(View.VISIBLE);
                break;
            case 12:
                resetSongs();
                mMusicFlag6.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Video and audio frames are not used by this dialog.
     */
    @Override
    public void onNewVideoFrame(String uid, AVFrame avFrame) {

    }

    @Override
    public void onNewAudioFrame(String uid, AVFrame avFrame) {

    }

    /**
     * Both handled events do their UI work on the activity's UI thread; other event codes are
     * ignored.
     */
    @Override
    public void onP2PMediaEvent(String uid, int mediaEvent, final AVIOCTRLDEFs.SMsgAVIoctrlBaseResp respObj, Object... o1) {
        switch (mediaEvent) {
            case 951:
                // Event 951 is handled only while the fragment is attached to an activity.
                if (isAdded() && getBaseActivity() != null) {
                    getBaseActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadingDialog != null) {
                                // The loading dialog is closed first and reopened only on success,
                                // while waiting for the next event.
                                mLoadingDialog.dismiss();
                            }
                            AVIOCTRLDEFs.SMsgAVIoctrlSetAlarmRingResp setAlarmRingResp = (AVIOCTRLDEFs.SMsgAVIoctrlSetAlarmRingResp) respObj;
                            // Result 0 moves on to setMusicPlay; any other result puts the old
                            // number back and shows a failure toast.
                            if (setAlarmRingResp.result == 0) {
                                mIpCamera.setMusicPlay();
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.show();
                                }
                            } else {
                                mCurNum = mPrevNum;
                                getBaseActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast(R.string.set_fail);
                                    }
                                });
                            }
                        }
                    });
                }
                break;
            case 958:
                getBaseActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The payload for event 958 is cast to the play-alarm-ring response.
                        AVIOCTRLDEFs.SMsgAVIoctrlPlayAlarmRingResp respMusicPlay =
                                (AVIOCTRLDEFs.SMsgAVIoctrlPlayAlarmRingResp) respObj;
                        // Closed only if it is currently showing.
                        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }
                        if (respMusicPlay != null) {
                            if (respMusicPlay.result == 0) {
                                // reserved[0] 1 confirms the selection and moves the flag to
                                // mCurNum. For reserved[0] 0, a nonzero selection is sent with
                                // setMusicToPlay, while selection 0 just marks flag 7. Any other
                                // value only closes the loading dialog.
                                if (respMusicPlay.reserved[0] == 1) {
                                    toast("Setting confirmed");
                                    changeSongs(mCurNum);
                                } else if (respMusicPlay.reserved[0] == 0) {
                                    if (mCurNum != 0) {
                                        mIpCamera.setMusicToPlay(mCurNum);
                                        if (mLoadingDialog != null) {
                                            mLoadingDialog.show();
                                        }
                                    } else {
                                        changeSongs(0);
                                    }
                                }
                            } else {
                                // A failed result reverts to mPrevNum; the flags still show the
                                // previous selection, because they were never moved.
                                mCurNum = mPrevNum;
                                toast(R.string.set_fail);
                            }
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the camera stops calling into a destroyed fragment.
        if (mIpCamera != null) {
            mIpCamera.removeEventCallback(this);
        }
    }

}
