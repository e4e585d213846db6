/*
 * The start command's host (run by `mvn -q test -Dtest=AppStart`; the normal test run leaves it out):
 * starts the backend stand-in on the app's default address, launches the launcher activity under
 * Robolectric, follows the activities each one starts, saves a PNG of each screen under
 * target/screens/ and prints which screen is shown.
 */
package com.solranor.bio_x.stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.solranor.bio_x.SwitchScreen.SwitchScreenActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendStub backend = BackendStub.start(8085);
        try {
            File screens = new File("target/screens");
            screens.mkdirs();
            Intent next = new Intent(Intent.ACTION_MAIN).setClass(
                    org.robolectric.RuntimeEnvironment.getApplication(), SwitchScreenActivity.class);
            for (int step = 1; next != null && step <= 10; step++) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                for (int i = 0; i < 20; i++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(50);
                }
                if (activity.isFinishing()) {
                    System.out.println("Passed through: " + type.getSimpleName());
                } else {
                    File png = new File(screens, step + "-" + type.getSimpleName() + ".png");
                    save(activity.getWindow().getDecorView(), png);
                    System.out.println("Screen shown: " + type.getSimpleName() + " (" + png + ")");
                }
                next = Shadows.shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            backend.stop();
        }
    }

    private static void save(View view, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
