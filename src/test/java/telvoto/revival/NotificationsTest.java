/*
 * Drives the notifications screen under Robolectric. `open` signs in, stores two notifications
 * through NotificationDao and reaches the screen from the drawer. `row` lays the list out so its
 * child views exist, and `pick` taps a row and fires the popup entry with a given title. The first
 * test checks the list order, the menu entries for another user's and for the user's own
 * notification, the chat and profile intents, and that the screen writes a Long to Users/1/online.
 * The second deletes one row and then all, checking both the adapter and the stored table.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import telvoto.revival.db.NotificationDao;
import telvoto.revival.plans.NotificationItem;

/** Notifications, from the drawer: the stored ones, each row's menu (chat, profile, delete, delete all). */
public class NotificationsTest extends AppTestCase {

    /** Signed in as "1" with two stored notifications (Bo's follow, newest, and Ada's own like), the screen opened from the drawer. */
    static NotificationsActivity open(AppTestCase test) {
        test.signIn("ada");
        // Stored first and sent by "1", the signed-in user, so this is the user's own
        // notification; the list shows it second, after Bo's later insert.
        NotificationDao.insertNotification(test.app, new NotificationItem("1001", "telvoto.revival.TIMELINE_TARGET_NOTIFICATION", "1", "Liked your story...", "Ada Lee"));
        NotificationDao.insertNotification(test.app, new NotificationItem("1002", "telvoto.revival.FOLLOW_TARGET_NOTIFICATION", "2", "Followed you...", "Bo Chu"));
        return MyCircleTest.fromDrawer(test, R.id.notification, NotificationsActivity.class);
    }

    static View row(NotificationsActivity screen, int i) {
        RecyclerView list = screen.findViewById(R.id.f_request_recycler);
        // A RecyclerView creates no child views until it is measured and laid out. The 2000-pixel
        // height leaves room for both rows so getChildAt finds them, and with nothing scrolled the
        // child index matches the adapter position.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(i);
    }

    private static String text(View row) {
        // Joins name and status as "name / status" so one assertEquals checks both fields of a
        // row.
        return ((TextView) row.findViewById(R.id.user_name)).getText() + " / " + ((TextView) row.findViewById(R.id.user_status)).getText();
    }

    /** Taps the row and picks the menu entry with that title; returns the menu's titles. */
    static String pick(View row, String title) {
        row.performClick();
        // Robolectric's shadow keeps the most recently shown popup, which is the one this tap
        // opened.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i > 0 ? ", " : "").append(menu.getItem(i).getTitle());
            // The menu is never drawn, so the entry is fired through the listener the shadow
            // recorded. The loop still collects every title after a match, and a title that
            // matches nothing, such as "none", only lists them.
            if (menu.getItem(i).getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
        }
        return titles.toString();
    }

    @Test
    public void listsTheStoredOnesAndOpensChatOrProfile() {
        NotificationsActivity screen = open(this);
        RecyclerView list = screen.findViewById(R.id.f_request_recycler);
        // Both stored notifications reach the adapter.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bo Chu / Followed you...", text(row(screen, 0)));
        assertEquals("Ada Lee / Liked your story...", text(row(screen, 1)));

        // Row 0 is Bo's follow from user "2", so both the chat and the profile intents carry "2"
        // as userid.
        assertEquals("Open Chat, View Profile, Delete, Delete All", pick(row(screen, 0), "Open Chat"));
        Intent chat = nextStarted(screen);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("userid"));
        pick(row(screen, 0), "View Profile");
        Intent profile = nextStarted(screen);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra("userid"));
        // the user's own notification offers no chat or profile
        assertEquals("Delete, Delete All", pick(row(screen, 1), "none"));

        // the screen marks the user online with the server's time, as the chat list reads it
        Object[] online = {null};
        // Reads the node once from the Firebase Realtime Database. The listener runs only when
        // idle() processes pending work, so the callback writes into a one-element array the test
        // reads afterwards.
        FirebaseDatabase.getInstance().getReference().child("Users").child("1").child("online").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                online[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        // Only the type is checked, since the server's time can't be predicted in the test.
        assertTrue("online is a time: " + online[0], online[0] instanceof Long);
    }

    @Test
    public void deletesOneThenAll() {
        NotificationsActivity screen = open(this);
        RecyclerView list = screen.findViewById(R.id.f_request_recycler);
        // Deleting row 0 removes Bo's "1002" and leaves only Ada's "1001" in both the adapter and
        // the table, which shows the delete targets the tapped row.
        pick(row(screen, 0), "Delete");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Ada Lee / Liked your story...", text(row(screen, 0)));
        assertEquals("1001", NotificationDao.loadNotifications(app).get(0).id);
        assertEquals(1, NotificationDao.loadNotifications(app).size());

        // Delete All, picked from the remaining row's menu, empties the adapter and the stored
        // table together.
        pick(row(screen, 0), "Delete All");
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(NotificationDao.loadNotifications(app).isEmpty());
    }
}
