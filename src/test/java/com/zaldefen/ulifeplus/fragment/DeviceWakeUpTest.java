/*
 * Tests how sleeping cameras are probed and woken against a StubWakeServer on the loopback
 * address. Its host and port are written to SPUtils so the app connects there. The device list
 * sends one probe per camera and marks the cameras whose answer makes them wakeable. Tapping a
 * wakeable camera that is not connected sends a wake request while the player opens. The server
 * records every request, which the tests filter by code and uid. Launched main screens are kept so
 * tearDown can destroy them before cleanup and the server stop.
 */
package com.zaldefen.ulifeplus.fragment;

import static com.zaldefen.ulifeplus.MainTestSupport.app;
import static com.zaldefen.ulifeplus.MainTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.goscam.anc.AncApi;
import android.goscam.anc.AncConfigManager;
import android.view.View;
import android.widget.ListView;

import com.zaldefen.ulifeplus.MainTestSupport;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.MainActivity;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.dialog.DevicePickerDialog;
import com.zaldefen.ulifeplus.net.DeviceWakenApi;
import com.zaldefen.ulifeplus.net.StubWakeServer;
import com.zaldefen.ulifeplus.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/** The voox build: sleeping cameras are probed on the wake server and woken when tapped. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWakeUpTest {
    private static final String USER = "wake_user";
    private static final String A = "WAKEA000000000000001";
    private static final String B = "WAKEB000000000000002";
    private static final String C = "WAKEC000000000000003";
    private StubWakeServer wake;
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AncConfigManager.clearAll();
        wake = StubWakeServer.start(0);
        SPUtils.setValue("wake_server_host", "127.0.0.1");
        // These preferences must be set before any main screen is launched, since the app sends
        // its requests to this address.
        SPUtils.setValue("wake_server_port", wake.port());
        // A answers StatusUnexpted and B answers StatusOnline; the tests expect only A to become
        // wakeable.
        wake.setStatus(A, DeviceWakenApi.StatusUnexpted);
        wake.setStatus(B, DeviceWakenApi.StatusOnline);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<MainActivity> c : launched) {
            c.pause().stop().destroy();
        }
        MainTestSupport.cleanUp();
        wake.stop();
    }

    /** The main screen of a user with these cameras saved (none of them on the camera stand-in: asleep). */
    private MainActivity launch(String user, String... savedUids) {
        DbHelper db = new DbHelper(app());
        for (String uid : savedUids) {
            // The name uses the uid's fifth character, so A is saved as "cam A" and B as "cam B".
            db.addDevice(user, uid, "cam " + uid.charAt(4), user);
        }
        db.close();
        // The extra_user extra selects the user whose saved cameras the screen lists.
        launched.add(MainTestSupport.launchMain(new Intent(app(), MainActivity.class).putExtra("extra_user", user)));
        return launched.get(launched.size() - 1).get();
    }

    private static ListView listView(MainActivity a) {
        return MainTestSupport.list(a, R.id.list_devices);
    }

    private static DevicePickerDialog.DeviceAdapter<?> adapter(MainActivity a) {
        return (DevicePickerDialog.DeviceAdapter<?>) listView(a).getAdapter();
    }

    private static Device device(MainActivity a, String uid) {
        // Searches the adapter's current list and returns null when the uid is not shown.
        for (Device d : adapter(a).getDevices()) {
            if (d.uid.equals(uid)) {
                return d;
            }
        }
        return null;
    }

    private static boolean wakeable(MainActivity a, String uid) {
        Device d = device(a, uid);
        // False both for a device missing from the list and for one not marked canWakeUp.
        return d != null && d.canWakeUp;
    }

    /** The row the app binds for this device. */
    private static View row(MainActivity a, String uid) {
        int pos = adapter(a).getDevices().indexOf(device(a, uid));
        // Binding with a null convertView gives a fresh row that reflects the device's current
        // state.
        return adapter(a).getView(pos, null, listView(a));
    }

    private static Intent clickRow(MainActivity a, String uid) {
        row(a, uid).performClick();
        // The started intent is read from the shadow, so the row's target is checked without
        // running the player.
        return shadowOf(a).getNextStartedActivity();
    }

    private List<String> uidsOf(int code) {
        List<String> uids = new ArrayList<>();
        for (StubWakeServer.Request r : wake.requests()) {
            if (r.code == code) {
                uids.add(r.uid);
            }
        }
        // Sorting makes the assertions independent of the order in which the probes were sent.
        uids.sort(null);
        return uids;
    }

    /**
     * Launching alone sends nothing. onRefresh sends one code 101 request per saved camera, and
     * the answers mark A wakeable while B stays not.
     */
    @Test
    public void pullToRefreshProbesEachCameraAndMarksTheWakeableOne() {
        MainActivity a = launch(USER, A, B);
        assertTrue(wake.requests().isEmpty());
        ((DeviceListFragment) MainTestSupport.tab(a)).onRefresh();
        // The wait covers both the probes arriving and A's answer being applied to the list.
        assertTrue(await(() -> uidsOf(101).size() >= 2 && wakeable(a, A)));

        assertEquals(Arrays.asList(A, B), uidsOf(101));
        for (StubWakeServer.Request r : wake.requests()) {
            // Each request is a 32-byte packet, read in ByteBuffer's default big-endian order. It
            // holds "amba" in bytes 0 to 3, the short 32 at offset 4, the int 100 at offset 8, and
            // the 20-character uid in bytes 12 to 31.
            ByteBuffer p = ByteBuffer.wrap(r.raw);
            assertEquals(32, r.raw.length);
            assertArrayEquals("amba".getBytes(), Arrays.copyOf(r.raw, 4));
            assertEquals(32, p.getShort(4));
            assertEquals(100, p.getInt(8));
            assertEquals(r.uid, new String(r.raw, 12, 20));
        }
        assertFalse(wakeable(a, B));

        ((DeviceListFragment) MainTestSupport.tab(a)).reloadDeviceState();
        // After reloadDeviceState, A's row hides img_devlastshot_alpha and B's keeps it visible.
        assertEquals(View.GONE, row(a, A).findViewById(R.id.img_devlastshot_alpha).getVisibility());
        assertEquals(View.VISIBLE, row(a, B).findViewById(R.id.img_devlastshot_alpha).getVisibility());
    }

    /**
     * Devices are fed to the adapter directly so each case is fixed: B is wakeable but connected,
     * C cannot be woken, and A is wakeable and asleep. All three open the player, but only A
     * causes a code 103 request.
     */
    @Test
    public void tapOnASleepingCameraWakesItAndOpensThePlayer() {
        MainActivity a = launch(USER);
        Device sleeping = new Device(A, "sleeping");
        sleeping.canWakeUp = true;
        Device connected = new Device(B, "connected");
        connected.canWakeUp = true;
        connected.isConnected = true;
        Device notWakeable = new Device(C, "plain");
        adapter(a).update(new ArrayList<>(Arrays.asList(sleeping, connected, notWakeable)));

        for (String uid : new String[]{B, C, A}) {
            Intent next = clickRow(a, uid);
            assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(uid, next.getStringExtra("extra_p2p_uid"));
        }
        // Waits for the first code 103 request, then 300 ms more so any extra request for B or C
        // would also have arrived.
        assertTrue(await(() -> !uidsOf(103).isEmpty()));
        await(() -> false, 300);
        assertEquals(Arrays.asList(A), uidsOf(103));
    }

    /**
     * Waits until the log holds the answer, then removes one copy, so a later expect for the same
     * answer, such as the second Bind=0, needs a new callback.
     */
    private static void expect(List<String> heard, String answer) {
        assertTrue(answer + " not in " + heard, await(() -> heard.contains(answer)));
        heard.remove(answer);
    }

    /**
     * Cameras bound to a signed-in account are probed as soon as the main screen lists them, with
     * no pull to refresh.
     */
    @Test
    public void theAccountsCameraListIsProbedWithoutAPull() {
        List<String> heard = new CopyOnWriteArrayList<>();
        // A null response is logged as -101, so it never matches an expected success code of 0.
        AncApi.IAncApiCallback rec = (api, resp) -> heard.add(api + "=" + (resp == null ? -101 : resp.getDataType()));
        AncApi.addCallback(rec);
        try {
            // A nanoTime-based address makes each run sign up a new account.
            String user = "wake" + System.nanoTime() + "@example.com";
            AncApi.signUp(user, user, "secret1");
            expect(heard, "SignUp=0");
            AncConfigManager.clearAll();
            AncApi.login(user, "secret1");
            expect(heard, "Login=0");
            AncApi.bind(A, "cam A", true);
            expect(heard, "Bind=0");
            AncApi.bind(B, "cam B", true);
            expect(heard, "Bind=0");

            MainActivity a = launch(user);
            assertTrue(await(() -> uidsOf(101).size() >= 2 && wakeable(a, A)));
            // every listed camera is probed (main screens other tests left open hear the list too)
            assertEquals(new TreeSet<>(Arrays.asList(A, B)), new TreeSet<>(uidsOf(101)));
            assertFalse(wakeable(a, B));
        } finally {
            // Removing the callback in finally stops it from logging into later tests even when an
            // assertion fails.
            AncApi.removeCallback(rec);
        }
    }

    /**
     * With no wake server reachable, nothing is marked wakeable and the tap still opens the
     * player. The stub server records no request at all.
     */
    @Test
    public void unreachableWakeServerMarksNothingAndTheTapStillOpensThePlayer() throws Exception {
        MainTestSupport.noWakeServer();
        MainActivity a = launch(USER, A, B);
        ((DeviceListFragment) MainTestSupport.tab(a)).onRefresh();
        // A one second fixed wait gives the failing probes time to finish.
        await(() -> false, 1000);
        assertFalse(wakeable(a, A));
        assertFalse(wakeable(a, B));
        assertEquals(A, clickRow(a, A).getStringExtra("extra_p2p_uid"));
        await(() -> false, 300);
        assertTrue(wake.requests().isEmpty());
    }
}
