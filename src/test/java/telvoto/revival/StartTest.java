/*
 * Tests the app's start. SplashActivity waits, then opens onboarding on the first run and
 * MainActivity on later runs, and hands a VIEW link's URI on to MainActivity. A splash that is
 * recreated starts exactly one screen, and one that is destroyed starts none. Onboarding's next
 * and skip buttons both reach MainActivity. First-run state is kept under the "splash" preference,
 * so the two launches in the first test depend on their order.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import android.os.Looper;

/** The start: SplashActivity routes first run, later runs and VIEW links; onboarding leads to the main screen. */
public class StartTest extends AppTestCase {

    /**
     * Launches the splash and checks that it starts nothing at once. It then moves the main
     * looper's clock on by 2200 ms so the delayed routing runs, and returns the intent that was
     * started. The splash's delay must fit within those 2200 ms, or nextStarted returns null.
     */
    private Intent afterSplash(Intent launch) {
        SplashActivity splash = launch(SplashActivity.class, launch);
        assertNull(nextStarted(splash));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        return nextStarted(splash);
    }

    @Test
    public void firstRunOpensOnboardingAndRemembersIt() {
        Intent next = afterSplash(new Intent(app, SplashActivity.class));
        assertEquals(ActivityOnboarding.class.getName(), next.getComponent().getClassName());
        // The first run writes "1" under "splash". The second launch below reads it and goes to
        // MainActivity instead of onboarding.
        assertEquals("1", prefs().getString("splash", null));

        next = afterSplash(new Intent(app, SplashActivity.class));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aRecreatedSplashRoutesOnceAndAClosedOneNotAtAll() {
        // setup() runs the activity up to resumed, and recreate() replaces that instance. After
        // the delay, exactly one onboarding intent is found, and a second call finds nothing more.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.recreate(); // the device turns
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals(ActivityOnboarding.class.getName(), nextStarted(splash.get()).getComponent().getClassName());
        assertNull(nextStarted(splash.get()));

        splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop().destroy(); // the user backs out
        // The delay passes after destroy() and nothing is started.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertNull(nextStarted(splash.get()));
    }

    @Test
    public void viewLinkOpensMainActivityWithTheUri() {
        // The VIEW intent is aimed at SplashActivity explicitly. The splash routes it straight to
        // MainActivity and copies the URI's string into the "uri" extra.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/video/media/7"));
        view.setClass(app, SplashActivity.class);
        Intent next = afterSplash(view);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("content://media/external/video/media/7", next.getStringExtra("uri"));
    }

    @Test
    public void onboardingNextAndSkipReachTheMainScreen() {
        ActivityOnboarding onboarding = launch(ActivityOnboarding.class);
        // Three taps on next take onboarding past its last page, and that last tap starts
        // MainActivity.
        for (int page = 0; page < 3; page++) onboarding.findViewById(R.id.intro_next).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(onboarding).getComponent().getClassName());

        onboarding = launch(ActivityOnboarding.class);
        // A single tap on skip from the first page is enough.
        onboarding.findViewById(R.id.intro_skip).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(onboarding).getComponent().getClassName());
    }
}
