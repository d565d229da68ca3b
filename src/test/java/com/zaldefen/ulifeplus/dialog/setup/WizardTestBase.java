/*
 * Prepares and removes the shared state the wizard tests run against, and supplies the helpers
 * they drive dialogs with. Before each test it clears cameras and configs, hooks a recorder into
 * AncApi so every answer lands in heard, puts the phone on Wi-Fi "Home", creates and signs in a
 * fresh account, and starts MainActivity for it. Every dialog helper goes through shown, which
 * looks up a DialogFragment by its class's simple name and requires it to be added, not being
 * removed, and showing. Time moves only by running the Robolectric main looper, through idle or
 * through idleFor a looper duration.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import static com.zaldefen.ulifeplus.MainTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.AncConfigManager;
import android.goscam.app.AppImpl;
import android.goscam.net.LanScan;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tutk.IOTC.StubCamera;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.MainTestSupport;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.CaptureActivity;
import com.zaldefen.ulifeplus.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared set-up of the wizard tests: the phone on Wi-Fi "Home", a fresh account signed in on the
 * account stand-in, MainActivity open for it; helpers to drive the wizard's dialogs.
 */
public abstract class WizardTestBase {
    /**
     * Seeded from nanoTime modulo 10^9 so numbering differs between runs; both UIDs and user names
     * draw from it, so every increment yields a distinct value.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1000000000L);
    protected static final String PWD = "secret1";

    protected ActivityController<MainActivity> controller;
    protected MainActivity main;
    protected String user;
    /** AncApi answers heard, as "Api=dataType". */
    protected final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * A null response is recorded with -101, so the entry still names the api.
     */
    private final AncApi.IAncApiCallback recorder = (api, resp) -> heard.add(api + "=" + (resp == null ? -101 : resp.getDataType()));

    /** A fresh 20-character UID (the account stand-in keeps cameras across tests). */
    protected static String newUid() {
        // %016d pads to 16 digits, so 42 gives TEST0000000000000042, 20 characters; a sequence
        // value over 16 digits would make the UID longer.
        return String.format("TEST%016d", SEQ.incrementAndGet());
    }

    @Before
    public void setUpWizard() throws IOException {
        MainTestSupport.noWakeServer();
        StubCamera.removeAll();
        AncConfigManager.clearAll();
        // The recorder is added after the clears, so heard only gets answers from this test's
        // calls.
        AncApi.addCallback(recorder);
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The user is signed up and signed in before the activity is built, and the name goes in
        // as the extra_user extra, so MainActivity opens on this account.
        user = "wizard" + SEQ.incrementAndGet() + "@example.com";
        signUp(user);
        signIn(user);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("extra_user", user)).setup();
        main = controller.get();
        settle();
    }

    @After
    public void tearDownWizard() {
        // The activity is destroyed before the recorder is removed and the LAN scan and reconnect
        // callback are released.
        controller.pause().stop().destroy();
        AncApi.removeCallback(recorder);
        LanScan.getInstance().release();
        AppImpl.setOnIPCReconnectCallback(RuntimeEnvironment.getApplication(), null);
        AppLocal.removeAllDevices();
    }

    protected void signUp(String name) {
        AncApi.signUp(name, name, PWD);
        await("SignUp=0");
    }

    protected void signIn(String name) {
        AncApi.login(name, PWD);
        await("Login=0");
        // Marks the app as logged in under this name once the login answer has been heard.
        AppLocal.isLogined = true;
        ((AppLocal) RuntimeEnvironment.getApplication()).mLoginedUser = name;
    }

    /** Waits for an AncApi answer, then lets the main looper run what the app's callbacks posted. */
    protected void await(String event) {
        // waitFor polls until remove succeeds. Each call consumes one matching entry, so awaiting
        // the same event twice needs two answers.
        waitFor(event, () -> heard.remove(event));
        // The lock is taken and released at once; it only makes this thread wait out a current
        // hold on that list.
        synchronized (ReflectionHelpers.<Object>getField(AncApi.getInstance(), "mRespList")) {
            // entered once the answer has reached every callback
        }
        settle();
    }

    protected int count(String event) {
        int n = 0;
        // Counting does not consume entries, unlike await.
        for (String e : heard) n += e.equals(event) ? 1 : 0;
        return n;
    }

    protected static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The dialog shown under its class's name, or null. */
    @SuppressWarnings("unchecked")
    protected <F extends Fragment> F shown(Class<?> cls) {
        // Settles first so pending fragment transactions are committed before the lookup.
        settle();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(cls.getSimpleName());
        return f != null && f.isAdded() && !f.isRemoving() && ((DialogFragment) f).getDialog() != null
                && ((DialogFragment) f).getDialog().isShowing() ? (F) f : null;
    }

    protected <V extends View> V view(Class<?> dialog, int id) {
        Fragment f = shown(dialog);
        // fail throws, so the view lookup below never runs on a null fragment.
        if (f == null) fail(dialog.getSimpleName() + " is not shown");
        return f.getView().findViewById(id);
    }

    protected void click(Class<?> dialog, int id) {
        View v = view(dialog, id);
        // A click on a disabled button fails the test instead of doing nothing.
        assertTrue(dialog.getSimpleName() + " button enabled", v.isEnabled());
        v.performClick();
        settle();
    }

    protected void type(Class<?> dialog, int id, String text) {
        ((EditText) view(dialog, id)).setText(text);
        settle();
    }

    protected String text(Class<?> dialog, int id) {
        return ((TextView) view(dialog, id)).getText().toString();
    }

    /** Step 1 from the main screen's add button, then one of its install buttons. */
    protected void openStep2(int installButton) {
        main.findViewById(R.id.btn_add_device).performClick();
        click(SetupStep1Dialog.class, installButton);
    }

    /** "Scan" on Step 2: CaptureActivity starts; its result comes back with this code. */
    protected void scan(String codedContent) {
        click(SetupStep2Dialog.class, R.id.btn_get_qrcode);
        // The Scan click must have started CaptureActivity for a result, and that same intent is
        // the one answered.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // Reset before the result is delivered, so the latest toast can only come from handling
        // this code.
        ShadowToast.reset();
        // A null code is delivered as RESULT_CANCELED; any other code comes back as RESULT_OK in
        // the codedContent extra.
        shadowOf(main).receiveResult(started.intent, codedContent == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("codedContent", codedContent));
        settle();
    }

    /** Normal install up to Step 3 with a raw UID, the password typed. */
    protected void toStep3(String uid, String password) {
        openStep2(R.id.btn_setup01_install);
        scan(uid);
        click(SetupStep2Dialog.class, R.id.btn_adddevice);
        type(SetupStep3Dialog.class, R.id.ed_password, password);
    }

    protected void closeDialogs() {
        idleFor(300); // lets a step's delayed tip show first
        // Every DialogFragment is dismissed with state loss allowed, whichever step it belongs to.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) ((DialogFragment) f).dismissAllowingStateLoss();
        }
        // Two seconds of looper time run whatever the dismissals posted before the next step
        // starts.
        idleFor(2000);
    }

    protected String str(int id, Object... args) {
        return main.getString(id, args);
    }

    protected static boolean shows(View v, String text) {
        // Matches only a shown TextView with exactly this text, searching children depth-first.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Reads the QR code an ImageView shows, once its bitmap is there. */
    protected static String readQR(ImageView iv) throws Exception {
        waitFor("QR bitmap", () -> iv.getDrawable() instanceof BitmapDrawable);
        Bitmap bmp = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // The bitmap's pixels are copied row by row into one array for RGBLuminanceSource; decode
        // throws if no QR is found, which fails the test.
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    protected static Bundle args(String... kv) {
        Bundle b = new Bundle();
        // Keys and values alternate; an odd number of arguments throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return b;
    }
}
