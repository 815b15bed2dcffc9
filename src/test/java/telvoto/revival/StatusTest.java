/*
 * Tests StatusActivity as it is opened from a Home timeline row. It covers the post with its
 * pictures, video and likes, the first page of comments and the next one, sending a quoted comment
 * with a picture, liking the post and a comment, and opening the owner's profile. A last test
 * checks the same comment rows inside a forum thread. Each test seeds Store tables, launches
 * MainActivity and waits for the timeline, then taps the row and launches the intent it started.
 * The checks read the views, the requests made to the PHP endpoints, the Store rows, and the "fcm"
 * table of push notices.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** One status opened from a Home timeline row: the post, its comments and likes, commenting, quoting, the owner's profile. */
public class StatusTest extends AppTestCase {
    /**
     * Set by each test's setup for its checks: ann and bob hold user ids, and ref holds the post's
     * ref.
     */
    private String ann, bob, ref;

    /** Ann's post with two pictures and a YouTube link; Bob (signed in) opens it from Home's timeline. */
    private StatusActivity openAnnsPostAsBob(int comments) {
        // Bob signs up second, and the requests checked below carry his id, so the app acts as
        // Bob.
        ann = StatusRows.user(this, "ann");
        bob = StatusRows.user(this, "bob");
        // The timestamp is one hour before now, so the header reads "1 hour ago". StatusRows.post
        // builds the ref as seconds times 1000, then "/", then Ann's id.
        ref = StatusRows.post(ann, System.currentTimeMillis() / 1000 - 3600, "Choir practice moved to Friday",
                "https://media.example/gospel/status/p1.jpg", "https://media.example/gospel/status/p2.jpg");
        // StatusRows.post always stores an empty youtube value. Setting one here makes the youtube
        // view visible.
        StatusRows.row("posts", "ref", ref).put("youtube", "https://www.youtube.com/embed/abc");
        // Comment 1 is Ann's "Welcome all" and the rest are Bob's "Comment i". Each date is
        // 1700000000 + i, so comment 1 carries 1700000001, the value its like sends later.
        for (int i = 1; i <= comments; i++)
            Store.insert("comments", "tid", ref, "userid", i == 1 ? ann : bob, "content", i == 1 ? "Welcome all" : "Comment " + i,
                    "attachment", "", "date", 1700000000 + i);
        // Ann's single like makes the post start at "1 likes".
        Store.insert("likes", "tid", ref, "userid", ann, "date", "");

        MainActivity main = launch(MainActivity.class);
        // shows() waits for one bound row and for the people-to-follow request that Home makes
        // under it.
        waitFor("Home's timeline", () -> StatusRows.shows(main, 1));
        // Tapping the caption only records the StatusActivity intent, so the test launches it
        // itself.
        StatusRows.rowWith(StatusRows.timeline(main), "Choir practice moved to Friday").findViewById(R.id.caption_status).performClick();
        Intent open = nextStarted(main);
        assertEquals(StatusActivity.class.getName(), open.getComponent().getClassName());
        StatusActivity status = launch(StatusActivity.class, open);
        // The first page holds at most 10 comments: 12 stored gives 10 shown, and 0 stored ends
        // the wait at once.
        waitFor("the comments", () -> shownComments(status) == Math.min(comments, 10));
        return status;
    }

    /**
     * Counts the adapter's items rather than laid-out children, so every loaded comment counts.
     */
    private static int shownComments(StatusActivity status) {
        return ((ListView) status.findViewById(R.id.listview)).getAdapter().getCount();
    }

    /** A comment row as the list shows it. */
    private static View comment(StatusActivity status, int position) {
        ListView list = status.findViewById(R.id.listview);
        // Binds a fresh row with no convertView, so it can be read without laying out the list.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePostAndItsCommentsAndLoadsMore() {
        StatusActivity status = openAnnsPostAsBob(12);
        assertEquals("ann", text(status.getSupportActionBar().getCustomView(), R.id.title_view));
        assertEquals("Choir practice moved to Friday", text(status.getWindow().getDecorView(), R.id.news_summary));
        assertEquals("1 hour ago", text(status.getWindow().getDecorView(), R.id.time));
        assertEquals("1 likes", text(status.getWindow().getDecorView(), R.id.likes));
        assertEquals(View.VISIBLE, status.findViewById(R.id.youtube).getVisibility());
        assertEquals(2, ((ViewPager) status.findViewById(R.id.view_pager_banner)).getAdapter().getCount());

        // The header counts all 12 comments, even though only 10 are loaded.
        assertEquals("#Comments (12)", text(status.getWindow().getDecorView(), R.id.comment));
        assertEquals("ann", text(comment(status, 0), R.id.title));
        assertEquals("Welcome all", text(comment(status, 0), R.id.summary));
        assertEquals(View.VISIBLE, status.findViewById(R.id.reload).getVisibility());

        // Changing comment 11 in the Store before the reload shows that the second page reads the
        // server as it is at that moment.
        Store.find("comments", "content", "Comment 11").put("content", "[quote]Psalm 23");
        status.findViewById(R.id.reload).performClick();
        waitFor("the next page", () -> shownComments(status) == 12);
        assertEquals("[quote]Psalm 23", text(comment(status, 10), R.id.summary)); // a quote left open shows whole
        assertEquals("Comment 12", text(comment(status, 11), R.id.summary));
        assertEquals(View.GONE, status.findViewById(R.id.reload).getVisibility());
        // The second comments.php request sends "10", the number of comments already shown, as its
        // id.
        assertEquals("10", requests("/comments.php").get(1).get("id"));
    }

    @Test
    public void postsAQuotedCommentWithAPictureAndTellsTheOwner() throws Exception {
        StatusActivity status = openAnnsPostAsBob(1);
        EditText input = status.findViewById(R.id.captionpost);

        // Too short: refused on the spot
        input.setText("Amen");
        // "Amen" has 4 characters, one short of the minimum of 5. The app refuses it with a toast
        // before sending anything.
        status.findViewById(R.id.sendpost).performClick();
        assertEquals("Post must be least 5 characters", ShadowToast.getTextOfLatestToast());

        // Quote Ann's comment, attach a picture, write the reply
        comment(status, 0).findViewById(R.id.quote).performClick();
        // Quote puts the "[quoted]" placeholder into the input and the markup into captionquote.
        // The markup is "[quote]", the author's name, "=|>", the text, then "[/quote]".
        assertEquals("[quoted]\n\nWrite Text", input.getText().toString());
        assertEquals("[quote]ann=|>Welcome all[/quote]", ((EditText) status.findViewById(R.id.captionquote)).getText().toString());
        // A real 8x8 PNG is written to the cache directory, so the picker's result points to a
        // file that decodes.
        File picture = new File(app.getCacheDir(), "reply.png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
        // The picture button starts a picker. The test answers that started intent with RESULT_OK
        // and the file's URI.
        status.findViewById(R.id.imagepost).performClick();
        shadowOf(status).receiveResult(shadowOf(status).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // On send, "[quoted]" is replaced by captionquote's markup, as the content checked below
        // shows.
        input.setText("[quoted]\n\nThank you, see you there");
        status.findViewById(R.id.sendpost).performClick();

        // The push notice is the last step of sending, so waiting for it covers the request and
        // the stored row.
        waitFor("the FCM notice", () -> !Store.table("fcm").isEmpty());
        Map<String, String> sent = requests("/postcomment.php").get(0);
        assertEquals(bob, sent.get("userid"));
        assertEquals(ref, sent.get("tid"));
        assertEquals("[quote]ann=|>Welcome all[/quote]\n\nThank you, see you there", sent.get("content"));
        // The image field carries the encoded picture, so it is well over 20 characters.
        assertTrue(sent.get("image").length() > 20);
        List<Map<String, String>> stored = Store.select("comments", "userid", bob);
        assertEquals(1, stored.size());
        // The stored attachment is a URL under the media host's comments path.
        assertTrue(stored.get(0).get("attachment").startsWith("https://media.example/gospel/comments/"));

        Map<String, String> push = Store.table("fcm").get(0);
        // The topic is "/topics/Notifications" followed by the owner's id, so an owner with id 1
        // would get "/topics/Notifications1".
        assertEquals("/topics/Notifications" + ann, push.get("to"));
        assertEquals("Commented on your status...", push.get("data.body"));
        assertEquals("telvoto.revival.STATUS_TARGET_NOTIFICATION", push.get("data.click_action"));
        assertEquals(ref, push.get("data.newslink"));

        // The "update" broadcast reloads the comments from the server: the reply shows under its quote
        waitFor("the reloaded comments", () -> requests("/comments.php").size() == 2 && shownComments(status) == 2
                && requests("/timeline.php").size() == 2);
        // Lets the list rebind after the reload before its rows are read.
        idle();
        View reply = comment(status, 1);
        assertEquals("bob", text(reply, R.id.title));
        // trim() drops the whitespace left around the reply once the quote is taken out.
        assertEquals("Thank you, see you there", text(reply, R.id.summary).trim());
        // The quote shows as the author's name on one line and the quoted text on the next.
        assertEquals("ann\nWelcome all", text(reply, R.id.content));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.imageView).getVisibility());
        // A successful send clears the input.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void likesThePostAndACommentEachWithItsNotice() {
        StatusActivity status = openAnnsPostAsBob(1);
        TextView likes = status.findViewById(R.id.likes);

        // The post's like goes to like1.php and moves the count from 1 to 2.
        likes.performClick();
        waitFor("the like", () -> !Store.table("fcm").isEmpty() && likes.getText().toString().equals("2 likes"));
        assertEquals(bob, requests("/like1.php").get(0).get("userid"));
        Map<String, String> push = Store.table("fcm").get(0);
        assertEquals("/topics/Notifications" + ann, push.get("to"));
        assertEquals("Liked your story...", push.get("data.body"));
        assertEquals(ref, push.get("data.newslink"));

        View row = comment(status, 0);
        TextView commentLikes = row.findViewById(R.id.likes);
        // Comment likes read "0 Likes" with a capital L, but "1 likes" after a like.
        assertEquals("0 Likes", commentLikes.getText().toString());
        commentLikes.performClick();
        waitFor("the comment like", () -> Store.table("fcm").size() == 2 && commentLikes.getText().toString().equals("1 likes"));
        Map<String, String> liked = requests("/like.php").get(0);
        assertEquals(ref, liked.get("tid"));
        // The comment like sends the post's ref as tid and the comment's date, 1700000000 + 1.
        assertEquals("1700000001", liked.get("date"));
        push = Store.table("fcm").get(1);
        assertEquals("/topics/Notifications" + ann, push.get("to"));
        assertEquals("Liked your comment...", push.get("data.body"));

        // Taking the post's like back: the count drops and nobody is told
        likes.performClick();
        // A second tap on the post's likes takes the like back, and the count drops from 2 to 1.
        waitFor("the unlike", () -> requests("/like1.php").size() == 2 && likes.getText().toString().equals("1 likes"));
        // Each like1.php answer sends "update"/"status": the comments and Home's timeline are fetched again
        waitFor("the reloads", () -> requests("/comments.php").size() == 3 && requests("/timeline.php").size() == 3);
        // Still two notices, so the unlike sent none.
        assertEquals(2, Store.table("fcm").size());
    }

    @Test
    public void ownersNameOpensTheirProfile() {
        StatusActivity status = openAnnsPostAsBob(0);
        // The owner's name in the action bar opens ProfileActivity. It passes the owner's id as
        // "userid" and the post's ref as "where".
        status.getSupportActionBar().getCustomView().findViewById(R.id.title_view).performClick();
        Intent profile = nextStarted(status);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann, profile.getStringExtra("userid"));
        assertEquals(ref, profile.getStringExtra("where"));
    }

    @Test
    public void commentRowsInAForumThreadQuoteAndLikeThere() {
        // The comment's tid "1" ties it to the thread, as the like request's tid confirms at the
        // end.
        ann = StatusRows.user(this, "ann");
        Store.insert("threads", "fid", "1", "title", "Prayer", "content", "Let us <a href=\"https://church.example/\">pray</a>", "userid", ann,
                "time", "1700000000", "image", "");
        Store.insert("comments", "tid", "1", "userid", ann, "content", "Amen to that", "attachment", "", "date", 1700000001);
        MainActivity main = launch(MainActivity.class);
        // Calls the drawer's item handler directly with the forum menu item, which starts
        // ForumActivity.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.forum));
        ForumActivity forum = launch(ForumActivity.class, nextStarted(main));
        ListView threads = forum.findViewById(R.id.forum_list);
        waitFor("the threads", () -> threads.getAdapter().getCount() == 1);
        // Clicking the bound thread row starts ThreadActivity.
        threads.getAdapter().getView(0, null, threads).performClick();
        ThreadActivity thread = launch(ThreadActivity.class, nextStarted(forum));
        ListView list = thread.findViewById(R.id.listview);
        waitFor("the comment", () -> list.getAdapter().getCount() == 1);
        // Tapping the word "pray" opens a VIEW intent for its href.
        NewsActivityTest.tap(thread.findViewById(R.id.news_summary), "pray"); // the link in the thread opens
        assertEquals(Uri.parse("https://church.example/"), nextStarted(thread).getData());

        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.quote).performClick();
        // Thread comments build the same quote markup as StatusActivity.
        assertEquals("[quote]ann=|>Amen to that[/quote]", ((EditText) thread.findViewById(R.id.captionquote)).getText().toString());
        row.findViewById(R.id.likes).performClick();
        waitFor("the comment like's notice", () -> !Store.table("fcm").isEmpty());
        // In a thread, the comment like sends the thread's id, "1", as tid.
        assertEquals("1", requests("/like.php").get(0).get("tid"));
    }
}
