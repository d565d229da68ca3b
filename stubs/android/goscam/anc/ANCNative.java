/*
 * Stand-in for the account (sign-in) service: the JNI wrapper of the vendor's account library
 * (libiRouter) that AncApi calls. Accounts, logins and bound cameras live in this process's memory;
 * there is no network. Each call answers once through AncApi.JniAncAAAAPICallBackFunc, after it
 * returns, from one daemon thread, with the URL-encoded JSON that AncApi's parsers read.
 */
package android.goscam.anc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ANCNative {
    private static final int OK = 0;
    private static final int REFUSED = -257;
    private static final int BIND_EXISTS = -260;
    private static final int BIND_INUSED = -261;
    private static final int BIND_NOT_LOGINED = -263;
    private static final int BIND_BAD_ID = -265;
    private static final int BAD_CHECK_CODE = -271;
    private static final int DEV_ID_LENGTH = 30; // domain (6) + "0000" + 20-character UID

    private static class Camera {
        String devId, name, usr, pwd, domain;
        boolean owner;
    }

    private static class Account {
        String pwd;
        final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
    }

    private static class CheckCode {
        String code;
        boolean signUp, checked;
    }

    private static final Map<String, Account> sAccounts = new HashMap<String, Account>();
    private static final Map<String, CheckCode> sCodes = new HashMap<String, CheckCode>();
    private static final Map<Long, String> sLogins = new HashMap<Long, String>();
    private static long sLastLoginId = 0;
    private static final Random sRandom = new Random();

    private static final ExecutorService sAnswers = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "anc-stand-in");
            t.setDaemon(true);
            return t;
        }
    });

    public static int iRouterInit(int bufSize, int cacheSize) {
        return 0;
    }

    public static synchronized long iRouterCreateAccountPrepare(String host, int port, String domain, String user, String email, long userParam) {
        if (isEmpty(user) || sAccounts.containsKey(user)) {
            return answer(9999005, REFUSED, -1, userParam, null);
        }
        return answer(9999005, OK, -1, userParam, newCode(user, true));
    }

    public static synchronized long iRouterResetPwdPrepare(String host, int port, String user, String email, long userParam) {
        if (isEmpty(user) || !sAccounts.containsKey(user)) {
            return answer(9999006, REFUSED, -1, userParam, null);
        }
        return answer(9999006, OK, -1, userParam, newCode(user, false));
    }

    public static synchronized long iRouterSmsCode(String host, int port, String userId, String code, long userParam) {
        CheckCode cc = userId == null ? null : sCodes.get(userId);
        if (cc == null || !cc.code.equals(code)) {
            return answer(9999008, BAD_CHECK_CODE, -1, userParam, null);
        }
        cc.checked = true;
        return answer(9999008, OK, -1, userParam, null);
    }

    public static synchronized long iRouterNewPwd(String host, int port, String userId, String pwd, long userParam) {
        CheckCode cc = userId == null ? null : sCodes.get(userId);
        // a sign-up creates the account, a reset needs it
        boolean exists = sAccounts.containsKey(userId);
        if (cc == null || !cc.checked || isEmpty(pwd) || (cc.signUp ? exists : !exists)) {
            return answer(9999009, REFUSED, -1, userParam, null);
        }
        sCodes.remove(userId);
        if (cc.signUp) {
            sAccounts.put(userId, new Account());
        }
        sAccounts.get(userId).pwd = pwd;
        return answer(9999009, OK, -1, userParam, null);
    }

    public static synchronized long iRouterAAALoginByName(String host, int port, String user, String pwd, int a, int b, long userParam) {
        Account account = user == null ? null : sAccounts.get(user);
        if (account == null || !account.pwd.equals(pwd)) {
            answer(9999001, REFUSED, -1, userParam, null);
            return -1;
        }
        long loginId = ++sLastLoginId;
        sLogins.put(loginId, user);
        answer(9999001, OK, loginId, userParam, null);
        return loginId;
    }

    public static synchronized long iRouterAAALogout(long loginId, long userParam) {
        if (sLogins.remove(loginId) == null) {
            answer(9999023, REFUSED, loginId, userParam, null);
            return -1;
        }
        return answer(9999023, OK, loginId, userParam, null);
    }

    public static synchronized long iRouterBind(long loginId, String devId, String name, String mac, String usr, String pwd, boolean isOwner, long userParam) {
        Account account = accountOf(loginId);
        int ret = OK;
        if (account == null) {
            ret = BIND_NOT_LOGINED;
        } else if (devId == null || devId.length() != DEV_ID_LENGTH) {
            ret = BIND_BAD_ID;
        } else if (account.cameras.containsKey(devId)) {
            ret = BIND_EXISTS;
        } else if (isOwner && isOwnedByAnother(account, devId)) {
            ret = BIND_INUSED;
        } else {
            Camera cam = new Camera();
            cam.devId = devId;
            cam.name = name;
            cam.usr = usr;
            cam.pwd = pwd;
            cam.owner = isOwner;
            cam.domain = devId.substring(0, DEV_ID_LENGTH - 24); // less "0000" and the UID
            account.cameras.put(devId, cam);
        }
        return answer(9999010, ret, loginId, userParam, null);
    }

    public static synchronized long iRouterUnBind(long loginId, String devId, boolean isOwner, long userParam) {
        Account account = accountOf(loginId);
        boolean ok = account != null && account.cameras.remove(devId) != null;
        return answer(9999024, ok ? OK : REFUSED, loginId, userParam, null);
    }

    public static synchronized long iRouterGetiRouter(long loginId) {
        Account account = accountOf(loginId);
        if (account == null) {
            return answer(9999003, REFUSED, loginId, 0, null);
        }
        JSONArray list = new JSONArray();
        try {
            for (Camera cam : account.cameras.values()) {
                list.put(new JSONObject().put("p2pIp", cam.domain).put("devId", cam.devId).put("devName", cam.name)
                        .put("devUsr", cam.usr).put("devPasswd", cam.pwd)
                        .put("service", 0).put("enable", 1).put("rights", cam.owner ? 0 : 1));
            }
            return answer(9999003, OK, loginId, 0, new JSONObject().put("iRouterList", list));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized long iRouterChangeUserPwd(long loginId, String userId, String oldPwd, String newPwd, long userParam) {
        Account account = accountOf(loginId);
        boolean ok = account != null && sLogins.get(loginId).equals(userId) && account.pwd.equals(oldPwd) && !isEmpty(newPwd);
        if (ok) {
            account.pwd = newPwd;
        }
        return answer(9999014, ok ? OK : REFUSED, loginId, userParam, null);
    }

    /** json: {"devId":..., "devName":...}, the camera of this account to rename. */
    public static synchronized long iRouterUpdateiRouter(long loginId, String json, long userParam) {
        Account account = accountOf(loginId);
        Camera cam = null;
        String name = null;
        try {
            JSONObject jo = new JSONObject(json);
            cam = account == null ? null : account.cameras.get(jo.getString("devId"));
            name = jo.getString("devName");
        } catch (JSONException e) {
            cam = null;
        }
        if (cam != null) {
            cam.name = name;
        }
        return answer(9999025, cam != null ? OK : REFUSED, loginId, userParam, null);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static Account accountOf(long loginId) {
        String user = sLogins.get(loginId);
        return user == null ? null : sAccounts.get(user);
    }

    private static boolean isOwnedByAnother(Account account, String devId) {
        for (Account other : sAccounts.values()) {
            Camera cam = other.cameras.get(devId);
            if (other != account && cam != null && cam.owner) {
                return true;
            }
        }
        return false;
    }

    /** Keeps a new 6-digit check code for the user id; returns the prepare answer's fields. */
    private static JSONObject newCode(String userId, boolean signUp) {
        CheckCode cc = new CheckCode();
        cc.code = String.valueOf(100000 + sRandom.nextInt(900000));
        cc.signUp = signUp;
        sCodes.put(userId, cc);
        try {
            return new JSONObject().put("userid", userId).put("code", cc.code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Queues the answer to the current call and returns its result code. The result goes in both
     * dataType and status. The answer waits until the calling thread has left the call (it is no
     * longer running, or a short while has passed), so the caller has stored what the call returned.
     */
    private static long answer(int eventType, int ret, long loginId, long userParam, JSONObject extra) {
        final JSONObject json = extra == null ? new JSONObject() : extra;
        final long handle = loginId;
        final Thread caller = Thread.currentThread();
        try {
            json.put("eventType", eventType).put("dataType", ret).put("handle", (int) loginId)
                    .put("status", ret).put("userparam", (int) userParam);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sAnswers.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 200 && caller.getState() == Thread.State.RUNNABLE; i++) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                try {
                    AncApi.JniAncAAAAPICallBackFunc(handle, URLEncoder.encode(json.toString(), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return ret;
    }
}
