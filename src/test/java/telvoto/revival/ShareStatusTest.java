/*
 * Exercises the share screen reached from Home's fab. A text post goes to posttimeline.php once,
 * followed by an FCM push to the poster's friends topic and an "update" broadcast that makes Home
 * fetch its timeline again. The picture tests write PNGs to disk and register them as media-store
 * rows, pick them in the gallery strip, check the ten-picture cap and follow the upload chain.
 * That chain sends one request per picture under a shared ref as the main looper advances in
 * 5-second steps. A caption under 15 characters is refused before any request is made.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** Posting a status from Home's fab: text alone, or with pictures picked in the gallery strip; then friends hear of it. */
public class ShareStatusTest extends AppTestCase {

    /** Home's fab, as the user taps it, opens the share screen. */
    private ShareStatusActivity openFromHomeFab() {
        MainActivity main = launch(MainActivity.class);
        // The fab only starts an intent; nextStarted reads it back and the test launches the
        // screen itself.
        main.findViewById(R.id.fab).performClick();
        Intent share = nextStarted(main);
        assertEquals(ShareStatusActivity.class.getName(), share.getComponent().getClassName());
        return launch(ShareStatusActivity.class, share);
    }

    private static void type(ShareStatusActivity share, String caption, String youtube) {
        ((EditText) share.findViewById(R.id.caption)).setText(caption);
        ((EditText) share.findViewById(R.id.youtube)).setText(youtube);
    }

    private static void assertFriendsNotified(String userid, String ref) {
        // The notice follows the accepted post asynchronously, so the fcm table is polled.
        waitFor("the FCM notice", () -> !Store.table("fcm").isEmpty());
        Map<String, String> push = Store.table("fcm").get(0);
        // The topic is "Friends" plus the poster's id, for example "/topics/Friends1".
        assertEquals("/topics/Friends" + userid, push.get("to"));
        assertEquals("high", push.get("priority"));
        assertEquals("Shared a story...", push.get("data.body"));
        assertEquals("telvoto.revival.TIMELINE_TARGET_NOTIFICATION", push.get("data.click_action"));
        // newslink carries the post's ref, the key a timeline push uses to fetch the post.
        assertEquals(ref, push.get("data.newslink"));
        assertEquals(userid, push.get("data.from_user_id"));
        // Two timeline.php calls by now: Home's first load and the fetch after the post.
        waitFor("Home's fetch after the post", () -> requests("/timeline.php").size() == 2);
    }

    @Test
    public void textPostIsSentOnceThenFriendsAndTheTimelineHear() {
        signIn("ann");
        ShareStatusActivity share = openFromHomeFab();
        type(share, "Sunday service starts at nine", "https://www.youtube.com/embed/abc");
        share.findViewById(R.id.post).performClick();
        // The screen finishes right after the tap while the upload goes on.
        assertTrue(share.isFinishing());

        waitFor("the post", () -> !Store.table("fcm").isEmpty());
        List<Map<String, String>> sent = requests("/posttimeline.php");
        assertEquals(1, sent.size());
        Map<String, String> post = sent.get(0);
        assertEquals("1", post.get("userid"));
        assertEquals("text", post.get("type"));
        // A new post is sent as not approved.
        assertEquals("false", post.get("approved"));
        assertEquals("https://www.youtube.com/embed/abc", post.get("youtube"));
        String ref = post.get("ref");
        // The ref is a 13-digit millisecond time, a slash and the user id "1".
        assertTrue(ref, ref.matches("\\d{13}/1"));
        // The caption is read back from the stored post row.
        assertEquals("Sunday service starts at nine", StatusRows.row("posts", "ref", ref).get("caption"));
        assertFriendsNotified("1", ref);

        // The "update"/"status" broadcast makes Home fetch the timeline again, which now shows the post
        Intent update = shadowOf(app).getBroadcastIntents().stream().filter(i -> "update".equals(i.getAction())).findFirst().orElseThrow();
        assertEquals("status", update.getStringExtra("type"));
        MainActivity main = launch(MainActivity.class);
        // The freshly launched Home makes the third timeline.php request, and its list must then
        // show the post.
        waitFor("Home's timeline", () -> StatusRows.shows(main, 1) && requests("/timeline.php").size() == 3);
        StatusRows.rowWith(StatusRows.timeline(main), "Sunday service starts at nine");
    }

    /** Pictures in the phone's media store, as a camera leaves them; returns their folder. */
    private File pictures(String... names) throws Exception {
        // Each 8x8 PNG is written to the app's external DCIM folder and registered as a
        // media-store image, so the gallery query finds it.
        MediaStoreRows.install();
        File dir = app.getExternalFilesDir("DCIM");
        for (String name : names) {
            File f = new File(dir, name);
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
            javax.imageio.ImageIO.write(img, "png", f);
            MediaStoreRows.addImage(f);
        }
        return dir;
    }

    @Test
    public void tenPicturesAtMostYetAPickedOneCanBeUnpicked() throws Exception {
        // Eleven pictures, one more than the cap.
        pictures("0.png", "1.png", "2.png", "3.png", "4.png", "5.png", "6.png", "7.png", "8.png", "9.png", "10.png");
        ShareStatusActivity share = launch(ShareStatusActivity.class);
        RecyclerView gallery = share.findViewById(R.id.rv_image_galery);
        gallery.measure(0, 0);
        gallery.layout(0, 0, 4000, 300);
        // The strip is laid out 4000 pixels wide so all eleven view holders exist; the eleventh
        // tap is refused with a toast.
        for (int i = 0; i <= 10; i++) gallery.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.img_item_gallery).performClick();
        assertEquals(10, share.selectedImages.size());
        assertEquals("Maximum of 10 images allowed", ShadowToast.getTextOfLatestToast());
        // Tapping an already picked picture unpicks it, freeing a slot.
        gallery.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.img_item_gallery).performClick();
        assertEquals(9, share.selectedImages.size());
    }

    @Test
    public void picturesAreSentOneRequestEachUnderOneRef() throws Exception {
        File dir = pictures("a.png", "b.png", "c.png");
        signIn("ann");
        ShareStatusActivity share = openFromHomeFab();

        // The gallery strip lists the newest picture first; pick two of them
        RecyclerView gallery = share.findViewById(R.id.rv_image_galery);
        assertEquals(3, gallery.getAdapter().getItemCount());
        gallery.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_item_gallery).performClick();
        gallery.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.img_item_gallery).performClick();
        assertEquals(2, share.selectedImages.size());
        // Newest first: position 0 is c.png, the last file written.
        assertEquals(new File(dir, "c.png").getAbsolutePath(), share.selectedImages.get(0).label);

        type(share, "Pictures from the youth camp", "");
        share.findViewById(R.id.post).performClick();
        // One picture per step, each after the chain's 5 s delay; the list shrinks as each is accepted
        for (int left = 1; left >= 0; left--) {
            int expected = left;
            // Advancing the main looper by 5 s releases the next step of the chain.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            waitFor(expected + " pictures left", () -> share.selectedImages.size() == expected);
        }
        List<Map<String, String>> sent = requests("/posttimeline.php");
        assertEquals(2, sent.size());
        String ref = sent.get(0).get("ref");
        // Both requests share the ref of the one post.
        assertEquals(ref, sent.get(1).get("ref"));
        for (Map<String, String> one : sent) {
            assertEquals("image", one.get("type"));
            // The image and thumbnail are encoded payloads; only their length is checked.
            assertTrue(one.get("image").length() > 20);
            assertTrue(one.get("thumbnail").length() > 20);
        }
        // The post row's count is the number of pictures sent, 2.
        assertEquals("2", StatusRows.row("posts", "ref", ref).get("count"));
        assertEquals(2, Store.select("pictures", "ref", ref).size());
        assertFriendsNotified("1", ref);
    }

    @Test
    public void shortCaptionIsRefused() {
        signIn("ann");
        ShareStatusActivity share = launch(ShareStatusActivity.class);
        type(share, "Too short", "");
        share.findViewById(R.id.post).performClick();
        // "Too short" has nine characters, below the 15 required.
        assertEquals("Minimum text is 15 characters", ShadowToast.getTextOfLatestToast());
        idle();
        // idle() runs first, so any request queued by the tap would already have been recorded.
        assertTrue(requests("/posttimeline.php").isEmpty());
        assertTrue(!share.isFinishing());
    }
}
