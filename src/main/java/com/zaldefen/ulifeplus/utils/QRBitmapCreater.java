/*
 * Each call to execute starts a new thread that runs run(). ZXing encodes the text at the
 * requested size with UTF-8 and a one-module margin, and the matrix is copied pixel by pixel into
 * an ARGB_8888 bitmap. The result is then posted to the handler. Any failure is logged and
 * reported as a null bitmap with success false. Without a handler, the main looper's is used, so
 * the callback lands on the UI thread.
 */
package com.zaldefen.ulifeplus.utils;

import android.goscam.dbg.dbg;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a QR code of a text off the UI thread and hands the bitmap to the callback on the
 * handler's thread.
 */
public class QRBitmapCreater implements Runnable {

	public interface QRBitmapCallback {
		void onQRBitmapCreated(Bitmap bmp, boolean success);
	}

	private final Handler mHandler;
	private final String mText;
	private final int mWidth, mHeight;
	private final QRBitmapCallback mCallback;

	public QRBitmapCreater(Handler handler, String text, int w, int h, QRBitmapCallback cb) {
		mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
		mText = text;
		mWidth = w;
		mHeight = h;
		mCallback = cb;
	}

	public void execute() {
		new Thread(this, "QRBitmapCreater").start();
	}

	@Override
	public void run() {
		Bitmap bmp = null;
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.MARGIN, 1);
			BitMatrix matrix = new QRCodeWriter().encode(mText, BarcodeFormat.QR_CODE, mWidth, mHeight, hints);
			// The matrix can be larger than the requested width and height when those are too
			// small for the code, so the bitmap takes the matrix's own size.
			int w = matrix.getWidth(), h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Pixels are laid out row by row: pixel (x, y) sits at y * w + x, so with w =
					// 200 the point (3, 1) is at index 203.
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			bmp = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			dbg.e("QR bitmap", e);
		}
		final Bitmap result = bmp;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCallback != null)
					mCallback.onQRBitmapCreated(result, result != null);
			}
		});
	}
}
