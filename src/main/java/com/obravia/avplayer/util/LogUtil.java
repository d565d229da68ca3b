/*
 * Forwards info and debug messages to Android's Log only when the global print flag and that
 * level's flag are both true.
 */
package com.obravia.avplayer.util;

import android.util.Log;

public class LogUtil {

	private static boolean isPrint = true;
	private static boolean I = true;
	private static boolean D = true;

	public static void I(String TAG, String msg) {
		if (isPrint) {
			if (I)
				Log.i(TAG, msg);
		}
	}

	public static void D(String TAG, String msg) {
		if (isPrint) {
			if (D)
				Log.d(TAG, msg);
		}
	}

}
