package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renribex.realtime.R;
import com.renribex.realtime.activity.MainActivity;
import com.renribex.realtime.app.AppConfig;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start here, not a test: runs the app under Robolectric, its host, against the backend
 * replacement for ten seconds and prints what the screen shows as it changes.
 * mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Starts the backend replacement and points AppConfig at it. The derived URLs are built at
     * class load, so each is set.
     */
    public static Backend serve() throws IOException {
        Backend backend = Backend.start();
        AppConfig.API_ROOT = backend.root() + "api/";
        AppConfig.API_TOP = AppConfig.API_ROOT + "youtube/top";
        AppConfig.REALTIME_FETCH_YT = backend.root() + "realtime/youtube/lookup";
        return backend;
    }

    @Test
    public void run() throws Exception {
        Backend backend = serve();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = "";
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            View heart = activity.findViewById(R.id.favourite_user);
            String now = "title: " + activity.getSupportActionBar().getTitle()
                    + " | channel: " + ((TextView) activity.findViewById(R.id.username)).getText()
                    + " | count: " + ((TextView) activity.findViewById(R.id.counter)).getText()
                    + " | heart: " + (heart.getBackground() == null ? "-"
                    : shadowOf(heart.getBackground()).getCreatedFromResId() == R.drawable.ic_favorite_white_24dp
                    ? "favourite" : "not favourite");
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
        }
        backend.stop();
    }
}
