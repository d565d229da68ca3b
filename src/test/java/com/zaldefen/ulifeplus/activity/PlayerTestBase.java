/*
 * Supplies the shared fixture and helpers for the player tests. Before each test a camera is saved
 * for USER, loaded into AppLocal's device pool and waited on until it connects. After each test
 * the player is destroyed, the pool is emptied and every StubCamera is removed. Subclasses call
 * openPlayer to start PlayerActivity with the device list's extras, read views through view and
 * current, and drive the main looper with settle and idleFor. The nested clock shadow keeps
 * background sleeps from moving Robolectric's paused clock, so delayed messages fire only when a
 * test idles.
 */
package com.zaldefen.ulifeplus.activity;

import static com.zaldefen.ulifeplus.MainTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.goscam.app.AppImpl;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.view.StateButton;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.tutk.IOTC.StubCamera;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.MainTestSupport;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.db.Device;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared set-up of the player tests: a saved, owned camera of USER on the camera stand-in,
 * connected in AppLocal's pool; PlayerActivity opened on it with DeviceListFragment's extras.
 */
@Config(shadows = PlayerTestBase.BackgroundSleepClock.class)
public abstract class PlayerTestBase {
    /**
     * Seeded from the nanosecond clock, so UIDs differ between runs that share stored data; each
     * newUid takes the next value.
     */
    private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 1000000000L);
    protected static final String USER = AppLocal.USER_TEST;
    protected static final String NAME = "Nursery";

    /** The UIDs of the cameras put in the pool (all are removed after the test). */
    protected final List<String> uids = new ArrayList<>();
    protected String uid;
    protected StubCamera stub;
    protected ActivityController<PlayerActivity> controller;
    protected PlayerActivity player;

    /** A fresh 20-character UID. */
    protected static String newUid() {
        // PLAY plus 16 zero-padded digits makes 20 characters, so counter 42 gives
        // PLAY0000000000000042; seeds stay below 10^9 and always fit.
        return String.format("PLAY%016d", SEQ.incrementAndGet());
    }

    @Before
    public void setUpCamera() throws IOException {
        // Removes cameras left over from an earlier test before this test's camera is added.
        MainTestSupport.noWakeServer();
        StubCamera.removeAll();
        uid = newUid();
        stub = addCamera(uid, NAME);
    }

    @After
    public void tearDownPlayer() {
        // Only tests that opened the player have a controller, and a player the test already
        // destroyed is skipped.
        if (controller != null && !player.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Devices leave the pool first, the looper runs what that posted, and only then are the
        // StubCameras removed.
        AppLocal.removeAllDevices();
        settle();
        StubCamera.removeAll();
        // Clears any reconnect callback on the application so none reaches the next test.
        AppImpl.setOnIPCReconnectCallback(RuntimeEnvironment.getApplication(), null);
    }

    /** Saves a camera for USER, puts it in the pool and waits until it is connected. */
    protected StubCamera addCamera(String id, String name) {
        // the password AppLocal gives every saved camera
        StubCamera cam = StubCamera.add(id, "CHANGE_ME_DEVICE_PASSWORD");
        // Saves the camera for USER with USER as the fourth argument, then passes the stored list
        // both to reloadDeviceInfos (as a new list) and to refreshDevices.
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        db.addDevice(USER, id, name, USER);
        CopyOnWriteArrayList<Device> devices = db.getDevices(USER);
        AppLocal.reloadDeviceInfos(new ArrayList<>(devices));
        AppLocal.refreshDevices(devices, db, false);
        uids.add(id);
        // Blocks until connected, so callers get a live connection on return; the name goes into
        // the timeout message.
        waitFor(id + " connected", () -> camera(id).isConnected());
        return cam;
    }

    protected static TutkCamera camera(String id) {
        return AppLocal.getIpCamera(id);
    }

    /** Opens the player as DeviceListFragment does. */
    protected PlayerActivity openPlayer() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("extra_user", USER).putExtra("extra_p2p_uid", uid).putExtra("extra_device_name", NAME);
        // setup takes the activity through creation to a visible, resumed state; settle then runs
        // what that posted.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
        settle();
        return player;
    }

    /** Waits until the stand-in camera got the IO control type. */
    protected static void received(StubCamera cam, int type) {
        waitFor("IO control " + type, () -> cam.receivedTypes().contains(type));
    }

    protected static int count(StubCamera cam, int type) {
        int n = 0;
        // Counts every occurrence of the type in receivedTypes.
        for (int t : cam.receivedTypes()) n += t == type ? 1 : 0;
        return n;
    }

    /**
     * A real sleep, unlike idleFor: it gives background threads wall time but leaves the looper
     * clock untouched.
     */
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    protected static void settle() {
        // Runs every message due now on the paused main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        // Moves the looper clock ahead by ms and runs each message that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected <V extends View> V view(int id) {
        return player.findViewById(id);
    }

    protected Fragment current() {
        // Settles first so pending fragment transactions are committed before content_frame is
        // looked up.
        settle();
        return player.getSupportFragmentManager().findFragmentById(com.zaldefen.ulifeplus.R.id.content_frame);
    }

    /** Presses a StateButton on its icon, as a user does. */
    protected static void press(StateButton btn) {
        // Clicks the inner button1 view, then settles so the click's posted work runs.
        btn.findViewById(android.R.id.button1).performClick();
        settle();
    }

    protected static void touch(View v, int action, float x, float y) {
        // Down and up use the shadowed uptime, so a pair sent back to back has no duration on the
        // paused clock; the event is recycled after dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Waits until a toast with this text was shown. */
    protected static void toasted(String text) {
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /**
     * SystemClock.sleep on a background thread sleeps for real instead of moving the test's clock:
     * VideoView's decode thread sleeps 20 ms per empty poll, which would otherwise run the clock
     * (and every delayed message) ahead of the test.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class BackgroundSleepClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            // On the main thread a sleep only advances the paused clock, just as the parent shadow
            // does.
            if (Looper.getMainLooper().isCurrentThread()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
                return;
            }
            // Any other thread blocks for real time while the test's clock stays where it is.
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set instead of throwing, so the sleeping thread can
                // still see it.
                Thread.currentThread().interrupt();
            }
        }

        @Resetter
        public static void reset() {
            // Delegates so the paused clock is reset between tests, as with the stock shadow.
            ShadowPausedSystemClock.reset();
        }
    }

    protected static void assertShown(String what, View v) {
        assertTrue(what + " shown", v.getVisibility() == View.VISIBLE);
    }
}
