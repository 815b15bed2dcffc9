/*
 * Exercises the forum, reached from the main screen's drawer, against the test server's tables.
 * forumWithAThread seeds two users, one thread and its likes. forumFromDrawer returns the intent
 * the drawer starts, and pickPicture answers the image picker with PNG bytes. The three tests
 * cover the thread list with its cache, a thread's comments, paging, likes and a quoted reply with
 * a picture, and creating a new thread.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.Store;
import telvoto.revival.db.TopicStore;

/** The forum from the main screen's drawer: a forum's threads, a thread with its comments, a new thread. */
public class ForumTest extends AppTestCase {

    /** Bob (user 1 on the server), who started a thread in forum 1 that 3 people like, and Ann (user 2, signed in last). */
    private void forumWithAThread() {
        // bob signs in first and becomes user 1; ann becomes user 2.
        signIn("bob");
        signIn("ann");
        Store.insert("threads", "fid", "1", "title", "Prayer for the <b>week</b>", "content", "Let us pray\nfor one another",
                "userid", "1", "time", "1700000000", "image", "");
        // None of the three likers is ann (user 2), so her later like makes four.
        for (String liker : new String[] {"1", "3", "4"}) Store.insert("likes", "tid", "1", "userid", liker, "date", "");
    }

    /** The drawer's Forum item, as the user picks it on the main screen. */
    private Intent forumFromDrawer() {
        // Selects the drawer item by calling the activity's handler directly with the menu's Forum
        // item.
        MainActivity main = launch(MainActivity.class);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.forum));
        Intent forum = nextStarted(main);
        assertEquals(ForumActivity.class.getName(), forum.getComponent().getClassName());
        return forum;
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so no layout pass is needed.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Answers the screen's picture picker with a picture from the gallery. */
    private void pickPicture(Activity screen) {
        // The content resolver will return the PNG bytes for this URI when the app opens it.
        Uri picture = Uri.parse("content://media/external/images/media/31");
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(MyFilesTest.PNG));
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The picker is a chooser whose EXTRA_INTENT is a GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // Returns RESULT_OK with the picture's URI, as the gallery would.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void drawerOpensTheForumListingItsThreadsFromServerAndCache() {
        forumWithAThread();
        Intent intent = forumFromDrawer();
        ForumActivity forum = launch(ForumActivity.class, intent);
        ListView list = forum.findViewById(R.id.forum_list);
        waitFor("the threads", () -> list.getAdapter().getCount() == 1);
        View row = row(list, 0);
        // The list shows the title with its HTML tags removed, while the cache keeps the raw title
        // (checked below).
        assertEquals("Prayer for the week", text(row, R.id.title));
        assertEquals("Created by bob", text(row, R.id.description));
        // The like count leads the row's third line, followed by three spaces and further text.
        assertTrue(text(row, R.id.other).startsWith("3 likes   "));
        // The threads request carries the forum id from the drawer's intent.
        assertEquals("1", requests("/threads.php").get(0).get("fid"));
        assertEquals("Prayer for the <b>week</b>", TopicStore.getTopicsByFid(app, "1").get(0).title);

        // Next time the cached threads show before the server answers
        ForumActivity again = Robolectric.buildActivity(ForumActivity.class, intent).create().get();
        // With only create() and no wait, the one row must have come from the cache.
        assertEquals(1, ((ListView) again.findViewById(R.id.forum_list)).getAdapter().getCount());
    }

    @Test
    public void threadShowsItselfPagesCommentsLikesAndRepliesWithAQuote() {
        forumWithAThread();
        // Twelve comments with increasing dates, two more than the first page shows.
        for (int n = 1; n <= 12; n++)
            Store.insert("comments", "tid", "1", "userid", "1", "content", "Comment " + n, "attachment", "", "date", 1700000000 + n);
        ForumActivity forum = launch(ForumActivity.class, forumFromDrawer());
        ListView threads = forum.findViewById(R.id.forum_list);
        waitFor("the threads", () -> threads.getAdapter().getCount() == 1);
        row(threads, 0).performClick();
        ThreadActivity thread = launch(ThreadActivity.class, nextStarted(forum));

        assertEquals("Prayer for the week", text(thread, R.id.toolbar_title));
        assertEquals("Let us pray\nfor one another", text(thread, R.id.news_summary));
        assertEquals("bob", text(thread, R.id.textView39));
        assertEquals(View.GONE, thread.findViewById(R.id.news_image).getVisibility());
        ListAdapter comments = ((ListView) thread.findViewById(R.id.listview)).getAdapter();
        // The first page holds ten comments, while the heading counts all twelve.
        waitFor("the first comments", () -> comments.getCount() == 10);
        assertEquals("#Comments (12)", text(thread, R.id.comment));
        assertEquals("3 likes", text(thread, R.id.likes));

        thread.findViewById(R.id.reload).performClick();
        waitFor("more comments", () -> comments.getCount() == 12);
        assertEquals(View.GONE, thread.findViewById(R.id.reload).getVisibility());
        // The second comments request sends id 10, matching the ten comments already loaded.
        assertEquals("10", requests("/comments.php").get(1).get("id"));

        thread.findViewById(R.id.likes).performClick();
        // Waits until the server stores exactly one like by ann on thread 1.
        waitFor("the like", () -> Store.where("likes", l -> "1".equals(l.get("tid")) && "2".equals(l.get("userid"))).size() == 1);
        assertEquals("4 likes", text(thread, R.id.likes));

        EditText reply = thread.findViewById(R.id.captionpost);
        reply.setText("Amen");
        thread.findViewById(R.id.sendpost).performClick();
        // "Amen" has 4 characters, one short of the 5 required, so nothing is posted.
        assertEquals("Post must be least 5 characters", ShadowToast.getTextOfLatestToast());

        thread.findViewById(R.id.imagepost).performClick();
        pickPicture(thread);
        thread.findViewById(R.id.quote).performClick();
        // A quote takes the form [quote]author=|>content[/quote].
        assertEquals("[quote]bob=|>Let us pray\nfor one another[/quote]", text(thread, R.id.captionquote));
        // Swaps the trailing "\n\nWrite Text" in the reply box for the answer, so the posted
        // content is the quote followed directly by "Amen to that".
        reply.setText(reply.getText().toString().replace("\n\nWrite Text", "Amen to that"));
        thread.findViewById(R.id.sendpost).performClick();
        // Waits for a thirteenth comment whose attachment is also filled in.
        waitFor("the reply and its picture", () -> Store.select("comments", "tid", "1").size() == 13
                && !Store.select("comments", "tid", "1").get(12).get("attachment").isEmpty());
        Map<String, String> posted = Store.select("comments", "tid", "1").get(12);
        assertEquals("[quote]bob=|>Let us pray\nfor one another[/quote]Amen to that", posted.get("content"));
        assertEquals("2", posted.get("userid"));
        // With its host prefix removed, the attachment URL names a file the server stored.
        assertTrue(Store.FILES.containsKey(posted.get("attachment").replace("https://media.example/", "")));
        assertEquals(13, comments.getCount());
        assertEquals("", reply.getText().toString());
    }

    @Test
    public void newThreadRefusesShortInputThenPostsAndTheForumListsIt() {
        signIn("bob");
        signIn("ann");
        // The controller is kept so the forum can be paused and resumed later.
        ActivityController<ForumActivity> forum = Robolectric.buildActivity(ForumActivity.class, forumFromDrawer()).setup();
        ListView threads = forum.get().findViewById(R.id.forum_list);
        // The list stays empty either way, so the wait is for the request itself.
        waitFor("the empty forum", () -> !requests("/threads.php").isEmpty());
        assertEquals(0, threads.getAdapter().getCount());
        forum.get().findViewById(R.id.new_thread).performClick();
        Intent intent = nextStarted(forum.get());
        // The new-thread screen receives the forum id.
        assertEquals("1", intent.getStringExtra("fid"));
        NewThreadActivity create = launch(NewThreadActivity.class, intent);

        create.findViewById(R.id.create).performClick();
        // Titles need at least 10 characters; the next title has 20.
        assertEquals("Title must be least 10 characters", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.title)).setText("Choir practice times");
        create.findViewById(R.id.create).performClick();
        assertEquals("Content must be least 30 characters", ShadowToast.getTextOfLatestToast());
        // Neither refusal sent a request.
        assertTrue(requests("/postthread.php").isEmpty());

        ((EditText) create.findViewById(R.id.content)).setText("Practice is on Thursdays at six in the main hall.");
        // The picture is picked before Create, so it is sent along with the thread.
        create.findViewById(R.id.choose).performClick();
        pickPicture(create);
        create.findViewById(R.id.create).performClick();
        // The screen finishes once the server confirms the thread.
        waitFor("the new thread", () -> create.isFinishing());
        assertEquals("Thread Created!", ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> stored = Store.select("threads", "fid", "1");
        assertEquals("Choir practice times", stored.get(0).get("title"));
        // The thread's image URL, with its host prefix removed, names a stored file.
        assertTrue(Store.FILES.containsKey(stored.get(0).get("image").replace("https://media.example/", "")));

        // Pausing and resuming makes the forum fetch its threads again, now including ann's.
        forum.pause().resume();
        waitFor("the forum to list it", () -> threads.getAdapter().getCount() == 1);
        assertEquals("Created by ann", text(row(threads, 0), R.id.description));
    }
}
