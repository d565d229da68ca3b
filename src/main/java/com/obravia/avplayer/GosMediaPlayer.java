/*
 * Wraps one native player port. getPort obtains a handle from the native layer and registers this
 * object in the shared map so that decode and record callbacks for that port reach it. Every other
 * method forwards its arguments to the native call for that port. Until getPort runs, and after
 * releasePort, port is -1 and each call does nothing. The boolean methods return true whether or
 * not the native call ran, and the native result is discarded. Decoded frames reach the listener
 * on the thread that delivers them, while record events are re-posted to the main thread.
 */
package com.obravia.avplayer;

import com.obravia.avplayer.contact.BufferCacheType;
import com.obravia.avplayer.contact.DecType;
import com.obravia.avplayer.contact.RecEventType;
import com.obravia.avplayer.jni.AvPlayerCodec;
import com.obravia.avplayer.util.LogUtil;

public class GosMediaPlayer extends AvPlayerCodec {

    /**
     * Must be called before any other method. Calling it again overwrites port and leaves the
     * earlier map entry in place.
     */
    public void getPort() {
        port = nativeGetPort();
        avCodecMap.put(port, this);
    }

    public boolean releasePort() {
        // Removing the map entry stops callbacks for this port from reaching this object.
        // Resetting to -1 makes repeated calls harmless.
        if (port != -1) {
            nativeFreePort(port);
            avCodecMap.remove(port);
            port = -1;
        }
        return true;
    }

    public boolean setDecodeType(DecType type) {
        // A null type is skipped without notice. Otherwise the enum's numeric code is sent, for
        // example 0 for YUV420.
        if (port != -1 && type != null) {
            nativeSetDecType(port, type.getValue());
        }
        return true;
    }

    public boolean setBufferSize(BufferCacheType cacheType, int count, int buffSize) {
        if (port != -1 && cacheType != null) {
            nativeSetBuffSize(port, cacheType.getValue(), count, buffSize);
        }
        return true;
    }

    public boolean putFrame(byte[] buff, int dataSize) {
        if (port != -1) {
            nativePutFrame(port, buff, dataSize);
        }
        return true;
    }

    public boolean start(int flag) {
        if (port != -1) {
            // flag is handed to the native play call as its wnd argument.
            nativePlay(port, flag);
        }
        return true;
    }

    public boolean stop() {
        if (port != -1) {
            nativeStop(port);
        }
        return true;
    }

    public boolean capture(String path) {
        if (port != -1) {
            nativeCapture(port, path);
        }
        return true;
    }

    public boolean setRecTime(long time) {
        if (port != -1) {
            nativeSetRecTime(port, time);
        }
        return true;
    }

    public long getRecTime() {
        if (port != -1) {
            return nativeGetRecTime(port);
        }
        // Yields -1 when no port is held. Otherwise the native value is passed through unchanged.
        return -1L;
    }

    public boolean startRecord(String path, int type) {
        if (port != -1) {
            nativeStartRecord(port, path, type);
        }
        return true;
    }

    public boolean setRecordParam(int width, int height, int fps) {
        if (port != -1) {
            nativeSetRecParam(port, width, height, fps);
        }
        return true;
    }

    public boolean stopRecord() {
        if (port != -1) {
            nativeStopRecord(port);
        }
        return true;
    }

    public boolean openPlayRec(String path, int type) {
        if (port != -1) {
            nativeOpenRecFile(port, path, type);
        }
        return true;
    }

    public boolean closePlayRec() {
        if (port != -1) {
            nativeCloseRecFile(port);
        }
        return true;
    }

    public boolean pausePlayRec(boolean pause) {
        if (port != -1) {
            // The boolean becomes 1 to pause or 0 to resume, the int form the native call takes.
            nativeRecPause(port, pause ? 1 : 0);
        }
        return true;
    }

    public boolean setPlayRecSpeed(int speed) {
        if (port != -1) {
            nativeRecSetSpeed(port, speed);
        }
        return true;
    }

    public long getPlayRecSpeed() {
        if (port != -1) {
            return nativeRecGetSpeed(port);
        }
        // As in getRecTime, -1 stands for no port.
        return -1L;
    }

    public boolean seekPlayRec(int time) {
        if (port != -1) {
            nativeRecSeek(port, time);
        }
        return true;
    }

    /**
     * 解码回调；
     */
    @Override
    public void decCallBack(DecType type, byte[] data, int dataSize, int width, int height, int flag) {
        // The listener is called directly on the thread that delivered the frame, so it cannot
        // assume the main thread.
        LogUtil.D("rec", "decCallBack port=" + port + " type=" + type + ";data=" + data +
                ";dataSize=" + dataSize + ";width=" + width + ";height=" + height + ";flag=" + flag);
        if (mDecCallBack != null) {
            mDecCallBack.decCallBack(type, data, dataSize, width, height, flag);
        }
    }

    /**
     * 回调录像信息；
     */
    @Override
    public void recCallBack(final RecEventType eventType, final int data, final int flag) {
        LogUtil.D("rec", "recCallBack port=" + port + ";type=" + eventType + ";data=" + data + ";flag=" + flag);
        if (mRecCallBack != null) {
            // The arguments are final so the Runnable can capture them. The ints widen to the
            // listener's long parameters, and the listener runs later on the main thread, after
            // this method has returned.
            postMainThread(new Runnable() {
                @Override
                public void run() {
                    mRecCallBack.recCallBack(eventType, data, flag);
                }
            });
        }
    }
}
