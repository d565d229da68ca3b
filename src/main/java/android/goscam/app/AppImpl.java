/*
 * Process-wide setup for the app. A static block loads the native libraries when the class is
 * first used. init records the app name, prepares a working directory on external storage,
 * initializes the native modules and optionally hooks a callback to connectivity broadcasts. All
 * state is static, so init must come before getWorkingDir or checkPath, which build paths from
 * workingPath. NetworkReceiver reads the stored callback each time a broadcast arrives, so
 * replacing it takes effect on the next event.
 */
package android.goscam.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.goscam.dbg.dbg;
import android.goscam.media.AACDecoder;
import android.goscam.media.AACEncoder;
import android.goscam.media.DSP;
import android.goscam.media.H264Decoder;
import android.goscam.net.LanScan;
import android.goscam.qrcode.QRCodec;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.tutk.IOTC.IOTCAPIs;

import java.io.File;
import java.io.IOException;

public class AppImpl {
	private static final boolean LOAD_TUTK_DBG_LIBS = false;
	public static boolean isPushEnabled = false;

	static {
		final String[] ZALDEFEN_LIBS = {
				"IOTCAPIs",
				"AVAPIs",
				"zaldefen-dsp",
				"zaldefen-oaacd",
				"zaldefen-oaace",
				"zaldefen-lanscan",
				"zaldefen-qrc",
				"zaldefen-ulife",
				"iotsmart"
		};
		// Libraries load in the listed order. A failed load is only logged, so class
		// initialization continues and the error surfaces later, when that library's native
		// methods are called.
		for (int i = 0, ii = ZALDEFEN_LIBS.length; i < ii; i++) {
			if (ZALDEFEN_LIBS[i] == null || ZALDEFEN_LIBS[i].length() == 0) {
				continue;
			}
			try {
				System.loadLibrary(ZALDEFEN_LIBS[i]);
				dbg.i("Native library: " + ZALDEFEN_LIBS[i] + " loaded.");
			} catch (UnsatisfiedLinkError e) {
				dbg.e(ZALDEFEN_LIBS[i], e);
			}
		}
	}

	/**
	 * Application working path<br>
	 * set in initCachedPath()
	 */
	public static String workingPath;

	/**
	 * get current AppName.
	 *
	 * @return application name
	 */
	public static String getAppName() {
		return mAppName;
	}

	/**
	 * application name<br>
	 * set in init()<br>
	 */
	private static String mAppName;

	/**
	 * initialize Application and Native parameters.
	 *
	 * @param app     application instance
	 * @param appName application name
	 */
	public static void init(Application app, String appName) {
		init(app, appName, null);
	}

	public static void init(Application app, String appName, OnIPCConnectedChangeCallback cb) {
		// Must precede initCachedPath, which builds the directory name from getAppName().
		mAppName = appName;

		initCachedPath();

		IOTCAPIs.init();
		LanScan.checkValidApp(app);
		DSP.checkValidApp(app);
		AACEncoder.checkValidApp(app);
		AACDecoder.checkValidApp(app);
		H264Decoder.checkValidApp(app);
		QRCodec.checkValidApp(app);

		setOnIPCReconnectCallback(app, cb);
	}

	private static OnIPCConnectedChangeCallback mOnIPCReconnectCallback;

	/**
	 * The old receiver is removed whenever a callback was set, and a new one is registered only
	 * for a non-null cb, so passing null detaches from connectivity broadcasts.
	 */
	public static void setOnIPCReconnectCallback(Application app, OnIPCConnectedChangeCallback cb) {
		if (mOnIPCReconnectCallback != null) unregister(app);
		if (cb != null) register(app);
		mOnIPCReconnectCallback = cb;
	}

	private static NetworkReceiver mNetWorkReceiver;

	private static void register(Application app) {
		mNetWorkReceiver = new NetworkReceiver();
		final IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		app.registerReceiver(mNetWorkReceiver, iFilter);
	}

	private static void unregister(Application app) {
		if (mNetWorkReceiver != null) app.unregisterReceiver(mNetWorkReceiver);
	}

	/**
	 * cached file path(Environment.getExternalStorageDirectory()/mAppName/).
	 */
	private static void initCachedPath() {
		// With app name "Cam" and storage at /storage/emulated/0 this gives
		// /storage/emulated/0/Cam/, and the path always ends with a separator. "/sdcard" is used
		// only when workingPath is still null after the mounted check.
		String appFiles = File.separator + getAppName() + File.separator;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			workingPath = Environment.getExternalStorageDirectory().getAbsolutePath() + appFiles;
			dbg.i("working path=" + workingPath);
		}
		if (workingPath == null) {
			workingPath = "/sdcard" + appFiles;
		}
		File workingDir = new File(workingPath);
		if (!workingDir.exists()) {
			workingDir.mkdirs();
		}
	}

	/**
	 * folderName == null returns the cached path, otherwise the cached path + folderName.
	 */
	public static String getWorkingDir(String folderName) {
		String rtn;
		// For "snap" this creates <workingPath>/snap if needed and returns it with a trailing
		// separator. The mkdirs result is not checked.
		if (folderName == null) {
			rtn = workingPath;
		} else {
			File fdir = new File(workingPath, folderName);
			if (!fdir.exists()) {
				fdir.mkdirs();
			}
			rtn = fdir.getAbsolutePath().endsWith(File.separator) ? fdir.getAbsolutePath()
					: fdir.getAbsolutePath() + File.separator;
		}
		return rtn;
	}

	/**
	 * check and create files or folders.
	 *
	 * @param folderName folder name
	 * @param fileName   file name
	 * @return true if the file or its parent folder exists or was created
	 */
	public static boolean checkPath(String folderName, String fileName) {
		boolean rtn = false;
		File fdir;
		String pathDir = getWorkingDir(folderName);
		if (fileName != null) {
			File fileToCheck = new File(pathDir, fileName);
			if (fileToCheck.exists() && fileToCheck.isFile()) {
				rtn = true;
			} else {
				// parent folder of fileName
				String temp = fileName.substring(0,
						Math.max(0, fileName.lastIndexOf(File.separator)));
				// For fileName "a/b.jpg" the folder is "a". With no separator, lastIndexOf gives
				// -1, which is clamped to 0, so the folder is pathDir itself. A plain file
				// occupying the folder path is deleted before mkdirs, and the file itself is never
				// created here.
				fdir = new File(pathDir, temp);
				if (fdir.exists() && fdir.isDirectory()) {
					rtn = true;
				} else {
					if (fdir.exists() && fdir.isFile()) {
						fdir.delete();
					}
					rtn = fdir.mkdirs();
				}
			}
		}
		return rtn;
	}

	/**
	 * check and create files or folders.
	 *
	 * @param filePath full file/folder paths
	 * @return true if a new file was created
	 */
	public static boolean checkPath(String filePath) {
		// filePath must contain a separator, since lastIndexOf returning -1 makes substring throw.
		// Returns false when the file already exists or creation fails.
		boolean rtn = false;
		if (filePath != null) {
			String temp = filePath.substring(0,
					filePath.lastIndexOf(File.separator));
			File tempFile = new File(temp);
			if (tempFile.exists()) {
				if (!tempFile.isDirectory()) {
					tempFile.delete();
					tempFile.mkdirs();
				}
			} else {
				tempFile.mkdirs();
			}
			tempFile = new File(filePath);
			try {
				rtn = tempFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return rtn;
	}

	public static class NetworkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing ConnectivityManager, no active network or a network that is not connected
			// all lead to doIPCDisconnect. Only a connected network calls doIPCReconnect, with its
			// ConnectivityManager type.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connMgr == null ? null : connMgr.getActiveNetworkInfo();
				if (mOnIPCReconnectCallback != null) {
					if (info == null) {
						mOnIPCReconnectCallback.doIPCDisconnect();
						dbg.i("NetworkInfo: null");
					} else {
						if (info.isConnected()) {
							mOnIPCReconnectCallback.doIPCReconnect(info.getType());
						} else {
							mOnIPCReconnectCallback.doIPCDisconnect();
						}
						dbg.i("NetworkInfo: isConnected", info.isConnected());
					}
				}
			}
		}
	}
}
