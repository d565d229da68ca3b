/*
 * Java side of the native player bridge. Loading the class loads both native libraries and creates
 * the static port-to-instance map, and init starts the native layer with a log level and path. The
 * private static callbacks take a port, look up its instance in the map and dispatch to that
 * instance's abstract decCallBack or recCallBack. Encoder output instead goes to one static
 * listener shared by all instances. Subclasses obtain ports and wrap the per-port native
 * operations.
 */
package com.obravia.avplayer.jni;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.obravia.avplayer.contact.DecType;
import com.obravia.avplayer.contact.RecEventType;

import java.util.HashMap;
import java.util.Map;

public abstract class AvPlayerCodec {

	static {
		System.loadLibrary("AVPlayer");
		System.loadLibrary("avplayercodec");
		// Keyed by the long port handle. Subclasses add and remove entries as ports are obtained
		// and freed.
		avCodecMap = new HashMap<Long, AvPlayerCodec>();
	}

	protected static OnEncCallBack mEncCallBack;
	/**
	 * -1 means no native port is held. The subclass checks it before each native call.
	 */
	protected long port = -1;
	protected static Map<Long, AvPlayerCodec> avCodecMap;
	/**
	 * Bound to the main looper, so postMainThread runs work on the UI thread whatever the caller's
	 * thread.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());
	private static int log = 0;
	/**
	 * Computed once at class load from the external storage root, with a trailing slash, and
	 * passed to nativeInit as its path.
	 */
	private static String logPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/";
	protected OnDecCallBack mDecCallBack;
	protected OnRecCallBack mRecCallBack;
	
	public static boolean init() {
		// The native return value is ignored, so init reports true in every case.
		nativeInit(log, logPath);
		return true;
	}
	
	public static boolean unInit() {
		nativeUnInit();
		return true;
	}

	private static void nativeDecCallBack(int port, int type, byte[] data,
			int dataSize, int width, int height, int flag) {
		// The port arrives as an int and is boxed to Long to match the map keys. For example, port
		// 5 becomes Long 5; an Integer 5 would never equal a Long key.
		Long p = Long.valueOf(port);
		AvPlayerCodec codec = avCodecMap.get(p);
		// Callbacks for a port that was freed or never registered are dropped.
		if (codec != null) {
			codec.decCallBack(DecType.getType(type), data, dataSize, width,
					height, flag);
		}
	}

	private static void nativeRecCallBack(int port, int type, int data, int flag) {
		Long p = Long.valueOf(port);
		AvPlayerCodec codec = avCodecMap.get(p);
		if (codec != null) {
			codec.recCallBack(RecEventType.getType(type), data, flag);
		}
	}
	
	private static void nativeEncCallBack(byte[] data, int datalen, int flag) {
		// With no listener set, encoder output is discarded.
		if (mEncCallBack != null) {
			mEncCallBack.encCallBack(data, datalen, flag);
		}
	}

	public interface OnDecCallBack {
		void decCallBack(DecType type, byte[] data, int dataSize, int width,
				int height, int flag);
	}

	public interface OnRecCallBack {
		/**
		 * Implementations receive the int values from recCallBack widened to long.
		 */
		void recCallBack(RecEventType type, long data, long flag);
	}
	
	public interface OnEncCallBack {
		void encCallBack(byte[] data,int len, int flag);
	}

	public void setOnDecCallBack(OnDecCallBack callBack) {
		this.mDecCallBack = callBack;
	}

	public void setOnRecCallBack(OnRecCallBack callBack) {
		this.mRecCallBack = callBack;
	}
	
	public static void setOnEncCallBack(OnEncCallBack callBack) {
		mEncCallBack = callBack;
	}

	protected static void postMainThread(Runnable r) {
		handler.post(r);
	}

	/**
	 * 初始化av player主要操作；
	 */
	private static native long nativeInit(int log_level, String path);

	private static native long nativeUnInit();

	/**
	 * 获取端口；
	 */
	protected native long nativeGetPort();

	protected native long nativeFreePort(long port);

	protected native long nativeSetDecType(long port, int type);

	protected native long nativeSetBuffSize(long port, int cacheType,
			int buffCount, int buffSize);

	protected native long nativePutFrame(long port, byte[] data, int dataSize);

	protected native long nativePlay(long port, int wnd);

	protected native long nativeStop(long port);

	protected native long nativeCapture(long port, String path);

	protected native long nativeSetRecTime(long port, long time);

	protected native long nativeGetRecTime(long port);

	protected native long nativeStartRecord(long port, String path, int type);

	protected native long nativeSetRecParam(long port, int width, int height,
			int fps);

	protected native long nativeStopRecord(long port);

	protected native long nativeOpenRecFile(long port, String path, int wnd);

	protected native long nativeCloseRecFile(long port);

	protected native long nativeRecPause(long port, int pause);

	protected native long nativeRecSetSpeed(long port, int rate);

	protected native long nativeRecGetSpeed(long port);

	protected native long nativeRecSeek(long port, int time);
	
	/**
	 * AAC
	 */
	public static native int nativeEncodeAACStart(int sampleRate, int channel, int bitRate);
	
	/**
	 * AAC
	 */
	public static native int nativeEncodePCMtoAAC(int sampleRate, int buffLen, byte[] pcm, int dataLen,byte[] aac);
	
	/**
	 * AAC
	 */
	public static native int nativeEncodeAACStop();

	/**
	 * AAC
	 */
	public static native int nativeAACPutBuffer(byte[] data, int channel);
	
	/**
	 * Runs on the instance already resolved from the port. type is null for a code DecType does
	 * not know.
	 */
	protected abstract void decCallBack(DecType type, byte[] data,
			int dataSize, int width, int height, int flag);

	/**
	 * eventType is null for codes outside 0 to 4, as RecEventType.getType returns.
	 */
	protected abstract void recCallBack(RecEventType type, int data, int flag);
}
