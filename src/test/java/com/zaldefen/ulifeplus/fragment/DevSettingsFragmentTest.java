/*
 * Exercises the camera settings screen through SettingsTestBase, whose stub camera holds the
 * values each setting reads and writes. Tests seed stub fields, open the screen, and compare each
 * row's checked state or selector type. Changes are made by tapping rows and are read back from
 * the stub and from a reopened screen. Responses are also fed straight into the fragment's
 * onP2PMediaEvent, to check how values map onto selectors and how a failed change is undone.
 */
package com.zaldefen.ulifeplus.fragment;

import static com.zaldefen.ulifeplus.MainTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.dialog.DeviceInfoDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** The settings screen, its rows, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DevSettingsFragmentTest extends SettingsTestBase {

    /**
     * The seeded values map onto rows: motion sensitivity 90 shows selector 2, sound sensitivity 3
     * shows 0, and 90 recording seconds shows 3. Ring 9 names the third song, and charge state 1
     * shows the charging icon.
     */
    @Test
    public void theScreenClosesItsLoadingOn961AndShowsTheKeptValues() {
        stub.pirSwitch = 5;
        stub.manualRecord = 1;
        stub.mirrorMode = 2;
        stub.motionSensitivity = 90;
        stub.soundSensitivity = 3;
        stub.recordSeconds = 90;
        stub.ringNo = 9;
        stub.ringPlaying = true;
        stub.chargeState = 1;
        openSettings();
        // The loading dialog must already be closed once openSettings returns.
        assertFalse(loading());
        // The stub's log of received command types shows the screen also asked for 952, 790 and
        // 1136.
        for (int type : new int[]{952, 790, 1136}) assertTrue(stub.receivedTypes().contains(type));
        assertEquals(NAME, item(R.id.item_device_info).getDescription());
        assertTrue(item(R.id.item_infrared_detection).isChecked());
        assertTrue(item(R.id.item_manual_video).isChecked());
        // mirrorMode 2 shows flip alone. In the next test, toggling mirror gives 1 and then flip
        // gives 3, with both checked.
        assertFalse(item(R.id.item_mirror_mode).isChecked());
        assertTrue(item(R.id.item_flip_mode).isChecked());
        assertEquals(2, motion(R.id.item_motion_detection).getType());
        assertEquals(0, motion(R.id.item_sound_detection).getType());
        assertEquals(3, motion(R.id.item_recording_time).getType());
        assertEquals(str(R.string.music_song3), text(settings.getView(), R.id.music_name));
        assertTrue(shown(R.id.img_battery_charge));
    }

    /**
     * Each tap is handed to answered together with the command type it sends, and the stub fields
     * then show what arrived. The second motion button stores sensitivity 60, and the third
     * recording button stores 60 seconds.
     */
    @Test
    public void eachRowSendsItsSettingAndAReopenedScreenShowsIt() {
        openSettings();
        answered(805, () -> motion(R.id.item_motion_detection).findViewById(R.id.btn_choose_2).performClick());
        answered(1008, () -> motion(R.id.item_sound_detection).findViewById(R.id.btn_choose_1).performClick());
        answered(992, () -> toggle(R.id.item_infrared_detection));
        answered(984, () -> toggle(R.id.item_manual_video));
        answered(881, () -> toggle(R.id.item_mirror_mode));
        // After the mirror toggle alone the mode is 1; the flip toggle below raises it to 3.
        assertEquals(1, stub.mirrorMode);
        answered(881, () -> toggle(R.id.item_flip_mode));
        answered(789, () -> motion(R.id.item_recording_time).findViewById(R.id.btn_choose_3).performClick());
        assertEquals(60, stub.motionSensitivity);
        assertEquals(3, stub.soundSensitivity);
        assertEquals(5, stub.pirSwitch);
        assertEquals(1, stub.manualRecord);
        assertEquals(3, stub.mirrorMode);
        assertEquals(60, stub.recordSeconds);

        // The reopened screen shows the stored values: sensitivity 60 now appears as selector 1
        // and 60 seconds as selector 2.
        reopenSettings();
        assertEquals(1, motion(R.id.item_motion_detection).getType());
        assertEquals(0, motion(R.id.item_sound_detection).getType());
        assertTrue(item(R.id.item_infrared_detection).isChecked());
        assertTrue(item(R.id.item_manual_video).isChecked());
        assertTrue(item(R.id.item_mirror_mode).isChecked() && item(R.id.item_flip_mode).isChecked());
        assertEquals(2, motion(R.id.item_recording_time).getType());
    }

    /**
     * A camera saved in the database and device list, but with no stub camera behind it, never
     * answers. The loading dialog therefore stays until the request times out and request_timeout
     * is toasted.
     */
    @Test
    public void aCameraThatDoesNotAnswerLeavesNoLoadingDialogAfterTheTimeout() {
        // saved and pooled, but no stand-in answers for it
        uid = newUid();
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        db.addDevice(USER, uid, NAME, USER);
        AppLocal.reloadDeviceInfos(new ArrayList<>(db.getDevices(USER)));
        AppLocal.refreshDevices(db.getDevices(USER), db, false);
        uids.add(uid);
        openPlayer();
        view(R.id.btn_player_settings).performClick();
        settle();
        assertTrue(loading());
        // Advancing 5000 ms lets the request's timeout run.
        idleFor(5000);
        assertEquals(str(R.string.request_timeout), ShadowToast.getTextOfLatestToast());
        assertFalse(loading());
    }

    /**
     * A Device built with these arguments counts as shared. The owner-only rows are hidden, and
     * the info dialog shows neither the rename arrow nor the format button.
     */
    @Test
    public void aSharedCameraShowsNoSettingRowsAndItsInfoNoRenameOrFormat() {
        AppLocal.reloadDeviceInfos(Collections.singletonList(new Device(uid, NAME, USER, "admin", "x", false)));
        openSettings();
        for (int id : new int[]{R.id.item_infrared_detection, R.id.item_sound_detection, R.id.item_manual_video,
                R.id.item_motion_detection, R.id.item_device_share, R.id.item_device_temperature,
                R.id.item_time_setting, R.id.rl_music, R.id.item_recording_time, R.id.rl_battery}) {
            // The resource entry name is the assertion message, so a failure names the row still
            // shown.
            assertFalse(view(id).getResources().getResourceEntryName(id), shown(id));
        }
        tap(R.id.item_device_info);
        View info = dialog(DeviceInfoDialog.class).getView();
        assertEquals(View.GONE, info.findViewById(R.id.img_item_arrow).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.btn_formatSDe).getVisibility());
    }

    /**
     * Clearing c_pir_flag and the first reserver_default_off entry must make getBatteryFlag report
     * 0. The wait ensures the new abilities are in place before the settings open. Motion
     * detection does not depend on them and stays shown.
     */
    @Test
    public void abilitiesWithoutPirOrBatteryHideThoseRows() {
        stub.ability.c_pir_flag = 0;
        stub.ability.reserver_default_off[0] = 0;
        openPlayer();
        camera(uid).getDeviceAbility(); // the camera reports them anew
        waitFor("abilities", () -> camera(uid).getCameraAbilities().getBatteryFlag() == 0);
        openSettings();
        assertFalse(shown(R.id.item_infrared_detection));
        assertFalse(shown(R.id.rl_battery));
        assertTrue(shown(R.id.item_motion_detection));
    }

    /**
     * Delivers a response as if the camera had sent it, then settles so the UI updates it posts
     * have run before the caller asserts.
     */
    private void reply(int type, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp) {
        settings.onP2PMediaEvent(uid, type, resp);
        settle();
    }

    /**
     * Only the uid and the two sensitivities are filled; the other fields keep their defaults.
     */
    private AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq allParams(int motion, int sound) {
        AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq p = new AVIOCTRLDEFs.SMsgAVIoctrlGetAllParamResq();
        p.device_id = uid;
        p.motion_detect_sensitivity = motion;
        p.audio_alarm_sensitivity = sound;
        return p;
    }

    /**
     * Motion 45 maps to selector 1 and 100 to selector 3. Sound 2 maps to 1 and 0 to 3, so a lower
     * sound value gives a higher selector.
     */
    @Test
    public void repliesMapToTheSelectorsAndFailuresRollBack() {
        openSettings();
        reply(961, allParams(45, 2));
        assertEquals(1, motion(R.id.item_motion_detection).getType());
        assertEquals(1, motion(R.id.item_sound_detection).getType());
        reply(961, allParams(100, 0));
        assertEquals(3, motion(R.id.item_motion_detection).getType());
        assertEquals(3, motion(R.id.item_sound_detection).getType());

        // the camera reported 20 s; a refused change goes back to it
        motion(R.id.item_recording_time).findViewById(R.id.btn_choose_3).performClick();
        AVIOCTRLDEFs.SMsgAVIoctrlSetRcdDurationResp refused = new AVIOCTRLDEFs.SMsgAVIoctrlSetRcdDurationResp();
        // A nonzero result is the refusal here, and it puts the recording selector back to 0.
        refused.result = 1;
        reply(789, refused);
        assertEquals(0, motion(R.id.item_recording_time).getType());

        // Result 2 must toast manual_record_not_card and result 9 manual_record_operation_error.
        // In both cases the switch returns to its state before the toggle.
        for (int[] c : new int[][]{{2, R.string.manual_record_not_card}, {9, R.string.manual_record_operation_error}}) {
            boolean before = item(R.id.item_manual_video).isChecked();
            toggle(R.id.item_manual_video);
            AVIOCTRLDEFs.SMsgAVIoctrlSetManualRecordResp fail = new AVIOCTRLDEFs.SMsgAVIoctrlSetManualRecordResp();
            fail.result = c[0];
            reply(984, fail);
            assertEquals(before, item(R.id.item_manual_video).isChecked());
            assertEquals(str(c[1]), ShadowToast.getTextOfLatestToast());
        }
    }
}
