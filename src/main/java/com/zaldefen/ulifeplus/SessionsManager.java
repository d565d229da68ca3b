/*
 * The single constant API acts as a singleton that owns a background HandlerThread and a Handler
 * on its looper. Messages posted to that handler are routed back to API.handleSessionMessage.
 * Devices are looked up by uid in a map that holds a session id and an AV channel per device. The
 * thread starts when the constant is created and can be stopped and restarted with stop() and
 * start().
 */
package com.zaldefen.ulifeplus;

import android.goscam.media.OnMediaEventCallback;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCConstants;

import java.util.HashMap;
import java.util.List;

public enum SessionsManager implements IOTCConstants, AVIOCTRLDEFs {

    API {
    };

    private SessionThread mSessionThread;
    private SessionHandler mSessionHandler;


    protected HashMap<String, IotDevice> mIotDeviceMap = new HashMap<>();

    /**
     * Runs once, when API is first initialized, so the session thread is live before any other
     * method is used.
     */
    SessionsManager() {
        start();
    }

    public void startVideo(String uid) {
    }

    public void startAudio(String uid) {

    }


    private void handleSessionMessage(Message msg) {

    }

    public IotDevice getDevice(String uid) {
        return (!mIotDeviceMap.containsKey(uid)) ? null : mIotDeviceMap.get(uid);
    }

    public int getSessionId(String uid) {
        IotDevice device = getDevice(uid);
        // -1 stands for an unknown uid here and in getAvChannel.
        return null == device ? -1 : device.session;
    }

    public int getAvChannel(String uid) {
        IotDevice device = getDevice(uid);
        return null == device ? -1 : device.avChannel;
    }


    private static class IotDevice {
        int session;
        int avChannel;

        List<OnMediaEventCallback> mOnMediaCallbackList;
    }

    public void start() {
        //开启连接消息队列
        if (mSessionThread == null) {
            mSessionThread = new SessionThread();
            mSessionThread.start();
        }
        if (mSessionHandler == null) {
            // The thread is started before getLooper, which returns null for a thread that is not
            // yet running. The null checks make repeated start() calls do nothing.
            mSessionHandler = new SessionHandler(this.mSessionThread.getLooper());
        }
    }

    public void stop() {
        if (null != mSessionHandler) {
            // Pending messages and callbacks are dropped before the looper quits, so none run
            // afterwards.
            mSessionHandler.removeCallbacksAndMessages(null);
            mSessionHandler = null;
        }
        if (null != mSessionThread) {
            // quit ends the looper, so the thread finishes. Calling start()
            // again creates a new thread.
            mSessionThread.quit();
            mSessionThread.interrupt();
            mSessionThread = null;
        }
    }


    private static class SessionHandler extends Handler {

        SessionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message is handled by the API constant on the session thread.
            SessionsManager.API.handleSessionMessage(msg);
        }
    }

    private static class SessionThread extends HandlerThread {
        public SessionThread() {
            // Name is "session-" plus a random decimal below 999.
            super("session-" + Double.toString(Math.random() * 999));
        }
    }

}
