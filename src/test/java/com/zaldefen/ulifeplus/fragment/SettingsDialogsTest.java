/*
 * Covers the dialogs and screens reached from the camera settings: device info and card format,
 * rename, Wi-Fi, music, light timer, reset, time sync and removal, plus the battery and
 * temperature screens. Each test seeds the SettingsTestBase stub camera, taps a row and works the
 * dialog. It then checks what reached the stub, the toast shown, and sometimes the database or the
 * bound account. Account-backed tests sign up, log in and bind through AncApi, and wait on a
 * callback log for each step. Activities started from the player are built with Robolectric and
 * kept in screen for teardown.
 */
package com.zaldefen.ulifeplus.fragment;

import static com.zaldefen.ulifeplus.MainTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.bin.AncDevice;
import android.goscam.view.wheelscrollview.WheelPicker;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.zaldefen.view.CommonItemView;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.BatteryAlarmSettingActivity;
import com.zaldefen.ulifeplus.activity.TempMonitorActivity;
import com.zaldefen.ulifeplus.activity.TempMonitorActivityBase;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.dialog.ConfirmDialog;
import com.zaldefen.ulifeplus.dialog.DeviceInfoDialog;
import com.zaldefen.ulifeplus.dialog.LightSettingDialog;
import com.zaldefen.ulifeplus.dialog.MusicDialog;
import com.zaldefen.ulifeplus.dialog.RenameDialog;
import com.zaldefen.ulifeplus.dialog.ResetDeviceDialog;
import com.zaldefen.ulifeplus.dialog.ResetTimeDialog;
import com.zaldefen.ulifeplus.dialog.setup.ResetDeviceFinalDialog;
import com.zaldefen.ulifeplus.dialog.setup.SetupStep3Dialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/** The settings' dialogs and the battery and temperature screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest extends SettingsTestBase {
    /**
     * A copy-on-write list lets callbacks add entries while the test polls and removes them.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Logs each answer as api=dataType, with -1 standing for a null response, so events are
     * matched as plain strings such as Login=0.
     */
    private final AncApi.IAncApiCallback recorder = (api, resp) -> heard.add(api + "=" + (resp == null ? -1 : resp.getDataType()));
    private ActivityController<?> screen;

    @After
    public void tearDownScreen() {
        AncApi.removeCallback(recorder);
        // Only tests that called started set screen; the others skip this step.
        if (screen != null) screen.pause().stop().destroy();
    }

    private void await(String event) {
        // remove deletes one matching entry and reports whether it found one. Each await therefore
        // consumes a single event, and a repeated event must arrive again.
        waitFor(event, () -> heard.remove(event));
    }

    /** The camera bound to a logged-in account on the account stand-in. */
    private void bindToAccount() {
        AncApi.addCallback(recorder);
        // Putting the uid in the address gives each camera its own account.
        String user = "settings." + uid + "@example.com";
        AncApi.signUp(user, user, "secret1");
        await("SignUp=0");
        AncApi.login(user, "secret1");
        await("Login=0");
        // Binding under NAME makes the account's name match the app's before any rename.
        AncApi.bind(uid, NAME, true);
        await("Bind=0");
    }

    /** The account's name for the camera, or null when it is not bound. */
    private String accountName() {
        // Refreshes the account's device list and waits for its answer before getAncDevices is
        // read.
        AncApi.getDeviceList();
        await("GetDeviceList=0");
        for (AncDevice d : AncApi.getInstance().getAncDevices()) {
            // Matched by suffix, so an account device id that ends with the uid counts as this
            // camera.
            if (d.getDevId().endsWith(uid)) return d.getDevName();
        }
        return null;
    }

    private View dialogView(Class<? extends android.support.v4.app.DialogFragment> cls) {
        return dialog(cls).getView();
    }

    private static void toasted(int resId) {
        toasted(str(resId));
    }

    /**
     * With 512 MB used of 2048 MB, the dialog shows "512MB" used and (2048 - 512) / 1024 =
     * "1.50GB" free. After the format both are refreshed, to "0GB" used and "2GB" free.
     */
    @Test
    public void infoShowsTheCameraAndFormatsItsCard() {
        stub.wifiSsid = "HomeNet";
        stub.sdUsedMb = 512;
        stub.sdTotalMb = 2048;
        openSettings();
        tap(R.id.item_device_info);
        View info = dialogView(DeviceInfoDialog.class);
        // The cover view is hidden once the storage reply arrives, so the fields are filled from
        // then on.
        waitFor("986", () -> info.findViewById(R.id.coverview).getVisibility() != View.VISIBLE);
        assertEquals(uid, text(info, R.id.txt_device_id));
        assertEquals(NAME, text(info, R.id.txt_device_name));
        assertEquals("HomeNet", text(info, R.id.txt_device_wifi));
        for (int id : new int[]{R.id.txt_macaddr, R.id.txt_software, R.id.txt_firmware}) {
            assertFalse(text(info, id).isEmpty());
        }
        assertEquals("512MB", text(info, R.id.txt_storage_used));
        assertEquals("1.50GB", text(info, R.id.txt_storage_unused));

        info.findViewById(R.id.btn_formatSDe).performClick();
        dialogView(ConfirmDialog.class).findViewById(R.id.btn_dlg_confirm).performClick();
        toasted(R.string.format_sdcard_success);
        assertTrue(stub.receivedTypes().contains(987));
        waitFor("sizes refreshed", () -> text(info, R.id.txt_storage_unused).equals("2GB"));
        assertEquals("0GB", text(info, R.id.txt_storage_used));

        AVIOCTRLDEFs.SMsgAVIoctrlGetStorageInfoResp noCard = new AVIOCTRLDEFs.SMsgAVIoctrlGetStorageInfoResp();
        // used_value is set to 1 so the button is hidden by the negative result alone, not by an
        // empty size.
        noCard.result = -1;
        noCard.used_value = 1;
        dialog(DeviceInfoDialog.class).onP2PMediaEvent(uid, 986, noCard);
        settle();
        assertEquals(View.GONE, info.findViewById(R.id.btn_formatSDe).getVisibility());
    }

    /**
     * One rename must reach five places: the info dialog, the settings row, the database, the
     * AppLocal device info and the bound account.
     */
    @Test
    public void aRenameReachesTheDialogTheRowTheDatabaseTheListAndTheAccount() {
        bindToAccount();
        openSettings();
        tap(R.id.item_device_info);
        View info = dialogView(DeviceInfoDialog.class);
        info.findViewById(R.id.txt_device_name).performClick();
        View rename = dialogView(RenameDialog.class);
        EditText et = rename.findViewById(R.id.et_rename);
        View confirm = rename.findViewById(R.id.btn_dlg_confirm);
        et.setText(NAME);
        // Confirm stays disabled both for the current name and for an empty one.
        assertFalse("unchanged", confirm.isEnabled());
        et.setText("");
        assertFalse("empty", confirm.isEnabled());
        // The field holds at most 20 characters: with 20 typed, an appended "u" is dropped.
        et.setText("abcdefghijklmnopqrst");
        et.setSelection(20);
        et.getText().append("u");
        assertEquals("abcdefghijklmnopqrst", et.getText().toString());
        et.setText("Kitchen");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        settle();
        assertEquals("Kitchen", text(info, R.id.txt_device_name));
        assertEquals("Kitchen", item(R.id.item_device_info).getDescription());
        assertEquals("Kitchen", new DbHelper(RuntimeEnvironment.getApplication()).getDeviceName(uid));
        assertEquals("Kitchen", com.zaldefen.ulifeplus.AppLocal.getDeviceInfo(uid).name);
        // The account update answers after the local changes, so it is awaited before the account
        // is read back.
        await("UpdateDevice=0");
        assertEquals("Kitchen", accountName());

        // A second rename with an apostrophe and double quotes checks that they reach the account
        // unchanged.
        info.findViewById(R.id.txt_device_name).performClick();
        View again = dialogView(RenameDialog.class);
        ((EditText) again.findViewById(R.id.et_rename)).setText("Tom's \"den\"");
        again.findViewById(R.id.btn_dlg_confirm).performClick();
        settle();
        await("UpdateDevice=0");
        assertEquals("Tom's \"den\"", accountName());
    }

    /**
     * The SSID comes from the phone's current Wi-Fi connection, set through the shadow
     * WifiManager. The password needs 8 characters, so 7 keeps Next disabled.
     */
    @Test
    public void wifiSendsTheSsidAndAnEightCharacterPassword() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        openSettings();
        tap(R.id.item_wifi_setup);
        View step3 = dialogView(SetupStep3Dialog.class);
        EditText pwd = step3.findViewById(R.id.ed_password);
        View next = step3.findViewById(R.id.btn_next_step);
        pwd.setText("1234567");
        assertFalse(next.isEnabled());
        pwd.setText("12345678");
        next.performClick();
        // After the success toast, the stub must hold exactly the SSID and the password typed.
        toasted(R.string.set_success);
        assertEquals("HomeNet", stub.wifiSsid);
        assertEquals("12345678", stub.wifiPassword);
        waitFor("dialog closed", () -> dialog(SetupStep3Dialog.class) == null);
    }

    /**
     * Tapping the second song sends 959, 950 and 957 in that order and sets ring 8. Tapping the
     * same song again must send nothing more within the next second.
     */
    @Test
    public void aSongIsStoppedSetAndPlayedAndTheCurrentOneSendsNothing() {
        openSettings();
        // A throwaway instance sets the current song to 0 before the settings' own dialog is
        // created.
        new MusicDialog<>().setCurPlayNum(0); // nothing playing
        tap(R.id.item_music);
        View music = dialogView(MusicDialog.class);
        music.findViewById(R.id.layout_music2).performClick();
        waitFor("957", () -> stub.receivedTypes().contains(957));
        waitFor("flag", () -> music.findViewById(R.id.music_flag2).getVisibility() == View.VISIBLE);
        List<Integer> got = stub.receivedTypes();
        assertTrue(got.indexOf(959) < got.indexOf(950) && got.indexOf(950) < got.indexOf(957));
        assertEquals(8, stub.ringNo);
        // The command count is kept so the second tap can be shown to add none.
        int sent = got.size();
        music.findViewById(R.id.layout_music2).performClick();
        sleep(1000);
        assertEquals(sent, stub.receivedTypes().size());
    }

    /**
     * 135 kept minutes show as "2h15min". The second option sets the PIR time to 5 minutes and
     * leaves the manual 135 untouched. Wheels at 1 hour and 5 minutes send 1 × 60 + 5 = 65.
     */
    @Test
    public void theLightTimerShowsTheKeptTimeAndSendsTheOptionAndTheWheels() {
        stub.lightManMinutes = 135;
        openSettings();
        tap(R.id.item_light_control);
        View light = dialogView(LightSettingDialog.class);
        waitFor("1014", () -> text(light, R.id.tv_time).equals("2h15min"));
        answered(1012, () -> light.findViewById(R.id.tv_lightsetting2).performClick());
        assertEquals(5, stub.lightPirMinutes);
        assertEquals(135, stub.lightManMinutes);

        light.findViewById(R.id.item_manul_setting).performClick();
        WheelPicker hour = light.findViewById(R.id.option_hour), min = light.findViewById(R.id.option_min);
        assertEquals(View.VISIBLE, hour.getVisibility());
        hour.setValue(1);
        // Each wheel's change listener is called by hand after setValue so the dialog records the
        // new value.
        shadowOf(hour).getOnValueChangeListener().onValueChange(hour, 0, 1);
        min.setValue(5);
        shadowOf(min).getOnValueChangeListener().onValueChange(min, 0, 5);
        light.findViewById(R.id.tv_done).performClick();
        waitFor("1012", () -> text(light, R.id.tv_time).equals("1h5min"));
        assertEquals(5, stub.lightPirMinutes);
        assertEquals(65, stub.lightManMinutes);
    }

    /**
     * The reset takes two confirmations. The layout_reset row opens ResetDeviceFinalDialog, and
     * only its confirm sends 1015 and shows the loading dialog. On success it closes both.
     */
    @Test
    public void aResetIsSentAfterTheLastQuestionAndClosesBothDialogs() {
        openSettings();
        tap(R.id.item_device_init);
        dialogView(ResetDeviceDialog.class).findViewById(R.id.layout_reset).performClick();
        // A plain Dialog, not a DialogFragment, so it is found through ShadowDialog rather than
        // dialog().
        Dialog last = ShadowDialog.getLatestDialog();
        assertTrue(last instanceof ResetDeviceFinalDialog);
        last.findViewById(R.id.btn_dlg_confirm).performClick();
        assertTrue(loading());
        toasted(R.string.setting_ok);
        assertTrue(stub.receivedTypes().contains(1015));
        waitFor("closed", () -> !last.isShowing() && !loading());
    }

    /**
     * Time sync sends the phone's time and the zone offset in whole hours, with minutes dropped
     * toward zero: GMT+08:00 sends 8 and GMT-05:30 sends -5.
     */
    @Test
    public void timeSyncSendsThePhonesTimeAndWholeHoursOfItsZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            openSettings();
            for (String[] c : new String[][]{{"GMT+08:00", "8"}, {"GMT-05:30", "-5"}}) {
                TimeZone.setDefault(TimeZone.getTimeZone(c[0]));
                // Reset each round so the value checked is the one just sent.
                stub.timeZone = 0;
                // Clearing toasts keeps the first round's success toast from satisfying the second
                // round's check.
                ShadowToast.reset();
                tap(R.id.item_time_setting);
                dialogView(ResetTimeDialog.class).findViewById(R.id.btn_resettime).performClick();
                toasted(R.string.time_reset_success);
                List<Integer> got = stub.receivedTypes();
                // Among this round's commands, the latest 997 must come before the latest 995.
                assertTrue(got.lastIndexOf(997) < got.lastIndexOf(995));
                assertEquals(Integer.parseInt(c[1]), stub.timeZone);
            }
        } finally {
            // Restored in finally so later tests run in the original default zone.
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Cancel leaves the camera saved and the player open. Confirm deletes it from the database,
     * finishes the player and unbinds it, so the account no longer lists it.
     */
    @Test
    public void removeAsksThenDeletesAndUnbindsTheCameraAndClosesThePlayer() {
        bindToAccount();
        openSettings();
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        tap(R.id.btn_remove_device);
        dialogView(ConfirmDialog.class).findViewById(R.id.btn_dlg_cancel).performClick();
        settle();
        assertTrue(db.hasUid(USER, uid));
        assertFalse(player.isFinishing());

        tap(R.id.btn_remove_device);
        dialogView(ConfirmDialog.class).findViewById(R.id.btn_dlg_confirm).performClick();
        settle();
        assertFalse(db.hasUid(USER, uid));
        assertTrue(player.isFinishing());
        await("Unbind=0");
        assertEquals(null, accountName());
    }

    /**
     * Checks that the activity the player started has the expected class and carries the camera's
     * uid. It then builds that activity from the same intent and keeps its controller in screen
     * for teardown.
     */
    private <A extends android.app.Activity> A started(Class<A> cls) {
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        assertEquals(uid, next.getStringExtra("extra_p2p_uid"));
        ActivityController<A> c = Robolectric.buildActivity(cls, next).setup();
        screen = c;
        return c.get();
    }

    /**
     * batteryAlarm {1, 1, 1, 0} shows push and low switched on and deep low off. Toggling low
     * clears the third entry, giving [1, 1, 0, 0].
     */
    @Test
    public void theBatteryScreenShowsTheAlarmsAndSendsAChange() {
        stub.batteryAlarm = new int[]{1, 1, 1, 0};
        openSettings();
        tap(R.id.item_battery);
        BatteryAlarmSettingActivity a = started(BatteryAlarmSettingActivity.class);
        CommonItemView low = a.findViewById(R.id.item_battery_low);
        waitFor("1141", low::isChecked);
        assertTrue(((CommonItemView) a.findViewById(R.id.item_battery_push)).isChecked());
        assertFalse(((CommonItemView) a.findViewById(R.id.item_battery_deeplow)).isChecked());
        // Filling the switches from the camera's reply must not send 1138 back.
        assertFalse("filled silently", stub.receivedTypes().contains(1138));
        low.findViewById(R.id.sb_item_toggle).performClick();
        toasted(R.string.set_success);
        assertEquals("[1, 1, 0, 0]", java.util.Arrays.toString(stub.batteryAlarm));
    }

    /**
     * The stub reports 25.5 degrees. Switching the alarm on and saving 32.5 stores alarm 1 and max
     * 32.5, while the minimum keeps 15.
     */
    @Test
    public void theTemperatureScreenShowsTheReadingAndSavesTheAlarm() {
        openSettings();
        tap(R.id.item_device_temperature);
        TempMonitorActivity a = started(TempMonitorActivity.class);
        waitFor("1002", () -> text(a.findViewById(android.R.id.content), R.id.txt_temp_current).equals("25.5℃"));
        ((CommonItemView) a.findViewById(R.id.item_temp_alarm)).findViewById(R.id.sb_item_toggle).performClick();
        ((EditText) a.findViewById(R.id.et_temp_max)).setText("32.5");
        a.findViewById(R.id.btn_temp_save).performClick();
        toasted(R.string.set_success);
        assertEquals(1, stub.tempAlarm);
        assertEquals(32.5, stub.tempMax, 0);
        assertEquals(15, stub.tempMin, 0);
    }

    /**
     * ignorePoint drops a ".0" but keeps a real fraction: 25.0 gives "25", while 25.5 stays
     * "25.5".
     */
    @Test
    public void ignorePointDropsOnlyAZeroFraction() {
        assertEquals("25", TempMonitorActivityBase.ignorePoint(25.0));
        assertEquals("25.5", TempMonitorActivityBase.ignorePoint(25.5));
    }
}
