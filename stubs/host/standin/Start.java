/**
 * The start (no test; a plain `mvn test` leaves it out by its name): with the web server, the ball camera and the drone up, it
 * creates App, starts the launcher, builds the screen the launcher opens, prints that screen's visible texts and
 * writes a PNG of it to target/start.png (or the path in -Dstart.png).
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.ehang.copter.activitys.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})
public class Start {

    @Test
    public void start() throws Exception {
        WebServer.start();
        BallCamera camera = new BallCamera(BallCamera.makeSampleCard(
                Files.createTempDirectory("card").toFile(), 3, 1)).start();
        Drone drone = Drone.install();
        drone.ballCamera = camera;
        try {
            // Robolectric records the launcher's startActivity instead of opening the next screen
            // as a phone would, so that intent is read back and its activity is built here by
            // hand.
            Robolectric.buildActivity(SplashActivity.class).setup();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // In paused looper mode, posted work runs only when the main looper is idled.
            shadowOf(android.os.Looper.getMainLooper()).idle();

            View root = screen.getWindow().getDecorView();
            System.out.println("Start: " + screen.getClass().getName());
            printTexts(root);

            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.png", "target/start.png"));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Start: " + png.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
        } finally {
            drone.stop();
            camera.stop();
            WebServer.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
