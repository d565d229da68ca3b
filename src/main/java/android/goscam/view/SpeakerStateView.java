/*
 * Implements a hold-to-talk control that records AAC audio to a temporary file while a bound view
 * is pressed, and switches a hint popup between loading, recording and too-short states. A press
 * (DOWN) plays a sound, notifies the OnSpeakerStateChanged listener and starts the shared
 * AACRecorder. MOVE events stop the recording once it passes 30 seconds, and UP or CANCEL stop it
 * and decide between the too-short hint and onSpeakerStart. The start timestamp and isTouching
 * flag carry state between these events. onFinishInflate must have found the popup children before
 * any touch arrives.
 */
package android.goscam.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.goscam.app.AppImpl;
import android.goscam.dbg.dbg;
import android.goscam.media.AACRecorder;
import android.goscam.media.AACRecorderCallback;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zaldefen.ulifeplus.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SpeakerStateView extends RelativeLayout implements View.OnTouchListener {

    /**
     * startVoiceT is 0 whenever no recording is timed: it is set in startAACRecord and reset on
     * UP/CANCEL. endVoiceT holds the latest event time.
     */
    private long startVoiceT, endVoiceT;
    /**
     * Set on DOWN and cleared on UP/CANCEL, so repeated DOWNs within one press do not restart
     * recording.
     */
    private boolean isTouching = false;
    private SoundPool mSoundPool;
    private int soundCamShot;
    private int soundRecord;
    private View rcChat_popup;
    private View voice_rcd_hint_anim_area;
    private View voice_rcd_hint_cancel_area;
    private View voice_rcd_hint_loading;
    private View voice_rcd_hint_tooshort;
    private OnSpeakerStateChanged mOnSpeakerStateChanged;

    public SpeakerStateView(Context context) {
        this(context, null);
    }

    public SpeakerStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeakerStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public SpeakerStateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    protected void init(Context context, AttributeSet attributeSet) {
        context.getResources();
        // Allows up to 10 simultaneous streams on the music stream; the IDs returned by load are
        // what play() takes later.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        soundCamShot = mSoundPool.load(getContext(), R.raw.cam_shot, 1);
        soundRecord = mSoundPool.load(getContext(), R.raw.record, 1);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only once inflation has finished, so they are looked up here.
        rcChat_popup = findViewById(R.id.rcChat_popup);
        voice_rcd_hint_anim_area = findViewById(R.id.voice_rcd_hint_anim_area);
        voice_rcd_hint_cancel_area = findViewById(R.id.voice_rcd_hint_cancel_area);
        voice_rcd_hint_loading = findViewById(R.id.voice_rcd_hint_loading);
        voice_rcd_hint_tooshort = findViewById(R.id.voice_rcd_hint_tooshort);
    }

    /**
     * Makes this view receive the touch events of another view, such as a talk button, without
     * that view needing its own logic.
     */
    public void bindView(View v) {
        v.setOnTouchListener(this);
    }

    public void unbind(View v) {
        v.setOnTouchListener(null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        dbg.d("action:" + event.getAction());
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A second DOWN during a press while the popup is visible is ignored, so one gesture
            // shows the loading state and plays the record sound only once.
            if (rcChat_popup.getVisibility() != View.VISIBLE || !isTouching) {
                isTouching = true;
                rcChat_popup.setVisibility(View.VISIBLE);
                voice_rcd_hint_anim_area.setVisibility(View.GONE);
                voice_rcd_hint_cancel_area.setVisibility(View.GONE);
                voice_rcd_hint_loading.setVisibility(View.VISIBLE);
                voice_rcd_hint_tooshort.setVisibility(View.GONE);
                mSoundPool.play(soundRecord, 1.0f, 1.0f, 0, 0, 1.0f);
                mOnSpeakerStateChanged.onSpeakerLoading();
                startAACRecord();
            }

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A zero start time means startAACRecord returned early or the press already ended, so
            // there is nothing to time.
            if (startVoiceT != 0) {
                endVoiceT = System.currentTimeMillis();
                // Example: started at 1000 ms and moved at 31500 ms gives 30500 > 30000, so
                // recording stops and the popup hides; the later UP then sees GONE and does
                // nothing.
                if (endVoiceT - startVoiceT > 30000 && rcChat_popup.getVisibility() != View.GONE) {
                    mOnSpeakerStateChanged.onSpeakTooLong();
                    AACRecorder.api.stop();
                    rcChat_popup.setVisibility(View.GONE);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A GONE popup means the too-long branch already stopped the recorder, so the press is
            // not evaluated again.
            if (rcChat_popup.getVisibility() != View.GONE) {
                isTouching = false;
                endVoiceT = System.currentTimeMillis();
                long difference = endVoiceT - startVoiceT;
                dbg.d("endVoiceT:" + endVoiceT + ",   startVoiceT:" + startVoiceT + ",  difference:" + difference);
                // Example: a 600 ms hold shows the too-short hint. A zero start means recording
                // never began, which would otherwise give a huge difference.
                if (difference < 1000 || startVoiceT == 0) {
                    voice_rcd_hint_anim_area.setVisibility(View.GONE);
                    voice_rcd_hint_cancel_area.setVisibility(View.GONE);
                    voice_rcd_hint_loading.setVisibility(View.GONE);
                    voice_rcd_hint_tooshort.setVisibility(View.VISIBLE);
                } else {
                    mOnSpeakerStateChanged.onSpeakerStart();
                }
                // The recorder is stopped on both outcomes, and clearing startVoiceT stops further
                // MOVE timing.
                AACRecorder.api.stop();
                startVoiceT = 0;
            }
        }


        // Consuming every event keeps MOVE, UP and CANCEL arriving for the whole gesture.
        return true;

    }

    public interface OnSpeakerStateChanged {
        void onSpeakTooLong();

        void onSpeakerLoading();

        void onSpeakerStart();

        void onSpeakerStop();
    }


    /**
     * Returns false without starting the recorder or setting the start time if the external
     * storage directory is missing, leaving the popup in its loading state.
     */
    private boolean startAACRecord() {
        File extDir = Environment.getExternalStorageDirectory();
        if (!extDir.exists()) {
            return false;
        }

        // A new callback is installed for each recording, so the frame counter and output stream
        // start fresh every time.
        AACRecorder.api.setCallback(new AACRecorderCallback() {
            int frameIndex = 0;
            FileOutputStream mSpeakerOutStream;

            @Override
            public void onAACStreamStart() {
                System.currentTimeMillis();
                try {
                    // The old temp file is deleted first. If opening fails, the stream stays null
                    // and every frame is dropped rather than written.
                    String speakerTmpPath = AppImpl.getWorkingDir("temp").concat("speaker_temp.aac");
                    File speakerTmpFile = new File(speakerTmpPath);
                    if (speakerTmpFile.exists()) {
                        speakerTmpFile.delete();
                    }
                    mSpeakerOutStream = new FileOutputStream(speakerTmpFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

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
            public void onAACFrameOutput(byte[] buf) {
                try {
                    dbg.i(buf.length + ": " + frameIndex++, System.currentTimeMillis());
                    if (mSpeakerOutStream != null) {
                        mSpeakerOutStream.write(buf);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        AACRecorder.api.start();

        // Once the recorder is started, the hint changes from loading to the recording animation
        // area.
        voice_rcd_hint_anim_area.setVisibility(View.VISIBLE);
        voice_rcd_hint_cancel_area.setVisibility(View.GONE);
        voice_rcd_hint_loading.setVisibility(View.GONE);
        voice_rcd_hint_tooshort.setVisibility(View.GONE);
        startVoiceT = System.currentTimeMillis();
        dbg.d("startVoiceT:" + startVoiceT);

        return true;
    }
}
