/*
 * Stand-in (stubs/) for the P2P SDK's audio/video API (a native library in the real app). Each AV
 * index is a channel to an in-process StubCamera, which does the camera's side of the work; only
 * the members the app calls.
 */
package com.tutk.IOTC;

public class AVAPIs {

    /** An AV index, -20009 for a wrong password, -20010 for a closed session. */
    public static int avClientStart2(int sid, String user, String password, int timeoutSec, int[] servType,
                                     int channel, int[] resend) {
        return StubCamera.startLink(sid, password, channel, false);
    }

    public static void avClientStop(int avIndex) {
        StubCamera.stopLink(avIndex);
    }

    /** Serves the upload channel a 848 or 954 request announced; -20011 for any other. */
    public static int avServStart(int sid, String user, String password, int timeoutSec, int servType,
                                  int channel) {
        return StubCamera.startLink(sid, null, channel, true);
    }

    public static void avServStop(int avIndex) {
        StubCamera.stopLink(avIndex);
    }

    public static void avServExit(int sid, int channel) {
    }

    public static int avSendIOCtrl(int avIndex, int type, byte[] data) {
        final StubCamera.Link link = StubCamera.link(avIndex);
        return link == null ? AVConstants.AV_ER_INVALID_SID : link.cam.onIOCtrl(link, type, data);
    }

    public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int maxSize, int timeoutMs) {
        final StubCamera.Link link = StubCamera.link(avIndex);
        return link == null ? StubCamera.closed() : link.recvIOCtrl(type, buf, maxSize, timeoutMs);
    }

    /** A video frame, or on the download channel a file packet. */
    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] actualSize, int[] expectedSize,
                                       byte[] frameInfo, int infoSize, int[] outInfoSize, int[] frameNo) {
        final StubCamera.Link link = StubCamera.link(avIndex);
        if (link == null) {
            return StubCamera.closed();
        }
        final int ret = link.channel == StubCamera.DOWNLOAD_CHANNEL
            ? link.cam.nextFilePacket(buf, frameInfo, frameNo) : link.cam.nextVideoFrame(buf, frameInfo, frameNo);
        if (ret > 0) {
            actualSize[0] = expectedSize[0] = ret;
            outInfoSize[0] = infoSize;
        }
        return ret;
    }

    public static int avCheckAudioBuf(int avIndex) {
        final StubCamera.Link link = StubCamera.link(avIndex);
        return link == null ? AVConstants.AV_ER_INVALID_SID : link.cam.audioBuffered();
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int bufSize, byte[] frameInfo, int infoSize,
                                      int[] frameNo) {
        final StubCamera.Link link = StubCamera.link(avIndex);
        return link == null ? StubCamera.closed() : link.cam.nextAudioFrame(buf, frameInfo, frameNo);
    }

    /** Frames sent on a served upload channel are kept by the camera (StubCamera.uploads()). */
    public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frameInfo, int infoSize) {
        final StubCamera.Link link = StubCamera.link(avIndex);
        if (link == null) {
            return AVConstants.AV_ER_INVALID_SID;
        }
        if (link.server) {
            link.cam.upload(data, size, frameInfo, infoSize);
        }
        return 0;
    }
}
