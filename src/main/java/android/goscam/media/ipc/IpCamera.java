/*
 * Base class for one peer-to-peer camera connection: it keeps the device id, credentials,
 * connection state and two listener lists, and leaves every device command and transport detail to
 * subclasses. Subclasses push received video and audio frames and command replies through the
 * dispatch methods, which run every registered media callback, and report state changes through
 * notifyStatusChanged. Local recording goes from startGMBRecording, which opens a media box, to
 * checkGMBRecording, which arms writing at the first key frame, then writeGMBFrame and
 * stopGMBRecording. Thumbnails load off the main thread from the working directory and reach the
 * caller through the registered image callback.
 */
package android.goscam.media.ipc;

import android.goscam.app.AppImpl;
import android.goscam.dbg.dbg;
import android.goscam.media.AACRecorderCallback;
import android.goscam.media.OnMediaEventCallback;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IpCamera implements AACRecorderCallback {

	/**
	 * Values for p2pState.
	 */
	public final static int STATUS_OFFLINE = 0x00;
	public final static int STATUS_ONLINE = 0x01;
	public final static int STATUS_CONNECTING = 0x02;
	protected int videoFrameRate;
	protected int videoBitRate;
	public String p2pId;
	public String p2pUser;
	public String p2pPasswd;
	/**
	 * Starts enabled; subclasses decide how setPushEnable uses it.
	 */
	public AtomicBoolean mPushEnable = new AtomicBoolean(true);
	protected boolean supported;
	protected LinkedList<P2PStatusListener> mStatusLtnList;
	public int p2pState = STATUS_OFFLINE;
	protected LinkedList<OnMediaEventCallback> mCallbackList;

	private ImageCallback mImgCallback;
	private Map<String, Object> mDataSource;
	private SoftReference<Bitmap> snapBitmap = null;
	private long mThumbLastModified = -1L;
	/**
	 * Stays false after a box is opened until a video key frame arrives, and is reset on stop.
	 */
	private AtomicBoolean mGMBRecording = new AtomicBoolean(false);

	/**
	 * Non-null exactly from a successful startGMBRecording until stopGMBRecording.
	 */
	private GosMediaBox mMediaBox;

	protected int audioGainMode = 1;

	private long curTime;

	/**
	 * The initial callback goes through addEventCallback, so a null callback is simply not
	 * registered.
	 */
	public IpCamera(String uid, OnMediaEventCallback callback) {
		this.p2pId = uid;
		mStatusLtnList = new LinkedList<P2PStatusListener>();
		mCallbackList = new LinkedList<OnMediaEventCallback>();
		addEventCallback(callback);
	}

	/**
	 * Succeeds only when both path parts are non-empty, the subclass reports non-zero width,
	 * height and frame rate, and no box is already open. Any existing file with the same name is
	 * deleted first. A failed createNewFile is only logged and the box is still created. Frames
	 * are not written until checkGMBRecording sees a key frame.
	 */
	public boolean startGMBRecording(String dirName, String filename) {
		boolean result = false;
		int width = getVideoWidth();
		int height = getVideoHeight();
		int fps = getVideoFrameRate();
		dbg.i("startGMBRecording-> width=" + width, "height=" + height, "fps=" + fps, "path=" + dirName + filename);
		if (!TextUtils.isEmpty(dirName) && !TextUtils.isEmpty(filename) && width != 0 && height != 0 && fps != 0
				&& null == mMediaBox) {
			File dir = new File(dirName);
			if (!dir.exists())
				dir.mkdirs();
			File file = new File(dirName + File.separator + filename);
			if (file.exists())
				file.delete();
			try {

				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mMediaBox = new GosMediaBox(file.getAbsolutePath(), width, height, fps);
			result = true;
			dbg.i("startGMBRecording-> true");
		}
		return result;
	}

	/**
	 * 手动停止视频录制
	 */
	public synchronized boolean stopGMBRecording() {
		boolean result = false;
		if (null != mMediaBox) {
			mMediaBox.close();
			// Resetting the flag makes a later recording wait for a new key frame again.
			mGMBRecording.compareAndSet(true, false);
			mMediaBox = null;
			result = true;
			dbg.i("stopGMBRecording->  ");
		}
		return result;
	}

	/**
	 * Called per frame: the first key frame after a box is opened switches recording on, so the
	 * written stream begins at a key frame; earlier frames get false and should be skipped.
	 */
	public boolean checkGMBRecording(boolean isVideoKeyFrame) {
		if (!mGMBRecording.get() && isVideoKeyFrame && null != mMediaBox) {
			mGMBRecording.compareAndSet(false, true);
		}
		return mGMBRecording.get();
	}

	public boolean isGMBRecording() {
		return mGMBRecording.get();
	}

	/**
	 * Synchronized like stopGMBRecording, so a frame is never written while the box is being
	 * closed. Returns false, writing nothing, while no box is open or no key frame has been seen
	 * yet.
	 */
	public synchronized boolean writeGMBFrame(byte[] data, int flag, byte[] spspps, int frameIndex) {

		boolean result = false;
		if (null != mMediaBox && mGMBRecording.get()) {
			mMediaBox.writeMediaFrame(data, flag, spspps, frameIndex);
			result = true;
		}
		return result;
	}

	public void setAudioGainMode(int mode) {
		this.audioGainMode = mode;
	}

	/**
	 * Null callbacks and callbacks already present are ignored; after release the list is null and
	 * this does nothing.
	 */
	public void addEventCallback(OnMediaEventCallback callback) {
		if (null != mCallbackList)
			synchronized (mCallbackList) {
				if (null != callback && !mCallbackList.contains(callback))
					mCallbackList.add(callback);
			}
	}

	public void removeEventCallback(OnMediaEventCallback callback) {
		if (null != mCallbackList)
			synchronized (mCallbackList) {
				mCallbackList.remove(callback);
			}
	}

	/**
	 * Takes the field into a local first so the null check and the loop use the same list even if
	 * release clears the field. Callbacks run while the list lock is held, so a callback must not
	 * add or remove callbacks on the same thread during the loop.
	 */
	protected void dispatchVideoFrame(String deviceId, AVFrame frame) {
		List<OnMediaEventCallback> callbacks = mCallbackList;
		if (null != callbacks && !callbacks.isEmpty()) {
			synchronized (callbacks) {
				for (OnMediaEventCallback cb : callbacks)
					cb.onNewVideoFrame(deviceId, frame);
			}
		}
	}

	protected void dispatchAudioFrame(String deviceId, AVFrame frame) {
		List<OnMediaEventCallback> callbacks = mCallbackList;
		if (null != callbacks && !callbacks.isEmpty()) {
			synchronized (callbacks) {
				for (OnMediaEventCallback cb : callbacks)
					cb.onNewAudioFrame(deviceId, frame);
			}
		}
	}

	/**
	 * The extra objects are passed to each callback as one array.
	 */
	protected void dispatchEvent(String deviceId, int cmd, AVIOCTRLDEFs.SMsgAVIoctrlBaseResp ret, Object... objs) {
		List<OnMediaEventCallback> callbacks = mCallbackList;
		if (null != callbacks && !callbacks.isEmpty()) {
			synchronized (callbacks) {
				for (OnMediaEventCallback cb : callbacks)
					cb.onP2PMediaEvent(deviceId, cmd, ret, objs);
			}
		}
	}

	public String getSimpleInfo() {
		return "p2p-info: id=" + p2pId + ", state=" + p2pState + ", vendor=" + getP2PVendor() + ", version="
				+ getP2PVersion();
	}

	/**
	 * Clears and drops both listener lists. Afterwards the event-callback methods and dispatches
	 * do nothing, but the status-listener methods need the list they lock on.
	 */
	public void release() {
		synchronized (mCallbackList) {
			mCallbackList.clear();
		}
		synchronized (this) {
			mCallbackList = null;
			mStatusLtnList.clear();
			mStatusLtnList = null;
		}
	}

	public static String getStringNotNull(final String s) {
		return s == null ? "" : s;
	}

	/**
	 * Listeners run on the caller's thread under the list lock and receive this camera as the
	 * source.
	 */
	protected void notifyStatusChanged(int status) {
		synchronized (mStatusLtnList) {
			for (P2PStatusListener cb : mStatusLtnList) {
				cb.onP2PStatusChanged(this, status);
			}
		}
	}

	public void addP2PStatusListener(P2PStatusListener cb) {
		synchronized (mStatusLtnList) {
			if (null != cb && !mStatusLtnList.contains(cb)) {
				mStatusLtnList.add(cb);
			}
		}
	}

	public void removeP2PStatusListener(P2PStatusListener cb) {
		synchronized (mStatusLtnList) {
			mStatusLtnList.remove(cb);
		}
	}

	/**
	 * Stores the credentials first, because the no-argument connect implemented by the subclass
	 * reads them from these fields.
	 */
	public void connect(String user, String password) {
		this.p2pUser = user;
		this.p2pPasswd = password;
		connect();
	}

	private DeviceAbilityInfoV3 mAbilityInfo;
	/**
	 * The HD size comes from resolution flag 0 and the SD size from flag 1.
	 */
	protected int mVideoWidthHD, mVideoHeightHD, mVideoWidthSD, mVideoHeightSD;

	/**
	 * Each flag packs width in the high 16 bits and height in the low 16; for example 0x050002D0
	 * gives 1280 by 720. A null info clears the stored abilities but leaves the previous sizes.
	 */
	public void setCameraAbilities(DeviceAbilityInfoV3 info) {
		this.mAbilityInfo = info;
		if (null != info) {
			int resolution_flag = info.getUn_resolution_0_flag();
			int resolution_sub_flag = info.getUn_resolution_1_flag();
			mVideoWidthHD = (resolution_flag >> 16) & 0xffff;
			mVideoHeightHD = (resolution_flag >> 0) & 0xffff;
			mVideoWidthSD = (resolution_sub_flag >> 16) & 0xffff;
			mVideoHeightSD = (resolution_sub_flag >> 0) & 0xffff;
			dbg.i("### setCameraAbilities: " + info, p2pId);
		}
	}

	public DeviceAbilityInfoV3 getCameraAbilities() {
		return mAbilityInfo;
	}

	/**
	 * Must be set before getThumbAsync runs, since the loader calls the image callback without a
	 * null check.
	 */
	public void setThumbLoaderCallback(ImageCallback callback, Map<String, Object> dataSource) {
		this.mImgCallback = callback;
		this.mDataSource = dataSource;
	}

	/**
	 * Each call starts a new task; results arrive on the main thread through the image callback.
	 */
	protected void getThumbAsync() {
		new AsyncImageLoader<IpCamera>(this).execute();
	}

	public void snapshot() {
		snapshot(1, 0);
	}

	public void startSdcardRecording(int recordSecond) {
		startSdcardRecording(recordSecond, 1, 0);
	}

	protected abstract void sendPtzCtrl(byte cmd);

	/**
	 * Static, and holding the camera only weakly, so a pending task does not keep a released
	 * camera in memory; if the camera is gone, both steps do nothing.
	 */
	protected static class AsyncImageLoader<T extends IpCamera> extends AsyncTask<Void, Void, Void> {

		private WeakReference<T> camRef;

		AsyncImageLoader(T cam) {
			this.camRef = new WeakReference<T>(cam);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			IpCamera that = camRef.get();
			if (null != that) {
				// The file path is the thumb directory plus the device id plus ".jpg"; a null id
				// gives just ".jpg".
				String snapsPath = AppImpl.getWorkingDir("thumb");
				String szDeviceId = getStringNotNull(that.p2pId);
				final String imagePath = snapsPath + szDeviceId + ".jpg";
				File file = new File(imagePath);
				if (file.exists()) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Bitmap.Config.RGB_565; // 降低内存占用
					opts.inDither = false;
					// The decoder rounds sample sizes down to a power of two, so 3 acts as 2 and
					// each side is halved; RGB_565 uses two bytes per pixel.
					opts.inSampleSize = 3;
					opts.inJustDecodeBounds = false;
					Bitmap bmp = BitmapFactory.decodeFile(imagePath, opts);
					// The old bitmap's reference is cleared before it is replaced so its memory
					// can be reclaimed.
					if (null != that.snapBitmap) {
						that.snapBitmap.clear();
						System.gc();
					}
					that.snapBitmap = new SoftReference<Bitmap>(bmp);
					that.mThumbLastModified = file.lastModified();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			IpCamera that = camRef.get();
			if (null != that) {
				// no thumbnail file yet leaves snapBitmap unset
				Bitmap bmp = null != that.snapBitmap ? that.snapBitmap.get() : null;
				that.mImgCallback.onImageLoaded(that.mDataSource, bmp);
			}
		}
	}

	/**
	 * Each level carries a one-byte code in CODE.
	 */
	public static enum Quality {
		hd((byte) 0x00), sd((byte) 0x01), max((byte) 0x02), high((byte) 0x03), //
		middle((byte) 0x04), low((byte) 0x05), min((byte) 0x06), //
		unknown((byte) 0xFF), //
		test((byte) 0xFE);
		public final byte CODE;

		private Quality(byte code) {
			this.CODE = code;
		}
	}

	public static enum P2PVendor {
		ZALDEFEN, TUTK, UNKNOWN
	}

	public static enum Ptz {
		left((byte) 0x03), right((byte) 0x06), //
		up((byte) 0x01), down((byte) 0x02), //
		call_preset((byte) 0x25), set_preset((byte) 0x24) //
		;
		public final byte CODE;

		private Ptz(byte code) {
			this.CODE = code;
		}
	}

	/**
	 * Runs a subclass run() on its own thread for one session and channel; run() should loop while
	 * running is true. The camera is held softly, so getCamera can return null.
	 */
	public static abstract class P2PThread<T extends IpCamera> implements Runnable {

		protected int session, channel;
		/**
		 * Volatile so the worker thread sees stop() clear it.
		 */
		protected volatile boolean running = false;
		private Thread thread;
		protected SoftReference<T> reference;

		public P2PThread(T cam, int ipcSession, int ipcChannel) {
			this.session = ipcSession;
			this.channel = ipcChannel;
			this.running = false;
			reference = new SoftReference<T>(cam);
		}

		public T getCamera() {
			return (null != reference && null != reference.get()) ? reference.get() : null;
		}

		public boolean isRunning() {
			// True only while the flag is set and the last started thread is still alive.
			return running && null != thread && thread.isAlive();
		}

		protected boolean restartable() {
			return true;
		}

		/**
		 * When already running, a restartable thread is stopped and replaced by a new one;
		 * otherwise the call leaves the current thread alone.
		 */
		public void start() {
			synchronized (this) {
				if (running) {
					if (restartable()) {
						stop();
					} else {
						return;
					}
				}
				running = true;
				thread = new Thread(this);
				thread.start();
			}
		}

		protected boolean interruptOnStop() {
			return true;
		}

		/**
		 * Does not wait for the thread to end; it exits only once run() notices the flag or the
		 * interrupt.
		 */
		public void stop() {
			synchronized (this) {
				running = false;
				if (null != thread) {
					if (interruptOnStop())
						thread.interrupt();
					thread = null;
				}
			}
		}

		/**
		 * Stops the thread and drops the camera reference, after which getCamera returns null.
		 */
		public void release() {
			stop();
			if (null != reference) {
				reference.clear();
				reference = null;
			}
		}
	}

	public abstract void getDeviceAbility();

	public abstract void getStorageInfo();

	public abstract void formatStorage();

	public abstract void getWifiParams();

	public abstract void setWifiParams(String ssid, String password);

	public abstract void getPridetect();

	public abstract void SetPirdetect(int isOn);

	/** 获取摄像机参数 */
	public abstract void getAllParam();

	public abstract void getDeviceInfo();

	public abstract void getEventListByDay(String day, int pageSize);

	public abstract void getEventList();

	public abstract boolean downloadEvent(String day, String filename);

	public abstract void stopDownloadEvent();

	public abstract boolean isDownloading();

	public abstract void isAlarmCtrlEnabled();

	public abstract void setAlarmCtrl(boolean onoff);

	public abstract void isAlarmRingPlaying();

	public abstract void startPlayAlarmRing();

	public abstract void stopPlayAlarmRing();

	public abstract void startUploadAlarmRing(String path);

	public abstract void stopUploadAlarmRing();

	public abstract void getAlarmRingIndex();

	public abstract void setAlarmRingIndex(int index);

	public abstract void getRecordingTimeLen(int channel);

	public abstract void setRecordingTimeLen(int channel);

	public abstract void getTemp();

	public abstract void setTemp(int min, int max, double minValue, double maxValue);

	public abstract void getVideoMode();

	public abstract void setVideoMode(int mode);

	public abstract void getAuthenticationInfo();

	public abstract int setAuthenticationInfo(String user, String password);

	public abstract void setClientType(int type);

	public abstract String getSessionInfo();

	public abstract int getConnectionState();

	public abstract int getConnectionMode();

	public abstract void getReTransport(boolean enable, List<Integer> videos);

	protected abstract void onReTransport(AVIOCTRLDEFs.SMsgAVIoctrlBaseResp ret);

	public abstract P2PVendor getP2PVendor();

	public abstract String getP2PVersion();

	public abstract void sendPtzCtrl(AVIOCTRLDEFs.ENUM_PTZCMD cmd);

	public abstract void setMotionDetect(int onoff);

	public abstract void isMotionDetectEnable();

	public abstract void setManualRecord(int onoff);

	protected abstract boolean checkSession(String tag);

	/**
	 * Still the path used by connect(user, password) after it stores the credentials.
	 */
	@Deprecated
	public abstract void connect();

	public abstract void disconnect();

	public abstract boolean isConnected();

	public abstract boolean isOffline();

	public abstract void delRecordFile(String filename);

	public abstract void setQuality(Quality quality);

	@Deprecated
	public abstract void sendPtzCtrl(Ptz ptz);

	@Deprecated
	public abstract void resetPassword(String oldPwd, String newPwd);

	public abstract void snapshot(int flag, int timestamp);

	public abstract void snapshotRemote(int timestamp, int channel);

	public abstract boolean getRecordFileStart(String filename);

	public abstract void getRecordFileStop();

	public abstract void startRemoteRecording(int second, int flag, int timestamp);

	public abstract void stopRemoteRecording();

	public abstract void startSdcardRecording(int second, int flag, int timestamp);

	public abstract void stopSdcardRecording();

	public abstract boolean isAudioOn();

	public abstract boolean isVideoOn();

	public abstract boolean isSpeaking();

	public abstract void startVideo();

	public abstract void stopVideo();

	public abstract void startAudio();

	public abstract void stopAudio();

	public abstract void startSpeaker();

	public abstract void stopSpeaker();

	public abstract void setPushEnable(boolean enable);

	public abstract int getVideoWidth();

	public abstract int getVideoHeight();

	public abstract int getVideoBitRate();

	public abstract int getVideoFrameRate();

	public abstract int getAudioBitRate();

	public abstract int getAudioSampleRate();

	/**
	 * Receives one of the STATUS_ constants.
	 */
	public interface P2PStatusListener {
		<T extends IpCamera> void onP2PStatusChanged(T camera, int status);
	}

	public interface ImageCallback {
		void onImageLoaded(final Map<String, Object> dataSource, final Bitmap bitmap);
	}
}
