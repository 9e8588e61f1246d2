// Stands in for a device's launcher and screen: starts the stub servers, launches the app's launcher
// activity (MainActivity) the way a tap on its icon does, starts the screens the app itself starts, as
// the system would, and saves what the last one shows as a PNG (Robolectric's native graphics).
// Run by stubs/start (surefire, -Dtest=stubs.Start), never by `mvn test`, which runs only *Test classes.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final long SETTLE_MS = 2000, LIMIT_MS = 30000;

    @Test
    public void start() throws Exception {
        StubServers.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        Activity shown = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        // The app's replies come in on other threads: run the main looper until it starts no screen for a while.
        long quietSince = System.currentTimeMillis(), deadline = quietSince + LIMIT_MS;
        while (System.currentTimeMillis() - quietSince < SETTLE_MS && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                shown = launch(next);
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(10);
        }

        View screen = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("build.dir", "target"), "screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: " + shown.getClass().getSimpleName() + " shown, saved to " + png);
        StubServers.stop();
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
