/*
 * Gives device settings tests one way to open DevSettingsFragment from a running player and to
 * wait on the camera's IO control replies. openSettings opens the player if needed, clicks the
 * settings button, takes the current fragment, then waits for a new 960 request and for the reply
 * list to stop growing. A recorder callback appends each reply type to the shared replies list,
 * and answered clears that list and waits for one reply type after an action. The other helpers
 * find, tap and read views, dialogs and strings.
 */
package com.zaldefen.ulifeplus.fragment;

import static com.zaldefen.ulifeplus.MainTestSupport.waitFor;

import android.app.Dialog;
import android.goscam.media.OnMediaEventCallback;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import android.zaldefen.view.CommonItemMotionView;
import android.zaldefen.view.CommonItemView;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.zaldefen.ulifeplus.MainTestSupport;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.PlayerTestBase;
import com.zaldefen.ulifeplus.dialog.LoadingDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared steps of the device settings tests (not a test): the player on a connected stand-in
 * camera, settings opened from its title bar.
 */
public abstract class SettingsTestBase extends PlayerTestBase {
    /**
     * Set by openSettings from the fragment that is current after the click; null until the first
     * call.
     */
    protected DevSettingsFragment settings;
    /** The IO control replies the camera dispatched, in order. */
    protected final List<Integer> replies = new CopyOnWriteArrayList<>();
    /**
     * Only the media event path records anything, so replies holds event types alone and never
     * frames.
     */
    private final OnMediaEventCallback recorder = new OnMediaEventCallback() {
        @Override
        public void onNewVideoFrame(String uid, AVFrame frame) {
        }

        @Override
        public void onNewAudioFrame(String uid, AVFrame frame) {
        }

        @Override
        public void onP2PMediaEvent(String uid, int type, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp, Object... args) {
            // The list is copy-on-write so this add, from whatever thread dispatches events, can
            // run while the test thread reads size or contains.
            replies.add(type);
        }
    };

    /**
     * Opens the player, then settings from its title bar, and waits until the app has taken every
     * reply of the camera (it takes one each 800 ms) and none came for a while, so that no late
     * reply of the player's meets a step.
     */
    protected DevSettingsFragment openSettings() {
        if (player == null) {
            openPlayer();
        }
        // Counted before the click, so the wait below needs a 960 request newer than any the
        // player already sent.
        int before = count(stub, 960);
        view(R.id.btn_player_settings).performClick();
        settle();
        settings = (DevSettingsFragment) current();
        // Moved before the waits so that replies answering the settings screen are the ones
        // recorded.
        recordLast();
        waitFor("960", () -> count(stub, 960) > before);
        int n;
        // Each pass notes the reply count and pumps the main looper for 1.5 s in 10 ms idle and 5
        // ms sleep steps. Passes repeat while a reply arrived or stub still has replies waiting.
        // If the count goes from 3 to 5, a second pass runs; 5 to 5 with nothing waiting ends the
        // loop. PATIENCE_MS caps the whole wait, which then returns without failing.
        long deadline = System.currentTimeMillis() + MainTestSupport.PATIENCE_MS;
        do {
            n = replies.size();
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                idleFor(10);
                sleep(5);
            }
        } while ((replies.size() != n || stub.repliesWaiting()) && System.currentTimeMillis() < deadline);
        settle();
        return settings;
    }

    /** Back to the player, then settings again. */
    protected DevSettingsFragment reopenSettings() {
        // The player is still set here, so openSettings skips openPlayer and only reopens
        // settings.
        view(R.id.btn_backspace).performClick();
        settle();
        return openSettings();
    }

    /** A loading dialog is showing. */
    protected static boolean loading() {
        // Robolectric keeps every dialog ever shown in this list, dismissed ones included, hence
        // the isShowing check.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LoadingDialog && d.isShowing()) return true;
        }
        return false;
    }

    /** Puts the recorder last in the camera's list, so the screens got a reply before it is recorded. */
    private void recordLast() {
        // Removing before adding moves an already registered recorder instead of depending on how
        // the camera treats a repeat add.
        camera(uid).removeEventCallback(recorder);
        camera(uid).addEventCallback(recorder);
    }

    /** Does something, and waits until the screen got the camera's reply. */
    protected void answered(int reply, Runnable action) {
        recordLast();
        // Cleared before the action, so a reply of the same type left from an earlier step cannot
        // satisfy the wait.
        replies.clear();
        action.run();
        waitFor(String.valueOf(reply), () -> replies.contains(reply));
    }

    protected CommonItemView item(int id) {
        return view(id);
    }

    protected CommonItemMotionView motion(int id) {
        return view(id);
    }

    /** Taps a toggle row's switch. */
    protected void toggle(int id) {
        // The click goes to the inner sb_item_toggle switch, not to the row.
        item(id).findViewById(R.id.sb_item_toggle).performClick();
    }

    /** Taps a row, also one this flavour hides. */
    protected void tap(int id) {
        // performClick runs the click listener whatever the view's visibility, so no visibility
        // check comes first.
        view(id).performClick();
        settle();
    }

    protected boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    @SuppressWarnings("unchecked")
    protected <D extends DialogFragment> D dialog(Class<D> cls) {
        // Settling first lets a fragment committed by the last action reach the manager. The
        // lookup is by the class's simple name as tag and gives null if none is found.
        settle();
        return (D) player.getSupportFragmentManager().findFragmentByTag(cls.getSimpleName());
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String str(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }
}
