package stub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.peltalin.tdlink.hm.MainActivity;

import app.taldaro.FaqFragment;
import app.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command; stands in for a phone launching the app. It starts the stand-in server
 * (gateway and FAQ site, whose FAQ address it sets as the app's FAQ setting), creates MainActivity
 * under Robolectric, lets the start dialog's delay pass and saves a picture of the activity's
 * window to target/main-window.png. Run it with main() or as a test
 * (mvn -o test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    public static void main(String[] args) {
        System.setProperty("robolectric.bindRealServices", "true");
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // the app leaves its own threads running (Bluetooth watch, guide timer)
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        GatewayServer gateway = GatewayServer.start();
        System.out.println("Stand-in gateway and FAQ site at " + gateway.baseUrl());
        PreferenceUtils.putPreference(RuntimeEnvironment.getApplication(), FaqFragment.FAQ_URL, gateway.faqUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/main-window.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
        gateway.stop();
    }
}
