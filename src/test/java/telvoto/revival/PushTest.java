/*
 * Feeds data messages to the app's FirebaseMessagingService as FCM would and checks what each kind
 * leaves behind. That means rows in the notification or chat tables, a system notification with
 * the intent its tap starts, and an "update" broadcast whose type names the kind. `message` builds
 * a RemoteMessage from key-value pairs, `deliver` hands it to a freshly set-up service and idles,
 * and `posted` and `tapOpens` read back what Robolectric's shadows recorded. Follow and wallet
 * notifications are read under id 999999999, chat ones under the sender's id, and timeline and
 * status ones under 7.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Store;
import telvoto.revival.db.ChatDao;
import telvoto.revival.db.ChatThreadDao;
import telvoto.revival.db.NotificationDao;
import telvoto.revival.plans.ChatContact;
import telvoto.revival.plans.FullRecord;
import telvoto.revival.plans.NotificationItem;
import telvoto.revival.plans.UploadJob;
import telvoto.revival.utils.FirebaseMessagingService;

/** Incoming pushes, delivered to the app's messaging service as the host does: stored, notified, opening their screen. */
public class PushTest extends AppTestCase {

    /** As in a new process: neither a chat nor a status is on screen (other tests' screens may have left these set). */
    @Before
    public void noScreenOpen() {
        // Static flags outlive a single test in the same JVM, so they are reset here instead of
        // relying on the screens' own lifecycle.
        ChatActivity.activityVisible = false;
        StatusActivity.activityVisible = false;
    }

    /** A data message as FCM hands it to the app: key, value pairs. */
    private static RemoteMessage message(String... kv) {
        Bundle data = new Bundle();
        // Reads pairs two at a time; a trailing key without a value is dropped, because i + 1 must
        // stay in range.
        for (int i = 0; i + 1 < kv.length; i += 2) data.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(data);
    }

    private void deliver(String... kv) {
        // Each delivery gets a new service instance from setupService; idle() then lets the work
        // it queued run before the test checks anything.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(message(kv));
        idle();
    }

    private Notification posted(int id) {
        // The shadow returns the notification posted under that id, or null if none is active, so
        // after cancelAll a null means nothing new was posted.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The intent a tap on the notification starts. */
    private static Intent tapOpens(Notification n) {
        // The PendingIntent's shadow keeps the Intent it was built from, so the target screen and
        // extras can be checked without firing it.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private List<Intent> broadcasts() {
        // Every broadcast the app sent, in order; the tests read the last one.
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void followAndWalletPushesAreListedNotifiedAndOpenTheirScreen() {
        signIn("ann");
        // from_user_id "9" becomes the stored row's froms and the userid of the profile a tap
        // opens.
        deliver("title", "Bob Obi", "body", "Followed you...", "click_action", "telvoto.revival.FOLLOW_TARGET_NOTIFICATION",
                "from_user_id", "9");

        NotificationItem row = NotificationDao.loadNotifications(app).get(0);
        assertEquals("9", row.froms);
        assertEquals("Bob Obi", row.fullname);
        assertEquals("Followed you...", row.message);
        assertEquals("telvoto.revival.FOLLOW_TARGET_NOTIFICATION", row.actions);
        // Follow and wallet notifications are both read under 999999999, so the wallet one
        // replaces the follow one there.
        Notification follow = posted(999999999);
        assertEquals("Bob Obi", follow.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ProfileActivity.class.getName(), tapOpens(follow).getComponent().getClassName());
        assertEquals("9", tapOpens(follow).getStringExtra("userid"));
        Intent update = broadcasts().get(broadcasts().size() - 1);
        assertEquals("update", update.getAction());
        assertEquals("follow", update.getStringExtra("type"));

        deliver("title", "Revival", "body", "Your wallet has been credited...", "click_action",
                "telvoto.revival.WALLET_TARGET_NOTIFICATION", "from_user_id", "1");
        // Two rows now, so a wallet push is also stored, while its notification opens
        // MainActivity.
        assertEquals(2, NotificationDao.loadNotifications(app).size());
        Notification wallet = posted(999999999);
        assertEquals("Your wallet has been credited...", wallet.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), tapOpens(wallet).getComponent().getClassName());
        assertEquals("wallet", broadcasts().get(broadcasts().size() - 1).getStringExtra("type"));
    }

    @Test
    public void chatPushIsStoredAsAChatAndOpensTheConversation() {
        signIn("ann");
        // The array is reused below and patched by index: 3 is the body, 11 the ikey and 15 the
        // timestamp. Keeping the ikey makes a duplicate, and changing it makes a new message.
        String[] push = {"title", "Bob Obi", "body", "Are you coming?", "click_action", "telvoto.revival.CHAT_TARGET_NOTIFICATION",
                "from_user_id", "9", "ito", "1", "ikey", "-Nk1", "itype", "text", "timestamp", "1700000000000"};
        deliver(push); // no "app" key, as older senders send

        // A chat push writes no notification row; it lands in the chat thread under its ikey and
        // in the chat list under the sender.
        assertTrue(NotificationDao.loadNotifications(app).isEmpty());
        assertTrue(ChatThreadDao.existsByToken(app, "-Nk1"));
        assertEquals("Are you coming?", ChatThreadDao.loadMessages(app, "1", "9").get(0).message);
        ChatContact chat = ChatDao.loadChats(app).get(0);
        assertEquals("9", chat.userId);
        assertEquals("Are you coming?", chat.message);

        // Chat notifications are posted under the sender's id, 9.
        Notification n = posted(9);
        assertEquals("Are you coming?", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = tapOpens(n);
        assertEquals("9", tap.getStringExtra("userid"));
        // The tap intent is resolved as the system would resolve it, through the package manager,
        // and must land on ChatActivity.
        ResolveInfo target = app.getPackageManager().resolveActivity(tap, 0);
        assertEquals(ChatActivity.class.getName(), target.activityInfo.name);

        // The same message again is not shown twice; none while that chat is open
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The ikey is still "-Nk1": no notification and still one stored message, so a repeat is
        // recognised by its token.
        deliver(push);
        assertNull(posted(9));
        assertEquals(1, ChatThreadDao.loadMessages(app, "1", "9").size());
        // A set-up ChatActivity with userid "9" is the open conversation for the next delivery.
        ActivityController<ChatActivity> open = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("userid", "9")).setup();
        // A new token, so the message is stored (two rows) but raises no notification while the
        // chat is open.
        push[11] = "-Nk2";
        deliver(push);
        assertNull(posted(9));
        assertEquals(2, ChatThreadDao.loadMessages(app, "1", "9").size());
        // Tearing the screen down leaves the later steps with no chat open.
        open.pause().stop().destroy();

        // A message sent from the web site is also written to both users' conversations in the database
        push[11] = "-Nk3";
        push[3] = "From the web";
        // Copies the chat push and appends "app" = "web", the pair that marks a message sent from
        // the web site.
        String[] web = Arrays.copyOf(push, push.length + 2);
        web[push.length] = "app";
        web[push.length + 1] = "web";
        deliver(web);
        assertEquals(3, ChatThreadDao.loadMessages(app, "1", "9").size());
        // Messages/1/9 and Messages/9/1 must hold the same map, one copy of the web message for
        // each user.
        Map<?, ?> mine = (Map<?, ?>) ChatTest.firebase("Messages/1/9");
        assertEquals("From the web", ((Map<?, ?>) mine.values().iterator().next()).get("message"));
        assertEquals(mine, ChatTest.firebase("Messages/9/1"));

        // Two web messages in a row, the second before the database answers the first: each is stored as sent
        FirebaseMessagingService fcm = Robolectric.setupService(FirebaseMessagingService.class);
        web[3] = "First";
        web[11] = "-Nk4";
        web[15] = "1700000001000";
        fcm.onMessageReceived(message(web));
        web[3] = "Second";
        web[11] = "-Nk5";
        web[15] = "1700000002000";
        fcm.onMessageReceived(message(web));
        idle();
        List<FullRecord> rows = ChatThreadDao.loadMessages(app, "1", "9");
        // Rows 3 and 4 follow the three stored earlier. Each message() call copies the array into
        // its own Bundle, so patching web after the first call leaves that message unchanged.
        assertEquals("First", rows.get(3).message);
        assertEquals("Second", rows.get(4).message);
    }

    private static void post(String ref, String userid, String caption) {
        // Same row shape as a timeline post, with the ref given in full as milliseconds, slash,
        // author id.
        Store.insert("posts", "ref", ref, "userid", userid, "caption", caption, "thumbnail", "", "timestamp", "1700000000",
                "youtube", "", "type", "text", "approved", "true", "url", "", "count", "1");
    }

    @Test
    public void timelineAndStatusPushesFetchThePostAndOpenIt() {
        // bob signs in first and ann second; the story by user "1" later reports its author as
        // "bob".
        signIn("bob");
        signIn("ann");
        post("1700000000000/1", "1", "Praise report");
        post("1700000001000/2", "2", "My testimony");
        post("1700000002000/2", "2", "Sunday service");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        deliver("title", "Bob Obi", "body", "Shared a story...", "click_action", "telvoto.revival.TIMELINE_TARGET_NOTIFICATION",
                "from_user_id", "1", "newslink", "1700000000000/1");
        // The notification appears only after the post is fetched, so the test polls; 7 is the id
        // timeline and status notifications are read under.
        waitFor("the story notification", () -> posted(7) != null);
        // The fetch asks gettimeline.php for the one post named by newslink.
        assertEquals("1700000000000/1", requests("/gettimeline.php").get(0).get("ref"));
        Intent tap = tapOpens(posted(7));
        assertEquals(StatusActivity.class.getName(), tap.getComponent().getClassName());
        // The tap carries the fetched post as a serialized UploadJob under "list".
        UploadJob story = (UploadJob) tap.getSerializableExtra("list");
        assertEquals("1700000000000/1", story.ref);
        assertEquals("Praise report", story.caption);
        assertEquals("bob", story.fullname);
        assertEquals("status", broadcasts().get(broadcasts().size() - 1).getStringExtra("type"));
        // The stored notification row keeps the push's click_action.
        assertEquals("telvoto.revival.TIMELINE_TARGET_NOTIFICATION", NotificationDao.loadNotifications(app).get(0).actions);

        manager.cancelAll();
        deliver("title", "Bob Obi", "body", "Commented on your status...", "click_action",
                "telvoto.revival.STATUS_TARGET_NOTIFICATION", "from_user_id", "1", "newslink", "1700000001000/2");
        waitFor("the comment notification", () -> posted(7) != null);
        tap = tapOpens(posted(7));
        assertEquals("My testimony", ((UploadJob) tap.getSerializableExtra("list")).caption);

        // While that status is on screen its comments raise no notification; another status's do
        manager.cancelAll();
        // Opened with the exact intent the notification would start, so the status on screen is
        // "1700000001000/2".
        ActivityController<StatusActivity> open = Robolectric.buildActivity(StatusActivity.class, tap).setup();
        deliver("title", "Bob Obi", "body", "Commented on your status...", "click_action",
                "telvoto.revival.STATUS_TARGET_NOTIFICATION", "from_user_id", "1", "newslink", "1700000001000/2");
        deliver("title", "Bob Obi", "body", "Commented on your status...", "click_action",
                "telvoto.revival.STATUS_TARGET_NOTIFICATION", "from_user_id", "1", "newslink", "1700000002000/2");
        waitFor("the other status's notification", () -> posted(7) != null);
        assertEquals("Sunday service", ((UploadJob) tapOpens(posted(7)).getSerializableExtra("list")).caption);
        // Three fetches in all: the story, the first comment and the other status. The comment on
        // the open status made none.
        assertEquals(3, requests("/gettimeline.php").size()); // none for the status on screen
        open.pause().stop().destroy();
    }
}
