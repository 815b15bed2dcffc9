/*
 * Tests the actions on Home timeline rows as the signed-in user sees them. Likes toggle, and only
 * a like sends a notice. The options popup depends on who owns the post and on whether the user is
 * the admin, and it leads to the profile, the timeline, deletion and approval. A row also shows
 * suggestions of people to follow. home() signs in, launches MainActivity and waits for the
 * expected row count. Rows are always looked up by caption, since reloads rebind them. choose()
 * fires a popup item through Robolectric's shadow and then idles.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.Store;
import telvoto.revival.db.TimelineStore;
import telvoto.revival.plans.UploadJob;

/** The actions on a Home timeline row: like, the options popup (profile, timeline, delete, approve), people to follow. */
public class TimelineRowTest extends AppTestCase {

    /**
     * Signs in again as a user already created, so the app acts as that user. The wait also covers
     * Home's request for people to follow.
     */
    private MainActivity home(String username, int rows) {
        signIn(username);
        MainActivity main = launch(MainActivity.class);
        waitFor("Home's timeline", () -> StatusRows.shows(main, rows));
        return main;
    }

    /**
     * Finds the row afresh on each call, because rows are rebound after each reload.
     */
    private static View row(MainActivity main, String caption) {
        return StatusRows.rowWith(StatusRows.timeline(main), caption);
    }

    private static String likes(MainActivity main, String caption) {
        return ((TextView) row(main, caption).findViewById(R.id.like_status)).getText().toString();
    }

    /**
     * Tapping a row's option button shows a popup, and Robolectric keeps the latest one.
     */
    private static PopupMenu options(MainActivity main, String caption) {
        row(main, caption).findViewById(R.id.option).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static List<String> titles(PopupMenu popup) {
        List<String> titles = new ArrayList<>();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /**
     * Fires the item with the matching title and idles so its work runs. If no item matches, it
     * fails and lists the titles it found.
     */
    private static void choose(PopupMenu popup, String title) {
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                idle();
                return;
            }
        throw new AssertionError(title + " not in " + titles(popup));
    }

    @Test
    public void likeTogglesWithANoticeOnlyForTheLike() {
        String ann = StatusRows.user(this, "ann");
        String bob = StatusRows.user(this, "bob");
        String ref = StatusRows.post(ann, 1700000000, "Prayer meeting tonight");
        MainActivity main = home("bob", 1);
        assertEquals("0 Likes", likes(main, "Prayer meeting tonight"));
        // People to follow show under the third status, or the last when there are fewer
        assertEquals(View.VISIBLE, row(main, "Prayer meeting tonight").findViewById(R.id.followerscontent).getVisibility());

        // The like goes to like1.php with Bob's id and the post's ref. Here the count reads "1
        // Likes" with a capital L.
        row(main, "Prayer meeting tonight").findViewById(R.id.like_status).performClick();
        waitFor("the like", () -> !Store.table("fcm").isEmpty() && likes(main, "Prayer meeting tonight").equals("1 Likes"));
        Map<String, String> liked = requests("/like1.php").get(0);
        assertEquals(bob, liked.get("userid"));
        assertEquals(ref, liked.get("tid"));
        Map<String, String> push = Store.table("fcm").get(0);
        assertEquals("/topics/Notifications" + ann, push.get("to"));
        assertEquals("Liked your story...", push.get("data.body"));
        assertEquals(ref, push.get("data.newslink"));

        // A second tap unlikes the post, and the wait ends once the likes table is empty.
        row(main, "Prayer meeting tonight").findViewById(R.id.like_status).performClick();
        waitFor("the unlike", () -> Store.table("likes").isEmpty() && likes(main, "Prayer meeting tonight").equals("0 Likes"));
        // Idles so that any notice from the unlike would already be stored before the count is
        // checked.
        idle();
        assertEquals(1, Store.table("fcm").size());
    }

    @Test
    public void optionsOpenTheProfileAndTheTimelineAndDeleteOwnPosts() {
        String ann = StatusRows.user(this, "ann");
        String bob = StatusRows.user(this, "bob");
        StatusRows.post(ann, 1700000000, "Ann's news");
        String mine = StatusRows.post(bob, 1700000100, "Bob's news");
        // Only Bob's post has a video. The last check uses this after Bob's row is deleted.
        StatusRows.row("posts", "ref", mine).put("youtube", "https://www.youtube.com/embed/abc");
        MainActivity main = home("bob", 2);

        PopupMenu popup = options(main, "Ann's news");
        // Another user's post offers the profile and the timeline, while the user's own post
        // offers the timeline and deletion.
        assertEquals(List.of("View Profile", "View Timeline"), titles(popup));
        choose(popup, "View Profile");
        Intent profile = nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getStringExtra("userid"));
        choose(options(main, "Ann's news"), "View Timeline");
        Intent timeline = nextStarted(main);
        assertEquals(StatusActivity.class.getName(), timeline.getComponent().getClassName());
        // View Timeline passes the row's UploadJob as the serializable "list" extra.
        assertEquals("Ann's news", ((UploadJob) timeline.getSerializableExtra("list")).caption);

        popup = options(main, "Bob's news");
        assertEquals(List.of("View Timeline", "Delete Timeline"), titles(popup));
        choose(popup, "Delete Timeline");
        waitFor("the deletion", () -> "Deleted".equals(ShadowToast.getTextOfLatestToast()));
        // delete.php receives the post's ref.
        assertEquals(mine, requests("/delete.php").get(0).get("ref"));
        assertNull(StatusRows.row("posts", "ref", mine));
        // The post is gone both from the server's table and from the app's local TimelineStore.
        assertTrue(TimelineStore.getTimeline(main).stream().noneMatch(j -> j.ref.equals(mine)));
        // Home reloads down to Ann's single row, and the condition also requires exactly one
        // newfollow.php request.
        waitFor("Home without it", () -> StatusRows.timeline(main).getChildCount() == 1 && requests("/newfollow.php").size() == 1);
        assertEquals(View.GONE, row(main, "Ann's news").findViewById(R.id.youtube).getVisibility()); // the row that showed the video
    }

    @Test
    public void theAdminApprovesAndDeletesOthersPosts() {
        // The pastor signs up first. The check below confirms the id "1", which is what this
        // test's admin options rest on.
        String admin = StatusRows.user(this, "pastor");
        String ann = StatusRows.user(this, "ann");
        String ref = StatusRows.post(ann, 1700000000, "Please approve me");
        MainActivity main = home("pastor", 1);
        assertEquals("1", admin);

        PopupMenu popup = options(main, "Please approve me");
        // The admin sees all four options on another user's post. Approve shows because
        // StatusRows.post stores approved as "false".
        assertEquals(List.of("View Profile", "View Timeline", "Delete Timeline", "Approve Timeline"), titles(popup));
        choose(popup, "Approve Timeline");
        waitFor("the approval", () -> "Approved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ref, requests("/approve.php").get(0).get("ref"));
        // approve.php stores "true" for that post.
        assertEquals("true", StatusRows.row("posts", "ref", ref).get("approved"));

        // Once Home has reloaded it, an approved post offers no approval
        waitFor("the reload", () -> requests("/timeline.php").size() >= 2);
        // Opens the popup again on each check until the reloaded row no longer offers approval.
        waitFor("the approved row", () -> !titles(options(main, "Please approve me")).contains("Approve Timeline"));
    }

    @Test
    public void followSuggestionsFollowWithANotice() {
        String ann = StatusRows.user(this, "ann");
        String bob = StatusRows.user(this, "bob");
        // Cy is a third user, so Bob gets two suggestions: Ann and Cy.
        StatusRows.user(this, "cy");
        // Three posts give three rows, so the suggestions sit under the third row.
        for (int i = 1; i <= 3; i++) StatusRows.post(ann, 1700000000 + i, "Post " + i);
        MainActivity main = home("bob", 3);

        // A one-element array lets the lambda hand back the strip it found.
        RecyclerView[] strip = {null};
        waitFor("people to follow", () -> {
            RecyclerView list = StatusRows.timeline(main);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                RecyclerView follow = row.findViewById(R.id.follow);
                // A strip counts only once it is visible and its adapter holds both suggestions.
                if (row.findViewById(R.id.followerscontent).getVisibility() == View.VISIBLE && follow.getAdapter() != null
                        && follow.getAdapter().getItemCount() == 2) strip[0] = follow;
            }
            return strip[0] != null;
        });
        assertEquals(bob, requests("/newfollow.php").get(0).get("userid"));
        RecyclerView follow = strip[0];
        // Measure specs of 0 are UNSPECIFIED. Measuring and laying out the strip creates the
        // holder at position 0.
        follow.measure(0, 0);
        follow.layout(0, 0, 480, 400);
        View first = follow.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("ann", ((TextView) first.findViewById(R.id.fullname)).getText().toString().trim()); // first and last name
        assertEquals("Hi, I am ann", ((TextView) first.findViewById(R.id.status)).getText().toString());

        // Following removes the suggestion at once, taking the count from 2 to 1 before the
        // server's answer arrives.
        first.findViewById(R.id.follow).performClick();
        assertEquals(1, follow.getAdapter().getItemCount());
        waitFor("the FCM notice", () -> !Store.table("fcm").isEmpty());
        // follow.php sends the followed user as "otherid" and the follower as "myid". The server
        // stores one follows row for Bob.
        Map<String, String> followed = requests("/follow.php").get(0);
        assertEquals(ann, followed.get("otherid"));
        assertEquals(bob, followed.get("myid"));
        assertEquals(1, Store.select("follows", "follower", bob).size());
        assertEquals(ann, Store.select("follows", "follower", bob).get(0).get("followed"));
        Map<String, String> push = Store.table("fcm").get(0);
        assertEquals("/topics/Notifications" + ann, push.get("to"));
        assertEquals("Followed you...", push.get("data.body"));
    }
}
