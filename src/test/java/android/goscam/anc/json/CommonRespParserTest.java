/*
 * Feeds raw reply strings to CommonRespParser under Robolectric and checks what its getters and
 * parse methods return. The cases are header numbers with the two create-account fields, a device
 * list with owned, shared and incomplete entries, and replies that are not JSON at all. Each test
 * builds its JSON inline, so a failing assertion points at the exact reply.
 */
package android.goscam.anc.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.goscam.anc.bin.AncDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The account service's JSON replies as CommonRespParser and RespDataParser read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonRespParserTest {

    /**
     * Used as the tail of the first device's id, so the assertion can rebuild the whole id.
     */
    private static final String UID = "ABCDEFGHJKLMNPRSTUVW";

    @Test
    public void readsHeaderAndResultCode() {
        // A BOM in front and URL-encoded text are both undone before the JSON is read.
        CommonRespParser resp = new CommonRespParser("\ufeff{\"eventType\":9999005,\"dataType\":0,"
                + "\"handle\":7,\"status\":-3,\"userparam\":12,\"userid\":\"u%2B1\",\"code\":\"4711\"}");
        assertEquals(9999005, resp.getEventType());
        assertEquals(0, resp.getDataType());
        assertEquals(7, resp.getHandle());
        assertEquals(-3, resp.getStatus());
        assertEquals(12, resp.getUserParam());
        // The result is a two-element array: userid first, then code; u%2B1 comes back as u+1
        // because the text is URL-decoded.
        Object[] prepare = resp.parseCreateAccountPrepare();
        assertEquals("u+1", prepare[0]);
        assertEquals("4711", prepare[1]);
    }

    @Test
    public void readsDeviceList() {
        String owned = "{\"p2pIp\":\"dom\",\"devId\":\"dom0000" + UID + "\",\"devName\":\"Nursery\","
                + "\"devUsr\":\"admin\",\"devPasswd\":\"pw1\",\"service\":1,\"enable\":1,\"rights\":0}";
        String shared = "{\"p2pIp\":\"dom\",\"devId\":\"dom0000ZYXWVUTSRPNMLKJHGFED\",\"devName\":\"Hall\","
                + "\"devUsr\":\"admin\",\"devPasswd\":\"pw2\",\"service\":1,\"enable\":0,\"rights\":1}";
        CommonRespParser resp = new CommonRespParser("{\"eventType\":9999003,\"dataType\":0,\"handle\":1,"
                + "\"status\":0,\"userparam\":0,\"iRouterList\":[" + owned + "," + shared + "]}");
        AncDevice[] devs = resp.parseDeviceList();
        assertEquals(2, devs.length);
        assertEquals("dom", devs[0].getP2pIp());
        assertEquals("dom0000" + UID, devs[0].getDevId());
        assertEquals("Nursery", devs[0].getDevName());
        assertEquals("admin", devs[0].getDevUsr());
        assertEquals("pw1", devs[0].getDevPasswd());
        assertEquals(1, devs[0].getService());
        assertEquals(1, devs[0].getEnable());
        // rights 0 makes the device owned, while rights 1, the Hall entry, makes it shared.
        assertTrue(devs[0].isDevOwner());
        assertEquals("Hall", devs[1].getDevName());
        // enable is passed through exactly as read, here 0.
        assertEquals(0, devs[1].getEnable());
        assertFalse(devs[1].isDevOwner());
        // An entry missing a field is skipped; the others are still read.
        AncDevice[] partial = new CommonRespParser("{\"eventType\":9999003,\"dataType\":0,\"handle\":1,"
                + "\"status\":0,\"userparam\":0,\"iRouterList\":[" + owned.replace(",\"rights\":0", "") + ","
                + shared + "]}").parseDeviceList();
        // The skipped entry leaves null at its index instead of shortening the array, so callers
        // must check each element.
        assertNull(partial[0]);
        assertEquals("Hall", partial[1].getDevName());

        // No list, or an empty one, gives null rather than an empty array.
        assertNull(new CommonRespParser("{\"eventType\":9999003,\"dataType\":0,\"handle\":1,"
                + "\"status\":0,\"userparam\":0}").parseDeviceList());
        assertNull(new CommonRespParser("{\"eventType\":9999003,\"dataType\":0,\"handle\":1,"
                + "\"status\":0,\"userparam\":0,\"iRouterList\":[]}").parseDeviceList());
    }

    @Test
    public void replyThatIsNotJsonLeavesEverythingEmpty() {
        // An HTML error page and an empty string both fall back to defaults instead of throwing.
        for (String reply : new String[] {"<html>502 Bad Gateway</html>", ""}) {
            CommonRespParser resp = new CommonRespParser(reply);
            assertEquals(0, resp.getEventType());
            assertEquals(0, resp.getStatus());
            assertNull(resp.parseDeviceList());
            // Even then an array is returned, not null, with both slots null.
            Object[] prepare = resp.parseCreateAccountPrepare();
            assertNull(prepare[0]);
            assertNull(prepare[1]);
        }
    }
}
