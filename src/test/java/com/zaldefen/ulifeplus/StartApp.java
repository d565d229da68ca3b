/*
 * Starts the app the way a launcher would and records what it shows. Two local servers are
 * started, and the app's settings are pointed at them. The package's launch intent is resolved to
 * its activity class, which is built and resumed. The texts on screen are printed depth-first, and
 * the decor view is drawn into a bitmap sized by the 360 by 640 dp configuration and saved as a
 * PNG. The servers are stopped at the end.
 */
package com.zaldefen.ulifeplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldefen.ulifeplus.net.StubWakeServer;
import com.zaldefen.ulifeplus.net.cyulife.StubCyuLifeServer;
import com.zaldefen.ulifeplus.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): `mvn -q test -Dtest=StartApp`. Robolectric creates the Application named by
 * the manifest, the LAUNCHER activity is resolved through the package manager and launched; then the texts
 * on screen are printed and the window is drawn to target/start-screen.png. The wake and cloud servers are
 * the stand-ins on 127.0.0.1, set in the app's settings before the screen opens. Not a test: its name keeps
 * it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take any free port, which is read back with port().
        StubWakeServer wake = StubWakeServer.start(0);
        StubCyuLifeServer cloud = StubCyuLifeServer.start();
        // Written before the activity is built, so the screen reads these values on its first
        // start.
        SPUtils.setValue("wake_server_host", "127.0.0.1");
        SPUtils.setValue("wake_server_port", wake.port());
        SPUtils.setValue("cyulife_host", cloud.url());
        SPUtils.setValue("cyulife_session", "start");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded by name, so whatever activity the manifest marks as launcher is
        // started. asSubclass fails if that class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs what the activity posted while starting, so the printed texts and the picture
        // include it.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + app.getClass().getName() + " started " + cls.getName() + "; the screen shows:");
        printTexts(root);

        // The size comes from the laid-out decor view, and NATIVE graphics mode makes the drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start-screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("== screenshot: " + out.getAbsolutePath());
        cloud.stop();
        wake.stop();
    }

    private static void printTexts(View v) {
        // A hidden view skips its whole subtree, so only texts on screen are printed; empty
        // TextViews are skipped as well.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }
}
