/*
 * Stand-in for the vendor LAN search library (a native library that finds cameras on the phone's
 * network). While started, it reports every camera stand-in (com.tutk.IOTC.StubCamera) that is on
 * the LAN to all callbacks, round after round, on a main-looper Handler.
 */
package android.goscam.net;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tutk.IOTC.StubCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LanScan {
	/** The time between two search rounds. */
	static final long ROUND_MS = 1000;

	private static final List<LanScanCallback> sCallbacks = new CopyOnWriteArrayList<>();
	private static LanScan sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRunning;
	private long mBegin;

	private final Runnable mRound = new Runnable() {
		@Override
		public void run() {
			for (StubCamera camera : StubCamera.all()) {
				if (!camera.onLan)
					continue;
				for (LanScanCallback cb : sCallbacks) {
					if (!mRunning)
						return;
					cb.onLanScanCallback(camera.uid, camera.name, SystemClock.uptimeMillis() - mBegin);
				}
			}
			if (mRunning)
				mHandler.postDelayed(this, ROUND_MS);
		}
	};

	public static void addCallback(LanScanCallback cb) {
		if (cb != null && !sCallbacks.contains(cb))
			sCallbacks.add(cb);
	}

	public static void removeCallback(LanScanCallback cb) {
		sCallbacks.remove(cb);
	}

	public static synchronized LanScan getInstance() {
		if (sInstance == null)
			sInstance = new LanScan();
		return sInstance;
	}

	/** Nothing to check in the stand-in. */
	public static void checkValidApp(Application app) {
	}

	public void start() {
		if (mRunning)
			return;
		mRunning = true;
		mBegin = SystemClock.uptimeMillis();
		mHandler.postDelayed(mRound, ROUND_MS);
	}

	public void stop() {
		mRunning = false;
		mHandler.removeCallbacks(mRound);
	}

	/** Stops the search; the next getInstance() makes a new one. */
	public void release() {
		stop();
		synchronized (LanScan.class) {
			if (sInstance == this)
				sInstance = null;
		}
	}
}
