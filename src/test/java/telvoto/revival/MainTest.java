/*
 * Robolectric tests drive MainActivity, LoginActivity and the screens they start, covering
 * sign-in, the ban check, tabs, drawer items, donate, back handling, logout and presence. Each
 * test signs in through signIn or stays signed out, then launches an activity. It acts on views or
 * calls handlers such as onNavigationItemSelected directly. It then checks the next started
 * intent, toasts, dialogs, shared preferences and values under Users in the Firebase database.
 * valueAt and settle both pump the main looper, so listener callbacks and drawer slides have run
 * before state is read.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Store;
import telvoto.revival.billing.BookListFragment;
import telvoto.revival.billing.HomeFragment;
import telvoto.revival.billing.LibraryFragment;
import telvoto.revival.billing.NewsFragment;
import telvoto.revival.billing.NewsFragment2;

/** Sign-in, the ban check and the main screen: tabs, drawer, logout and presence. */
public class MainTest extends AppTestCase {

    /** The value at a path of the database stand-in, read as the app reads it. */
    private static Object valueAt(String... path) {
        // A one-slot array lets the anonymous listener hand the snapshot value back, since an
        // inner class can only capture effectively final locals.
        final Object[] value = {null};
        com.google.firebase.database.DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        // Walks the path one child at a time, so valueAt("Users", "1", "online") reads
        // Users/1/online.
        for (String child : path) ref = ref.child(child);
        // A single-value listener fires once and is then removed, so repeated reads leave no
        // listeners registered.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            // A cancelled read leaves the slot null, so it looks the same as a missing value.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Runs pending main-looper work so the listener has been called before the slot is
        // returned; otherwise the slot could still hold null.
        idle();
        return value[0];
    }

    /** The text of a one-text screen. */
    private static String shownText(android.app.Activity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Assumes the content root's first child is a ViewGroup whose own first child is the
        // TextView; any other layout throws ClassCastException.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /**
     * Signs in before launching, so MainActivity stays open instead of finishing and redirecting
     * to login.
     */
    private MainActivity signedInMain() {
        signIn("ada");
        return launch(MainActivity.class);
    }

    private static MenuItem drawerItem(MainActivity main, int id) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id);
    }

    @Test
    public void signedOutUserSignsInThroughLoginActivity() {
        // With no stored session, MainActivity finishes at once and starts LoginActivity.
        MainActivity main = launch(MainActivity.class);
        assertTrue(main.isFinishing());
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity activity = launch(LoginActivity.class, login);
        ((EditText) activity.findViewById(R.id.username)).setText("ada");
        // Only the username is filled, so the click is refused locally and no /login.php request
        // is made.
        activity.findViewById(R.id.login).performClick();
        assertEquals("Enter your username and password", ShadowToast.getTextOfLatestToast());
        assertTrue(requests("/login.php").isEmpty());

        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.login).performClick();
        // The login answer arrives later, so waitFor polls until LoginActivity finishes.
        waitFor("MainActivity", activity::isFinishing);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The server's record for the user supplies the id and token that login must copy into
        // preferences.
        Map<String, String> user = Store.find("users", "username", "ada");
        assertEquals(user.get("id"), prefs().getString("userid", null));
        assertEquals("ada", prefs().getString("username", null));
        assertEquals(user.get("token"), prefs().getString("token", null));
        assertEquals("ada", prefs().getString("fullname", null));
        assertEquals("ada@server.revival.example", prefs().getString("email", null));
        // Login also writes the user's name under Users/<id>/name in the database.
        assertEquals("ada", valueAt("Users", user.get("id"), "name"));

        // a second sign-in with a wrong password is refused with the server's message, nothing stored changes
        prefs().edit().clear().commit();
        activity = launch(LoginActivity.class, login);
        ((EditText) activity.findViewById(R.id.username)).setText("ada");
        ((EditText) activity.findViewById(R.id.password)).setText("wrong");
        activity.findViewById(R.id.login).performClick();
        waitFor("refusal", () -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertNull(prefs().getString("username", null));
    }

    @Test
    public void bannedUserIsSentToBannedActivity() {
        // The flag is stored as the string "false", not a boolean; user id 1 is the signed-in user
        // here.
        FirebaseDatabase.getInstance().getReference().child("Users").child("1").child("banned").setValue("false");
        MainActivity main = signedInMain();
        assertFalse(main.isFinishing());
        // With the flag false, nothing else is started.
        assertNull(nextStarted(main));

        FirebaseDatabase.getInstance().getReference().child("Users").child("1").child("banned").setValue("true");
        // Relaunching after setting the flag shows the check runs again on a new launch, not only
        // at sign-in.
        main = launch(MainActivity.class);
        assertTrue(main.isFinishing());
        Intent banned = nextStarted(main);
        assertEquals(BannedActivity.class.getName(), banned.getComponent().getClassName());
        // BannedActivity shows the banned_text string as its single text.
        assertEquals(app.getString(R.string.banned_text), shownText(launch(BannedActivity.class, banned)));
    }

    @Test
    public void tabsHaveTitlesAndEachOpens() {
        MainActivity main = signedInMain();
        TabLayout tabs = main.findViewById(R.id.tabs);
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Titles and fragment classes are in pager order: index i of each list describes tab i.
        List<String> titles = Arrays.asList("Home", "News", "Music", "Books", "Library");
        List<Class<?>> pages = Arrays.asList(HomeFragment.class, NewsFragment.class, NewsFragment2.class,
                BookListFragment.class, LibraryFragment.class);
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(titles.get(i), tabs.getTabAt(i).getText().toString());
            // Selecting a tab must move the pager to the same index; idle lets the fragment
            // transactions finish first.
            tabs.getTabAt(i).select();
            idle();
            assertEquals(i, pager.getCurrentItem());
            Fragment shown = null;
            // The pager keeps neighbouring pages attached, so the matching class is searched for
            // rather than taking the first fragment.
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (pages.get(i).isInstance(f)) shown = f;
            assertNotNull(titles.get(i), shown);
            // Resumed with a view means the page was really created and shown, not just
            // instantiated.
            assertTrue(titles.get(i), shown.isResumed() && shown.getView() != null);
        }

        // started with a forwarded uri, the main screen opens on the Library tab
        signIn("ada");
        // A uri extra makes MainActivity open on index 4, the Library tab.
        Intent withUri = new Intent(app, MainActivity.class).putExtra("uri", "content://media/external/video/media/7");
        main = launch(MainActivity.class, withUri);
        assertEquals(4, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void drawerItemsStartTheirScreens() {
        MainActivity main = signedInMain();
        // ids and targets are parallel arrays: entry i of ids should start the screen at entry i
        // of targets.
        int[] ids = {R.id.remove, R.id.mycircle, R.id.minister, R.id.notification, R.id.profile, R.id.recharge};
        Class<?>[] targets = {ContentRemoval.class, MyCircleActivity.class, MinisterActivity.class,
                NotificationsActivity.class, ProfileActivity.class, RechargeActivity.class};
        for (int i = 0; i < ids.length; i++) {
            MenuItem item = drawerItem(main, ids[i]);
            // Each title must carry exactly one FontSpan overlapping its first character.
            assertTrue("font on " + item.getTitle(), item.getTitle() instanceof Spanned
                    && ((Spanned) item.getTitle()).getSpans(0, 1, MainActivity.FontSpan.class).length == 1);
            main.onNavigationItemSelected(item);
            Intent started = nextStarted(main);
            assertEquals(targets[i].getName(), started.getComponent().getClassName());
            // Only My Circle, Minister and Profile pass the user id, "1" for the signed-in user;
            // the other screens must get no userid extra.
            boolean withUser = ids[i] == R.id.mycircle || ids[i] == R.id.minister || ids[i] == R.id.profile;
            assertEquals(withUser ? "1" : null, started.getStringExtra("userid"));
        }
        assertEquals(app.getString(R.string.content_removal_text), shownText(launch(ContentRemoval.class)));

        // Update opens the app's store listing with a plain ACTION_VIEW intent.
        main.onNavigationItemSelected(drawerItem(main, R.id.update));
        Intent store = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=telvoto.revival"), store.getData());

        // Send goes through a chooser that wraps an ACTION_SEND intent.
        main.onNavigationItemSelected(drawerItem(main, R.id.send));
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content uri rather than a file path.
        assertEquals("content", stream.getScheme()); // the app the user picks reads the package through it
        // The read grant lets the chosen app open the content uri; without it that app would be
        // refused access.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void donateCopiesTheAccountNumber() {
        MainActivity main = signedInMain();
        main.onNavigationItemSelected(drawerItem(main, R.id.donate));
        // Donate shows a custom dialog, which is the latest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the account number on the clipboard, shows a toast and dismisses the dialog.
        assertEquals("0123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    /** Runs the frames of the drawer's slide: a device draws them, calling computeScroll; Robolectric draws none. */
    private static void settle(DrawerLayout drawer) {
        // 60 frames of 16 ms cover 960 ms of slide, enough for the drawer to finish opening or
        // closing.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Each computeScroll advances the slide by one step, as a drawn frame would.
            drawer.computeScroll();
        }
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        MainActivity main = signedInMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.openDrawer();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, the first back press only closes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        // With the drawer closed, the next back press finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoutYesMarksOfflineAndClearsTheAppsDataNoKeepsIt() {
        MainActivity main = signedInMain();
        // Creating the chat database gives logout something to delete, which the last check looks
        // for.
        app.openOrCreateDatabase("Firm.chatdb", Context.MODE_PRIVATE, null).close();
        // Clearing online first lets the later checks tell whether logout wrote a timestamp.
        FirebaseDatabase.getInstance().getReference().child("Users").child("1").child("online").setValue(null);

        main.onNavigationItemSelected(drawerItem(main, R.id.logout));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // No only dismisses the dialog; preferences and presence stay as they were.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        assertEquals("ada", prefs().getString("username", null));
        assertNull(valueAt("Users", "1", "online"));

        main.onNavigationItemSelected(drawerItem(main, R.id.logout));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        // Yes writes a Long timestamp under online, empties preferences and deletes the chat
        // database.
        assertTrue(valueAt("Users", "1", "online") instanceof Long);
        assertTrue(prefs().getAll().isEmpty());
        assertFalse(Arrays.asList(app.databaseList()).contains("Firm.chatdb"));
    }

    @Test
    public void presenceIsWrittenOnEachResumeAndTopicsSubscribed() throws ReflectiveOperationException {
        // Taken before setup, so a presence value written during the launch must be at least this
        // time.
        long before = System.currentTimeMillis();
        signIn("ada");
        // setup runs create, start and resume, and presence is written during that launch.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        Object online = valueAt("Users", "1", "online");
        assertTrue(online instanceof Long && (Long) online >= before);

        FirebaseDatabase.getInstance().getReference().child("Users").child("1").child("online").setValue(null);
        // Clearing online and then pausing and resuming shows presence is written on each resume,
        // not only on create.
        main.pause().resume();
        assertTrue(valueAt("Users", "1", "online") instanceof Long);

        // FCM keeps each topic operation it has to send, by its serialized form, until the server confirms it
        Method subscriberTask = FirebaseMessaging.class.getDeclaredMethod("getTopicsSubscriberTask");
        // getTopicsSubscriberTask is private, so it is reached by reflection; its task completes
        // with the subscriber that holds the queued operations.
        subscriberTask.setAccessible(true);
        Task<?> task = (Task<?>) subscriberTask.invoke(FirebaseMessaging.getInstance());
        waitFor("the topics subscriber", task::isComplete);
        Field pending = task.getResult().getClass().getDeclaredField("pendingOperations");
        pending.setAccessible(true);
        // The same map object is polled below, so operations queued after this read are still
        // seen.
        Map<?, ?> operations = (Map<?, ?>) pending.get(task.getResult());
        // Passes once all three subscribe operations are queued, in any order and with others also
        // present.
        waitFor("topic subscriptions", () -> operations.keySet().containsAll(Arrays.asList("S!Notifications1", "S!default", "S!Follow1")));
    }
}
