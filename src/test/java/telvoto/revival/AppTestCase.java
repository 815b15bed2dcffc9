package telvoto.revival;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Host;
import standin.Store;

/**
 * Base of the app's tests: the host is started as on a device (standin.Host) with empty stand-ins; the local
 * stand-in server runs for real (started by standin.ServerListener); tests read its store through standin.Store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Application app;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("firm", Activity.MODE_PRIVATE);
    }

    /** What LoginActivity stores for a signed-in user. */
    protected void signIn(String userid, String username) {
        prefs().edit().putString("userid", userid).putString("username", username).putString("token", "t" + userid)
                .putString("email", username + "@example.com").putString("number", "08012345678")
                .putString("fullname", username + " Lee").putString("splash", "1").commit();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the app's network calls answer on worker threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** The next activity the given one started, as the system would receive it. */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The requests the stand-in server received for a path, each as its parameters. */
    protected static List<Map<String, String>> requests(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (Store.REQUESTS) {
            for (Map<String, String> r : Store.REQUESTS) if (path.equals(r.get("path"))) found.add(r);
        }
        return found;
    }
}
