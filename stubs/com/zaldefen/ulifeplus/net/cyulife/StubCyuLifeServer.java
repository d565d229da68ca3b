/*
 * Stand-in for the cloud camera server that CyuLifeApi posts to (the real one is a remote web
 * service). A small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 that answers
 * svc_camera.php?eventID=add/query/auth/del/edit.camera and keeps the cameras (id -> name) of each
 * secretKey. A run points the setting cyulife_host at url().
 */
package com.zaldefen.ulifeplus.net.cyulife;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubCyuLifeServer {

    /** One request as it came in. */
    public static class Request {
        public final String eventID, secretKey, id, name;

        Request(String eventID, String secretKey, String id, String name) {
            this.eventID = eventID;
            this.secretKey = secretKey;
            this.id = id;
            this.name = name;
        }
    }

    private final HttpServer mServer;
    private final Map<String, LinkedHashMap<String, String>> mCameras = new HashMap<>();
    private final List<Request> mRequests = new ArrayList<>();

    /** Starts on 127.0.0.1 on a free port. */
    public static StubCyuLifeServer start() throws IOException {
        return new StubCyuLifeServer();
    }

    private StubCyuLifeServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/svc_camera.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    answer(ex);
                } finally {
                    ex.close();
                }
            }
        });
        mServer.start();
    }

    /** The host CyuLifeApi takes: "http://127.0.0.1:port/". */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(mRequests);
    }

    /** Waits until at least count requests were received. */
    public synchronized boolean waitRequests(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (mRequests.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Forgets the cameras and the recorded requests. */
    public synchronized void reset() {
        mCameras.clear();
        mRequests.clear();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        String eventID = null;
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String part : query.split("&")) {
                if (part.startsWith("eventID=")) {
                    eventID = part.substring("eventID=".length());
                }
            }
        }
        JSONObject body;
        try {
            body = new JSONObject(readAll(ex.getRequestBody()));
        } catch (JSONException e) {
            body = new JSONObject();
        }
        String key = body.optString("secretKey", "");
        String id = body.optString("id", null);
        String name = body.optString("name", null);

        JSONObject reply = new JSONObject();
        try {
            synchronized (this) {
                LinkedHashMap<String, String> cams = mCameras.get(key);
                if (cams == null) {
                    cams = new LinkedHashMap<>();
                    mCameras.put(key, cams);
                }
                boolean known = id != null && cams.containsKey(id);
                if ("add.camera".equals(eventID)) {
                    if (known) {
                        refuse(reply, 1, "camera already added");
                    } else {
                        cams.put(id, name);
                        reply.put("ret", 0).put("msg", "ok");
                    }
                } else if ("query.camera".equals(eventID)) {
                    JSONArray list = new JSONArray();
                    for (Map.Entry<String, String> e : cams.entrySet()) {
                        list.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
                    }
                    reply.put("ret", 0).put("msg", "ok").put("camera_list", list);
                } else if ("auth.camera".equals(eventID) || "del.camera".equals(eventID)
                        || "edit.camera".equals(eventID)) {
                    if (!known) {
                        refuse(reply, 2, "camera not found");
                    } else {
                        if ("del.camera".equals(eventID)) {
                            cams.remove(id);
                        } else if ("edit.camera".equals(eventID)) {
                            cams.put(id, name);
                        }
                        reply.put("ret", 0).put("msg", "ok");
                    }
                } else {
                    reply = null;
                }
                mRequests.add(new Request(eventID, key, id, name));
                notifyAll();
            }
        } catch (JSONException e) {
            reply = null;
        }
        if (reply == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] out = reply.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static void refuse(JSONObject reply, int ret, String msg) throws JSONException {
        reply.put("ret", ret).put("msg", msg);
    }

    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return new String(bos.toByteArray(), "UTF-8");
    }
}
