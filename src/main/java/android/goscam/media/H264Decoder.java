/*
 * Wraps a native decoder handle: the constructor creates it from a width and height, decode passes
 * data and a VoutFrame to native code, and release frees it. A handle of -1 means none is open,
 * and then decode returns -1 without calling native code.
 */
package android.goscam.media;

import android.app.Application;
import android.goscam.dbg.dbg;

public class H264Decoder {
	private long codec = -1;

	public H264Decoder(int width, int height) {
		codec = newDecoder2(width, height);
		dbg.w("codec=" + codec);
	}

	@Deprecated
	public H264Decoder() {
		this(0, 0);
	}

	public int decode(byte[] bytesIn, VoutFrame frameOut) {
		// When a handle exists, the whole array is decoded, so bytesIn must be non-null.
		return codec == -1 ? -1 : decode(bytesIn, bytesIn.length, frameOut);
	}

	public int decode(byte[] bytesIn, int bytesCount, VoutFrame frameOut) {
		return codec == -1 ? -1 : decoderNal(codec, bytesIn, bytesCount, frameOut,
				frameOut.resolution);
	}

	/**
	 * The handle is reset to -1, so a second release does nothing.
	 */
	public void release() {
		if (codec != -1) {
			freeDecoder(codec);
			codec = -1;
		}
	}

	@Deprecated
	private static native long newDecoder();

	public static native void checkValidApp(Application application);

	private static native long newDecoder2(int width, int height);

	private static native int freeDecoder(long codec);

	private static native int decoderNal(long codec, byte[] bytesIn, int length,
			VoutFrame frameOut, int[] resolution);
}
