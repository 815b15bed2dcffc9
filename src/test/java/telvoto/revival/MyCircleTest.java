/*
 * Tests the circle screen reached from the main drawer, against a server whose data the tests
 * write straight into Store tables and whose received requests they read back with requests().
 * Helpers create server accounts by signing in, add follow rows and open a drawer destination by
 * scanning the main activity's started intents. The tests cover paging of the following list
 * behind a reload button, a follow push that reloads the screen, and row and avatar taps that
 * start other screens.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Store;
import telvoto.revival.db.UserStore;
import telvoto.revival.utils.FirebaseMessagingService;

/** My circle, from the drawer: following and followers from circle.php, paging, a follow push, row and avatar taps. */
public class MyCircleTest extends AppTestCase {

    /** Users "1" (Ada) then the given names as "2", "3", ..., each signed in through the app; Ada is signed in last. */
    static void serverUsers(AppTestCase test, String... names) {
        // The final sign-in makes user "1" the current session again, so the screens load that
        // user's circle.
        test.signIn("ada");
        for (String name : names) test.signIn(name);
        test.signIn("ada");
    }

    static void follow(String follower, String followed) {
        // Writes the row into the server's follows table only; the device learns of it only when
        // it asks circle.php again.
        Store.insert("follows", "follower", follower, "followed", followed);
    }

    /** MainActivity after sign-in, its drawer item selected: the activity it starts, launched with that intent. */
    static <T extends android.app.Activity> T fromDrawer(AppTestCase test, int item, Class<T> type) {
        MainActivity main = test.launch(MainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        Intent next;
        // The empty loop body drops intents started for other activities until one targets the
        // requested class; if the queue runs dry, next is null and the assertion below fails.
        while ((next = nextStarted(main)) != null && !type.getName().equals(next.getComponent().getClassName())) { }
        assertNotNull(type.getSimpleName() + " started", next);
        // Launching with that very intent keeps any extras MainActivity put on it.
        return test.launch(type, next);
    }

    private static String row(ListView list, int i) {
        // A fresh view from the adapter is built rather than a laid-out child, so any row can be
        // read; an empty status leaves the text ending in "/ ".
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.user_name)).getText() + " / " + ((TextView) row.findViewById(R.id.user_status)).getText();
    }

    @Test
    public void listsFollowingAndFollowersWithTotalsAndLoadsMore() {
        // 47 names get ids 2 to 48: ids 2 to 46 are followed by user 1 (45 rows) and ids 47 and 48
        // follow user 1 (2 rows).
        String[] names = new String[47];
        for (int i = 0; i < names.length; i++) names[i] = "user" + (i + 2);
        serverUsers(this, names);
        for (int id = 2; id <= 46; id++) follow("1", String.valueOf(id)); // Ada follows 45 users
        follow("47", "1");
        follow("48", "1");

        MyCircleActivity circle = fromDrawer(this, R.id.mycircle, MyCircleActivity.class);
        ListView following = circle.findViewById(R.id.followinglistview), followers = circle.findViewById(R.id.followerslistview);
        // The first answer brings 20 of the 45 following rows.
        waitFor("the first page", () -> following.getAdapter().getCount() == 20);
        assertEquals("1", requests("/circle.php").get(0).get("userid"));
        assertEquals("Following (45)", ((TextView) circle.findViewById(R.id.following)).getText().toString());
        assertEquals("Followers (2)", ((TextView) circle.findViewById(R.id.followers)).getText().toString());
        // The first following row is user2 and the first follower row is user47.
        assertEquals("user2 / ", row(following, 0));
        assertEquals("user47 / ", row(followers, 0));
        // Users from both lists end up in the local store: 21 is in the first following page, 48
        // is a follower.
        assertTrue("circle users are stored", UserStore.existsUser(app, "48") && UserStore.existsUser(app, "21"));

        View reload = circle.findViewById(R.id.reload), progress = circle.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, reload.getVisibility());
        // The progress view shows as soon as the button is pressed, before the answer comes.
        reload.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor("the second page", () -> following.getAdapter().getCount() == 40);
        // The second request sends id "20", the count of rows already held; row 39 is user41
        // because the 40 rows cover ids 2 to 41.
        assertEquals("20", requests("/circle.php").get(1).get("id"));
        assertEquals("user41 / ", row(following, 39));
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(2, followers.getAdapter().getCount());

        reload.performClick();
        // The third page adds the last 5 rows (45 in all), so the button hides.
        waitFor("the last page", () -> following.getAdapter().getCount() == 45);
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        // the followers tab shows its list; all its rows are held, so no button
        circle.findViewById(R.id.followers).performClick();
        assertEquals(View.VISIBLE, circle.findViewById(R.id.followerscontent).getVisibility());
        assertEquals(View.GONE, circle.findViewById(R.id.followingcontent).getVisibility());
        assertEquals(View.GONE, reload.getVisibility());
        // Three requests in all: switching tabs fetches nothing new.
        assertEquals(3, requests("/circle.php").size());
    }

    @Test
    public void aFollowPushReloadsTheCircle() {
        serverUsers(this, "bo");
        follow("1", "2"); // a first answer that shows, so the push comes after it (the app keeps only the last answer)
        MyCircleActivity circle = fromDrawer(this, R.id.mycircle, MyCircleActivity.class);
        ListView following = circle.findViewById(R.id.followinglistview);
        waitFor("the first answer", () -> following.getAdapter().getCount() == 1);
        ListView followers = circle.findViewById(R.id.followerslistview);
        assertEquals(0, followers.getAdapter().getCount());
        // With no followers the label carries no count.
        assertEquals("Followers", ((TextView) circle.findViewById(R.id.followers)).getText().toString());

        // Bo follows Ada: the server stores it and Ada's device gets the follow push
        follow("2", "1");
        Bundle data = new Bundle();
        data.putString("title", "Bo Chu");
        data.putString("body", "Followed you...");
        data.putString("click_action", "telvoto.revival.FOLLOW_TARGET_NOTIFICATION");
        data.putString("from_user_id", "2");
        // The push is delivered as the messaging library would, by calling onMessageReceived on a
        // service Robolectric builds; the data keys are those a follow push carries.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        // The open screen reloads by itself: the new follower row appears and the label gains its
        // count.
        waitFor("the reload", () -> followers.getAdapter().getCount() == 1);
        assertEquals("Followers (1)", ((TextView) circle.findViewById(R.id.followers)).getText().toString());
        assertEquals("bo / ", row(followers, 0));
    }

    @Test
    public void aRowOpensTheChatAndTheAvatarThePicture() {
        serverUsers(this, "bo");
        follow("1", "2");
        // User 2's avatar is stored under the path the avatar request uses.
        Store.FILES.put("gospel/avatar/profile2.png", MyFilesTest.PNG);
        MyCircleActivity circle = fromDrawer(this, R.id.mycircle, MyCircleActivity.class);
        ListView following = circle.findViewById(R.id.followinglistview);
        // Waits for a laid-out child rather than the adapter count, since the clicks below need a
        // real row view.
        waitFor("the list", () -> following.getChildCount() == 1);

        following.getChildAt(0).performClick();
        // A row tap opens the chat with that user's id.
        Intent chat = nextStarted(circle);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("userid"));

        // The avatar inside the row has its own click, which opens the full-screen picture instead
        // of the chat.
        following.getChildAt(0).findViewById(R.id.user_image).performClick();
        Intent picture = nextStarted(circle);
        assertEquals(FullScreenActivity.class.getName(), picture.getComponent().getClassName());
        FullScreenActivity full = launch(FullScreenActivity.class, picture);
        android.widget.ImageView image = full.findViewById(R.id.full_image);
        waitFor("the picture", () -> image.getDrawable() != null);
        List<Map<String, String>> got = requests("/gospel/avatar/profile2.png");
        // The last request for the avatar path is checked, since the list may have fetched the
        // same picture earlier; it must have gone to the avatar host.
        assertEquals("avatars.example", got.get(got.size() - 1).get("host"));
    }
}
