/*
 * Drives the camera setup wizard end to end on MainActivity, using the helpers inherited from
 * WizardTestBase. Each test opens Step 1 from the add button, picks an install page, feeds a
 * scanned code back into Step 2 and walks the dialogs that follow. Results are checked in three
 * places: the recorded AncApi answers, awaited by name such as Bind=0; the signed-in user's device
 * rows; and the fields of the StubCamera registered under the UID. UIDs always come from newUid,
 * so each test binds cameras no earlier run has used.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import static com.zaldefen.ulifeplus.MainTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.goscam.anc.AncApi;
import android.goscam.anc.bin.AncDevice;
import android.goscam.qrcode.QRCodeUtlis;
import android.goscam.qrcode.QRCodec;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.tutk.IOTC.StubCamera;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ZaldefenAlertDialog;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.dialog.SharedToFriendDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

/** Adding a camera through the wizard, and sharing a camera. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest extends WizardTestBase {

    /**
     * Reads the rows again on every call, so assertions see rows written by bind callbacks after
     * await has settled the looper.
     */
    private List<Device> rows() {
        return main.getDbHelper().getDevices(user);
    }

    /**
     * On the default install page a raw UID fills Step 2. Step 3 prefills the SSID, and the typed
     * password must reach the camera registered under that UID, which is then saved and bound as
     * owner.
     */
    @Test
    public void normalInstallHandsTheWifiToTheCameraBindsSavesAndListsIt() {
        String x = newUid();
        StubCamera camera = StubCamera.add(x, "admin");
        openStep2(R.id.btn_setup01_install);
        scan(x);
        assertEquals(x, text(SetupStep2Dialog.class, R.id.ed_devuid));
        click(SetupStep2Dialog.class, R.id.btn_adddevice);
        // "Home" is the SSID that setUpWizard gave the phone's connection info; nothing here types
        // it.
        assertEquals("Home", text(SetupStep3Dialog.class, R.id.ed_ssid));
        type(SetupStep3Dialog.class, R.id.ed_password, "secret123");
        click(SetupStep3Dialog.class, R.id.btn_next_step);

        // Blocks until the bind answer is heard and its posted callbacks have run, so the camera,
        // database and list checks below see the finished state.
        await("Bind=0");
        assertEquals("Home", camera.wifiSsid);
        assertEquals("secret123", camera.wifiPassword);
        assertTrue(camera.onLan);
        assertTrue(main.getDbHelper().hasUid(user, x));
        assertTrue(rows().get(0).isOwner());
        // The default device name is polled for in the main window's view tree rather than checked
        // once.
        waitFor("the list", () -> shows(main.getWindow().getDecorView(), str(R.string.def_device_name)));
        AncDevice bound = null;
        // Device ids are matched by suffix, so the entry is found even if its id has text before
        // the UID; the last match wins.
        for (AncDevice d : AncApi.getInstance().getAncDevices()) if (d.getDevId().endsWith(x)) bound = d;
        assertTrue("bound as owner", bound != null && bound.isDevOwner());
    }

    /** Step 2 takes or refuses a scanned code by the install page it was opened on. */
    @Test
    public void codesPerPage() {
        String x = newUid();
        String share = QRCodec.getSharingQRTextV1(x, "u", "p");
        String error = str(R.string.setup_qrcscan_error);
        // Each row is one wizard run. A non-Class third column means Step 2 must refuse the code
        // with that toast text and keep Add disabled, and a null fourth column skips Step 3. For
        // example, x + ";0" on the install page leads to Step 3 and then the QR-scanning Step 4,
        // while plain x leads to smart-config.
        Object[][] cases = {
                // page button, scanned code, next dialog (or error toast), dialog after Step 3
                {R.id.btn_setup01_install, x, SetupStep3Dialog.class, SetupStep4SmartCfgDialog.class},
                {R.id.btn_setup01_install, x + ";0", SetupStep3Dialog.class, SetupStep4ScanQRCodeDialog.class},
                {R.id.btn_setup01_install_lan, x, SetupStep4SmartCfgDialog.class, null},
                {R.id.btn_setup01_install_lan, x + ";" + QRCodec.CAP_SMART_WIFI, error, null},
                {R.id.btn_setup01_quickinstall, x, error, null},
                {R.id.btn_setup01_scan_code, x, error, null},
                {R.id.btn_setup01_install, x + ";" + (QRCodec.CAP_SMART_WIFI | QRCodec.CAP_ELIFE), str(R.string.elife_start_error), null},
                {R.id.btn_setup01_install, "hello", error, null},
                {R.id.btn_setup01_install, share, error, null},
                {R.id.btn_setup01_install, null, null, null},
        };
        for (Object[] c : cases) {
            // The label names the page id and code, so a failing row can be told apart in the
            // assertion message.
            String label = c[0] + " " + c[1];
            openStep2((Integer) c[0]);
            scan((String) c[1]);
            // A null expectation also lands here: with a null code, scan reports RESULT_CANCELED,
            // so the latest toast must still be null after scan's reset, and Add stays disabled.
            if (!(c[2] instanceof Class)) {
                assertEquals(label, c[2], ShadowToast.getTextOfLatestToast());
                assertFalse(label, view(SetupStep2Dialog.class, R.id.btn_adddevice).isEnabled());
            } else {
                click(SetupStep2Dialog.class, R.id.btn_adddevice);
                assertNotNull(label, shown((Class<?>) c[2]));
                if (c[3] != null) {
                    type(SetupStep3Dialog.class, R.id.ed_password, "secret123");
                    click(SetupStep3Dialog.class, R.id.btn_next_step);
                    assertNotNull(label, shown((Class<?>) c[3]));
                }
            }
            // Every row dismisses all dialogs, so the next openStep2 starts again from the main
            // screen.
            closeDialogs();
        }
    }

    /** Quick install binds a shared camera from its sharing QR, not as its owner. */
    @Test
    public void quickInstallBindsTheSharedCameraNotAsOwner() {
        String x = newUid();
        openStep2(R.id.btn_setup01_quickinstall);
        // Step 2's UID field must show only the UID taken from the sharing text, not the whole
        // text.
        scan(QRCodec.getSharingQRTextV1(x, "friend", "pw"));
        assertEquals(x, text(SetupStep2Dialog.class, R.id.ed_devuid));
        // Cleared here so the latest toast checked below can only come from the bind.
        ShadowToast.reset();
        click(SetupStep2Dialog.class, R.id.btn_adddevice);
        await("Bind=0");
        assertEquals(1, rows().size());
        assertFalse(rows().get(0).isOwner());
        assertEquals(str(R.string.add_device_success, x), ShadowToast.getTextOfLatestToast());
        // After a successful quick install Step 2 is no longer shown.
        assertNull(shown(SetupStep2Dialog.class));
    }

    /** Page 4: the camera scans a QR of UID, SSID and password, then the LAN search finds it. */
    @Test
    public void qrRouteShowsTheWifiCodeAndBindsTheCameraFoundOnTheLanOnce() throws Exception {
        String x = newUid();
        StubCamera camera = StubCamera.add(x, "admin");
        openStep2(R.id.btn_setup01_scan_code);
        scan(x + ";" + QRCodec.CAP_QR_WIFI);
        click(SetupStep2Dialog.class, R.id.btn_adddevice);
        type(SetupStep3Dialog.class, R.id.ed_password, "secret123");
        click(SetupStep3Dialog.class, R.id.btn_next_step);

        // The scanning tip is posted with a delay, so looper time is advanced before the latest
        // dialog is read.
        idleFor(300);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue("scanning tip", tip instanceof ZaldefenAlertDialog && tip.isShowing());
        ((CheckBox) tip.findViewById(R.id.cbx_remessge)).setChecked(true);
        tip.findViewById(R.id.btn_confirm_qrcscan_tip).performClick();
        assertFalse(tip.isShowing());

        // The page-4 QR is decoded with ZXing and parsed back, showing that it carries the UID,
        // the phone's SSID and the typed password.
        QRCodeUtlis.SmartQRC code = QRCodeUtlis.recognize(readQR(view(SetupStep4ScanQRCodeDialog.class, R.id.iv_ambarella_qrcode)));
        assertEquals(x, code.ipcUid);
        assertEquals("Home", code.wifiSSID);
        assertEquals("secret123", code.wifiPasswd);

        // Going back and forward again checks that the choice was kept: after the same 300 ms, the
        // latest dialog must no longer be the tip.
        click(SetupStep4ScanQRCodeDialog.class, R.id.btn_backspace);
        click(SetupStep3Dialog.class, R.id.btn_next_step);
        idleFor(300);
        assertFalse("no tip after don't remind", ShadowDialog.getLatestDialog() instanceof ZaldefenAlertDialog);

        click(SetupStep4ScanQRCodeDialog.class, R.id.btn_scanqrc_ok);
        assertEquals(str(R.string.ambarella_setup05_fail_txt1_scan), text(SetupStep5LanScanningDialog.class, R.id.tv_ambarella_tip1));
        // Only once the LAN scanning page is open do this camera and a second, unrelated camera
        // appear on the LAN, so the bind must pick x alone.
        camera.onLan = true;
        StubCamera.add(newUid(), "admin").onLan = true;
        ShadowToast.reset();
        await("Bind=0");
        // await already removed the first Bind=0 from heard, so any bind answer during these five
        // seconds, Bind=0 or Bind=-260, would make the count non-zero.
        idleFor(5000);
        assertEquals("no second bind", 0, count("Bind=0") + count("Bind=-260"));
        assertEquals(1, rows().size());
        assertFalse(ShadowToast.showedToast(str(R.string.add_device_exist, x)));
        assertNull(shown(SetupStep5LanScanningDialog.class));
    }

    /**
     * Another account binds x first, then the test user tries it. A UID already in the user's own
     * rows is bound again but reported as existing.
     */
    @Test
    public void bindAnswers() {
        String x = newUid();
        StubCamera.add(x, "admin");
        String other = "other" + newUid() + "@example.com";
        signUp(other);
        signIn(other);
        // Bound while the other account is signed in; the test user is only signed in again
        // afterwards.
        AncApi.bind(x, "theirs", true);
        await("Bind=0");
        signIn(user);

        // owned by another account: refused, closed, nothing saved
        openStep2(R.id.btn_setup01_install_lan);
        scan(x);
        click(SetupStep2Dialog.class, R.id.btn_adddevice);
        await("Bind=-261");
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), str(R.string.um_device_inused)));
        assertNull(shown(SetupStep4SmartCfgDialog.class));
        assertFalse(main.getDbHelper().hasUid(user, x));
        closeDialogs();

        // already saved: "already exists", still one row
        String y = newUid();
        StubCamera.add(y, "admin");
        // The row is written straight to the database, so the wizard meets a UID that is already
        // saved.
        main.getDbHelper().addDevice(user, y, "Old", user);
        openStep2(R.id.btn_setup01_install_lan);
        scan(y);
        click(SetupStep2Dialog.class, R.id.btn_adddevice);
        await("Bind=0");
        assertEquals(str(R.string.add_device_exist, y), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows().size());
    }

    /** No camera answers the smart-config: after 120 s of looper clock it times out. */
    @Test
    public void smartConfigTimeout() {
        // On the default page, 120 s of looper time with no camera answering replaces Next with
        // the failure panel and title.
        toStep3(newUid(), "secret123");
        click(SetupStep3Dialog.class, R.id.btn_next_step);
        idleFor(120000);
        assertEquals(View.VISIBLE, view(SetupStep4SmartCfgDialog.class, R.id.rlay_fial_message).getVisibility());
        assertEquals(View.GONE, view(SetupStep4SmartCfgDialog.class, R.id.btn_next_step).getVisibility());
        assertEquals(str(R.string.setup02_title_fail), text(SetupStep4SmartCfgDialog.class, R.id.txt_device_info));
        closeDialogs();

        // The LAN page retries instead. Each 120 s timeout re-enables Next with a toast, and each
        // click disables it again. With i = 1 and 2 the toast is the timeout text; at i = 3 it is
        // the failure text.
        openStep2(R.id.btn_setup01_install_lan);
        scan(newUid());
        click(SetupStep2Dialog.class, R.id.btn_adddevice);
        for (int i = 1; i <= 3; i++) {
            idleFor(120000);
            assertTrue(view(SetupStep4SmartCfgDialog.class, R.id.btn_next_step).isEnabled());
            assertEquals(str(i < 3 ? R.string.setup04_toast_setwifi_timeout : R.string.setup04_toast_setwifi_fail),
                    ShadowToast.getTextOfLatestToast());
            click(SetupStep4SmartCfgDialog.class, R.id.btn_next_step);
            assertFalse(view(SetupStep4SmartCfgDialog.class, R.id.btn_next_step).isEnabled());
        }
    }

    /** Next while matching brings the phone back to the chosen network's saved configuration. */
    @Test
    public void nextReconnectsThePhoneToTheChosenNetwork() {
        toStep3(newUid(), "secret123");
        click(SetupStep3Dialog.class, R.id.btn_next_step);
        // Two saved networks are added and the phone is reported on "Other". Next must enable the
        // one whose SSID is Home, identified by the id addNetwork returned.
        WifiManager wm = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration other = new WifiConfiguration();
        // WifiConfiguration SSIDs are written inside quotes, as Android stores them, while the
        // WifiInfo SSID below is set without quotes.
        other.SSID = "\"Other\"";
        wm.addNetwork(other);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        int homeId = wm.addNetwork(home);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Other");
        shadowOf(wm).setConnectionInfo(info);
        view(SetupStep4SmartCfgDialog.class, R.id.btn_next_step).performClick();
        assertEquals(homeId, (int) shadowOf(wm).getLastEnabledNetwork().first);
    }

    @Test
    public void step3Password() {
        // Seven characters keep Next disabled and eight enable it; a 64-character entry is cut to
        // its first 63 and a too-long toast is shown.
        toStep3(newUid(), "1234567");
        assertFalse(view(SetupStep3Dialog.class, R.id.btn_next_step).isEnabled());
        type(SetupStep3Dialog.class, R.id.ed_password, "12345678");
        assertTrue(view(SetupStep3Dialog.class, R.id.btn_next_step).isEnabled());
        // Six groups of ten digits plus "0123", 64 characters, one more than the field keeps.
        String long64 = "0123456789012345678901234567890123456789012345678901234567890123";
        type(SetupStep3Dialog.class, R.id.ed_password, long64);
        assertEquals(long64.substring(0, 63), text(SetupStep3Dialog.class, R.id.ed_password));
        assertEquals(str(R.string.wifi_password_too_long), ShadowToast.getTextOfLatestToast());
    }

    /** The share dialog's QR is a sharing code of the camera. */
    @Test
    public void shareDialogShowsTheSharingCode() throws Exception {
        String x = newUid();
        // args pairs keys with values, so this bundle holds uid, user and password strings.
        SharedToFriendDialog.show(main, args("extra_p2p_uid", x, "extra_user", "admin", "extra_password", "pw"));
        settle();
        // the share dialog is shown under SetupStep4SmartCfgDialog's name
        ImageView img = view(SetupStep4SmartCfgDialog.class, R.id.img_shared);
        // Only the sharing flag and the device id of the parsed code are checked.
        QRCodec code = QRCodec.newRecognizedQRC(readQR(img));
        assertTrue(code.isIPCSharing());
        assertEquals(x, code.szDevID);
    }
}
