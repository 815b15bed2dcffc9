/*
 * Tests the story screens opened from a timeline row's thumbnail. Another user's post opens
 * ShowOtherStatusActivity, and the user's own post opens ShowMyStatusActivity. Both screens show
 * one flipper page and one progress bar per picture. A tap moves to the next page and fills the
 * bar of the page just left. Pictures are served from Store.FILES so they load. The first test
 * also long-presses a picture to save it, and the second lets the last page's timer close the
 * screen.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.Store;

/** Story pictures from a Home timeline row's avatar: another user's from their post, the user's own from their own row. */
public class StoriesTest extends AppTestCase {

    /** A picture the media host serves at https://media.example/<path>; returns its URL. */
    private static String served(String path) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        Store.FILES.put(path, png.toByteArray());
        return "https://media.example/" + path;
    }

    private static void tapShownPicture(AdapterViewFlipper flipper) {
        // Idling after the tap lets the page change and the bar updates run before the checks.
        flipper.getCurrentView().findViewById(R.id.img_status_picture).performClick();
        idle();
    }

    /**
     * Bars are children of the layout in page order, so index i is page i's bar.
     */
    private static ProgressBar bar(ViewGroup bars, int i) {
        return (ProgressBar) bars.getChildAt(i);
    }

    @Test
    public void anotherUsersPicturesPlayAndATapShowsTheNext() throws Exception {
        String ann = StatusRows.user(this, "ann");
        String bob = StatusRows.user(this, "bob");
        // 120 seconds before now makes the date read "2 minutes ago".
        StatusRows.post(ann, System.currentTimeMillis() / 1000 - 120, "Camp pictures",
                served("gospel/status/s1.jpg"), served("gospel/status/s2.jpg"), served("gospel/status/s3.jpg"));
        MainActivity main = launch(MainActivity.class);
        waitFor("Home's timeline", () -> StatusRows.shows(main, 1));
        // The thumbnail, not the caption, opens the story screen. Bob is signed in last, so Ann's
        // post opens the other-user screen.
        StatusRows.rowWith(StatusRows.timeline(main), "Camp pictures").findViewById(R.id.thumbnail_status).performClick();
        Intent open = nextStarted(main);
        assertEquals(ShowOtherStatusActivity.class.getName(), open.getComponent().getClassName());

        ShowOtherStatusActivity stories = launch(ShowOtherStatusActivity.class, open);
        AdapterViewFlipper flipper = stories.findViewById(R.id.status_view_flipper);
        ViewGroup bars = stories.findViewById(R.id.parent_progress_bar_layout);
        assertEquals(3, flipper.getCount());
        assertEquals(3, bars.getChildCount());
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals("2 minutes ago", ((android.widget.TextView) stories.findViewById(R.id.tv_status_date)).getText().toString());

        tapShownPicture(flipper);
        assertEquals(1, flipper.getDisplayedChild());
        // Leaving page 0 by a tap sets its bar to its maximum.
        assertEquals(bar(bars, 0).getMax(), bar(bars, 0).getProgress());

        // Long press offers "Save Image" and its release shows no other picture: the picture lands in Firmrevival/images
        View picture = flipper.getCurrentView().findViewById(R.id.img_status_picture);
        // Both events share one down time. Idling the looper for a second while the picture is
        // held lets the long press fire, and the release must then not count as a tap.
        long down = SystemClock.uptimeMillis();
        picture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        picture.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertEquals(1, flipper.getDisplayedChild());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Save Image", popup.getMenu().getItem(0).getTitle().toString());
        // The popup is driven through its listener, the same way the app's click would reach it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        File images = new File(Environment.getExternalStorageDirectory(), "Firmrevival/images");
        // written at once from the picture on screen (the download that follows is not waited for: the app hands
        // Picasso a Target it does not keep, so a garbage collection may drop it and its "Saved!")
        assertEquals(1, images.listFiles().length);
        // The saved file is named "IMAGE-", then digits, then ".jpg".
        assertTrue(images.listFiles()[0].getName().matches("IMAGE-\\d+\\.jpg"));

        // Starting from page 1, the first tap reaches page 2, the last of three. The second tap
        // leaves the flipper there.
        tapShownPicture(flipper);
        tapShownPicture(flipper);
        assertEquals(2, flipper.getDisplayedChild());

        // Clicking the toolbar finishes the screen.
        stories.findViewById(R.id.toolbar_status).performClick();
        assertTrue(stories.isFinishing());
    }

    @Test
    public void ownPicturesPlayFromTheOwnTimelineRowAndTheScreenClosesAfterTheLast() throws Exception {
        String bob = StatusRows.user(this, "bob");
        // A fixed timestamp is enough here because this test does not check the date.
        StatusRows.post(bob, 1700000000, "My camp pictures", served("gospel/status/mine1.jpg"), served("gospel/status/mine2.jpg"));
        MainActivity main = launch(MainActivity.class);
        waitFor("Home's timeline", () -> StatusRows.shows(main, 1));
        StatusRows.rowWith(StatusRows.timeline(main), "My camp pictures").findViewById(R.id.thumbnail_status).performClick();
        Intent open = nextStarted(main);
        assertEquals(ShowMyStatusActivity.class.getName(), open.getComponent().getClassName());

        ShowMyStatusActivity mine = launch(ShowMyStatusActivity.class, open);
        AdapterViewFlipper flipper = mine.findViewById(R.id.my_status_view_flipper);
        ViewGroup bars = mine.findViewById(R.id.my_status_parent_progressbar);
        // Two pictures give two pages and two bars.
        assertEquals(2, flipper.getCount());
        assertEquals(2, bars.getChildCount());
        assertEquals(0, flipper.getDisplayedChild());
        tapShownPicture(flipper);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(bar(bars, 0).getMax(), bar(bars, 0).getProgress());

        // Page 1 is the last of two. Four seconds of looper time let its timer run out, which
        // finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the last page's time
        assertTrue(mine.isFinishing());
    }
}
