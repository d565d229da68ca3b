/*
 * Represents one stored push notification row whose detail text is a JSON object with keys n, t
 * and url. The constructor copies the row values and unpacks detail into name, type and url, while
 * toJsonString builds that same JSON text for storage.
 */
package com.zaldefen.ulifeplus.db;

import android.goscam.dbg.dbg;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    public int id;
    public String uid;
    public String detail;
    public boolean isRead;
    public long tsArrived;
    public long tsDisplay;
    public String name;
    public int type;
    public String url;

    public PushMessage(int id, String uid, String detail, int isRead, long tsDisplay, long tsArrived) {
        this.id = id;
        this.uid = uid;
        this.detail = detail;
        // Only 1 counts as read, matching PUSH_READ; any other value gives false.
        this.isRead = isRead == 1;
        try {
            // If detail is not valid JSON or lacks a key, the exception is logged and the fields
            // not yet parsed keep their defaults, null for strings and 0 for type.
            JSONObject jObj = new JSONObject(detail);
            this.name = jObj.getString("n");
            this.type = jObj.getInt("t");
            this.url = jObj.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
            dbg.e(e);
        }
        this.tsArrived = tsArrived;
        this.tsDisplay = tsDisplay;
    }

    /**
     * JSONObject.put with a null value removes the key, so a null name or url is left out of the
     * result, and the constructor's getString then fails on it.
     */
    public static String toJsonString(String name, int type, String url) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("n", name);
            jObj.put("t", type);
            jObj.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
            dbg.e(e);
        }
        return jObj.toString();
    }

    @Override
    public String toString() {
        // Leaves out id, read state and arrival time.
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append(": ").append("uid=").append(uid);
        sb.append(",detail=").append(detail);
        sb.append(",tsDisplay=").append(tsDisplay);
        return sb.toString();
    }
}
