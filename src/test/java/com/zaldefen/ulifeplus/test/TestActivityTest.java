/*
 * Drives TestActivity under Robolectric against StubCyuLifeServer, which setUp points the app at
 * through the cyulife_host and cyulife_session preferences. Each test types into the activity's
 * fields and clicks a button. click returns the tv_info result line, polling for it while idling
 * the main looper, and rows reads the camera list through its adapter. The tests cover a full add,
 * query, auth, edit and delete cycle with the server's logged requests checked, server refusals,
 * transport failures and local checks on empty fields. tearDown clears shared state and stops the
 * server.
 */
package com.zaldefen.ulifeplus.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldefen.ulifeplus.MainTestSupport;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.net.cyulife.StubCyuLifeServer;
import com.zaldefen.ulifeplus.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The cloud camera test screen against the cloud-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    /**
     * Every request the server logs must carry this value as its secretKey, as
     * fullCycleOnTheCloudServer asserts.
     */
    private static final String SESSION = "sess-42";
    private StubCyuLifeServer server;

    @Before
    public void setUp() throws Exception {
        server = StubCyuLifeServer.start();
        // Written before any activity is built. transportFailuresShowRequestFailed later rewrites
        // the host and builds a fresh activity after it.
        SPUtils.setValue("cyulife_host", server.url());
        SPUtils.setValue("cyulife_session", SESSION);
    }

    @After
    public void tearDown() {
        MainTestSupport.cleanUp();
        server.stop();
    }

    private TestActivity open() {
        // setup() takes the activity through create, start and resume before the test touches its
        // views.
        return Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    private static void type(TestActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks and waits until the result line is written. */
    private static String click(TestActivity a, int button) throws InterruptedException {
        TextView info = a.findViewById(R.id.tv_info);
        // Clearing first makes empty text mean no answer yet. A click that never writes the line
        // waits the full 15 s and returns an empty string.
        info.setText("");
        a.findViewById(button).performClick();
        long end = System.currentTimeMillis() + 15000;
        // The sleep gives the request thread time, and idle runs the main-looper posts that write
        // the result. Hitting the deadline is not an error here; the caller's assert fails
        // instead.
        while (info.getText().length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return info.getText().toString();
    }

    private static List<String> rows(TestActivity a) {
        ListView lv = a.findViewById(R.id.lv_camera_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row each time; the cast requires
            // each row to be a TextView.
            rows.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
        }
        return rows;
    }

    @Test
    public void fullCycleOnTheCloudServer() throws Exception {
        TestActivity a = open();
        type(a, R.id.et_add_camera_id, "cam-1");
        type(a, R.id.et_add_camera_name, "Front");
        // startsWith leaves room for any text that follows the name in the success line.
        assertTrue(click(a, R.id.btn_add_camera).startsWith("添加摄像头成功！id=cam-1, name=Front"));
        assertEquals("查询摄像头成功", click(a, R.id.btn_query_camera));
        assertEquals(List.of("id=cam-1, name=Front"), rows(a));

        type(a, R.id.et_auth_camera_id, "cam-1");
        assertEquals("摄像头鉴权成功！id=cam-1", click(a, R.id.btn_auth_camera));
        type(a, R.id.et_mod_camera_id, "cam-1");
        type(a, R.id.et_mod_camera_name, "Back");
        assertEquals("修改摄像头成功！id=cam-1, name=Back", click(a, R.id.btn_mod_camera));
        // Re-queried to reload the list after the rename. Its result text goes unchecked but still
        // counts as one logged request.
        click(a, R.id.btn_query_camera);
        assertEquals(List.of("id=cam-1, name=Back"), rows(a));

        type(a, R.id.et_del_camera_id, "cam-1");
        assertEquals("删除摄像头成功！id=cam-1", click(a, R.id.btn_del_camera));
        assertEquals("查询摄像头成功", click(a, R.id.btn_query_camera));
        assertEquals(List.of(), rows(a));

        // The server logs one request per click in order, seven here, the unasserted query
        // included.
        List<String> events = new ArrayList<>();
        for (StubCyuLifeServer.Request r : server.requests()) {
            events.add(r.eventID);
            assertEquals(SESSION, r.secretKey);
        }
        assertEquals(List.of("add.camera", "query.camera", "auth.camera", "edit.camera", "query.camera",
                "del.camera", "query.camera"), events);
    }

    @Test
    public void serverRefusalsShowTheServerMessage() throws Exception {
        TestActivity a = open();
        type(a, R.id.et_add_camera_id, "cam-1");
        type(a, R.id.et_add_camera_name, "Front");
        // The first add succeeds, so repeating it with the same id gets the server's refusal, code
        // -1 and its message.
        click(a, R.id.btn_add_camera);
        assertEquals("添加摄像头失败！code=-1, msg=camera already added, id=cam-1, name=Front",
                click(a, R.id.btn_add_camera));

        // "nope" was never added, so auth, delete and edit all get the server's camera-not-found
        // message.
        type(a, R.id.et_auth_camera_id, "nope");
        assertEquals("摄像头鉴权失败！code=-1, msg=camera not found, id=nope", click(a, R.id.btn_auth_camera));
        type(a, R.id.et_del_camera_id, "nope");
        assertEquals("删除摄像头失败！code=-1, msg=camera not found, id=nope", click(a, R.id.btn_del_camera));
        type(a, R.id.et_mod_camera_id, "nope");
        type(a, R.id.et_mod_camera_name, "Back");
        assertEquals("修改摄像头失败！code=-1, msg=camera not found, id=nope, name=Back",
                click(a, R.id.btn_mod_camera));
    }

    @Test
    public void transportFailuresShowRequestFailed() throws Exception {
        TestActivity a = open();
        type(a, R.id.et_add_camera_id, "cam-1");
        type(a, R.id.et_add_camera_name, "Front");
        click(a, R.id.btn_add_camera);
        click(a, R.id.btn_query_camera);
        // Stopping the server after a successful query makes the next query fail in transport. The
        // list still shows cam-1 afterwards, so a failed query does not clear it.
        server.stop();
        assertTrue(click(a, R.id.btn_query_camera).startsWith("查询摄像头失败！code=-1, msg=request failed "));
        assertEquals(List.of("id=cam-1, name=Front"), rows(a));

        int closedPort;
        // Binding port 0 and closing the socket yields a local port that was just free and now has
        // no listener, so a connection to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Both a closed port and an empty host must give the exact request-failed line with no
        // text after it, unlike the stopped server above, whose message only has to start with it.
        for (String host : new String[]{"http://127.0.0.1:" + closedPort + "/", ""}) {
            SPUtils.setValue("cyulife_host", host);
            TestActivity b = open();
            type(b, R.id.et_add_camera_id, "cam-2");
            type(b, R.id.et_add_camera_name, "Side");
            assertEquals("添加摄像头失败！code=-1, msg=request failed, id=cam-2, name=Side",
                    click(b, R.id.btn_add_camera));
        }
    }

    @Test
    public void emptyFieldsAreRefusedWithoutARequest() throws Exception {
        TestActivity a = open();
        TextView info = a.findViewById(R.id.tv_info);
        // A marker text; if it survives, no click wrote a result line.
        info.setText("before");
        // All id fields are empty when the activity opens, so each of the four clicks must add
        // exactly one toast with the id-empty text.
        int[] idButtons = {R.id.btn_add_camera, R.id.btn_auth_camera, R.id.btn_del_camera, R.id.btn_mod_camera};
        for (int button : idButtons) {
            int toasts = ShadowToast.shownToastCount();
            a.findViewById(button).performClick();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("摄像头id不能为空", ShadowToast.getTextOfLatestToast());
        }
        // With ids filled, add and edit still need a name. Auth and delete are not retried because
        // they take only an id.
        type(a, R.id.et_add_camera_id, "cam-1");
        type(a, R.id.et_mod_camera_id, "cam-1");
        for (int button : new int[]{R.id.btn_add_camera, R.id.btn_mod_camera}) {
            int toasts = ShadowToast.shownToastCount();
            a.findViewById(button).performClick();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("摄像头name不能为空", ShadowToast.getTextOfLatestToast());
        }
        // The pause and idle give any stray request or posted result time to land before asserting
        // that none did.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("before", info.getText().toString());
        assertTrue(server.requests().isEmpty());
    }
}
