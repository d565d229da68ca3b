/*
 * Drives CaptureActivity's preview callback through Robolectric's ShadowCamera with synthetic NV21
 * frames. A blank frame must leave the activity open. A frame holding a QR code must finish it
 * with RESULT_OK and the decoded text. Pausing must then release the camera.
 */
package com.zaldefen.ulifeplus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.goscam.app.AppImpl;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The scanner: preview frames of the phone's camera are decoded until a QR code is read. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @After
    public void tearDown() {
        // Drops the reconnect callback this test's Application set, as cleanUp does in the main
        // tests.
        AppImpl.setOnIPCReconnectCallback(RuntimeEnvironment.getApplication(), null);
    }

    /** An NV21 frame of the preview size: white, with the QR code of text (or none) at the top left. */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        // NV21 holds a full-size luma plane followed by half that again of interleaved chroma; for
        // example, 640 by 480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame has no colour.
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y)) nv21[y * size.width + x] = 0;
        }
        return nv21;
    }

    @Test
    public void returnsTheFirstCodeReadAndReleasesTheCamera() throws Exception {
        ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class).setup();
        CaptureActivity activity = c.get();
        // The activity's own Camera is read by reflection, so the frames reach the callback it
        // registered.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        ShadowCamera shadow = shadowOf(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();

        shadow.invokePreviewCallback(frame(size, null));
        assertFalse(activity.isFinishing());

        shadow.invokePreviewCallback(frame(size, "ABCD1234EFGH5678IJKL"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ABCD1234EFGH5678IJKL", shadowOf(activity).getResultIntent().getStringExtra("codedContent"));

        // Release is checked only after pause, so the test shows that pausing is what frees the
        // camera.
        c.pause();
        assertTrue(shadow.isReleased());
    }
}
