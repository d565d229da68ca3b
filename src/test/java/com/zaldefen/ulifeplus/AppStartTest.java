/*
 * Checks the app's first start and a restart with JUnit under Robolectric. The first start must
 * already have written its global preferences and created the database. A camera is then saved for
 * the default user, and the Application's onCreate runs again. That camera must get a session. The
 * main screen is then launched, and its device list must show that one camera, whose status turns
 * to online once the connection is reported. MainTestSupport.cleanUp runs before and after, so no
 * launched screen, pooled camera or StubCamera from another test reaches this one.
 */
package com.zaldefen.ulifeplus;

import static com.zaldefen.ulifeplus.MainTestSupport.app;
import static com.zaldefen.ulifeplus.MainTestSupport.await;
import static com.zaldefen.ulifeplus.MainTestSupport.cleanUp;
import static com.zaldefen.ulifeplus.MainTestSupport.launchMain;
import static com.zaldefen.ulifeplus.MainTestSupport.list;
import static com.zaldefen.ulifeplus.MainTestSupport.saveCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.IOTC.StubCamera;
import com.zaldefen.ulifeplus.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, and the main screen's device list of the default user. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String UID = "STARTA00000000000001";

    @Before
    public void setUp() {
        cleanUp();
    }

    @After
    public void tearDown() {
        cleanUp();
    }

    private static String text(ListView lv, int id) {
        // Binds row 0 afresh through the adapter, so the text read is what the adapter gives now,
        // not a row view drawn earlier.
        return ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartThenRestartConnectsAndListsTheDefaultUsersCamera() {
        SharedPreferences sp = app().getSharedPreferences("zaldefen_global_config", 0);
        assertTrue(sp.getBoolean("first_start_up", false));
        assertTrue(sp.getBoolean("logined", false));
        assertTrue(app().getDatabasePath("zaldefen.db").exists());

        // no user was saved: the camera belongs to the default user
        StubCamera cam = saveCamera(AppLocal.USER_TEST, UID, "Nursery");
        // Cleared first, so the assertion after onCreate proves this second start set it again.
        AppLocal.isLogined = false;
        app().onCreate();
        assertTrue(AppLocal.isLogined);
        assertTrue(await(cam::hasSession));

        MainActivity main = launchMain().get();
        assertEquals(main.getString(R.string.device_list),
                ((TextView) main.findViewById(R.id.txt_maintitle)).getText().toString());
        ListView lv = list(main, R.id.list_devices);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Nursery", text(lv, R.id.txt_devname));
        String online = main.getString(R.string.device_online);
        // Polled, because the status changes when the connection is reported from the app's
        // threads, after the list is first drawn.
        assertTrue(await(() -> online.equals(text(lv, R.id.txt_dev_status))));
    }
}
