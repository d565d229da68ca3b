/*
 * Turns packed RGB bytes into an opaque ARGB_8888 Bitmap, with one int color per 3-byte triple
 * laid out at a stride equal to the width.
 */
package com.obravia.avplayer.util;

import android.graphics.Bitmap;

public class MyBitmapFactory {

	public static Bitmap createMyBitmap(byte[] rgbData, int width,
			int height) {
		int[] pixColor = convertByteToColor(rgbData);
		Bitmap bitmap = null;
		// Null is returned for empty input, or when createBitmap throws, as it does when fewer
		// than width*height colors exist.
		if (pixColor != null) {
			try {
				bitmap = Bitmap
						.createBitmap(pixColor, 0, width, width, height,
								Bitmap.Config.ARGB_8888);
			} catch (Exception e) {
			}
		}
		return bitmap;
	}

	private static int[] convertByteToColor(byte[] data) {
		int size = data.length;
		if (size == 0) {
			return null;
		}

		boolean arrayExpanded = false;
		if (size % 3 != 0) {
			arrayExpanded = true;
		}

		// Example: 7 bytes give 2 full pixels plus 1 slot for the leftover byte, so 3 colors.
		int[] color = new int[size / 3 + (arrayExpanded ? 1 : 0)];

		if (arrayExpanded) {
			for (int i = 0; i < color.length - 1; i++) {
				// Masking after each shift stops sign extension of bytes above 127 from spilling
				// into other channels.
				color[i] = ((int) data[i * 3] << 16 & 0x00FF0000)
						| ((int) data[i * 3 + 1] << 8 & 0x0000FF00)
						| ((int) data[i * 3 + 2] & 0x000000FF) | 0xFF000000;
			}
			// trailing partial pixel becomes opaque black
			color[color.length - 1] = 0xff000000;
		} else {
			for (int i = 0; i < color.length; i++) {
				color[i] = ((int) data[i * 3] << 16 & 0x00FF0000)
						| ((int) data[i * 3 + 1] << 8 & 0x0000FF00)
						| ((int) data[i * 3 + 2] & 0x000000FF) | 0xFF000000;
			}
		}

		return color;
	}

}
