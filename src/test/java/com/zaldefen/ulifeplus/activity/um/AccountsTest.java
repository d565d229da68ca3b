/*
 * Tests the account screens end to end against AncApi: sign-up, login, password recovery and
 * change, logout, and listing an account's cameras on the main screen. A callback records every
 * AncApi answer in heard as Api=dataType. Each step that talks to the account service is followed
 * by await or logsIn for the answer it expects. Activities are built with Robolectric and kept in
 * launched so tearDown can destroy them. setUp clears the stored config and logged-in flag, so
 * every test starts signed out with a fresh user1.
 */
package com.zaldefen.ulifeplus.activity.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.AncConfigManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.MainTestSupport;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/** Log in, sign up, find and change the password, log out, the account's cameras. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * Seeded from the nanosecond clock so account and camera names are new in every run; each name
     * takes the next value.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1000000000L);
    private static final String PWD = "secret1";

    /** AncApi answers heard, as "Api=dataType". */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * A null response is recorded with -101 in place of a data type, so every entry keeps the same
     * Api=number form.
     */
    private final AncApi.IAncApiCallback recorder = (api, resp) -> heard.add(api + "=" + (resp == null ? -101 : resp.getDataType()));
    private final List<ActivityController<?>> launched = new ArrayList<>();
    private String user1;

    @Before
    public void setUp() throws Exception {
        // Clears the config and login flag, then registers the recorder before the test makes any
        // AncApi call.
        AncConfigManager.clearAll();
        AppLocal.isLogined = false;
        AncApi.addCallback(recorder);
        MainTestSupport.noWakeServer();
        // A new name per test, so sign-ups never collide with accounts from earlier tests.
        user1 = "user1." + SEQ.incrementAndGet() + "@example.com";
    }

    @After
    public void tearDown() {
        // Every activity still in launched goes through pause, stop and destroy, including ones
        // that never finished.
        for (ActivityController<?> c : launched) {
            c.pause().stop().destroy();
        }
        // Removing the recorder stops later tests' answers from landing in this list.
        AncApi.removeCallback(recorder);
        MainTestSupport.cleanUp();
    }

    // --- helpers

    /** Waits (bounded) for an answer, lets it reach every callback, then runs the main looper. */
    private void await(String event) {
        // Removes one matching entry per call, so two awaits for the same answer need two answers.
        // After PATIENCE_MS it fails and lists everything heard.
        long end = System.currentTimeMillis() + MainTestSupport.PATIENCE_MS;
        while (!heard.remove(event)) {
            if (System.currentTimeMillis() > end) fail("no " + event + " in " + heard);
            // Runs the main looper on each pass so posted UI work continues while waiting, then
            // sleeps 5 ms to let the answering thread run.
            MainTestSupport.idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Uses AncApi's private mRespList, read by reflection, as the monitor; the empty block
        // only waits to get the lock.
        synchronized (ReflectionHelpers.<Object>getField(AncApi.getInstance(), "mRespList")) {
            // entered once the answer has reached every callback
        }
        // Idles again so UI updates posted by the callbacks finish before the test checks views.
        MainTestSupport.idle();
    }

    /** An account on the stand-in, then a fresh config as after a restart. */
    private void seed(String name, String pwd) {
        // Signs up directly through AncApi, using the name as both user and email.
        AncApi.signUp(name, name, pwd);
        await("SignUp=0");
        AncConfigManager.clearAll();
    }

    private <A extends Activity> A launch(Class<A> cls, Intent intent) {
        // setup takes the activity through start-up, idle runs what that posted, and launched lets
        // tearDown destroy it.
        ActivityController<A> c = Robolectric.buildActivity(cls, intent).setup();
        launched.add(c);
        MainTestSupport.idle();
        return c.get();
    }

    private LoginActivity launchLogin(String page, String user) {
        Intent i = new Intent(MainTestSupport.app(), LoginActivity.class);
        // A null page leaves the extra out; pagesAndBack shows the login panel is then the one
        // displayed.
        if (page != null) i.putExtra("extra_page", page);
        return launch(LoginActivity.class, i.putExtra("extra_user", user));
    }

    private MainActivity launchMain(String user) {
        return launch(MainActivity.class, new Intent(MainTestSupport.app(), MainActivity.class).putExtra("extra_user", user));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idles so the click's posted work has run before the next check.
        MainTestSupport.idle();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The latest toast since the last call. */
    private static String toast() {
        MainTestSupport.idle();
        // Resetting makes a later call return null unless a new toast appears.
        String t = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return t;
    }

    /** Destroys the first activity still open. */
    private void closeFirst() {
        // Taking it out of launched keeps tearDown from destroying it a second time.
        launched.remove(0).pause().stop().destroy();
    }

    private static String str(int id) {
        return MainTestSupport.app().getString(id);
    }

    /** Logs in through the login page; returns the intent it started. */
    private Intent loginThroughPage(String user, String pwd) {
        // Opens the LOGIN page with the user filled in from the extra.
        return logInOn(launchLogin("LOGIN", user), pwd);
    }

    /** Logs in on an open login page; returns the intent it started. */
    private Intent logInOn(LoginActivity a, String pwd) {
        type(a, R.id.et_login_pwd, pwd);
        click(a, R.id.btn_login);
        await("Login=0");
        // Read right after the answer, so the login must already have started the next activity
        // while handling it.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Logs the stand-in in; true for answer 0. */
    private boolean logsIn(String user, String pwd) {
        // Takes the first Login answer whatever its code and returns whether it was 0. It removes
        // that entry, runs no looper and touches no screen.
        AncApi.login(user, pwd);
        long end = System.currentTimeMillis() + MainTestSupport.PATIENCE_MS;
        while (System.currentTimeMillis() < end) {
            for (String e : heard) {
                if (e.startsWith("Login=")) {
                    heard.remove(e);
                    return e.equals("Login=0");
                }
            }
            // Yields between scans instead of sleeping, until PATIENCE_MS runs out.
            Thread.yield();
        }
        throw new AssertionError("no Login answer");
    }

    private static List<String> listedNames(MainActivity main) {
        ListAdapter adapter = MainTestSupport.list(main, R.id.list_devices).getAdapter();
        List<String> names = new ArrayList<>();
        // Each adapter item must be a Device; its name is collected in list order.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((Device) adapter.getItem(i)).name);
        return names;
    }

    @Test
    public void logInSavesTheLoginAndOpensTheMainScreen() {
        seed(user1, PWD);
        LoginActivity a = launchLogin("LOGIN", user1);
        assertEquals(user1, text(a, R.id.et_login_user));
        // The user comes from the extra, so only the password is typed.
        Intent next = logInOn(a, PWD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(user1, next.getStringExtra("extra_user"));
        // Success finishes the page, stores logined and the latest user in SPUtils, sets the app's
        // login state, and gives the config a positive login id.
        assertTrue(a.isFinishing());
        assertEquals(true, SPUtils.getValue("logined", false));
        assertEquals(user1, SPUtils.getValue("latest_logined_user", ""));
        assertTrue(AppLocal.isLogined);
        assertEquals(user1, MainTestSupport.app().mLoginedUser);
        assertTrue(AncConfigManager.getInstance().getLoginId() > 0);
    }

    @Test
    public void registerReturnsToTheLoginPageWithTheNewAccount() {
        // The REGISTER page shows only the register panel.
        LoginActivity a = launchLogin("REGISTER", null);
        assertTrue(shown(a, R.id.pnl_register));
        assertFalse(shown(a, R.id.pnl_login));
        assertFalse(shown(a, R.id.pnl_find_pwd));
        type(a, R.id.et_register_user, user1);
        // The same value serves as both user name and email.
        type(a, R.id.et_register_email, user1);
        type(a, R.id.et_register_pwd, PWD);
        click(a, R.id.btn_register);
        await("SignUp=0");

        assertEquals(str(R.string.um_register_done), toast());
        assertTrue(shown(a, R.id.pnl_login));
        assertFalse(shown(a, R.id.pnl_register));
        assertEquals(user1, text(a, R.id.et_login_user));
        // The page is closed, then a direct login proves the new account exists.
        closeFirst();
        assertTrue(logsIn(user1, PWD));
    }

    @Test
    public void findPasswordSetsANewPassword() {
        seed(user1, PWD);
        LoginActivity a = launchLogin("FIND_PASSWORD", null);
        assertTrue(shown(a, R.id.pnl_find_pwd));
        type(a, R.id.et_find_user, user1);
        click(a, R.id.btn_get_code);
        await("ForgetGetCode=0");
        assertEquals(str(R.string.um_code_sent), toast());

        // The code is taken from the config, where the get-code step left it.
        type(a, R.id.et_find_code, AncConfigManager.getInstance().getForgetChkCode());
        type(a, R.id.et_find_pwd, "newpass1");
        click(a, R.id.btn_find_pwd);
        await("ForgetPasswd=0");
        // Success returns to the login panel with the user filled in.
        assertTrue(shown(a, R.id.pnl_login));
        assertEquals(user1, text(a, R.id.et_login_user));
        closeFirst();
        // The new password works and the old one is refused.
        assertTrue(logsIn(user1, "newpass1"));
        assertFalse(logsIn(user1, PWD));
    }

    @Test
    public void changePasswordAfterAPlainLogin() {
        seed(user1, PWD);
        // ResetPasswordActivity is started without extras, so it works from the login state
        // loginThroughPage left.
        loginThroughPage(user1, PWD);
        ResetPasswordActivity r = launch(ResetPasswordActivity.class, new Intent(MainTestSupport.app(), ResetPasswordActivity.class));
        type(r, R.id.et_old_pwd, PWD);
        type(r, R.id.et_new_pwd, "newpass1");
        click(r, R.id.btn_reset_pwd);
        await("ResetPasswd=0");

        assertEquals(str(R.string.password_reset_done), toast());
        assertTrue(r.isFinishing());
        assertTrue(logsIn(user1, "newpass1"));
        assertFalse(logsIn(user1, PWD));
    }

    /** Logs out from the settings tab. */
    private void logOut(MainActivity main) {
        click(main, R.id.btn_usrsettings);
        // The settings tab shows the logged-in account's name.
        assertEquals(user1, ((TextView) MainTestSupport.tab(main).getView().findViewById(R.id.txt_usrname)).getText().toString());
        MainTestSupport.tab(main).getView().findViewById(R.id.btn_logout).performClick();
        MainTestSupport.idle();
    }

    @Test
    public void logOutOpensTheLoginPageWithTheAccount() {
        seed(user1, PWD);
        // The main screen is built from the very intent the login page started.
        MainActivity main = launch(MainActivity.class, loginThroughPage(user1, PWD));
        await("GetDeviceList=0");
        logOut(main);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LOGIN", next.getStringExtra("extra_page"));
        assertEquals(user1, next.getStringExtra("extra_user"));
        assertTrue(main.isFinishing());
        // Logout clears logined and the stored auth password at once; the config's login id drops
        // to -1 only after Logout=0.
        assertEquals(false, SPUtils.getValue("logined", true));
        assertEquals("", SPUtils.getValue("last_auth_pwd", "x"));
        assertFalse(AppLocal.isLogined);
        await("Logout=0");
        assertEquals(-1, AncConfigManager.getInstance().getLoginId());
    }

    @Test
    public void theAccountsCamerasAreListedSavedAndConnected() {
        // The four-letter prefix plus 16 digits makes 20-character UIDs.
        String a = "ACCA" + String.format("%016d", SEQ.incrementAndGet());
        String b = "ACCB" + String.format("%016d", SEQ.incrementAndGet());
        seed(user1, PWD);
        // Binds run while logged in; the boolean decides ownership, as the isOwner check below
        // shows.
        assertTrue(logsIn(user1, PWD));
        AncApi.bind(a, "Nursery", true);
        await("Bind=0");
        AncApi.bind(b, "Grandma", false);
        await("Bind=0");

        MainActivity main = launch(MainActivity.class, loginThroughPage(user1, PWD));
        await("GetDeviceList=0");
        List<String> names = listedNames(main);
        assertTrue(names.toString(), names.contains("Nursery") && names.contains("Grandma"));
        for (Device d : main.getDbHelper().getDevices(user1)) {
            // Only a, bound with true, is an owner; the uid serves as the failure message.
            assertEquals(d.uid, d.uid.equals(a), d.isOwner());
        }
        assertEquals(2, main.getDbHelper().getDevices(user1).size());
        // The owned camera is also put in AppLocal's pool.
        assertNotNull(AppLocal.getIpCamera(a));
    }

    @Test
    public void aStartAfterALogOutShowsTheLoginPageThenTheAccountsCameras() {
        String a = "ACCA" + String.format("%016d", SEQ.incrementAndGet());
        seed(user1, PWD);
        assertTrue(logsIn(user1, PWD));
        AncApi.bind(a, "Nursery", true);
        await("Bind=0");
        MainActivity main = launch(MainActivity.class, loginThroughPage(user1, PWD));
        await("GetDeviceList=0");
        logOut(main);
        await("Logout=0");

        // The package's launch intent opens MainActivity, which after a logout finishes at once
        // and starts the login page.
        Intent launcher = MainTestSupport.app().getPackageManager().getLaunchIntentForPackage(MainTestSupport.app().getPackageName());
        MainActivity start = launch(MainActivity.class, launcher);
        assertTrue(start.isFinishing());
        LoginActivity login = launch(LoginActivity.class, shadowOf(start).getNextStartedActivity());
        assertTrue(shown(login, R.id.pnl_login));
        assertEquals(user1, text(login, R.id.et_login_user));
        MainActivity again = launch(MainActivity.class, logInOn(login, PWD));
        await("GetDeviceList=0");
        // After logging back in, only the one bound camera is listed.
        assertEquals(List.of("Nursery"), listedNames(again));
    }

    // --- rules and error paths

    @Test
    public void loginRefusals() {
        seed(user1, PWD);
        SPUtils.setValue("logined", false); // as after a logout
        // An empty user is refused on the page with um_input_empty, before any request is made.
        LoginActivity a = launchLogin("LOGIN", "");
        type(a, R.id.et_login_pwd, PWD);
        click(a, R.id.btn_login);
        assertEquals(str(R.string.um_input_empty), toast());

        type(a, R.id.et_login_user, user1);
        type(a, R.id.et_login_pwd, "wrong-pwd");
        click(a, R.id.btn_login);
        // A wrong password is answered with -257.
        await("Login=-257");
        assertEquals(str(R.string.um_login_failed), toast());
        assertTrue(shown(a, R.id.pnl_login));
        assertFalse(a.isFinishing());
        // A refused login starts nothing, keeps logined false and never yields Login=0.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(false, SPUtils.getValue("logined", false));
        assertFalse(heard.toString(), heard.contains("Login=0"));
    }

    @Test
    public void registerRefusals() {
        seed(user1, PWD);
        LoginActivity a = launchLogin("REGISTER", null);
        type(a, R.id.et_register_user, user1);
        type(a, R.id.et_register_email, user1);
        type(a, R.id.et_register_pwd, PWD);
        click(a, R.id.btn_register);
        // Signing up a name that already exists fails with -257.
        await("SignUp=-257");
        assertEquals(str(R.string.um_register_failed), toast());
        assertTrue(shown(a, R.id.pnl_register));

        type(a, R.id.et_register_user, "other." + user1);
        // Five characters are refused on the page, while the seven-character PWD passes, so no
        // SignUp request goes out.
        type(a, R.id.et_register_pwd, "12345");
        click(a, R.id.btn_register);
        assertEquals(str(R.string.um_password_length), toast());
        assertFalse(heard.toString(), heard.stream().anyMatch(e -> e.startsWith("SignUp")));
    }

    @Test
    public void findPasswordWithoutOrWithAWrongCodeFails() {
        seed(user1, PWD);
        LoginActivity a = launchLogin("FIND_PASSWORD", null);
        type(a, R.id.et_find_user, user1);
        type(a, R.id.et_find_code, "123456");
        type(a, R.id.et_find_pwd, "newpass1");
        click(a, R.id.btn_find_pwd); // before "get code": AncApi's own answer
        assertEquals(str(R.string.um_find_password_failed), toast());
        assertTrue(shown(a, R.id.pnl_find_pwd));
        // Drops the first attempt's entries so only answers to the next steps remain.
        heard.clear();

        click(a, R.id.btn_get_code);
        await("ForgetGetCode=0");
        type(a, R.id.et_find_code, "000000");
        click(a, R.id.btn_find_pwd);
        // A wrong code after a real request is answered with -271.
        await("ForgetPasswd=-271");
        assertEquals(str(R.string.um_find_password_failed), toast());
        assertTrue(shown(a, R.id.pnl_find_pwd));
        closeFirst();
        // The old password still works after both failures.
        assertTrue(logsIn(user1, PWD));
    }

    @Test
    public void wrongOldPasswordKeepsTheScreen() {
        seed(user1, PWD);
        loginThroughPage(user1, PWD);
        ResetPasswordActivity r = launch(ResetPasswordActivity.class, new Intent(MainTestSupport.app(), ResetPasswordActivity.class));
        type(r, R.id.et_old_pwd, "wrong-pwd");
        type(r, R.id.et_new_pwd, "newpass1");
        click(r, R.id.btn_reset_pwd);
        // A wrong old password gets -257, shows a toast and leaves the screen open.
        await("ResetPasswd=-257");
        assertEquals(str(R.string.password_reset_failed), toast());
        assertFalse(r.isFinishing());
    }

    @Test
    public void pagesAndBack() {
        LoginActivity a = launchLogin(null, user1);
        assertTrue(shown(a, R.id.pnl_login));
        assertFalse(shown(a, R.id.pnl_register));
        // Register goes back by back press and find-password by backspace; both return to login
        // without finishing.
        click(a, R.id.txt_to_register);
        assertTrue(shown(a, R.id.pnl_register));
        a.onBackPressed();
        assertTrue(shown(a, R.id.pnl_login));
        click(a, R.id.txt_to_find_pwd);
        click(a, R.id.btn_backspace);
        assertTrue(shown(a, R.id.pnl_login));
        assertFalse(a.isFinishing());
        // Back on the login panel finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void afterALogoutTheStoredCamerasStayAndAnEmptyAccountListsNone() {
        String a = "ACCC" + String.format("%016d", SEQ.incrementAndGet());
        seed(user1, PWD);
        assertTrue(logsIn(user1, PWD));
        AppLocal.isLogined = true; // the app stays logged in; only the account service logs out
        AncApi.bind(a, "Nursery", true);
        await("Bind=0");
        launchMain(user1);
        await("GetDeviceList=0");
        // The first main screen is closed before the service logs out.
        closeFirst();
        AncApi.logout();
        await("Logout=0");

        MainActivity main = launchMain(user1);
        // While logged out of the service the list request fails with -257, yet user1's stored
        // cameras stay listed and saved.
        await("GetDeviceList=-257");
        assertEquals(List.of("Nursery"), listedNames(main));
        assertEquals(1, main.getDbHelper().getDevices(user1).size());

        closeFirst(); // an open main screen would apply user2's list to user1
        String user2 = "user2." + SEQ.incrementAndGet() + "@example.com";
        seed(user2, PWD);
        assertTrue(logsIn(user2, PWD));
        main = launchMain(user2);
        await("GetDeviceList=0");
        // A new account with no binds lists nothing.
        assertEquals(List.of(), listedNames(main));
    }
}
