/*
 * Drives the four-slot multi-camera view under Robolectric. From the live player a button switches
 * to the multi view, and tapping an empty slot starts DevicePickerActivity for a result. The
 * picker's row clicks decide what it returns, and handing that result back to the player stores
 * the chosen UID for the slot and starts that camera's stream. A double tap on the filled slot
 * then goes back to single-camera playback of the picked camera. The connected camera under uid,
 * the player and the looper helpers all come from PlayerTestBase.
 */
package com.zaldefen.ulifeplus.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.goscam.media.ipc.IpCamera;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.StubCamera;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.dialog.DevicePickerDialog;
import com.zaldefen.ulifeplus.fragment.player.MediaPlayerFragment;
import com.zaldefen.ulifeplus.fragment.player.MultiPlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The four-camera view and DevicePickerActivity. */
@RunWith(RobolectricTestRunner.class)
public class MultiPlayerTest extends PlayerTestBase {

    /**
     * A press and release at the same point with no looper run between them, so any delayed tap
     * handling only fires when the caller idles afterwards.
     */
    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 5, 5);
        touch(v, MotionEvent.ACTION_UP, 5, 5);
    }

    /** The picker's row of that camera, as its list binds it. */
    private static View pickerRow(DevicePickerActivity picker, String id) {
        // Finds the picker's DevicePickerDialog by its simple class name as the tag. If the dialog
        // is not yet added, getView fails, so callers settle the looper after building the picker.
        Fragment dlg = picker.getSupportFragmentManager().findFragmentByTag(DevicePickerDialog.class.getSimpleName());
        ListView list = dlg.getView().findViewById(R.id.list_devices);
        DevicePickerDialog.DeviceAdapter<?> adapter = (DevicePickerDialog.DeviceAdapter<?>) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getDevices().get(i).uid.equals(id)) {
                // Binds a fresh row for that position; the test then clicks this bound view rather
                // than a row already on screen.
                return adapter.getView(i, null, list);
            }
        }
        // Fails the test when the adapter has no row with that UID.
        throw new AssertionError(id + " not listed");
    }

    @Test
    public void aPickedCameraFillsSlotOneAndADoubleTapPlaysItAlone() {
        String uid2 = newUid();
        StubCamera stub2 = addCamera(uid2, "Kitchen");
        openPlayer();
        view(R.id.btn_player_contrl_more).performClick();
        assertTrue(current() instanceof MultiPlayerFragment);
        // The multi view hides the player toolbar, and the last checks show it back once one
        // camera plays alone.
        assertEquals(View.GONE, view(R.id.layout_player_toolbar).getVisibility());

        tap(current().getView().findViewById(R.id.btn_viewport_opt1));
        // Runs 400 ms of delayed messages so the tap's handling has finished before the started
        // intent is read.
        idleFor(400);
        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(DevicePickerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request carries target slot 1 and the playing camera as the origin.
        assertEquals(1, started.intent.getIntExtra("extra_dev_idx", -1));
        assertEquals(uid, started.intent.getStringExtra("extra_from_uid"));
        // Only slot 0 holds a UID, the playing camera, which is why picking uid below is refused.
        assertArrayEquals(new String[]{uid, null, null, null}, started.intent.getStringArrayExtra("extra_uid_whitelist"));

        DevicePickerActivity picker = Robolectric.buildActivity(DevicePickerActivity.class, started.intent).setup().get();
        settle();
        // Picking a camera that is already in the whitelist only shows a toast and leaves the
        // picker open.
        pickerRow(picker, uid).performClick();
        settle();
        assertTrue(ShadowToast.showedToast(picker.getString(R.string.pick_camera_in_whitelist, uid)));
        assertFalse(picker.isFinishing());
        // A camera outside the whitelist finishes the picker with RESULT_OK and returns its UID
        // under extra_from_uid.
        pickerRow(picker, uid2).performClick();
        settle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(uid2, result.getStringExtra("extra_from_uid"));

        // Delivers the result to the player as the framework would, matched to the original
        // request intent.
        shadowOf(player).receiveResult(started.intent, Activity.RESULT_OK, result);
        settle();
        // The choice is stored per origin: getPlayerUid1 for uid now returns uid2.
        assertEquals(uid2, new DbHelper(RuntimeEnvironment.getApplication()).getPlayerUid1(uid));
        received(stub2, 511);
        received(stub2, 800);
        // Byte 4 of the last type-800 request holds the quality code, and the slot asks for sd.
        assertEquals(IpCamera.Quality.sd.CODE, stub2.lastReceived(800)[4]);

        View slot1 = current().getView().findViewById(R.id.videosurface1);
        tap(slot1);
        // Only 60 ms of looper time pass between the two taps, so they form one double tap rather
        // than two single taps.
        idleFor(60);
        tap(slot1);
        settle();
        assertTrue(current() instanceof MediaPlayerFragment);
        // The player now plays uid2 but keeps uid as its origin, while the title and device name
        // follow the picked camera.
        assertEquals(uid2, player.getP2PUid());
        assertEquals(uid, player.getP2PUidOrigin());
        assertEquals(View.VISIBLE, view(R.id.layout_player_toolbar).getVisibility());
        assertEquals("Kitchen", ((TextView) view(R.id.txt_playertitle)).getText().toString());
        assertEquals("Kitchen", player.getDeviceName());
    }

    @Test
    public void backOnThePickerCancels() {
        // Builds the picker's request by hand with slot index 2, so the picker runs without any
        // player behind it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevicePickerActivity.class)
                .putExtra("extra_from_uid", uid).putExtra("extra_dev_idx", 2)
                .putExtra("extra_uid_whitelist", new String[]{uid, null, null, null});
        DevicePickerActivity picker = Robolectric.buildActivity(DevicePickerActivity.class, intent).setup().get();
        settle();
        // Back finishes the picker with RESULT_CANCELED.
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
