/*
 * Manages the app-wide pool of TutkCamera connections, keyed by device uid, alongside a cache of
 * Device records and per-uid connect timestamps. All three are static UidMap instances that pass
 * every key through StringUtils.genTutkUid. At start-up the class reads feature flags from
 * resources and saved settings and initializes AppImpl; if a user counts as logged in, it loads
 * that user's uids from DbHelper and opens a camera connection for each. Camera events arrive
 * through AppOnMediaCallback, which saves device abilities and posts state changes and alarm
 * pushes as Messages to AppHandler on the main looper. There, handleAppMessage sends broadcasts,
 * notifications or toasts. Network changes reported through OnIPCConnectedChangeCallback
 * disconnect the whole pool and, except on the first report, reconnect it.
 */
package com.zaldefen.ulifeplus;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.goscam.anc.AncApi;
import android.goscam.app.AppImpl;
import android.goscam.app.OnIPCConnectedChangeCallback;
import android.goscam.dbg.dbg;
import android.goscam.media.OnMediaEventCallback;
import android.goscam.media.ipc.DeviceAbilityInfo;
import android.goscam.media.ipc.DeviceAbilityInfoV3;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.utils.StringUtils;
import android.zaldefen.view.DeviceItemView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zaldefen.ulifeplus.db.DbHelper;
import com.zaldefen.ulifeplus.db.Device;
import com.zaldefen.ulifeplus.utils.SPUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * 应用全局变量管理类<br/>
 * <ul>
 * <li>管理Tutk连接
 * </ul>
 */
public class AppLocal extends Application implements OnIPCConnectedChangeCallback {
	/**
	 * Set to the Application itself in onCreate, so it stays null until this Application has been
	 * created.
	 */
	public static Context context;
	/**
	 * Compile-time switch that, while true, logs ability loads and ability responses through
	 * dbg.i.
	 */
	private final static boolean DBG_DEV_ABI = true;
	public static boolean isLogined = false;
	public static final boolean HIDE_MULTIPLAYER_ENTRY = false;
	public static boolean isIsLoginedByCh = false;
	public static final String USER_TEST = "zaldefen";

	public static final boolean TESTING = false;
	/**
	 * Message codes that handleAppMessage dispatches on the main looper.
	 */
	private static final int MSG_SHOW_PUSH_NOTIFICATION = 0x101;
	private static final int MSG_STATE_CHANGED = 0x102;
	private static final int MSG_RECONNECT_TIME = 0x103;
	private static final int MSG_DISCONNECT = 0x104;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes after the last recorded 32769 event for a
	 * uid.
	 */
	private static final long CONNECTED_TIMEOUT = 30 * 60 * 1000;
	/**
	 * Device records from the database, keyed by normalized uid and guarded by their own monitor,
	 * separate from mDevicesMap.
	 */
	private final static HashMap<String, Device> mDeviceInfoMap = new UidMap<Device>();
	/**
	 * Connection pool holding at most one TutkCamera per normalized uid.
	 */
	private final static HashMap<String, TutkCamera> mDevicesMap = new UidMap<TutkCamera>();
	/**
	 * Millisecond timestamp of the latest 32769 event per uid, read by isTutkTimeout.
	 */
	private final static HashMap<String, Long> mConnectedTime = new UidMap<Long>();

	/**
	 * The true default is overwritten from R.bool.is_zaldefen_app in onCreate.
	 */
	private static boolean IS_ZALDEFEN = true;
	private static boolean isQilive;

	public static boolean isZaldefen() {
		return IS_ZALDEFEN;
	}

	public static boolean isQilive() {
		return isQilive;
	}

	/**
	 * Built once in onCreate; addDevice hands this same instance to every TutkCamera it creates.
	 */
	private static AppOnMediaCallback mMediaEvtCb;
	private static NotificationHelper mNoticeHelper;
	/**
	 * Bound to the main looper; sendAppMessage drops messages while this is null.
	 */
	private AppHandler mHandler;
	public String mLoginedUser;
	/**
	 * Lets doIPCReconnect ignore the first network-change callback it receives.
	 */
	private boolean firstReceiver = true;
	private static boolean isCyuLifeSingle;
	private OnAlarmListener alarmListener;
	private boolean mIsFromElife = false;

	@ Override
	public void onCreate() {
		super.onCreate();
		// Logs, instead of failing on, closeable objects that are garbage-collected without being
		// closed.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedClosableObjects().penaltyLog().build());
		boolean isHasUserManager = getResources().getBoolean(R.bool.hasUserManager);
		context = this;
		try {
			// The returned ApplicationInfo is not kept; a lookup failure only prints a stack
			// trace, and start-up continues.
			getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		IS_ZALDEFEN = getResources().getBoolean(R.bool.is_zaldefen_app);

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		// Read before initSharedPreferences, which checks isCyuLifeSingle() when it seeds
		// defaults.
		isCyuLifeSingle = (boolean) SPUtils.getValue("is_cyu_life_app", false);

		// Spaces in the app name become underscores, so "My App" is passed as "My_App". This must
		// run before NotificationHelper is built, because that constructor reads
		// AppImpl.getAppName().
		AppImpl.init(this, getString(R.string.app_name).replace(" ", "_"), this);

		mMediaEvtCb = new AppOnMediaCallback(this);
		mNoticeHelper = new NotificationHelper(this, AppImpl.getAppName());
		mHandler = new AppHandler(this);

		// 读取配置
		initSharedPreferences();
		DbHelper dbHelper = new DbHelper(this);
		String lastUser = (String) SPUtils.getValue("latest_logined_user", USER_TEST);
		// Without a user manager the app always counts as logged in; with one, the saved flag
		// decides, defaulting to false.
		isLogined = true;
		if (isHasUserManager) {
			// 先加载ancapi动态库
			AncApi.loadLibrary();

			isLogined = (boolean) SPUtils.getValue("logined", false);
		}

		isQilive = getResources().getBoolean(R.bool.is_qilive_app);

		// 设置字体
		if (isQilive) {
			CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/gothambook.ttf").setFontAttrId(R.attr.fontPath).build());
		}
		// Runs after the qilive block, so when both flags are set this initDefault call is the
		// last one made.
		if (getResources().getBoolean(R.bool.is_netciti)) {
			CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/MyriadPro-Regular.otf").setFontAttrId(R.attr.fontPath).build());
		}
		// Clears the database and forces the logged-out state before the device load below.
		if (mIsFromElife) {
			dbHelper.clean();
			isLogined = false;
		}
		// lastUser falls back to USER_TEST when no user has been saved.
		if (isLogined) {
			mLoginedUser = lastUser;
			// 读取设备
			reloadDevices(dbHelper.getUidsList(lastUser));
		}
		// reloadDevices creates and closes its own DbHelper, so this one is closed only after the
		// device load.
		dbHelper.close();
	}

	@Override
	public void onLowMemory() {
		Glide.get(this).clearMemory();
		super.onLowMemory();
	}

	/**
	 * 初始化首次启动配置,使用时通过{@link SharedPreferences} 读取 配置文件名为{@code zaldefen_global_config}
	 */
	private void initSharedPreferences() {
		boolean changed = false;
		SharedPreferences sp = getSharedPreferences("zaldefen_global_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		// Seeds defaults only once; after the first run first_start_up exists and nothing is
		// written.
		if (!sp.contains("first_start_up")) {
			// 首次启动
			ed.putBoolean("first_start_up", true);
			// In single mode, logined is left unset.
			if (!isCyuLifeSingle()) {
				ed.putBoolean("logined", getResources().getBoolean(R.bool.hasUserManager));
			}
			changed = true;
		}

		if (changed) {
			// commit writes synchronously, so the seeded values are stored before onCreate
			// continues.
			ed.commit();
		}
	}

	public boolean isFromElife() {
		return mIsFromElife;
	}

	public void setIsFromElife(boolean islogin) {
		this.mIsFromElife = islogin;
	}

	/**
	 * Returns false for a uid with no recorded time. Otherwise it returns true once
	 * CONNECTED_TIMEOUT has passed: recorded at t and checked at t + 1,800,000 ms gives true,
	 * while t + 1,799,999 gives false.
	 */
	public static boolean isTutkTimeout(String p2pUid) {
		if (mConnectedTime.containsKey(p2pUid)) {
			long time = mConnectedTime.get(p2pUid);
			return ((System.currentTimeMillis() - time) >= CONNECTED_TIMEOUT);
		}
		return false;
	}

	/**
	 * Both reconnect methods expect the uid to be in the pool, because the map lookup returns null
	 * for unknown or empty uids.
	 */
	public static void forceReconnect(String p2pUid) {
		TutkCamera camera = mDevicesMap.get(p2pUid);
		camera.connect();
	}

	public static void timeoutReconnect(String p2pUid) {
		TutkCamera camera = mDevicesMap.get(p2pUid);
		camera.connect();
	}

	/**
	 * Collects the pool keys, which are the normalized uids stored by UidMap.put, into a list for
	 * NotificationHelper.
	 */
	public static void clearAllNotification() {
		Iterator<String> iter = mDevicesMap.keySet().iterator();
		List<String> uids = new ArrayList<String>();
		while (iter.hasNext()) {
			uids.add(iter.next());
		}
		mNoticeHelper.clearAllNotification(uids);
	}

	/**
	 * A null or empty uid returns null without a lookup; an unknown uid also yields null.
	 */
	public static TutkCamera getIpCamera(String p2pUid) {
		return TextUtils.isEmpty(p2pUid) ? null : mDevicesMap.get(p2pUid);
	}

	/**
	 * 重新加载设备绑定角色，摄像机设备列表信息
	 * 
	 * @param newUids
	 */
	public void reloadDevices(List<String> newUids) {
		// Diffs the pool against newUids. With the pool holding {A, B} and newUids [B, C], A is
		// disconnected and released, C gets a new camera, and B only has its push flag refreshed.
		synchronized (mDevicesMap) {
			List<String> toRemoved = new ArrayList<String>(mDevicesMap.keySet());
			toRemoved.removeAll(newUids);

			removeDevices(toRemoved);
			newUids.remove(mDevicesMap.keySet());
			// addDevices closes this DbHelper when it finishes.
			addDevices(newUids, new DbHelper(this));
		}
	}

	/**
	 * Acts only on a connected camera that has no abilities yet. Cached JSON from the database is
	 * parsed onto the camera and written back; with no cached JSON, the camera is asked through
	 * getDeviceAbility.
	 */
	private static void reloadDeviceAbility(DbHelper dbHelper, TutkCamera camera) {

		if (camera.isConnected() && null == camera.getCameraAbilities()) {
			String json = dbHelper.getDeviceAbility(camera.p2pId);
			if (TextUtils.isEmpty(json)) {
				camera.getDeviceAbility();
			} else {
				camera.setCameraAbilities(new DeviceAbilityInfoV3(json));
				dbHelper.setDeviceAbility(camera.p2pId, json);
			}
		}
	}

	/**
	 * 调用isConnected方法并赋值给{@link Device#isConnected }
	 * 
	 * @param devices
	 */
	public static void refreshDevices(CopyOnWriteArrayList<Device> devices, DbHelper db, boolean loadAbilities) {
		// Locks the list itself, so other code synchronizing on the same list waits for the
		// refresh and the re-sort.
		synchronized (devices) {
			int count = devices.size();
			for (int i = 0; i < count; i++) {
				Device dev = devices.get(i);
				// Entries with no uid are skipped here but still take part in the sort below.
				if (null == dev || TextUtils.isEmpty(dev.uid)) { // 未初始化
					continue;
				}
				TutkCamera cam = getIpCamera(dev.uid);
				// Copies live connection state from the pooled camera into the Device and sends
				// dev.pushEnable to the camera.
				if (cam != null) { // 刷新本地连接数据
					dev.isConnected = cam.isConnected();
					dev.connState = cam.getConnectionState();
					dev.info = cam.getSessionInfo();
					cam.setPushEnable(dev.pushEnable);
					if (loadAbilities) {
						reloadDeviceAbility(db, cam);
					}
				} else { // 添加到本地连接池
					// With no database, the method returns at the first unpooled device, skipping
					// the remaining devices and the sort.
					if (db == null) {
						return;
					}
					boolean hasPush = db.isPushNoticeEnable(db.getUserLogined(), dev.uid);
					dbg.d("hasPush=" + hasPush);
					// The new camera starts connecting, but this Device's state fields are not
					// filled until a later refresh.
					addDevice(dev, dev.pushEnable, db.getDeviceAbility(dev.uid));
				}
			}
			// 排序
			List temp = Arrays.asList(devices.toArray());
			Collections.sort(temp);
			devices.clear();
			devices.addAll(temp);
		}
	}

	/**
	 * A null dev is ignored; every device is given the same fixed password.
	 */
	private static void addDevice(Device dev, boolean isPushNoticeEnable, String abilitiesJson) {
		if (dev != null) {
			addDevice(dev.uid, "CHANGE_ME_DEVICE_PASSWORD", isPushNoticeEnable, abilitiesJson);
		}
	}

	/**
	 * <ul>
	 * <li>根据新建数组和原有Map对比，新建不存在的就创建对象connect，不改变原有对象
	 * <li>所有设备使用统一密码
	 * </ul>
	 * 
	 * @param newUids
	 */
	public static void addDevices(List<String> newUids, DbHelper db) {
		synchronized (mDevicesMap) {
			// Skips null or empty uids. An unpooled uid gets a new connected camera with its
			// stored push flag and cached abilities; an already pooled uid only has its push flag
			// updated.
			int count = newUids.size();
			String uid = null;
			String password = "CHANGE_ME_DEVICE_PASSWORD";
			for (int i = 0; i < count; i++) {
				try {
					uid = newUids.get(i);
				} catch (Exception e) {
					dbg.e(e);
				}

				if (!TextUtils.isEmpty(uid)) {
					if (!mDevicesMap.containsKey(uid) || mDevicesMap.get(uid) == null) {
						boolean isPushEnabled = db.isPushNoticeEnable(db.getUserLogined(), uid);
						dbg.e("i=" + i, "count=" + count, "create: " + uid);
						addDevice(uid, password, isPushEnabled, db.getDeviceAbility(uid));
					} else {
						TutkCamera camera = mDevicesMap.get(uid);
						boolean isPushEnabled = db.isPushNoticeEnable(db.getUserLogined(), uid);
						camera.setPushEnable(isPushEnabled);
					}
				}
			}
			// Closes the caller's DbHelper, so callers must not use it after this returns.
			db.close();
		}
	}

	private static void addDevice(String uid, String password, boolean isPushNoticeEnable, String abilitiesJson) {
		// Does nothing when StringUtils.hasEmptyArgs reports an empty uid or password.
		if (!StringUtils.hasEmptyArgs(uid, password)) {
			TutkCamera ipc = new TutkCamera(uid, password, isPushNoticeEnable, mMediaEvtCb);
			// set device abilities
			if (abilitiesJson != null) {
				// Cached abilities are attached before connect(), so the camera already holds them
				// when connecting starts.
				ipc.setCameraAbilities(new DeviceAbilityInfoV3(abilitiesJson));
				if (DBG_DEV_ABI) {
					dbg.i("### camera abilities first load from db: " + abilitiesJson);
				}
			}
			ipc.connect();

			mDevicesMap.put(uid, ipc);
		}
	}

	/**
	 * <ul>
	 * 		<li>断开连接，并删除map里的items
	 * 		</ul>
	 * @param oldUids
	 */
	public static void removeDevices(List<String> oldUids) {
		// A null or empty list is a no-op, and uids not in the pool are ignored. Each found camera
		// is removed from the map first, then disconnected, then released.
		if (oldUids != null && !oldUids.isEmpty()) {
			synchronized (mDevicesMap) {
				int count = oldUids.size();
				for (int i = 0; i < count; i++) {
					String uid = oldUids.get(i);
					TutkCamera device = mDevicesMap.remove(uid);
					if (device != null) {
						device.disconnect();
						device.release();
					}
				}
			}
		}
	}

	/**
	 * <ul>
	 * <li>断开连接，删除全部数据
	 * <li>ref {@link #removeDevices(List) removeDevices}
	 * </ul>
	 */
	public static void removeAllDevices() {
		synchronized (mDevicesMap) {
			// removeDevices locks mDevicesMap again, which Java allows because the monitor is
			// reentrant; clear() then empties whatever is left.
			removeDevices(new ArrayList<String>(mDevicesMap.keySet()));
			mDevicesMap.clear();
		}
	}


	/**
	 * set isPushNoticeEnable of all devices,使用以替换{@link #setPushEnable(String, boolean)}
	 * 
	 * @param enable
	 */
	@Deprecated
	public static void setPushNoticeEnable(boolean enable) {
		synchronized (mDevicesMap) {
			// Sets the global flag first and then each camera; an exception on one camera is
			// logged and the loop continues with the next.
			AppImpl.isPushEnabled = enable;
			Iterator<TutkCamera> it = mDevicesMap.values().iterator();
			while (it.hasNext()) {
				TutkCamera device = it.next();

				try {
					device.setPushEnable(enable);
				} catch (Exception e) {
					dbg.e(e);
				}
			}
		}
	}

	public static void setPushEnable(String p2pid, boolean enable) {
		synchronized (mDevicesMap) {
			// Expects a pooled uid, because get returns null for unknown or empty uids.
			TutkCamera camera = mDevicesMap.get(p2pid);
			camera.setPushEnable(enable);
		}
	}

	private static final class AppOnMediaCallback implements OnMediaEventCallback {
		/**
		 * A weak reference, so the callback does not keep the app alive; once the app is
		 * collected, every event is dropped.
		 */
		private final WeakReference<AppLocal> mWeakApp;

		private AppOnMediaCallback(AppLocal app) {
			mWeakApp = new WeakReference<AppLocal>(app);
		}

		@Override
		public void onP2PMediaEvent(String uid, int eventType, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp resp, Object... args) {
			AppLocal app = mWeakApp.get();
			if (app != null) {
				switch (eventType) {
				// 连接状态变化
				case -32769:
				// Forwarded as MSG_STATE_CHANGED. 32769 is handled further down because it also
				// records a timestamp and requests abilities.
				case 32770:
				case 32771:
				case 32772:
				case 32773:
				case 32774:
				case 32775:
					handleAppP2PStatusChanged(uid, eventType, app);
					break;
				// 获取设备能力1
				case 970:
					// Looks the camera up by the uid inside the response but saves under the
					// callback's uid. Abilities already on the camera win; otherwise the saved
					// JSON is built from the response without attaching it to the camera.
					AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp abilityResp = (AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityResp) resp;
					DbHelper db = new DbHelper(app);
					DeviceAbilityInfoV3 abiInfo = mDevicesMap.get(abilityResp.uid).getCameraAbilities();
					if (abiInfo != null) {
						db.setDeviceAbility(uid, abiInfo.getJsonString());
					} else {
						db.setDeviceAbility(uid, new DeviceAbilityInfo(abilityResp).getJsonString());
					}
					db.close();
					if (DBG_DEV_ABI) {
						dbg.i("### 设备能力集1: " + abiInfo);
					}
					break;
				// 获取设备能力2
				case 1285:
					// Abilities already on the camera are saved again unchanged; otherwise the
					// newly parsed response is attached to the camera and saved. Case 1287 below
					// follows the same rule.
					AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV2 abilityResp2 = (AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV2) resp;
					DeviceAbilityInfoV3 info = new DeviceAbilityInfoV3(abilityResp2);
					DbHelper db1 = new DbHelper(app);
					if (mDevicesMap.get(abilityResp2.uid).getCameraAbilities() != null) {
						db1.setDeviceAbility(uid, mDevicesMap.get(abilityResp2.uid).getCameraAbilities().getJsonString());
					} else {
						mDevicesMap.get(abilityResp2.uid).setCameraAbilities(info);
						db1.setDeviceAbility(uid, info.getJsonString());
					}
					db1.close();
					if (DBG_DEV_ABI) {
						dbg.i("### 设备能力集2: IOTYPE_USER_IPCAM_GET_DEVICE_ABILITY1_RESP");
					}
					break;
				// 获取设备能力3
				case 1287:
					AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV3 abilityResp3 = (AVIOCTRLDEFs.SMsgAVIoctrlGetDeviceAbilityRespV3) resp;

					DeviceAbilityInfoV3 info3 = new DeviceAbilityInfoV3(abilityResp3);
					DbHelper db3 = new DbHelper(app);
					if (mDevicesMap.get(abilityResp3.uid).getCameraAbilities() != null) {
						db3.setDeviceAbility(uid, mDevicesMap.get(abilityResp3.uid).getCameraAbilities().getJsonString());
					} else {
						mDevicesMap.get(abilityResp3.uid).setCameraAbilities(info3);
						db3.setDeviceAbility(uid, info3.getJsonString());
					}
					db3.close();
					if (DBG_DEV_ABI) {
						dbg.i("### 设备能力集3: IOTYPE_USER_IPCAM_GET_DEVICE_ABILITY2_RESP");
					}
					break;
				case 32769:
					// Recorded before the null check; UidMap.put does not store a key whose
					// normalized form is empty.
					mConnectedTime.put(uid, System.currentTimeMillis());
					if (uid != null) {
						TutkCamera ipc = mDevicesMap.get(uid);
						if (ipc != null) {
							ipc.getDeviceAbility();
						}
					}
					handleAppP2PStatusChanged(uid, eventType, app);
					break;
				// 报警推送
				case 964:
					if (resp != null) {
						AVIOCTRLDEFs.SMsgAVIoctrlSendAndriodAlarmMsg alarmMsg = (AVIOCTRLDEFs.SMsgAVIoctrlSendAndriodAlarmMsg) resp;
						dbg.d("dana 警报推送: " + uid + eventType + alarmMsg.alarmType);
						// Copies the uid into the message because handleAppMessage reads the uid
						// only from alarmMsg.
						alarmMsg.uid = uid;
						// Hands the alarm to the main-looper handler, so database and notification
						// work runs there.
						Message msg = Message.obtain();
						msg.what = MSG_SHOW_PUSH_NOTIFICATION;
						msg.obj = alarmMsg;
						app.sendAppMessage(msg);
					}
					break;
				default:
					break;
				}
			}
		}

		private void handleAppP2PStatusChanged(String uid, int eventType, AppLocal app) {

			// Every event posts MSG_STATE_CHANGED; only -32769 and 32769 are also logged with
			// their state text from DeviceItemView.getStateRes.
			if (eventType == -32769 || eventType == 32769) {
				dbg.i(uid, eventType, app.getString(DeviceItemView.getStateRes(eventType)));
			}
			Message msg = Message.obtain();
			msg.what = MSG_STATE_CHANGED;
			msg.arg1 = eventType;
			msg.obj = uid;
			app.sendAppMessage(msg);
		}

		@Override
		public void onNewVideoFrame(String uid, AVFrame pAVFrame) {
		}

		@Override
		public void onNewAudioFrame(String uid, AVFrame pAVFrame) {
		}

	}

	private void sendAppMessage(Message msg) {
		if (mHandler != null) {
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs on the main looper, called through AppHandler.
	 */
	private void handleAppMessage(Message msg) {
		switch (msg.what) {
		case MSG_SHOW_PUSH_NOTIFICATION:
			// With a user manager and outside single mode, alarms are dropped while logged out;
			// every path also needs mLoginedUser to be set.
			if (getResources().getBoolean(R.bool.hasUserManager) && !isCyuLifeSingle()) {
				if (!isLogined) {
					return;
				}
			}
			// 如果没有登陆，只在登陆界面处理
			if (mLoginedUser == null) {
				return;
			}
			DbHelper dbHelper = new DbHelper(this);
			AVIOCTRLDEFs.SMsgAVIoctrlSendAndriodAlarmMsg alarmMsg = (AVIOCTRLDEFs.SMsgAVIoctrlSendAndriodAlarmMsg) msg.obj;

			String uid = alarmMsg.uid;
			int type = alarmMsg.alarmType;
			String name = dbHelper.getDeviceName(uid);
			String message = dbHelper.parsePushMessage(type, uid, name);
			long id = dbHelper.savePushMessage(mLoginedUser, uid, name, alarmMsg.picUrl, type);
			// The notification and the alarm listener follow only a non-negative id from
			// savePushMessage.
			if (id >= 0) {
				mNoticeHelper.showPushNotification(mLoginedUser, uid, id, message, alarmMsg.picUrl);
				if (alarmListener != null) {
					alarmListener.onAlarmListener();
				}
			}
			dbHelper.close();
			break;
		case MSG_STATE_CHANGED:
			// Receivers get the uid and event type here, but reconnect sends the same action with
			// no extras, so receivers must handle both forms.
			Intent intent = new Intent("action_online_offline");
			intent.putExtra("extra_p2p_uid", (String) msg.obj);
			intent.putExtra("extra_event_type", msg.arg1);
			sendBroadcast(intent);
			break;
		case MSG_RECONNECT_TIME:
			// Maps the camera's mode to toast text: 0 shows P2P, 1 RLY, 2 LAN, and any other
			// value, such as 5, falls to the default text. The uid in msg.obj must be pooled.
			int mode = getIpCamera(msg.obj.toString()).getConnectionMode();
			String mess;
			switch (mode) {
			case 0:
				mess = "P2P";
				break;
			case 1:
				mess = "RLY";
				break;
			case 2:
				mess = "LAN";
				break;
			default:
				mess = "discannect";
				break;
			}

			Toast.makeText(getBaseContext(), mess, Toast.LENGTH_SHORT).show();
			break;
		case MSG_DISCONNECT:
			Toast.makeText(getBaseContext(), getString(R.string.invalid_network), Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Delivers on the main looper and holds the app weakly; messages arriving after the app is
	 * collected are ignored.
	 */
	private static class AppHandler extends Handler {
		WeakReference<AppLocal> mWeakApp;

		public AppHandler(AppLocal app) {
			super(Looper.getMainLooper());
			this.mWeakApp = new WeakReference<AppLocal>(app);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mWeakApp == null || mWeakApp.get() == null) {
				return;
			}
			mWeakApp.get().handleAppMessage(msg);
		}
	}

	/**
	 * Normalizes each key through StringUtils.genTutkUid on get, put, remove and containsKey, so
	 * two strings with the same normalized form share one entry. A key whose normalized form is
	 * empty is never stored, and non-String keys read back as null or false. The inherited keySet,
	 * values and entrySet expose the normalized keys.
	 */
	private static class UidMap<V> extends HashMap<String, V> {

		@Override
		public V put(String key, V value) {
			String regKey = StringUtils.genTutkUid(key);
			return TextUtils.isEmpty(regKey) ? null : super.put(regKey, value);
		}

		@Override
		public V remove(Object key) {
			V v = null;
			if (key != null && key instanceof String) {
				String regKey = StringUtils.genTutkUid((String) key);
				if (!TextUtils.isEmpty(regKey)) {
					v = super.remove(regKey);
				}
			}
			return v;
		}

		@Override
		public V get(Object key) {
			V v = null;
			if (key != null && key instanceof String) {
				String regKey = StringUtils.genTutkUid((String) key);
				if (!TextUtils.isEmpty(regKey)) {
					v = super.get(regKey);
				}
			}
			return v;
		}

		@Override
		public boolean containsKey(Object key) {
			boolean contains = false;
			if (key != null && key instanceof String) {
				String regKey = StringUtils.genTutkUid((String) key);
				if (!TextUtils.isEmpty(regKey)) {
					contains = super.containsKey(regKey);
				}
			}
			return contains;
		}
	}

	public static String getWorkingDir(String subDir) {
		return AppImpl.getWorkingDir(subDir);
	}

	// 网络连接状态改变
	@Override
	public void doIPCReconnect(int type) {

		// The first callback only clears the flag; each later callback disconnects the whole pool
		// and then reconnects it.
		if (firstReceiver) {
			firstReceiver = false;
		} else {
			reconnect(false);
			reconnect(true);
			dbg.i("network change -> reConnect tutk over");
		}

	}

	@Override
	public void doIPCDisconnect() {
		// Only disconnects; nothing reconnects until a later doIPCReconnect. The toast is posted
		// through the main-looper handler.
		reconnect(false);
		mHandler.sendEmptyMessage(MSG_DISCONNECT);
		dbg.i("network change -> Disconnect tutk over");

	}

	/**
	 * false disconnects every pooled camera and true connects each one. Either way,
	 * action_online_offline is then broadcast with no extras.
	 */
	private void reconnect(boolean needConnected) {
		Set<Map.Entry<String, TutkCamera>> set = mDevicesMap.entrySet();
		Iterator<Map.Entry<String, TutkCamera>> iterator = set.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, TutkCamera> entry = iterator.next();
			if (!needConnected) {
				entry.getValue().disconnect();

			} else {
				entry.getValue().connect();

			}
		}
		Intent intent = new Intent("action_online_offline");
		sendBroadcast(intent);
	}

	public static interface OnAlarmListener {
		void onAlarmListener();
	}

	public void setOnAlarmListener(OnAlarmListener alarmListener) {
		this.alarmListener = alarmListener;
	}

	public void removeAlarmListener() {
		this.alarmListener = null;
	}

	public static boolean isCyuLifeSingle() {
		return isCyuLifeSingle;
	}

	public static void setCyuLifeSingle(boolean isCyuLifeSingle) {
		// Works as a latch: once true, later calls cannot set it back to false.
		if (!AppLocal.isCyuLifeSingle) {
			AppLocal.isCyuLifeSingle = isCyuLifeSingle;
		}
	}

	/**
	 * 重新添加所有设备信息
	 * 
	 * @param newDevices 新的设备列表,不能为null
	 */
	public static void reloadDeviceInfos(List<Device> newDevices) {
		synchronized (mDeviceInfoMap) {
			// A null list leaves the current entries untouched. Otherwise the map is rebuilt from
			// scratch, skipping null entries and empty uids.
			if (newDevices != null) {
				mDeviceInfoMap.clear();
				int count = newDevices.size();
				Device dev = null;
				for (int i = 0; i < count; i++) {
					try {
						dev = newDevices.get(i);
					} catch (Exception e) {
						dbg.e(e);
					}
					if (dev != null && !TextUtils.isEmpty(dev.uid)) {
						addDeviceInfo(dev);
					}
				}
			}
		}
	}

	/**
	 * Takes no lock of its own; its caller, reloadDeviceInfos, already holds the mDeviceInfoMap
	 * monitor.
	 */
	private final static void addDeviceInfo(Device dev) {
		if (dev != null && !TextUtils.isEmpty(dev.uid)) {
			mDeviceInfoMap.put(dev.uid, dev);
		}
	}

	public static Device getDeviceInfo(String uid) {
		synchronized (mDeviceInfoMap) {
			return TextUtils.isEmpty(uid) ? null : mDeviceInfoMap.get(uid);
		}
	}

	public static boolean isDeviceFromShared(String uid) {
		synchronized (mDeviceInfoMap) {
			// An empty uid or an unknown device counts as shared; false comes only from a stored
			// Device whose isOwner() is true.
			if (!TextUtils.isEmpty(uid)) {
				Device device = mDeviceInfoMap.get(uid);
				return device == null || !device.isOwner();
			}
			return true;
		}
	}

	public static void updateDeviceName(String uid, String devName) {
		synchronized (mDeviceInfoMap) {
			// Renames the cached Device in place, so every holder of that object sees the new
			// name; empty arguments or an unknown uid leave everything unchanged.
			if (!StringUtils.hasEmptyArgs(uid, devName)) {
				Device device = mDeviceInfoMap.get(uid);
				if (device != null) {
					device.setName(devName);
				}
			}
		}
	}

	public static void removeDeviceInfos(List<String> oldUids) {
		// A null or empty list is a no-op, and uids with no stored record are ignored.
		if (oldUids != null && !oldUids.isEmpty()) {
			synchronized (mDeviceInfoMap) {
				int count = oldUids.size();
				for (int i = 0; i < count; i++) {
					String uid = oldUids.get(i);
					Device device = mDeviceInfoMap.remove(uid);
				}
			}
		}
	}

	public static void removeAllDeviceInfos() {
		synchronized (mDeviceInfoMap) {
			mDeviceInfoMap.clear();
		}
	}
}
