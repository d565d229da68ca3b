/*
 * Wraps a native AAC encoder or decoder in a worker thread. Callers queue input with feed, and run
 * creates the native codec, passes the queued chunks in FIFO order to encode or decode, and frees
 * the codec when its loop ends. Output comes back through onEncodedFrameCallback or
 * onDecodedFrameCallback, which forward it to the single registered callback tagged with the
 * direction. The queue is guarded by this object's monitor, which feed and run share.
 */
package android.goscam.media;

import android.content.Context;

import java.util.LinkedList;

/**
 * FaadCodec
 * 
 * @Description aac native codec
 */
public class FaadCodec extends Thread {
	private int nSamplesPerSec;
	private int nBitsPerSample;
	private int nChannels;

	/**
	 * Native handle from newEncoder or newDecoder. Zero means no codec: it ends run's loop and
	 * makes releaseCodec do nothing.
	 */
	private long mCodec = 0;
	private boolean mIsEncoder = false;
	private boolean mRunning = false;
	/**
	 * Pending input chunks with no size limit. feed appends to the end and run takes from the
	 * front.
	 */
	private LinkedList<SimpleBuffer> mBufferList = new LinkedList<SimpleBuffer>();
	private FaadCodecDataCallback mFaadCodecDataCallback;

	public static class SimpleBuffer {
		public SimpleBuffer(byte[] buf,int len) {
			jBuf = buf;
			nBufLen = len;
		}

		public byte[] jBuf;
		public int nBufLen;
	}

	/**
	 * FaadCodecDataCallback
	 */
	public interface FaadCodecDataCallback {
		public void onFaadCodecDataCallback(byte[] bytes, int size, boolean isEncoder);
	}

	/**
	 * Constructor
	 * 
	 * @param nSamplesPerSec
	 * @param nBitsPerSample
	 * @param nChannels
	 * @param isEncoder  true:encoder   false:decoder
	 * @param cb
	 */
	public FaadCodec(int nSamplesPerSec, int nBitsPerSample, int nChannels, boolean isEncoder, FaadCodecDataCallback cb) {
		super("Faad-"+System.currentTimeMillis());
		mFaadCodecDataCallback = cb;
		mIsEncoder = isEncoder;
		this.nSamplesPerSec = nSamplesPerSec;
		this.nBitsPerSample = nBitsPerSample;
		this.nChannels = nChannels;
	}

	//for Start Main Thread
	public synchronized void start() {
		mRunning = false;
		interrupt();
		// Set before super.start so run's loop condition already holds when the thread begins.
		mRunning = true;
		super.start();
	}

	//for put in data 
	public synchronized void feed(byte[] bytes, int len) {
		try {
			mBufferList.addLast(new SimpleBuffer(bytes, len));
		} catch (Exception e) {
		}
	}

	//for Stop Main Thread
	public void stopImpl() {
		mRunning = false;
		interrupt();
	}

	/**
	 * Is Running...
	 */
	public boolean isRunning() {
		return mRunning;
	}

	//Main Thread
	public final void run() {
		releaseCodec();
		createCodec();
		// The loop ends when stopImpl clears mRunning or interrupts the thread, or when codec
		// creation left mCodec at zero.
		for (; mRunning && mCodec != 0 && !interrupted();) {
			try {
				SimpleBuffer data;
				synchronized (this) {
					// On an empty queue removeFirst throws NoSuchElementException, which lands in
					// the catch below and waits 20 ms before polling again.
					data = mBufferList.removeFirst();
				}
				if (data != null && data.jBuf != null) {
					if (mIsEncoder)
						encode(mCodec, data.jBuf, data.nBufLen);
					else
						decode(mCodec, data.jBuf, data.nBufLen);
				}
			} catch (Exception e) {
				try {
					e.printStackTrace();
					sleep(20);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
		}
		releaseCodec();
	}

	//create native codec
	private final void createCodec() {
		try {
			if (mIsEncoder)
				mCodec = newEncoder(nSamplesPerSec, nBitsPerSample,nChannels);
			else
				mCodec = newDecoder(nSamplesPerSec, nBitsPerSample);
		} catch (Exception e) {
			mCodec = 0;
		}

	}

	//release native codec
	private final void releaseCodec() {
		if (mCodec != 0) {
			if (mIsEncoder)
				freeEncoder(mCodec);
			else
				freeDecoder(mCodec);
		}
	}

	//native decode callback
	public void onDecodedFrameCallback(byte[] bytes, int size) {
		if(mFaadCodecDataCallback!=null){
			mFaadCodecDataCallback.onFaadCodecDataCallback(bytes, size, false);
		}
	}

	//native encode callback
	public void onEncodedFrameCallback(byte[] bytes, int size) {
		if(mFaadCodecDataCallback!=null)
			mFaadCodecDataCallback.onFaadCodecDataCallback(bytes, size, true);
	}

	//Refer Function JNI Level
	private native long newDecoder(int nSamplesPerSec, int nBitsPerSample);
	private native long newEncoder(int nSamplesPerSec, int nBitsPerSample,int nChannels);
	private native int freeDecoder(long codec);
	private native int freeEncoder(long codec);
	private native int decode(long codec, byte[] inbitstream, int framelen);
	private native int encode(long codec, byte[] audioData, int bufferReadResult);
	public static native void checkValidApp(Context context);
}
