/*
 * Each step reports the current activity, advances the main looper, and then builds the activity
 * named by the last intent that screen started, so the walk ends when a screen starts nothing.
 * Texts are collected from the visible view tree only. The screenshot is drawn from the same decor
 * view that the texts come from.
 */
package telvoto.revival;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

/**
 * The start command (README): launches the app from SplashActivity as the launcher does, lets its timer run, follows
 * each screen it starts (skipping the intro on onboarding, as a user would), and prints every screen reached with its
 * visible texts. With -Drobolectric.graphicsMode=NATIVE (x86_64) it also saves target/start-N.png per screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Counts reported screens from 1; the count numbers both the printed headings and the PNG file
     * names.
     */
    private int screen;

    @Test
    public void run() throws Exception {
        // Called before any activity is built, so Firebase and Picasso are already set up when
        // SplashActivity is created.
        Host.start(RuntimeEnvironment.getApplication());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // setup() takes the activity through create, start and resume, as a real launch would.
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // At most six screens are reported, so a cycle of screens that start each other cannot run
        // forever.
        for (int step = 0; activity != null && step < 6; step++) {
            report(activity);
            // Advances the main looper's clock by 2.2 seconds, which runs every delayed post due
            // by then, such as a timer of up to 2200 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
            if (activity instanceof ActivityOnboarding) {
                // Clicks the skip view and idles once more, so whatever the click starts has run
                // before the next intent is read.
                activity.findViewById(R.id.intro_skip).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Returns the most recent intent this activity started; null ends the walk.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    private void report(Activity activity) throws Exception {
        screen++;
        StringBuilder out = new StringBuilder("\n== Screen " + screen + ": " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        System.out.println(out);
        if (GraphicsMode.Mode.NATIVE.name().equals(System.getProperty("robolectric.graphicsMode"))) {
            View root = activity.getWindow().getDecorView();
            // Width and height are kept at 1 or more, because createBitmap rejects a zero size, as
            // for a view not yet laid out.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/start-" + screen + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("   (screenshot target/start-" + screen + ".png)");
        }
    }

    private static void texts(View view, StringBuilder out) {
        // isShown is false for a hidden view or for one with a hidden ancestor, so whole hidden
        // subtrees are skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("   ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
