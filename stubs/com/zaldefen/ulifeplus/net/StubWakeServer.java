/*
 * Stand-in for the wake server that DeviceWakenApi talks to (the real one is a remote service that
 * wakes sleeping cameras). A small TCP server on 127.0.0.1 that reads the "amba" packets
 * DeviceWakenApi writes and answers status (101) and wake (103) requests. A run points the settings
 * wake_server_host / wake_server_port at it.
 */
package com.zaldefen.ulifeplus.net;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubWakeServer {

    /** One request as it came in: the whole packet, its code and its uid. */
    public static class Request {
        public final byte[] raw;
        public final int code;
        public final String uid;

        Request(byte[] raw, int code, String uid) {
            this.raw = raw;
            this.code = code;
            this.uid = uid;
        }
    }

    private final ServerSocket mServer;
    private final Map<String, Integer> mStatus = new HashMap<>();
    private final List<Request> mRequests = new ArrayList<>();

    /** Starts listening on 127.0.0.1; port 0 takes a free port. */
    public static StubWakeServer start(int port) throws IOException {
        return new StubWakeServer(port);
    }

    private StubWakeServer(int port) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mServer.isClosed()) {
                    try {
                        final Socket s = mServer.accept();
                        Thread h = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        }, "stub-wake-conn");
                        h.setDaemon(true);
                        h.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "stub-wake-server");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    /** The status that 101 reports for this uid (unknown uids: 0, StatusNon). */
    public synchronized void setStatus(String uid, int status) {
        mStatus.put(uid, status);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(mRequests);
    }

    /** Waits until at least count requests with this code were received. */
    public synchronized boolean waitRequests(int code, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (countOf(code) < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    private int countOf(int code) {
        int n = 0;
        for (Request r : mRequests) {
            if (r.code == code) {
                n++;
            }
        }
        return n;
    }

    /** Forgets the statuses and the recorded requests. */
    public synchronized void reset() {
        mStatus.clear();
        mRequests.clear();
    }

    public void stop() throws IOException {
        mServer.close();
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[6];
            in.readFully(head);
            int len = ((head[4] & 0xff) << 8) | (head[5] & 0xff);
            if (!"amba".equals(new String(head, 0, 4, "US-ASCII")) || len < 12) {
                return;
            }
            byte[] raw = new byte[len];
            System.arraycopy(head, 0, raw, 0, 6);
            in.readFully(raw, 6, len - 6);
            int code = ((raw[6] & 0xff) << 8) | (raw[7] & 0xff);
            String uid = new String(raw, 12, len - 12, "US-ASCII");
            int status;
            synchronized (this) {
                mRequests.add(new Request(raw, code, uid));
                if (code == DeviceWakenApi.REQ_STATUS) {
                    Integer st = mStatus.get(uid);
                    status = st == null ? DeviceWakenApi.StatusNon : st;
                } else if (code == DeviceWakenApi.REQ_WAKE_UP) {
                    status = DeviceWakenApi.StatusWakeing;
                    mStatus.put(uid, status);
                } else {
                    status = -1;
                }
                notifyAll();
            }
            if (status < 0) {
                return;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(reply);
            out.writeBytes("amba");
            out.writeShort(16);
            out.writeShort(code);
            out.writeInt(100);
            out.writeInt(status);
            OutputStream os = s.getOutputStream();
            os.write(reply.toByteArray());
            os.flush();
        } catch (IOException e) {
            // the app went away; nothing to answer
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
