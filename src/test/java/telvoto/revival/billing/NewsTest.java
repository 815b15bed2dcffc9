/*
 * Tests the News tab (NewsFragment), which lists posts of kind "message" from /message.php and
 * caches them under the list id "message". Cached rows show until the server answers. The server
 * sends pages of 30 posts, and scrolling to the last row asks for the next page, with the number
 * of loaded rows as its "id". Other tests cover a page that arrives while the tab is away, pull to
 * refresh, the offline notice, opening a row, the title filter and search submit, and the toolbar
 * menu items.
 */
package telvoto.revival.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.Store;
import telvoto.revival.Change_PasswordActivity;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.SearchResultsActivity;
import telvoto.revival.db.PostDao;

/** The News tab (NewsFragment) over message.php and the "message" cache. */
public class NewsTest extends TabTestCase {

    @Test
    public void cachedPostsShowFirstThenTheServerPageReplacesThemAndScrollingPagesOn() {
        cache("message", "Cached word");
        publish("message", numbered("Word", 45));
        NewsFragment news;
        ListView list;
        synchronized (Store.table("articles")) { // the server answers only once the test lets go
            news = openTab(1, NewsFragment.class);
            list = list(news);
            assertEquals(List.of("Cached word"), titles(list));
        }
        // Of the 45 published posts the first page holds 30, newest first. Index 0 is therefore
        // "Word 45" and index 29 is "Word 16" (45 − 29).
        waitFor("the first page", () -> rows(list) == 30);
        assertEquals("Word 45", titles(list).get(0));
        assertEquals("Word 16", titles(list).get(29));
        Map<String, String> sent = requests("/message.php").get(0);
        assertEquals("0", sent.get("id"));
        assertEquals("1", sent.get("userid"));
        assertEquals("SESSION_PLACEHOLDER", sent.get("session"));

        list.setSelection(29); // the user scrolls to the end: the footer shows while the next page loads
        idle();
        assertEquals(1, list.getFooterViewsCount());
        // The second page brings the 15 posts that remain, so the last row is the oldest post,
        // "Word 1".
        waitFor("the second page", () -> rows(list) == 45);
        assertEquals("Word 1", titles(list).get(44));
        // The second request starts at "30", the number of rows already shown.
        assertEquals("30", requests("/message.php").get(1).get("id"));
        assertEquals(0, list.getFooterViewsCount());

        SearchView search = (SearchView) menu().findItem(R.id.menu_search).getActionView();
        search.setQuery("word 4", false); // search and its clearing cover both pages
        waitFor("the filter", () -> rows(list) < 45);
        // The filter matches titles without regard to case. "word 4" matches "Word 4" and "Word
        // 40" to "Word 45", but not "Word 14", whose text has "1" before the "4". The rows keep
        // the list's newest-first order.
        assertEquals(List.of("Word 45", "Word 44", "Word 43", "Word 42", "Word 41", "Word 40", "Word 4"), titles(list));
        search.setQuery("", false);
        // Clearing the query restores all 45 rows at once, without waiting for the server.
        assertEquals(45, rows(list));
    }

    @Test
    public void aPageThatArrivesWhileTheTabIsAwayLeavesPagingWorkingOnReturn() {
        publish("message", numbered("Word", 45));
        NewsFragment news = openTab(1, NewsFragment.class);
        ListView away = list(news);
        waitFor("the first page", () -> rows(away) == 30);
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Holding the table delays the second page until after the pager has moved to index 3. The
        // page therefore reaches a tab that is no longer shown.
        synchronized (Store.table("articles")) {
            away.setSelection(29);
            idle();
            pager.setCurrentItem(3, false); // the user goes to Books while the next page loads
            idle();
        }
        // The footer leaves the old list once the delayed page has been handled, even though the
        // tab is off screen.
        waitFor("the page that came while away", () -> away.getFooterViewsCount() == 0);
        pager.setCurrentItem(1, false);
        ListView list = list(news);
        // Coming back gives a fresh list view, which loads the first page again.
        waitFor("the first page again", () -> rows(list) == 30);
        list.setSelection(29);
        waitFor("the second page", () -> rows(list) == 45);
        // This is the fourth message.php request. Before it came the first page, the page loaded
        // while away, and the first page again on return. The new paging request must still start
        // at 30.
        assertEquals("30", requests("/message.php").get(3).get("id"));
    }

    @Test
    public void firstPageIsCachedAndPullingToRefreshShowsNewPosts() {
        publish("message", "Old news", "Fresh news");
        NewsFragment news = openTab(1, NewsFragment.class);
        ListView list = list(news);
        waitFor("the first page", () -> rows(list) == 2);
        assertEquals(List.of("Fresh news", "Old news"), titles(list));
        // The first page the server sends is written to the empty cache.
        assertEquals(2, PostDao.loadPostsById(app, "message", 50).size());

        publish("message", "Breaking news");
        SwipeRefreshLayout swipe = news.getView().findViewById(R.id.swipe);
        pull(swipe);
        waitFor("the refreshed page", () -> rows(list) == 3);
        assertEquals(List.of("Breaking news", "Fresh news", "Old news"), titles(list));
        // A refresh asks for the newest page again, from id "0", not from where paging stopped.
        assertEquals("0", requests("/message.php").get(1).get("id"));
        assertFalse(swipe.isRefreshing());
        assertEquals(2, PostDao.loadPostsById(app, "message", 50).size()); // a cache that had rows is not added to
    }

    @Test
    public void offlineWithNothingCachedSaysSoAndPullingOnlyStopsTheSpinner() {
        // With no active network the app treats itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        publish("message", "Unseen");
        NewsFragment news = openTab(1, NewsFragment.class);
        // textView6 is the notice shown when the tab is offline and nothing is cached.
        assertEquals(View.VISIBLE, news.getView().findViewById(R.id.textView6).getVisibility());
        SwipeRefreshLayout swipe = news.getView().findViewById(R.id.swipe);
        pull(swipe);
        assertFalse(swipe.isRefreshing());
        assertEquals(0, rows(list(news)));
        // Neither opening the tab nor pulling reached the server.
        assertTrue(requests("/message.php").isEmpty());
    }

    @Test
    public void aRowOpensThePost() {
        publish("message", "Grace abounds", "Faith works");
        NewsFragment news = openTab(1, NewsFragment.class);
        ListView list = list(news);
        waitFor("the first page", () -> rows(list) == 2);
        // "Grace abounds" was published first, so it is the second row.
        row(list, 1).performClick();
        assertPostExtras(nextStarted(main), "Grace abounds");
    }

    @Test
    public void searchFiltersByTitleSubmitOpensResultsAndTheMenuOpensItsScreens() {
        publish("message", "Grace abounds", "Faith works", "Amazing grace");
        NewsFragment news = openTab(1, NewsFragment.class);
        ListView list = list(news);
        waitFor("the first page", () -> rows(list) == 3);

        SearchView search = (SearchView) menu().findItem(R.id.menu_search).getActionView();
        // The upper-case query still finds both titles that contain "grace".
        search.setQuery("GRACE", false);
        waitFor("the filter", () -> rows(list) == 2);
        assertEquals(List.of("Amazing grace", "Grace abounds"), titles(list));
        search.setQuery("", false);
        assertEquals(3, rows(list));
        // Submitting opens SearchResultsActivity and passes the query in the "username" extra.
        // Typing alone only filters the list.
        search.setQuery("faith", true);
        Intent results = nextStarted(main);
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("faith", results.getStringExtra("username"));

        Intent visit = select(R.id.action_visit);
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals(Uri.parse("https://news-portal.example"), visit.getData());
        assertNull(nextStarted(main));
        Intent admin = select(R.id.admin);
        assertEquals(ProfileActivity.class.getName(), admin.getComponent().getClassName());
        // The profile screen gets the signed-in user's id in the "userid" extra.
        assertEquals("1", admin.getStringExtra("userid"));
        assertNull(nextStarted(main));
        assertEquals(Change_PasswordActivity.class.getName(), select(R.id.action_password).getComponent().getClassName());
        assertNull(nextStarted(main));
    }
}
