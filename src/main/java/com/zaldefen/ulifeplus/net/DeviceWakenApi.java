/*
 * Builds a fixed binary request for one device uid, sends it over a new TCP socket and reads one
 * reply into a buffer four bytes longer than the request. Each request starts with the magic text,
 * a big-endian 16-bit total length, a 16-bit request code and the 32-bit value 100, followed by
 * the uid bytes. Only the status query reads the reply.
 */
package com.zaldefen.ulifeplus.net;

import com.tutk.IOTC.Packet;
import com.zaldefen.ulifeplus.utils.SPUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * Queries and wakes devices over a short TCP request to the wake server; its address comes from
 * the settings wake_server_host and wake_server_port, by default IP_ADDRESS and PORT.
 */
public class DeviceWakenApi {
    private static final String IP_ADDRESS = "203.0.113.10";
    private static final int PORT = 7876;

    private static final String MAGIC = "amba";
    private static final int TIME_OUT_TIME = 5000;


    public static final int REQ_STATUS = 101;
    public static final int REQ_WAKE_UP = 103;

    public static final int StatusNon = 0;
    public static final int StatusOnline = 1;
    public static final int StatusWakeing = 2;
    public static final int StatusUnexpting = 3;
    public static final int StatusUnexpted = 4;
    public static final int StatusOutline = 5;
    public static final int StatusTimeout = 6;
    public static final int StatusMsgErr = 7;
    public static final int StatusSysErr = 8;

    public static final int DEVICE_CAN_NOT_WAKE = 0x02;   // 不可唤醒
    public static final int DEVICE_CAN_WAKE = 0x01;

    private Socket mSocket;

    public int reqDevStatus(String uid) {
        // The header is 12 bytes; a 10-character uid gives a 22-byte frame with 22 in its length
        // field.
        int len = 12 + uid.length();
        byte[] msg = new byte[len];
        System.arraycopy(MAGIC.getBytes(), 0, msg, 0, 4);
        System.arraycopy(Packet.shortToByteArray_Big((short) msg.length), 0, msg, 4, 2);
        System.arraycopy(Packet.shortToByteArray_Big((short) REQ_STATUS), 0, msg, 6, 2);
        System.arraycopy(Packet.intToByteArray_Big(100), 0, msg, 8, 4);
        System.arraycopy(uid.getBytes(), 0, msg, 12, uid.getBytes().length);

        byte[] dataB = connectService(msg);
        // The status is the big-endian int at reply bytes 12 to 15; -1 means the exchange failed
        // with an I/O error.
        return dataB == null ? -1 : Packet.byteArrayToInt_Big(dataB, 12);
    }

    public void wakeDev(String uid) {
        int len = 12 + uid.length();
        byte[] msg = new byte[len];
        System.arraycopy(MAGIC.getBytes(), 0, msg, 0, 4);
        System.arraycopy(Packet.shortToByteArray_Big((short) msg.length), 0, msg, 4, 2);
        System.arraycopy(Packet.shortToByteArray_Big((short) REQ_WAKE_UP), 0, msg, 6, 2);
        System.arraycopy(Packet.intToByteArray_Big(100), 0, msg, 8, 4);
        System.arraycopy(uid.getBytes(), 0, msg, 12, uid.getBytes().length);

        // The reply, or a failure, is ignored here.
        connectService(msg);
    }

    private byte[] connectService(byte[] msg) {
        mSocket = new Socket();

        byte[] receiveData = null;
        try {

            // The socket was just created unconnected, so this branch runs on each call.
            if (!mSocket.isConnected()) {
                // Saved settings override the built-in host and port; the port value is cast to
                // Integer.
                String host = (String) SPUtils.getValue("wake_server_host", IP_ADDRESS);
                int port = (Integer) SPUtils.getValue("wake_server_port", PORT);
                SocketAddress socketAddress = new InetSocketAddress(host, port);
                mSocket.connect(socketAddress, TIME_OUT_TIME);
            }

            OutputStream os = mSocket.getOutputStream();
            InputStream isReceive = mSocket.getInputStream();
            os.write(msg);
            os.flush();
            receiveData = new byte[4 + msg.length];
            isReceive.read(receiveData);
            // Closing a socket's stream also closes the socket, so no connection outlives the
            // call.
            os.close();
            isReceive.close();

        } catch (IOException e) {
            // Only IOException is caught here; it turns into a null reply.
            e.printStackTrace();
            receiveData = null;
        }
        return receiveData;

    }

}
