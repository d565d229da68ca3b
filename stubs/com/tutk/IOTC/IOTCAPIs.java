/*
 * Stand-in (stubs/) for the P2P SDK's session API (a native library in the real app). Sessions
 * reach the in-process stand-in cameras of StubCamera; only the members the app calls.
 */
package com.tutk.IOTC;

public class IOTCAPIs {
    public static String version = "stand-in";

    public static boolean init() {
        return true;
    }

    public static int IOTC_Get_SessionID() {
        return StubCamera.newSessionId();
    }

    /** The session id, or -19 (device not found) for a UID no stand-in camera has. */
    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        return StubCamera.connect(uid, sid);
    }

    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        return StubCamera.checkSession(sid, info);
    }

    public static int IOTC_Connect_Stop_BySID(int sid) {
        return 0;
    }

    public static void IOTC_Session_Close(int sid) {
        StubCamera.closeSession(sid);
    }

    public static int IOTC_Session_Get_Free_Channel(int sid) {
        return StubCamera.freeChannel(sid);
    }

    public static int IOTC_Session_Channel_OFF(int sid, int channel) {
        return StubCamera.channelOff(sid, channel);
    }
}
