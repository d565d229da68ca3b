package com.zaldefen.ulifeplus.fragment;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import android.zaldefen.view.CommonItemMotionView;
import android.zaldefen.view.CommonItemView;

import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.PlayerTestBase;
import com.zaldefen.ulifeplus.dialog.LoadingDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared steps of the device settings tests (not a test): the player on a connected stand-in
 * camera, settings opened from its title bar.
 */
public abstract class SettingsTestBase extends PlayerTestBase {
    protected DevSettingsFragment settings;

    /** Opens the player, waits for the camera's abilities, then opens settings until 961 filled it. */
    protected DevSettingsFragment openSettings() {
        if (player == null) {
            openPlayer();
            waitFor("abilities", () -> camera(uid).getCameraAbilities() != null);
        }
        int before = count(stub, 960);
        view(R.id.btn_player_settings).performClick();
        settle();
        settings = (DevSettingsFragment) current();
        waitFor("961", () -> count(stub, 960) > before && !loading());
        return settings;
    }

    /** Back to the player, then settings again. */
    protected DevSettingsFragment reopenSettings() {
        view(R.id.btn_backspace).performClick();
        settle();
        return openSettings();
    }

    /** A loading dialog is showing. */
    protected static boolean loading() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LoadingDialog && d.isShowing()) return true;
        }
        return false;
    }

    /** Does something that shows the loading dialog until the camera answers, and waits for the answer. */
    protected static void answered(String what, Runnable action) {
        action.run();
        settle();
        waitFor(what, () -> !loading());
    }

    protected CommonItemView item(int id) {
        return view(id);
    }

    protected CommonItemMotionView motion(int id) {
        return view(id);
    }

    /** Taps a toggle row's switch. */
    protected void toggle(int id) {
        item(id).findViewById(R.id.sb_item_toggle).performClick();
    }

    /** Taps a row, also one this flavour hides. */
    protected void tap(int id) {
        view(id).performClick();
        settle();
    }

    protected boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    @SuppressWarnings("unchecked")
    protected <D extends DialogFragment> D dialog(Class<D> cls) {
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
