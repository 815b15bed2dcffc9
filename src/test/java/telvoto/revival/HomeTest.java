/*
 * Drives MainActivity's Home tab through its views, checking what it shows, what it caches locally
 * and which screens it opens. Each test seeds server rows with Store.insert or the Firebase
 * reference and signs users in. It then calls openHome, which launches a new MainActivity and
 * picks out its HomeFragment, and reads rows by forcing a layout on the RecyclerView or by asking
 * the GridView's adapter. Every wait uses waitFor on the rows shown and on how many requests
 * reached a php path, so assertions only run after the fetches they depend on have come back.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import standin.Store;
import telvoto.revival.billing.HomeFragment;
import telvoto.revival.db.ChatDao;
import telvoto.revival.db.PostDao;
import telvoto.revival.db.StatusDao;
import telvoto.revival.db.TimelineStore;
import telvoto.revival.db.UserStore;
import telvoto.revival.db.VipStore;
import telvoto.revival.plans.QuadRecord;

/** Home tab (MainActivity's first tab): timeline and its cache, load more, chat list, ads banner, tabs, fabs and menu. */
public class HomeTest extends AppTestCase {
    /**
     * Set by the latest openHome and replaced each time a test reopens Home; view() reads through
     * home, so openHome must run first.
     */
    private MainActivity main;
    private HomeFragment home;

    /** Paul (user 1, the admin) and Ann (user 2) sign in through the app, Ann last. */
    private void users() {
        signIn("paul");
        // Signing in second makes this the current user, which is why the first test finds userid
        // "2" on the timeline request.
        signIn("ann");
    }

    /** A post as posttimeline.php stores it (see standin.Timeline). */
    private static String post(String userid, String caption, long seconds) {
        // seconds * 1000 is computed as a long before the string join, so seconds 1_700_000_000
        // with userid "1" gives ref "1700000000000/1"; pictures, likes and comments point at a
        // post through this same ref.
        String ref = seconds * 1000 + "/" + userid;
        Store.insert("posts", "ref", ref, "userid", userid, "caption", caption, "thumbnail", "", "timestamp", seconds,
                "youtube", "", "type", "text", "approved", "false", "url", "", "count", "1");
        return ref;
    }

    private void openHome() {
        // Each call builds a fresh activity and fragment, so views fetched before a reopen belong
        // to the old screen.
        main = launch(MainActivity.class);
        home = StatusRows.home(main);
    }

    private View view(int id) {
        // Searches only the Home fragment's tree; activity-level views such as the toolbar and the
        // tab pager are read through main instead.
        return home.getView().findViewById(id);
    }

    private static List<View> children(RecyclerView list) {
        // Width is fixed at 480 px and height left unspecified (spec 0), then the list is laid out
        // at least 4000 px tall so every row becomes a child at once; the load-more test relies on
        // this to see all 25 rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 480, Math.max(list.getMeasuredHeight(), 4000));
        List<View> rows = new ArrayList<>();
        // Child order is layout order, so index 0 is the topmost row.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The timeline rows as shown: "name: caption". */
    private List<String> timeline() {
        List<String> shown = new ArrayList<>();
        // Index 0 is the top row, which the tests below show is the newest post.
        for (View row : children((RecyclerView) view(R.id.rv_recent_updates_status)))
            shown.add(((TextView) row.findViewById(R.id.username_status)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.caption_status)).getText());
        return shown;
    }

    private List<String> vipNames() {
        GridView grid = (GridView) view(R.id.gridview);
        List<String> names = new ArrayList<>();
        // Builds each item's view straight from the adapter, so the names are read whether or not
        // the grid has been laid out.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.name)).getText().toString());
        return names;
    }

    @Test
    public void timelineFromTheServerIsShownAndCachedForTheNextOpening() {
        users();
        // User 1's post gets one picture, one like and one comment from user 2, which the row must
        // show as "1 Likes" and "1 Comments".
        String sermon = post("1", "Sunday service starts at nine", 1_700_000_000L);
        Store.insert("pictures", "ref", sermon, "userid", "1", "url", "https://media.example/gospel/status/a.jpg", "time", 1_700_000_001L);
        Store.insert("likes", "tid", sermon, "userid", "2", "date", "");
        Store.insert("comments", "tid", sermon, "userid", "2", "content", "Amen", "attachment", "", "date", 1_700_000_200L);
        post("2", "Choir practice is tonight", 1_700_000_500L);
        // An article row; it is checked only through the local PostDao after the fetch, never on
        // screen.
        Store.insert("articles", "kind", "message", "title", "Grace for today", "link", "", "author", "Pastor Paul",
                "content", "Read Psalm 23", "time", 1_700_000_100L, "image", "", "size", "");

        openHome();
        // The condition also counts the single newfollow.php request, so the later VIP and cache
        // checks do not run while that fetch may still be out.
        waitFor("the timeline", () -> timeline().size() == 2 && requests("/newfollow.php").size() == 1);
        // Timestamp 1_700_000_500 is newer than 1_700_000_000, so user 2's post is listed first.
        assertEquals(List.of("ann: Choir practice is tonight", "paul: Sunday service starts at nine"), timeline());
        // Row 1 is the older post of user 1, the one with the like and the comment.
        View sermonRow = children((RecyclerView) view(R.id.rv_recent_updates_status)).get(1);
        assertEquals("1 Likes", ((TextView) sermonRow.findViewById(R.id.like_status)).getText().toString());
        assertEquals("1 Comments", ((TextView) sermonRow.findViewById(R.id.comments_status)).getText().toString());
        assertEquals(List.of("paul", "ann"), vipNames());
        // The first page is requested with the signed-in user's id and no id parameter; the
        // load-more test shows id carrying the paging offset on later pages.
        Map<String, String> asked = requests("/timeline.php").get(0);
        assertEquals("2", asked.get("userid"));
        assertNull(asked.get("id"));
        // Each local store is filled from this one fetch: 2 timeline rows under a limit of 20, the
        // post's one picture, 2 VIPs under a limit of 12, and the article found by the partial
        // author "Pastor".
        assertEquals(2, TimelineStore.getRecentTimeline(app, 20).size());
        assertEquals(1, StatusDao.loadStatuses(app, sermon).size());
        assertEquals(2, VipStore.getVipUsers(app, 12).size());
        assertEquals("Grace for today", PostDao.searchPostsByAuthor(app, "Pastor").get(0).title);
        GridView grid = (GridView) view(R.id.gridview);
        // A freshly built first cell is clicked; it must start SearchResultsActivity with that
        // VIP's name as the username extra.
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent vip = nextStarted(main);
        assertEquals(SearchResultsActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("paul", vip.getStringExtra("username"));

        // Reopened while the server has nothing to give: the cached timeline and VIPs are what shows
        Store.table("posts").clear();
        // With posts cleared the server returns nothing, so any rows on screen now must come from
        // the local cache.
        openHome();
        // Checked before any wait or idle, so the cached rows have to be in place as soon as Home
        // opens.
        assertEquals(List.of("ann: Choir practice is tonight", "paul: Sunday service starts at nine"), timeline());
        waitFor("the second fetch", () -> requests("/timeline.php").size() == 2 && requests("/newfollow.php").size() == 2);
        // The empty answer from the second fetch must not wipe the cached rows.
        assertEquals(2, timeline().size());
        assertEquals(Set.of("paul", "ann"), Set.copyOf(vipNames())); // the cache lists them by name
    }

    @Test
    public void anUpdateBroadcastOfTypeStatusReloadsTheTimeline() {
        users();
        post("1", "Sunday service starts at nine", 1_700_000_000L);
        openHome();
        waitFor("the timeline", () -> timeline().size() == 1 && requests("/newfollow.php").size() == 1);

        post("2", "Choir practice is tonight", 1_700_000_500L);
        // Any type other than "status" must not refetch: the request count stays at 1 once the
        // looper is idle.
        app.sendBroadcast(new Intent("update").putExtra("type", "comment"));
        idle();
        assertEquals(1, requests("/timeline.php").size());

        app.sendBroadcast(new Intent("update").putExtra("type", "status"));
        waitFor("the reload", () -> timeline().size() == 2);
        assertEquals("ann: Choir practice is tonight", timeline().get(0));
        assertEquals(2, requests("/timeline.php").size());

        ViewPager pager = main.findViewById(R.id.view_pager);
        pager.setCurrentItem(2, false); // Home's view goes with the tab and comes back with a fetch of its own
        pager.setCurrentItem(0, false);
        // Three requests in all: the first open, the status reload and the rebuilt view's own
        // fetch.
        waitFor("the new view's fetch", () -> timeline().size() == 2 && requests("/timeline.php").size() == 3);
        post("2", "Bible study on Friday", 1_700_000_900L);
        // The broadcast must reach the rebuilt view: the list grows to 3 and a fourth request is
        // counted, one per reload.
        app.sendBroadcast(new Intent("update").putExtra("type", "status"));
        waitFor("the next reload", () -> timeline().size() == 3);
        assertEquals(4, requests("/timeline.php").size());
    }

    @Test
    public void loadMoreFetchesTheNextPageOnlyWhileMorePostsExist() {
        users();
        // 25 posts one second apart, so number 25 is newest; the first page of 20 holds numbers 25
        // down to 6.
        for (int i = 1; i <= 25; i++) post("1", "Daily verse number " + i, 1_700_000_000L + i);
        openHome();
        waitFor("the first page", () -> timeline().size() == 20 && requests("/newfollow.php").size() == 1);
        View reload = view(R.id.reload);
        // The reload button is shown while the server may still have more posts.
        assertEquals(View.VISIBLE, reload.getVisibility());

        Map<String, String> broken = Store.insert("posts", "ref", "x", "timestamp", "soon"); // the server fails: 500
        reload.performClick();
        // After the failed page the button comes back and the progress bar is hidden, so the user
        // can retry; the broken row is then removed so the retry succeeds.
        waitFor("the failed page", () -> reload.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        Store.table("posts").remove(broken);

        reload.performClick();
        // The progress bar appears as soon as the button is clicked, before any answer arrives.
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        waitFor("the next page", () -> timeline().size() == 25);
        // Request 0 is the first page, 1 the failed one and 2 the retry, whose id "20" matches the
        // 20 rows already shown.
        assertEquals("20", requests("/timeline.php").get(2).get("id"));
        // The second page is appended below the first: posts 5 down to 1 land at indices 20 to 24.
        assertEquals("paul: Daily verse number 5", timeline().get(20));
        assertEquals("paul: Daily verse number 1", timeline().get(24));
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        // The local timeline keeps all 25 posts when read with a limit of 30.
        assertEquals(25, TimelineStore.getRecentTimeline(app, 30).size());

        // Once every post is loaded, a click sends no request and shows no progress: the count
        // stays at 3.
        reload.performClick();
        idle();
        assertEquals(View.GONE, view(R.id.progress).getVisibility());
        assertEquals(3, requests("/timeline.php").size());
    }

    /** The signed-in user sends a message to the given user through ChatActivity. */
    private void sendChat(String to, String text) {
        // Opens ChatActivity for the target id, types into the input and sends; idle runs the
        // queued work so the send completes before the next sign-in changes the user.
        ChatActivity chat = launch(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("userid", to));
        ((EditText) chat.findViewById(R.id.message_input)).setText(text);
        chat.findViewById(R.id.message_send).performClick();
        idle();
    }

    @Test
    public void chatsTabListsEveryChatSentThroughTheAppAndARowOpensTheChat() {
        users();
        // A third user and then user 1 each message user 2, who signs in last to read the chat
        // list.
        signIn("bo");
        sendChat("2", "Welcome, Ann");
        signIn("paul");
        sendChat("2", "See you at church");
        signIn("ann");
        // Two fcm rows show that both sends went out before Home opens.
        waitFor("both chat notices", () -> Store.table("fcm").size() == 2);
        openHome();

        // The chats button shows the chat content and hides the timeline content in the same
        // fragment.
        view(R.id.chats).performClick();
        assertEquals(View.VISIBLE, view(R.id.chatcontent).getVisibility());
        assertEquals(View.GONE, view(R.id.timelinecontent).getVisibility());
        List<View> rows = children((RecyclerView) view(R.id.chat_recycler));
        assertEquals(2, rows.size());
        idle(); // the rows' names come from the database: Users/<id>/name
        List<String> shown = new ArrayList<>();
        for (View row : rows)
            shown.add(((TextView) row.findViewById(R.id.user_name)).getText() + ": " + ((TextView) row.findViewById(R.id.user_status)).getText());
        // Rows come out in send order, the third user's chat first, so row 1 is the chat with user
        // 1.
        assertEquals(List.of("bo: Welcome, Ann", "paul: See you at church"), shown);
        // Opening the list also saved the chats and the sender's user record locally.
        assertEquals("1", ChatDao.loadChats(app).get(1).userId);
        assertEquals("paul", UserStore.getUsersById(app, "1").get(0).fullname);

        // Clicking a row must open ChatActivity with that row's user id.
        rows.get(1).performClick();
        Intent chat = nextStarted(main);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1", chat.getStringExtra("userid"));

        // The timeline button switches the content back.
        view(R.id.timeline).performClick();
        assertEquals(View.GONE, view(R.id.chatcontent).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.timelinecontent).getVisibility());
    }

    @Test
    public void aChatRowScrolledOntoAUserNotStoredYetKeepsNothingOfTheRowsEarlierUser() {
        users();
        Map<String, Object> chats = new HashMap<>();
        for (int i = 10; i < 40; i++) { // the newest chats are with users this phone has stored
            // Only users 25 to 39 are stored on the phone; users 10 to 24 have chats but no
            // UserStore record.
            if (i >= 25) UserStore.insertUser(app, new QuadRecord("" + i, "user" + i, "https://church-media.example/gospel/avatar/profile" + i + ".png", ""));
            chats.put("Chat/2/" + i + "/message", "Hello " + i);
            // Timestamps grow with i, so user 39's chat is the newest and sits on top, and user
            // 10's is at the bottom.
            chats.put("Chat/2/" + i + "/timestamp", "" + (1_700_000_000_000L + i));
            chats.put("Chat/2/" + i + "/seen", "1");
        }
        // All 90 children (30 users × 3 fields) are written in one update.
        FirebaseDatabase.getInstance().getReference().updateChildren(chats, null);
        openHome();
        // This waits only for the timeline fetch, not for any chat names.
        waitFor("Home's fetch", () -> requests("/timeline.php").size() == 1);
        view(R.id.chats).performClick();
        RecyclerView list = (RecyclerView) view(R.id.chat_recycler);
        // A 300 px viewport shows only a few rows, so scrolling to the bottom reuses row views
        // that were bound to stored users.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 300);
        list.scrollBy(0, 100_000); // from the newest chats, at the top, to the oldest; the looper stays paused
        View oldest = list.getChildAt(0);
        assertEquals("Hello 10", ((TextView) oldest.findViewById(R.id.user_status)).getText().toString());
        // The reused row shows an empty name, not the name of a stored user it showed before.
        assertEquals("", ((TextView) oldest.findViewById(R.id.user_name)).getText().toString());
        // Tapping the avatar of such a row must start no activity.
        oldest.findViewById(R.id.user_image).performClick();
        assertNull(nextStarted(main));
    }

    @Test
    public void adsBannerShowsTheAdsAndOpensTheirPages() {
        // Ad a1 carries a web url; ad a2's url is the literal "admin", the case that opens a chat
        // instead of a browser.
        FirebaseDatabase.getInstance().getReference().child("ads").child("a1")
                .setValue(Map.of("url", "https://shop.example/offer", "thumbnail", "https://media.example/ads/1.png"));
        FirebaseDatabase.getInstance().getReference().child("ads").child("a2")
                .setValue(Map.of("url", "admin", "thumbnail", "https://media.example/ads/2.png"));
        users();
        openHome();

        assertEquals(View.VISIBLE, view(R.id.cardView).getVisibility());
        ViewPager pager = (ViewPager) view(R.id.view_pager_banner);
        // One page per ad and, after layout, one dot per ad.
        assertEquals(2, pager.getAdapter().getCount());
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 300);
        assertEquals(2, ((android.view.ViewGroup) view(R.id.layoutDots)).getChildCount());

        // Pager children are read after the forced layout; child 0 is the web ad, whose tap starts
        // ACTION_VIEW on its url.
        pager.getChildAt(0).performClick();
        Intent web = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://shop.example/offer", web.getDataString());

        // The "admin" ad starts ChatActivity with userid "2" and a prefilled post text.
        pager.getChildAt(1).performClick();
        Intent chat = nextStarted(main);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("userid"));
        assertEquals("How can i place ads on Church App?", chat.getStringExtra("post"));

        // The admin himself is not sent to chat with the admin
        signIn("paul");
        openHome();
        pager = (ViewPager) view(R.id.view_pager_banner);
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 480, 300);
        // With user 1 signed in, the same "admin" ad starts nothing.
        pager.getChildAt(1).performClick();
        assertNull(nextStarted(main));
    }

    @Test
    public void fabsAndOwnStatusOpenTheirScreens() {
        signIn("ann");
        openHome();
        // The fab and the user's own status row both open ShareStatusActivity; the second fab
        // opens ContactsActivity.
        view(R.id.fab).performClick();
        assertEquals(ShareStatusActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        view(R.id.layout_self_status).performClick();
        assertEquals(ShareStatusActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        view(R.id.fab2).performClick();
        assertEquals(ContactsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The header shows the signed-in user's full name.
        assertEquals("ann", ((TextView) view(R.id.fullname)).getText().toString());
    }

    @Test
    public void menuSearchesVisitsOpensTheAdminAndChangesPassword() {
        signIn("ann");
        openHome();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.menu_search);
        ((SearchView) search.getActionView()).setQuery("Pastor Paul", true);
        Intent results = nextStarted(main);
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("Pastor Paul", results.getStringExtra("username"));

        // Menu items are fired through onMenuItemSelected with the options-panel feature, as a tap
        // on the toolbar menu would.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(R.id.action_visit));
        assertEquals("https://church-app.example", nextStarted(main).getDataString());

        // The admin item opens ProfileActivity for user id "1".
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(R.id.admin));
        Intent admin = nextStarted(main);
        assertEquals(ProfileActivity.class.getName(), admin.getComponent().getClassName());
        assertEquals("1", admin.getStringExtra("userid"));

        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toolbar.getMenu().findItem(R.id.action_password));
        assertEquals(Change_PasswordActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }
}
