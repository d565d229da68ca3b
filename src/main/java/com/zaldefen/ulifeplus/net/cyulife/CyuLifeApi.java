/*
 * Wraps five camera operations of a remote service (add, query, authenticate, delete, edit) as
 * static calls that share one host and session. init must run first: each method builds its URL
 * from mHost and sends mSessionId as secretKey, and before init both are null, so the URL would
 * start with "null". Every call builds a JSON body, posts it with HttpUtils.doPostAsync, and
 * parses the returned content with fastjson into a response model. It then calls onSuccess when
 * ret is 0, or onFail with the message otherwise.
 */
package com.zaldefen.ulifeplus.net.cyulife;

import com.alibaba.fastjson.JSON;
import com.zaldefen.ulifeplus.net.HttpRet;
import com.zaldefen.ulifeplus.net.HttpUtils;
import com.zaldefen.ulifeplus.net.cyulife.commen.ErrCode;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeBaseResponse;
import com.zaldefen.ulifeplus.net.cyulife.model.CyuLifeGetCameraListResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CyuLifeApi {

    /**
     * Shared by all calls and set only by init; each request reads them when it is made, so a
     * later init changes where later requests go.
     */
    public static String mHost;
    public static String mSessionId;

    /**
     * Stores the values as given; host is prefixed directly to "svc_camera.php", so it must
     * already end with any separator the path needs.
     */
    public static void init(String host, String session) {
        mHost = host;
        mSessionId = session;
    }

    public static void addCamera(String cameraId, String cameraName, GosgamCallBack<CyuLifeBaseResponse> callback) {
        String url = mHost + "svc_camera.php?&eventID=add.camera";
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("secretKey", mSessionId);
            jsonData.put("id", cameraId);
            jsonData.put("name", cameraName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.doPostAsync(url, jsonData.toString(), new NetCallback() {
            @Override
            public void onResult(HttpRet ret) {
                // ret.content is parsed straight into the model; getResponseIfNull then turns a
                // null result into a failure with code 10005 and msg "request failed".
                CyuLifeBaseResponse response = JSON.parseObject(ret.content, CyuLifeBaseResponse.class);
                response = getResponseIfNull(response);
                // addCamera alone tolerates a null callback; queryCameraList, authCamera,
                // delCamera and modCamera call theirs unconditionally, so they need a non-null
                // one.
                if (callback != null) {
                    // Success means ret is exactly 0; any other value, including the substituted
                    // 10005, reaches onFail with only the message, not the code.
                    if (response.getRet() == 0) {
                        callback.onSuccess(response);
                    } else {
                        callback.onFail(response.getMsg());
                    }
                }
            }
        });
    }

    public static void queryCameraList(GosgamCallBack<CyuLifeGetCameraListResponse> callBack) {
        String url = mHost + "svc_camera.php?eventID=query.camera";
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("secretKey", mSessionId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.doPostAsync(url, jsonData.toString(), new NetCallback() {
            @Override
            public void onResult(HttpRet ret) {
                // getResponseIfNull takes and returns CyuLifeBaseResponse, not this list type, so
                // the same null substitution is written out inline.
                CyuLifeGetCameraListResponse response = JSON.parseObject(ret.content, CyuLifeGetCameraListResponse.class);
                if (response == null) {
                    response = new CyuLifeGetCameraListResponse();
                    response.setRet(ErrCode.ERR_HTTP_CONTENT_ERR);
                    response.setMsg("request failed");
                }
                if (response.getRet() == 0) {
                    callBack.onSuccess(response);
                } else {
                    callBack.onFail(response.getMsg());
                }
            }
        });
    }

    public static void authCamera(String cameraId, GosgamCallBack<CyuLifeBaseResponse> callBack) {
        // authCamera alone also puts secretKey and id into the query string, concatenated as
        // given, in addition to the JSON body.
        String url = mHost + "svc_camera.php?eventID=auth.camera&secretKey=" + mSessionId + "&id=" + cameraId;
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("secretKey", mSessionId);
            jsonData.put("id", cameraId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.doPostAsync(url, jsonData.toString(), new NetCallback() {
            @Override
            public void onResult(HttpRet ret) {
                CyuLifeBaseResponse response = JSON.parseObject(ret.content, CyuLifeBaseResponse.class);
                response = getResponseIfNull(response);
                if (response.getRet() == 0) {
                    callBack.onSuccess(response);
                } else {
                    callBack.onFail(response.getMsg());
                }
            }
        });
    }

    public static void delCamera(String cameraId, GosgamCallBack<CyuLifeBaseResponse> callBack) {
        String url = mHost + "svc_camera.php?&eventID=del.camera";
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("secretKey", mSessionId);
            jsonData.put("id", cameraId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.doPostAsync(url, jsonData.toString(), new NetCallback() {
            @Override
            public void onResult(HttpRet ret) {
                CyuLifeBaseResponse response = JSON.parseObject(ret.content, CyuLifeBaseResponse.class);
                response = getResponseIfNull(response);

                if (response.getRet() == 0) {
                    callBack.onSuccess(response);
                } else {
                    callBack.onFail(response.getMsg());
                }
            }
        });
    }

    public static void modCamera(String cameraId, String cameraName, GosgamCallBack<CyuLifeBaseResponse> callBack) {
        String url = mHost + "svc_camera.php?&eventID=edit.camera";
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("secretKey", mSessionId);
            jsonData.put("id", cameraId);
            jsonData.put("name", cameraName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.doPostAsync(url, jsonData.toString(), new NetCallback() {
            @Override
            public void onResult(HttpRet ret) {
                CyuLifeBaseResponse response = JSON.parseObject(ret.content, CyuLifeBaseResponse.class);
                response = getResponseIfNull(response);
                if (response.getRet() == 0) {
                    callBack.onSuccess(response);
                } else {
                    callBack.onFail(response.getMsg());
                }
            }
        });
    }

    // Substitutes a failure response when the content could not be parsed
    private static CyuLifeBaseResponse getResponseIfNull(CyuLifeBaseResponse response) {
        if (response == null) {
            response = new CyuLifeBaseResponse();
            response.setRet(ErrCode.ERR_HTTP_CONTENT_ERR);
            response.setMsg("request failed");
        }
        // A non-null response comes back unchanged, whatever its ret.
        return response;
    }
}
