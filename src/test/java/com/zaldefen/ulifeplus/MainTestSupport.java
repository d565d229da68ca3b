/*
 * Shared helpers for the main-screen tests. They read the Robolectric Application as AppLocal,
 * drive the main looper until a condition holds, save cameras in the database together with a
 * matching StubCamera, launch MainActivity, and find its tabs, dialogs and lists. Every screen
 * launched here is kept in LAUNCHED so cleanUp can destroy it. cleanUp also empties the app's
 * camera pool and StubCamera and drops AppImpl's reconnect callback, so tests call it before and
 * after each run.
 */
package com.zaldefen.ulifeplus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.goscam.app.AppImpl;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.tutk.IOTC.StubCamera;
import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.utils.SPUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the main screen's tests (not a test). */
public final class MainTestSupport {
    /**
     * Every controller launchMain builds, in launch order; only cleanUp empties it.
     */
    private static final List<ActivityController<?>> LAUNCHED = new ArrayList<>();

    /**
     * How long a test waits for the app before it counts as hung: far beyond what any answer takes,
     * also on a busy machine, so only a missing answer reaches it.
     */
    public static final long PATIENCE_MS = 180000;

    /** The one password AppLocal gives every camera. */
    public static final String CAM_PWD = "CHANGE_ME_DEVICE_PASSWORD";

    private MainTestSupport() {
    }

    public static AppLocal app() {
        return (AppLocal) RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds (the app's threads post to it). */
    public static boolean await(BooleanSupplier cond) {
        return await(cond, PATIENCE_MS);
    }

    /** Runs the main looper until cond holds or the time is up. */
    public static boolean await(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Checks cond before each pass, so a condition that already holds returns at once.
        // Otherwise each pass runs the due tasks and sleeps 10 ms of real time so the app's
        // threads can post more.
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and goes on polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // A last pass runs what was posted during the final sleep. The result is then read once
        // more, so a timeout returns false instead of failing the test here.
        idle();
        return cond.getAsBoolean();
    }

    /** Runs the main looper in small clock steps, with real time passing, until cond holds. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + PATIENCE_MS;
        while (System.currentTimeMillis() < end) {
            // Unlike await, this moves the looper clock 10 ms per pass, so delayed tasks such as
            // timeouts come due; for example, 500 passes advance the clock by 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (cond.getAsBoolean()) {
                idle();
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Only reached when cond never held within PATIENCE_MS of real time.
        fail("timed out waiting for " + what);
    }

    /** Saves a camera for the user and makes it on the camera stand-in. */
    public static StubCamera saveCamera(String user, String uid, String name) {
        DbHelper db = new DbHelper(app());
        db.addDevice(user, uid, name, user);
        db.close();
        // The StubCamera is registered with CAM_PWD and returned, so a test can query it
        // (hasSession) or change it (disconnect).
        return StubCamera.add(uid, CAM_PWD);
    }

    /** The main screen, opened as the launcher opens it (no extras). */
    public static ActivityController<MainActivity> launchMain() {
        return launchMain(new Intent(app(), MainActivity.class));
    }

    public static ActivityController<MainActivity> launchMain(Intent intent) {
        // setup() takes the activity through create, start and resume before it is recorded, so a
        // setup that throws never lands in LAUNCHED.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        LAUNCHED.add(c);
        // Runs what the screen posted while starting.
        idle();
        return c;
    }

    /** Points a voox refresh's wake-up probe at a local port nothing listens on. */
    public static void noWakeServer() throws IOException {
        int port;
        // Binding port 0 lets the system pick a free port. The socket closes at the end of the try
        // block, so nothing listens on the saved port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SPUtils.setValue("wake_server_host", "127.0.0.1");
        SPUtils.setValue("wake_server_port", port);
    }

    /**
     * The launched screens (their AncApi callbacks), the static camera pool, the stand-in cameras
     * and AppImpl's network receiver outlive a test (the next test's Application could not
     * unregister that receiver).
     */
    public static void cleanUp() {
        for (ActivityController<?> c : LAUNCHED) {
            // A failure on one controller does not stop the loop, so the later screens are still
            // destroyed.
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        LAUNCHED.clear();
        AppLocal.removeAllDevices();
        StubCamera.removeAll();
        AppImpl.setOnIPCReconnectCallback(app(), null);
    }

    public static Fragment tab(FragmentActivity a) {
        // The fragment now in the main content frame, that is, the open tab.
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static <T> T shown(FragmentActivity a, Class<T> cls) {
        // Returns the first fragment of the class in the manager's list, or null when there is
        // none.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    public static ListView list(FragmentActivity a, int id) {
        // Assumes the open tab's view has been created; without it this fails with a
        // NullPointerException.
        return (ListView) tab(a).getView().findViewById(id);
    }
}
