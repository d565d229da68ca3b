/*
 * Exercises the single-camera player against the StubCamera set up by PlayerTestBase. Each test
 * opens PlayerActivity on the connected uid and presses buttons or sends touches. It then checks
 * both the views and the IO control types the camera received, including their order where that
 * matters. Background threads do the player's work, so checks poll with waitFor instead of
 * asserting right after a click. Meanwhile settle and idleFor run the main looper to fire posted
 * and delayed messages. Snapshot, recording and talk files are looked up in AppLocal's working
 * directories.
 */
package com.zaldefen.ulifeplus.activity;

import static com.zaldefen.ulifeplus.MainTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.goscam.media.AACRecorder;
import android.goscam.media.DSPSettingsDialog;
import android.goscam.media.ipc.IpCamera;
import android.goscam.view.StateButton;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.fragment.player.MediaPlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Live view, listen, talk, snapshot, record, pan/tilt, lullaby and the DSP dialog. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends PlayerTestBase {

    /**
     * Searches only below the videoview container, so the id resolves to the child of the video
     * view.
     */
    private View inVideo(int id) {
        return view(R.id.videoview).findViewById(id);
    }

    private void waitForFrames() {
        View cover = inVideo(R.id.coverview);
        // The cover stays visible until frames arrive, so its hiding signals that video is
        // flowing.
        waitFor("frames hide the cover", () -> cover.getVisibility() != View.VISIBLE);
    }

    private void waitForAbilities() {
        StateButton capture = view(R.id.stbtn_capture);
        // Capture turns on only once the abilities are known, and the other tests use it as the
        // gate before pressing controls.
        waitFor("abilities", capture::isEnabled);
    }

    private static void swipeRight(View v) {
        // Moves 190 px to the right (10 to 200) with only 10 px of vertical drift (10 to 20), and
        // no time passes between down and up.
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 200, 20);
        settle();
    }

    @Test
    public void aConnectedCameraTappedInTheDeviceListOpensThePlayer() {
        // Starts from the main screen with only the base camera saved, so exactly one row is
        // expected.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("extra_user", USER);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        MainActivity main = c.get();
        settle();
        ListView list = main.findViewById(R.id.list_devices);
        waitFor("the camera listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Clicking the row must start the player with the same extras that openPlayer builds.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, next.getStringExtra("extra_p2p_uid"));
        assertEquals(NAME, next.getStringExtra("extra_device_name"));
        // Torn down here because tearDownPlayer only destroys the player's controller.
        c.pause().stop().destroy();
    }

    @Test
    public void liveViewStartsVideoHidesTheCoverEnablesControlsAndShowsTheTemperature() {
        openPlayer();
        assertEquals(NAME, ((TextView) view(R.id.txt_playertitle)).getText().toString());
        assertTrue(current() instanceof MediaPlayerFragment);
        // The player sends both types on open without any user action.
        received(stub, 511);
        received(stub, 960);
        waitForFrames();
        waitForAbilities();
        assertTrue(view(R.id.stbtn_recorder).isEnabled());
        assertShown("temperature", view(R.id.real_time_temp_rl));
        TextView temp = view(R.id.real_time_temp_tx);
        // the video thread asks for the temperature once 30 s passed since it last asked
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        // Polls because the reading arrives from a background thread after the clock jump.
        waitFor("temperature reading", () -> "25.5℃".contentEquals(temp.getText()));

        View quality = view(R.id.sbtn_video_quality);
        // One tap on quality sends type 800 with the sd code in byte 4.
        quality.performClick();
        received(stub, 800);
        assertEquals(IpCamera.Quality.sd.CODE, stub.lastReceived(800)[4]);
    }

    @Test
    public void controlsWaitForTheAbilitiesAndSwipesThenPanTheCamera() {
        // Disconnecting first means the player opens without abilities, so every control starts
        // disabled.
        camera(uid).disconnect();
        openPlayer();
        View surface = inVideo(R.id.videosurface);
        for (int id : new int[]{R.id.stbtn_capture, R.id.stbtn_recorder, R.id.stbtn_audio, R.id.stbtn_speaker}) {
            assertFalse(view(id).isEnabled());
        }
        // This swipe happens while the controls are disabled; the check after reconnecting proves
        // it sent no type 4097.
        swipeRight(surface);

        // Reconnecting delivers the abilities, and only after that does a swipe pan the camera.
        AppLocal.forceReconnect(uid);
        waitForAbilities();
        // The earlier swipe left no trace, even after the abilities arrived.
        assertFalse(stub.receivedTypes().contains(4097));
        swipeRight(surface);
        received(stub, 4097);
        assertEquals(IpCamera.Ptz.left.CODE, stub.lastReceived(4097)[0]);
    }

    @Test
    public void retryBringsTheVideoBackAfterEachDrop() {
        openPlayer();
        waitForFrames();
        // Two rounds check that retry recovers more than once, not only after the first drop.
        for (int round = 1; round <= 2; round++) {
            // Counts the starts so far, so the round waits for a new type 511 rather than matching
            // the one already received.
            int starts = count(stub, 511);
            camera(uid).disconnect();
            View retry = inVideo(R.id.btn_retry_connect);
            waitFor("retry offered", () -> retry.getVisibility() == View.VISIBLE);
            retry.performClick();
            // Retry brings back the loading cover at once, before the new start reaches the
            // camera.
            assertShown("loading", inVideo(R.id.coverview));
            waitFor("video started again, round " + round, () -> count(stub, 511) > starts);
            waitForFrames();
        }
    }

    @Test
    public void listenStartsOnOpenAndTheAudioButtonStopsAndRestartsIt() {
        openPlayer();
        // Listening starts by itself when the player opens.
        received(stub, 768);
        waitForAbilities();
        StateButton audio = view(R.id.stbtn_audio);
        press(audio);
        // The stop is not sent during the press; it goes out after about 100 ms of looper time.
        assertFalse(stub.receivedTypes().contains(769));
        idleFor(100);
        received(stub, 769);
        // A second press restarts listening, which shows up as one more 768.
        int starts = count(stub, 768);
        press(audio);
        waitFor("audio again", () -> count(stub, 768) > starts);
    }

    @Test
    public void holdingTalkTwoSecondsSendsTheRecording() {
        openPlayer();
        waitForAbilities();
        // Touches go to the StateButton's inner icon view, not to the button itself.
        View icon = view(R.id.stbtn_speaker).findViewById(android.R.id.button1);
        touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
        assertShown("talk popup", view(R.id.rcChat_popup));
        // The 400 ms of looper time let the recording start, and the real 2 s sleep lets the
        // background recorder run for a full message.
        idleFor(400);
        sleep(2000);
        touch(icon, MotionEvent.ACTION_UP, 5, 5);
        received(stub, 849);
        List<Integer> types = stub.receivedTypes();
        // Type 848 must have been sent, and before 849.
        assertTrue(types.indexOf(848) >= 0 && types.indexOf(848) < types.indexOf(849));
        // The talk recording is kept in the temp working dir as speaker_temp.aac.
        assertTrue(new File(AppLocal.getWorkingDir("temp"), "speaker_temp.aac").exists());
        toasted(player.getString(R.string.send_done));
    }

    @Test
    public void releasingTalkWithinASecondIsTooShort() {
        openPlayer();
        waitForAbilities();
        View icon = view(R.id.stbtn_speaker).findViewById(android.R.id.button1);
        touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
        // Released after the recording started but with no real time elapsed, the talk counts as
        // too short.
        idleFor(400);
        touch(icon, MotionEvent.ACTION_UP, 5, 5);
        assertShown("too short", view(R.id.voice_rcd_hint_tooshort));
        // The popup is gone after 600 ms of looper time.
        idleFor(600);
        assertEquals(View.GONE, view(R.id.rcChat_popup).getVisibility());
        // A real 300 ms sleep gives any background send a chance to run before checking that 848
        // never went out.
        sleep(300);
        assertFalse(stub.receivedTypes().contains(848));

        // released before the recording starts, 400 ms after the press: the microphone stays off
        touch(icon, MotionEvent.ACTION_DOWN, 5, 5);
        // 100 ms is under the 400 ms start delay, so the release comes before the recording
        // starts.
        idleFor(100);
        touch(icon, MotionEvent.ACTION_UP, 5, 5);
        idleFor(400);
        assertFalse(AACRecorder.api.isRecording());
    }

    @Test
    public void snapshotSavesAFileAndEnablesCaptureAgainLater() {
        openPlayer();
        waitForFrames();
        waitForAbilities();
        StateButton capture = view(R.id.stbtn_capture);
        press(capture);
        // The uid prefix isolates this test's file, since newUid gives every test a fresh uid.
        File[] shots = new File(AppLocal.getWorkingDir("snapshot")).listFiles((d, n) -> n.startsWith(uid + "-") && n.endsWith(".jpg"));
        assertEquals(1, shots.length);
        toasted(player.getString(R.string.snapshot_saved, shots[0].getAbsolutePath()));
        // Capture is locked right after a shot and enabled again within 500 ms of looper time.
        assertFalse(capture.isEnabled());
        idleFor(500);
        assertTrue(capture.isEnabled());
    }

    @Test
    public void recordShowsTheOsdLocksTheButtonAndSavesOnTheSecondTap() {
        openPlayer();
        waitForFrames();
        waitForAbilities();
        StateButton rec = view(R.id.stbtn_recorder);
        press(rec);
        // The mp4 already exists as soon as recording starts, matched by the same uid prefix.
        File[] mp4 = new File(AppLocal.getWorkingDir("video")).listFiles((d, n) -> n.startsWith(uid + "-") && n.endsWith(".mp4"));
        assertEquals(1, mp4.length);
        View osd = inVideo(R.id.txt_osd);
        assertShown("osd", osd);
        assertTrue(ShadowToast.showedToast(player.getString(R.string.recording_start)));
        // The record button stays disabled until 5 s of looper time have run.
        assertFalse(rec.isEnabled());
        idleFor(5000);
        assertTrue(rec.isEnabled());
        press(rec);
        assertEquals(View.GONE, osd.getVisibility());
        // The saved toast names the file without its .mp4 extension.
        String name = mp4[0].getName().replace(".mp4", "");
        assertTrue(ShadowToast.showedToast(player.getString(R.string.recording_saved, name)));
    }

    @Test
    public void lullabyPlaysThenStopsFollowingTheCamerasAnswer() {
        openPlayer();
        // The player sends 952 on open.
        received(stub, 952);
        StateButton music = view(R.id.stbtn_remotemusic);
        // Pressing sends 957. The fragment's mRemoteMusicPlaying field, read by reflection, turns
        // true only after the camera's answer.
        press(music);
        received(stub, 957);
        waitFor("958 playing", () -> ReflectionHelpers.<Boolean>getField(current(), "mRemoteMusicPlaying"));
        // While playing, the same button sends 959.
        press(music);
        received(stub, 959);
    }

    @Test
    public void theDspDialogOnlyToastsWhileTheDspIsOff() {
        openPlayer();
        // Clears earlier toasts so the count below covers only the dialog.
        ShadowToast.reset();
        new DSPSettingsDialog(player).show();
        settle();
        Dialog dlg = ShadowDialog.getLatestDialog();
        // The dialog must not stay on screen: either none was recorded or it is already closed,
        // and exactly one toast was shown.
        assertTrue(dlg == null || !dlg.isShowing());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
