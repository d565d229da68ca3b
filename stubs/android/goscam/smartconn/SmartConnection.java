/*
 * Stand-in for the vendor smart-config library (a native library that sends the phone's Wi-Fi
 * settings to a camera waiting to join a network). Here it hands them to the camera stand-in
 * (com.tutk.IOTC.StubCamera) with the UID to match, which then is on the LAN; with no such camera
 * the run times out. Callbacks run on a main-looper Handler.
 */
package android.goscam.smartconn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tutk.IOTC.StubCamera;

import java.util.HashMap;
import java.util.Map;

public class SmartConnection {

	public interface SmartConnectionCallback {
		void onSmartConnnectionMatched(String uid, boolean matched, long costMs);

		void onSmartConnnectionTimeout(String uid);
	}

	/** The time a camera takes to receive the settings and answer. */
	static final long MATCH_DELAY_MS = 1000;

	private static final Map<Integer, SmartConnection> sModules = new HashMap<>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private SmartConfig mConfig;

	/** The connection of a smart-config module (one per module number). */
	public static synchronized SmartConnection select(int module) {
		SmartConnection conn = sModules.get(module);
		if (conn == null) {
			conn = new SmartConnection();
			sModules.put(module, conn);
		}
		return conn;
	}

	/** The config last given, or null. */
	public SmartConfig getConfig() {
		return mConfig;
	}

	public void config(SmartConfig config) {
		mConfig = config;
	}

	/** Sends the configured settings until the camera matchUid answers or the time runs out. */
	public void start(Context context, final String matchUid, int timeoutSeconds, final SmartConnectionCallback cb) {
		stop();
		final long begin = SystemClock.uptimeMillis();
		final SmartConfig config = mConfig;
		final StubCamera camera = matchUid == null ? null : StubCamera.get(matchUid);
		if (camera != null && config != null && config.sentSsid != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					camera.wifiSsid = config.sentSsid;
					camera.wifiPassword = config.sentPwd;
					camera.onLan = true;
					cb.onSmartConnnectionMatched(matchUid, true, SystemClock.uptimeMillis() - begin);
				}
			}, MATCH_DELAY_MS);
		} else {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					cb.onSmartConnnectionTimeout(matchUid);
				}
			}, timeoutSeconds * 1000L);
		}
	}

	public void stop() {
		mHandler.removeCallbacksAndMessages(null);
	}

	public void release() {
		stop();
		mConfig = null;
	}
}
