package telvoto.revival;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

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

    /** Signs in through LoginActivity as the user does (login.php registers a new username); returns the user's id. */
    protected String signIn(String username) {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText("pw");
        login.findViewById(R.id.login).performClick();
        waitFor("the sign-in of " + username, login::isFinishing);
        nextStarted(login); // the MainActivity it opens: taken, so tests see only what their screens start
        return prefs().getString("userid", null);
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
