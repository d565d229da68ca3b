/*
 * Wraps a native account and device service behind one shared instance. The public static entry
 * points store their arguments in the AncConfigManager singleton, then submit an EAncApi value to
 * a single-thread executor. There, AncApiCaller reads those values back and makes the matching
 * ANCNative call. Replies arrive through JniAncAAAAPICallBackFunc, which parses the JSON, maps its
 * event type to an EAncApi value and passes it to every registered IAncApiCallback. Multi-step
 * flows such as sign-up and forgotten password are chained inside that callback: a successful step
 * submits the next one itself, and only the final or failing step is dispatched.
 */
package android.goscam.anc;

import android.goscam.anc.bin.AncDevice;
import android.goscam.anc.json.CommonRespParser;
import android.goscam.dbg.dbg;
import android.text.TextUtils;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AncApi
        implements AncConstants {
    /**
     * Created eagerly, so the static entry points and the native callback can reach instance state
     * through this field without any setup call.
     */
    private static final AncApi mInstance = new AncApi();

    private boolean isLoaded = false;

    /**
     * Registered listeners; addCallback, removeCallback and dispatchEvent each work on it only
     * while synchronized on the list itself.
     */
    private final List<IAncApiCallback> mRespList = new LinkedList<IAncApiCallback>();
    /**
     * With a single worker thread, submitted calls run one at a time in submission order, and a
     * step chained from the callback queues behind any calls already waiting.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Holds the latest Future for each EAncApi.CODE: submit replaces it, cancel reads it, and
     * clean sets it to null when that call's run finishes.
     */
    private final SparseArray<Future<?>> mFutures = new SparseArray<Future<?>>();
    /**
     * Copy-on-write, so readers of getAncDevices can iterate while the callback thread replaces
     * the contents.
     */
    private final List<AncDevice> mAncDevicesList = new CopyOnWriteArrayList<AncDevice>();

    /**
     * Each code is sent to native calls as userParam and read back from replies with getUserParam,
     * so the callback can tell which step a reply belongs to. Codes count up from SignUpGetCode 1,
     * SignUpCheckCode 2, SignUpSetPasswd 3 through to UpdateDevice 15, and Unknown is 0.
     */
    public enum EAncApi {
        SignUpGetCode(1),
        SignUpCheckCode(SignUpGetCode.CODE + 1),
        SignUpSetPasswd(SignUpCheckCode.CODE + 1),
        SignUp(SignUpSetPasswd.CODE + 1),
        Login(SignUp.CODE + 1),
        Bind(Login.CODE + 1),
        Unbind(Bind.CODE + 1),
        Logout(Unbind.CODE + 1),
        GetDeviceList(Logout.CODE + 1),
        ResetPasswd(GetDeviceList.CODE + 1),
        ForgetGetCode(ResetPasswd.CODE + 1),
        ForgetCheckCode(ForgetGetCode.CODE + 1),
        ForgetSetPasswd(ForgetCheckCode.CODE + 1),
        ForgetPasswd(ForgetSetPasswd.CODE + 1),
        UpdateDevice(ForgetPasswd.CODE + 1),
        Unknown(0);

        public final int CODE;


        private EAncApi(int eventCode) {
            this.CODE = eventCode;
        }

        /**
         * Linear search over all values; any code without a match yields Unknown, for example
         * parse(12) gives ForgetCheckCode and parse(99) gives Unknown.
         */
        public static EAncApi parse(int eventCode) {
            for (EAncApi event : EAncApi.values()) {
                if (event.CODE == eventCode) {
                    return event;
                }
            }
            return Unknown;
        }
    }

    public static AncApi getInstance() {
        return mInstance;
    }

    private AncApi() {
    }

    /**
     * native 层回调入口，解析结果并分发给已注册的回调
     */
    @SuppressWarnings("unused")
    public static void JniAncAAAAPICallBackFunc(long loginId, String jsonMesg) {
        // A null message is dropped without any dispatch, and the loginId argument is not read;
        // every listener runs on the thread that calls this method.
        if (jsonMesg != null) {
            AncConfigManager cfg = AncConfigManager.getInstance();
            CommonRespParser resp = new CommonRespParser(jsonMesg);
            // Event types without a case fall through to default and are ignored, so no listener
            // hears them.
            switch (resp.getEventType()) {
                case 9999023:
                    dispatchEvent(EAncApi.Logout, resp); //登出完毕，通知登出；
                    break;
                case 9999001:
                    dispatchEvent(EAncApi.Login, resp); //登陆完毕，通知登陆；
                    break;
                case 9999005://创建用户准备
                    // On status 0 the user id and check code from the prepare reply are stored and
                    // the code check is queued at once, so listeners never hear SignUpGetCode; any
                    // other status ends sign-up and is reported as SignUp.
                    if (resp.getStatus() == 0) {
                        Object[] signUpPrepareinfo = resp.parseCreateAccountPrepare();
                        cfg.setUserId((String) signUpPrepareinfo[0]);
                        cfg.setChkCode((String) signUpPrepareinfo[1]);
                        getInstance().submit(EAncApi.SignUpCheckCode);
                    } else {
                        dispatchEvent(EAncApi.SignUp, resp);
                    }
                    break;

                case 9999026:
                // Both event types are handled as the prepare step of forgotten password. The id
                // and code are stored only on data type 0, but callers always hear ForgetGetCode so
                // they can read the result themselves.
                case 9999006:
                    if (resp.getDataType() == 0) {
                        Object[] signUpPrepareinfo = resp.parseCreateAccountPrepare();
                        cfg.setForgetUserId((String) signUpPrepareinfo[0]);
                        cfg.setForgetChkCode((String) signUpPrepareinfo[1]);
                    }
                    dispatchEvent(EAncApi.ForgetGetCode, resp);
                    break;

                case 9999008://输入验证码结果
                    // userParam carries the code of the step that sent the check code, so 2 parses
                    // to SignUpCheckCode and 12 to ForgetCheckCode. Data type 0 moves on to the
                    // password step, any other ends the flow, and an unmatched code is reported as
                    // Unknown.
                    EAncApi api = EAncApi.parse(resp.getUserParam());
                    switch (api) {
                        case SignUpCheckCode: {//前面 SmsCode 带去的参数
                            if (resp.getDataType() == 0) {
                                getInstance().submit(EAncApi.SignUpSetPasswd);
                            } else {
                                dispatchEvent(EAncApi.SignUp, resp);
                            }
                            break;
                        }

                        case ForgetCheckCode: {//前面 SmsCode 带去的参数
                            if (resp.getDataType() == 0) {
                                getInstance().submit(EAncApi.ForgetSetPasswd);
                            } else {
                                dispatchEvent(EAncApi.ForgetPasswd, resp);
                            }
                            break;
                        }

                        default: {
                            dispatchEvent(EAncApi.Unknown, resp);
                            break;
                        }
                    }

                    break;

                case 9999009: //新密码设置结果
                    // Password-set replies always end their flow: userParam 3 is reported as
                    // SignUp, 13 as ForgetPasswd, and anything else as Unknown.
                    EAncApi apiX = EAncApi.parse(resp.getUserParam());
                    switch (apiX) {
                        case SignUpSetPasswd: {
                            dispatchEvent(EAncApi.SignUp, resp);
                            break;
                        }

                        case ForgetSetPasswd: {
                            dispatchEvent(EAncApi.ForgetPasswd, resp);
                            break;
                        }

                        default: {
                            dispatchEvent(EAncApi.Unknown, resp);
                            break;
                        }
                    }
                    break;

                case 9999010://绑定设备
                    dispatchEvent(EAncApi.Bind, resp);
                    break;

                case 9999024://解绑设备
                    dispatchEvent(EAncApi.Unbind, resp);
                    break;

                case 9999003://获取设备列表
                    // The stored list is replaced only when the reply holds at least one entry.
                    // GetDeviceList is dispatched either way, and since getDeviceList clears the
                    // list before submitting, a reply with no devices leaves it empty.
                    AncDevice list[] = resp.parseDeviceList();
                    if (null != list && list.length > 0) {//避免出现Status==0,devices为空的情况
                        getInstance().addAncDevices(list);
                    }

                    dispatchEvent(EAncApi.GetDeviceList, resp);
                    break;

                case 9999014://修改密码结果
                    dispatchEvent(EAncApi.ResetPasswd, resp);
                    break;

                case 9999025:
                    dispatchEvent(EAncApi.UpdateDevice, resp);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns the shared list itself, so its contents change under the caller whenever
     * getDeviceList runs or a device list reply with entries arrives.
     */
    public List<AncDevice> getAncDevices() {
        return mAncDevicesList;
    }

    private void clearAncDevices() {
        synchronized (mAncDevicesList) {
            mAncDevicesList.clear();
        }
    }

    private void addAncDevice(AncDevice dev) {
        synchronized (mAncDevicesList) {
            // Empty slots are skipped and duplicates rejected through AncDevice equality.
            if (dev != null && !mAncDevicesList.contains(dev)) {
                mAncDevicesList.add(dev);
            }
        }
    }

    /**
     * Replaces the contents in array order through addAncDevice, so for [a, null, a, b] the list
     * ends as [a, b]. The array must be non-null; the one caller checks it.
     */
    private void addAncDevices(AncDevice[] ancDevs) {
        if (ancDevs.length > 0 && mAncDevicesList != null) {
            mAncDevicesList.clear();
        }

        synchronized (mAncDevicesList) {
            for (AncDevice dev : ancDevs) {
                addAncDevice(dev);
            }
        }

    }

    /**
     * Cancels a still-pending call for the same operation before queuing a fresh caller, then
     * records its Future under the code. Returns true for any operation other than null or
     * Unknown; if submission throws, a null Future is recorded.
     */
    private boolean submit(EAncApi api) {
        boolean ok = false;

        if (api != null && !api.equals(EAncApi.Unknown)) {
            ok = true;
            cancel(api);

            Future<?> future = null;

            try {
                future = mExecutorService.submit(new AncApiCaller(api));
            } catch (Exception e) {
                e.printStackTrace();
            }

            mFutures.put(api.CODE, future);
        }

        return ok;
    }


    /**
     * Called by the caller when its run ends, so a later cancel finds null instead of a finished
     * Future.
     */
    private boolean clean(EAncApi api) {
        boolean ok = false;
        if (api != null && !api.equals(EAncApi.Unknown)) {
            ok = true;
            mFutures.put(api.CODE, null);
        }
        return ok;
    }


    /**
     * Returns true only when a recorded Future was still pending and cancel(true) succeeded; a
     * queued call is then never run, and a running one is interrupted.
     */
    private boolean cancel(EAncApi api) {
        boolean ok = false;
        if (api != null && !api.equals(EAncApi.Unknown)) {
            Future<?> last = mFutures.get(api.CODE);
            if (null != last && !last.isDone() && !last.isCancelled()
                    && last.cancel(true)) {
                ok = true;
            }
        }
        return ok;
    }


    /**
     * Null and already-registered listeners are ignored, so each listener hears an event once; it
     * stays registered until removeCallback.
     */
    public static void addCallback(IAncApiCallback cb) {
        if (null != cb) {
            synchronized (mInstance.mRespList) {
                if (!mInstance.mRespList.contains(cb)) {
                    mInstance.mRespList.add(cb);
                }
            }
        }
    }


    /**
     * Removing a listener that is not registered changes nothing.
     */
    public static void removeCallback(IAncApiCallback cb) {
        if (null != cb) {
            synchronized (AncApi.getInstance().mRespList) {
                if (mInstance.mRespList.contains(cb)) {
                    mInstance.mRespList.remove(cb);
                }
            }
        }
    }

    /**
     * Notifies in registration order while holding the list lock, so adding or removing from
     * another thread waits until every listener has returned; one that throws stops the loop for
     * the rest.
     */
    private static void dispatchEvent(EAncApi api, CommonRespParser resp) {
        synchronized (AncApi.getInstance().mRespList) {
            for (IAncApiCallback cb : mInstance.mRespList) {
                cb.onAncApiCallback(api, resp);
            }
        }
    }

    private static final boolean CHECKING_CONFIG = false;

    private static void checkIfConfigsChanged(EAncApi api) {
    }

    /**
     * Runs one operation on the worker thread and reads every argument from AncConfigManager at
     * run time, not at submit time. An entry point called again before this runs therefore changes
     * what this sends.
     */
    private static class AncApiCaller implements Runnable {

        private EAncApi mApi = null;

        /**
         * Rejects null here, so run always switches on a real operation.
         */
        AncApiCaller(EAncApi api) throws Exception {
            if (api == null) {
                throw new Exception("AncApi can not be NULL");
            }

            mApi = api;
        }

        @Override
        public void run() {
            AncConfigManager cfg = AncConfigManager.getInstance();
            long rst = -1L;
            // The operation's own code goes out as userParam on every branch except GetDeviceList,
            // which passes only the login id.
            long userParam = mApi.CODE;

            checkIfConfigsChanged(mApi);

            switch (mApi) {
                case SignUpGetCode:
                    rst = ANCNative.iRouterCreateAccountPrepare(cfg.getAAAHost(), cfg.getAAAPort(), cfg.getAAADomain(), cfg.getUserName(), cfg.getEmail(), userParam);
                    break;

                case SignUpCheckCode:
                    rst = ANCNative.iRouterSmsCode(cfg.getAAAHost(), cfg.getAAAPort(), cfg.getUserId(), cfg.getChkCode(), userParam);
                    break;

                case SignUpSetPasswd:
                    rst = ANCNative.iRouterNewPwd(cfg.getAAAHost(), cfg.getAAAPort(), cfg.getUserId(), cfg.getNewPasswd(), userParam);
                    break;

                case ForgetGetCode:
                    rst = ANCNative.iRouterResetPwdPrepare(cfg.getAAAHost(), cfg.getAAAPort(), cfg.getForgetUser(), DEFAULT_FORGET_EMAIL, userParam);
                    break;

                case ForgetCheckCode:
                    rst = ANCNative.iRouterSmsCode(cfg.getAAAHost(), cfg.getAAAPort(), cfg.getForgetUserId(), cfg.getForgetChkCode(), userParam);
                    break;

                case ForgetSetPasswd:
                    rst = ANCNative.iRouterNewPwd(cfg.getAAAHost(), cfg.getAAAPort(), cfg.getForgetUserId(), cfg.getForgetPasswd(), userParam);
                    break;

                case Login:
                    rst = ANCNative.iRouterAAALoginByName(cfg.getAAAHost(), cfg.getAAAPort(), cfg.getUserName(), cfg.getPassword(), 1,
                            201, userParam);
                    // The native return is kept as the login id that Bind, Unbind, Logout,
                    // GetDeviceList, ResetPasswd and UpdateDevice all pass on.
                    cfg.setLoginId(rst);
                    break;

                case Bind:

                    // The device id is domain, device suffix and uid joined with no separator, so
                    // "d", "s" and "u" give "dsu"; Unbind builds its id the same way.
                    String bindingDevId = cfg.getAAADomain() + cfg.getmDeviceSuf() + cfg.getBindingDevUid();
                    boolean isOwner = cfg.isBindingDevOwner();

                    long loginedId = cfg.getLoginId();
                    rst = ANCNative.iRouterBind(loginedId, bindingDevId, cfg.getBindingDevName(), cfg.getBindingDevMAC(), cfg.getBindingAuthUsr(), cfg.getBindingAuthPwd(), isOwner, userParam);
                    break;

                case Unbind:
                    rst = ANCNative.iRouterUnBind(cfg.getLoginId(), cfg.getAAADomain() + cfg.getmDeviceSuf() + cfg.getUnbindingDevUid(), cfg.isUnbindingDevOwner(), userParam);
                    break;

                case Logout:
                    rst = ANCNative.iRouterAAALogout(cfg.getLoginId(), userParam);
                    // The stored login id is reset to -1 only when native logout returns 0; any
                    // other result keeps the old id.
                    if (rst == 0L) {
                        cfg.setLoginId(-1);
                    }
                    break;

                case GetDeviceList:
                    rst = ANCNative.iRouterGetiRouter(cfg.getLoginId());
                    break;

                case ResetPasswd:
                    rst = ANCNative.iRouterChangeUserPwd(cfg.getLoginId(), cfg.getUserId(), cfg.getOldPasswd(), cfg.getNewPasswd(), userParam);
                    break;

                case UpdateDevice:
                    rst = ANCNative.iRouterUpdateiRouter(cfg.getLoginId(), cfg.getUpdateDevJson(), userParam);
                    break;

                case Unknown:
                    break;
            }

            rst = rst + 1;
            // Runs after the native call has returned, so while that call is in progress cancel
            // can still find and interrupt this Future.
            AncApi.getInstance().clean(mApi);
        }
    }

    public interface IAncApiCallback {
        public void onAncApiCallback(EAncApi api, CommonRespParser resp);
    }

    /**
     * Starts sign-up with SignUpGetCode; the callback chains SignUpCheckCode and SignUpSetPasswd,
     * which sends the password stored here. Listeners hear only SignUp.
     */
    public static void signUp(String strUsrName, String strEmail, String strPassword) {
        AncConfigManager.getInstance()
                .setUserName(strUsrName)
                .setEmail(strEmail)
                .setNewPasswd(strPassword);
        mInstance.submit(EAncApi.SignUpGetCode);
    }

    /**
     * Sends the user id stored by login or sign-up prepare together with the current login id; the
     * result comes back as ResetPasswd.
     */
    public static void resetPassword(String strOldPwd, String strNewPwd) {
        AncConfigManager.getInstance()
                .setOldPasswd(strOldPwd)
                .setNewPasswd(strNewPwd);
        mInstance.submit(EAncApi.ResetPasswd);
    }

    /**
     * First step of forgotten password; its reply stores the forget user id and check code that
     * forgetPasswd checks.
     */
    public static void forgetPasswdGetCode(String strUsrName) {
        AncConfigManager.getInstance()
                .setForgetUser(strUsrName);
        mInstance.submit(EAncApi.ForgetGetCode);
    }

    public static void forgetPasswd(String strUsrName, String strNewPwd, String strChkCode) {
        AncConfigManager cfg = AncConfigManager.getInstance();
        // Without both a forget user id and a check code from an earlier forgetPasswdGetCode, a
        // generated error reply is dispatched as ForgetPasswd at once on the caller's thread, and
        // nothing is submitted.
        if (TextUtils.isEmpty(cfg.getForgetUserId()) || TextUtils.isEmpty(cfg.getForgetChkCode())) {
            mInstance.dispatchEvent(EAncApi.ForgetPasswd, CommonRespParser.genForgetPassVerifyErrResp());
        } else {
            // The user-entered code replaces the stored one before ForgetCheckCode is queued; on
            // success the callback chains ForgetSetPasswd, and either outcome is reported as
            // ForgetPasswd.
            cfg.setForgetUser(strUsrName)
                    .setForgetPasswd(strNewPwd)
                    .setForgetChkCode(strChkCode);
            mInstance.submit(EAncApi.ForgetCheckCode);
        }
    }

    public static void login(String strUsrName, String strPassword) {
        // The formatted time is only written to the debug log.
        long systemTimeMs = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = simpleDateFormat.format(new Date(systemTimeMs));
        dbg.d("anc_dbg", "timeStr=" + timeStr);
        // The name is stored as user id as well, which ResetPasswd later sends.
        AncConfigManager.getInstance()
                .setUserName(strUsrName)
                .setUserId(strUsrName)
                .setPassword(strPassword);
        mInstance.submit(EAncApi.Login);
    }

    public static void logout() {
        // Uses whatever login id is stored; the reply is reported as Logout.
        mInstance.submit(EAncApi.Logout);
    }

    /**
     * Defaults for the three-argument bind when the caller has no MAC or camera credentials.
     */
    private static final String DEFAULT_DEV_MAC = "FF:FF:FF:FF:FF";
    private static final String DEFAULT_IPC_USR = "admin";
    private static final String DEFAULT_IPC_PWD = "zaldefen123";
    private static final String DEFAULT_FORGET_EMAIL = "xxxxxx";

    /**
     * Stores every binding value, then submits Bind; the caller builds the device id and sends the
     * login id from the last login.
     */
    public static void bind(String strUid, String strNm, String strMac, String strIpcUsr, String strIpcPwd, boolean isOwner) {
        AncConfigManager.getInstance()
                .setBindingDevUid(strUid)
                .setBindingDevName(strNm)
                .setBindingDevMAC(strMac)
                .setBindingAuthUsr(strIpcUsr)
                .setBindingAuthPwd(strIpcPwd)
                .setBindingDevOwner(isOwner);
        mInstance.submit(EAncApi.Bind);
    }

    public static void bind(String strUid, String strNm, boolean isOwner) {
        // Same as the full bind, but with the default MAC, camera user and password.
        bind(strUid, strNm, DEFAULT_DEV_MAC, DEFAULT_IPC_USR, DEFAULT_IPC_PWD, isOwner);
    }

    /**
     * Stores the uid and owner flag that the caller joins with domain and suffix; the reply is
     * reported as Unbind.
     */
    public static void unbind(String strUid, boolean isOwner) {
        AncConfigManager.getInstance()
                .setUnbindingDevUid(strUid)
                .setUnbindingDevOwner(isOwner);
        mInstance.submit(EAncApi.Unbind);
    }

    public static void getDeviceList() {
        // Clearing first means readers see an empty list until a reply with devices arrives.
        getInstance().clearAncDevices();
        mInstance.submit(EAncApi.GetDeviceList);
    }

    /**
     * Stores the uid and name; the caller sends getUpdateDevJson from the config, and the reply is
     * reported as UpdateDevice.
     */
    public static void updateDeviceInfo(String strUid, String strNm) {
        AncConfigManager.getInstance()
                .setUpdateDevUid(strUid)
                .setUpdateDevName(strNm);
        mInstance.submit(EAncApi.UpdateDevice);
    }


    /**
     * The load is guarded by a non-volatile flag with no lock, so concurrent first calls may load
     * twice. Native init runs on its own thread with sizes of 1 MiB (1048576) and 10 MiB
     * (10485760). A failed load, an UnsatisfiedLinkError too, is caught and leaves isLoaded false.
     */
    public static void loadLibrary() {
        if (!mInstance.isLoaded) {
            try {
                System.loadLibrary("iRouter");
                mInstance.isLoaded = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ANCNative.iRouterInit(1048576, 10485760);
                    }
                }).start();
            } catch (Throwable e) {
            }
        }
    }

}
