/*
 * The camera is opened in onResume and released in onPause, while the preview surface arrives
 * separately through the holder callback. The preview starts only once both exist, from whichever
 * side comes second. Each preview frame is decoded as a grey image. The first success returns its
 * text and closes the screen; frames without a code are skipped.
 */
package com.zaldefen.ulifeplus.activity;

import android.app.Activity;
import android.content.Intent;
import android.goscam.dbg.dbg;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zaldefen.ulifeplus.R;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code with the phone's camera: decodes the preview frames and returns the first code
 * read as the "codedContent" extra.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * Set once a code is read, so frames that still arrive before the finish takes effect are
	 * ignored.
	 */
	private boolean mDone;
	private final MultiFormatReader mReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		// Only QR codes are looked for, which keeps each frame's decode to one format.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		mReader.setHints(hints);
		((SurfaceView) findViewById(R.id.sv_capture_preview)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			// When opening fails, mCamera stays null: no preview runs and no result is ever
			// returned.
			dbg.e("camera open", e);
		}
		if (mCamera != null) {
			mCamera.setPreviewCallback(this);
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The callback is cleared before release so no frame is delivered for a released
			// camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void startPreview() {
		// Called from onResume and from surfaceCreated; it does nothing until both the camera and
		// the surface are there.
		if (mCamera == null || mHolder == null)
			return;
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (Exception e) {
			dbg.e("camera preview", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The surface is gone; the next surfaceCreated starts the preview again.
		mHolder = null;
		if (mCamera != null)
			mCamera.stopPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mDone || data == null)
			return;
		// The size is read on every frame from the camera's current parameters.
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// The leading width × height bytes of the frame are read as luminance, uncropped and
			// not mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
					0, 0, size.width, size.height, false);
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			mDone = true;
			setResult(RESULT_OK, new Intent().putExtra("codedContent", result.getText()));
			finish();
		} catch (NotFoundException e) {
			// no code in this frame: wait for the next one
		} catch (RuntimeException e) {
			// Other decode errors are logged and the next frame is tried.
			dbg.w("frame", e);
		} finally {
			// Runs after every frame, success or not, so each decode starts afresh while the QR
			// hint stays set.
			mReader.reset();
		}
	}
}
