/*
 * Follows the notifications screen's View Profile entry into ProfileActivity and checks what it
 * shows for user "2". The test seeds the Store with posts, an avatar file and a server user, plus
 * a local record for "2" under another name. It checks the name ("bo", not the local "Bo Chu"),
 * the status, the avatar request, the timeline request and its two rows, and a like that is
 * stored, relabels the row and sends a notice to the post's owner.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Map;

import org.junit.Test;

import standin.Store;
import telvoto.revival.db.UserStore;
import telvoto.revival.plans.QuadRecord;

/** A user's profile, opened from a notification row: name, status, avatar and that user's timeline, where likes work. */
public class ProfileTest extends AppTestCase {

    private static void post(String userid, String caption, long seconds) {
        // The ref is the post time in milliseconds, a slash and the author id: 1700000000 seconds
        // by user "2" gives "1700000000000/2". The like check later rebuilds this ref to find the
        // liked post.
        Store.insert("posts", "ref", seconds * 1000 + "/" + userid, "userid", userid, "caption", caption, "thumbnail", "",
                "timestamp", seconds, "youtube", "", "type", "text", "approved", "true", "url", "", "count", "1");
    }

    private static View row(RecyclerView list, int i) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(i);
    }

    @Test
    public void showsTheUserAndTheirTimelineWhereALikeCounts() {
        MyCircleTest.serverUsers(this, "bo");
        // Seconds, so each post time sits before the real clock: two hours and one minute ago for
        // Bo, half a minute ago for Ada.
        long now = System.currentTimeMillis() / 1000;
        post("2", "Good morning", now - 7200);
        post("2", "Sunday service", now - 60);
        // This post is by user "1", not Bo, which is why the timeline below waits for 2 rows and
        // not 3.
        post("1", "Ada's own post", now - 30);
        Store.FILES.put("gospel/avatar/profile2.png", MyFilesTest.PNG);
        // The local record gives "2" a name different from the server account "bo"; the screen is
        // expected to show "bo".
        UserStore.insertUser(app, new QuadRecord("2", "Bo Chu", "", "Bo Chu here")); // known from the circle, an older name

        NotificationsActivity notifications = NotificationsTest.open(this);
        // Row 0 of the notifications list is Bo's follow, so View Profile targets user "2".
        NotificationsTest.pick(NotificationsTest.row(notifications, 0), "View Profile");
        Intent intent = nextStarted(notifications);
        ProfileActivity profile = launch(ProfileActivity.class, intent);

        assertEquals("bo", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("Bo Chu here", ((TextView) profile.findViewById(R.id.profile_status)).getText().toString());
        CircleImageView avatar = profile.findViewById(R.id.profile_image);
        // Passes once any request for the avatar path was made with the host "app.example".
        waitFor("the avatar", () -> requests("/gospel/avatar/profile2.png").stream().anyMatch(r -> "app.example".equals(r.get("host"))));

        RecyclerView timeline = profile.findViewById(R.id.profile_timeline);
        // The timeline loads asynchronously, so the test polls until both of Bo's posts are
        // listed.
        waitFor("the timeline", () -> timeline.getAdapter().getItemCount() == 2);
        // userid names whose timeline is requested and myid is the signed-in viewer: "2" and "1"
        // here.
        Map<String, String> asked = requests("/gettimeline.php").get(0);
        assertEquals("2", asked.get("userid"));
        assertEquals("1", asked.get("myid"));
        // Row 0 is the newest post, one minute old, ahead of the two-hour-old one.
        View newest = row(timeline, 0);
        assertEquals("Sunday service", ((TextView) newest.findViewById(R.id.caption_status)).getText().toString());
        assertEquals("bo", ((TextView) newest.findViewById(R.id.username_status)).getText().toString());
        assertEquals("0 Likes", ((TextView) newest.findViewById(R.id.like_status)).getText().toString());

        newest.findViewById(R.id.like_status).performClick();
        // Both the stored like by "1" and the row's new label must appear; the label is compared
        // ignoring case.
        waitFor("the like", () -> Store.select("likes", "userid", "1").size() == 1
                && ((TextView) row(timeline, 0).findViewById(R.id.like_status)).getText().toString().equalsIgnoreCase("1 likes"));
        // The like's tid is the liked post's ref, (now - 60) * 1000 + "/2", built the same way as
        // in post.
        assertEquals((now - 60) * 1000 + "/2", Store.select("likes", "userid", "1").get(0).get("tid"));
        waitFor("the like notice", () -> !Store.table("fcm").isEmpty());
        // The like notice goes to the topic Notifications plus the post owner's id, "2".
        assertEquals("/topics/Notifications2", Store.table("fcm").get(0).get("to"));
        waitFor("the avatar shown", () -> avatar.getDrawable() != null); // Glide cleared the view when it began
    }
}
