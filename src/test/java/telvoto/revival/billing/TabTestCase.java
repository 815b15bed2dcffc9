package telvoto.revival.billing;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import standin.Store;
import telvoto.revival.AppTestCase;
import telvoto.revival.MainActivity;
import telvoto.revival.R;
import telvoto.revival.db.PostDao;
import telvoto.revival.plans.NewsItem;

/** The News, Music and Books tabs as the signed-in user reaches them: MainActivity, then the tab. */
public abstract class TabTestCase extends AppTestCase {
    protected MainActivity main;

    /** Publishes posts of a kind as the admin does: rows in the server's "articles" table, oldest first. */
    protected static void publish(String kind, String... titles) {
        for (String title : titles)
            Store.insert("articles", "kind", kind, "title", title, "link", "https://downloads.example/gospel/files/"
                    + title.replace(' ', '_') + ".mp3", "author", "Pastor Ade", "content", "<p>" + title + " body</p>",
                    "time", "1700000000", "image", "", "size", "4 MB");
    }

    protected static String[] numbered(String prefix, int count) {
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) titles[i] = prefix + " " + (i + 1);
        return titles;
    }

    /** A post the app cached on an earlier run under the given list id. */
    protected void cache(String id, String title) {
        PostDao.insertPost(app, new NewsItem(id, title, "https://downloads.example/gospel/files/old.pdf", "Pastor Ade",
                "Old body", "1690000000", "", "1 MB"));
    }

    /** Signs in, starts MainActivity and selects the tab; returns its fragment. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T openTab(int index, Class<T> type) {
        signIn("grace");
        main = launch(MainActivity.class);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(index);
        idle();
        while (nextStarted(main) != null) { } // what the neighbouring tabs started (the Library tab asks for permissions)
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        throw new AssertionError("tab " + index + " not shown");
    }

    protected static ListView list(Fragment tab) {
        return tab.getView().findViewById(R.id.listView);
    }

    /** The row titles the list shows, in order. */
    protected static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            out.add(((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        return out;
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    protected static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The end of a pull on the SwipeRefreshLayout: it calls the app's listener once its drag animation ends, which
     * needs drawing that Robolectric does not do, so the listener is called as the view would. */
    protected static void pull(SwipeRefreshLayout swipe) {
        try {
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The options menu the toolbar shows for the selected tab. */
    /**
     * The tab's first page of 45 posts, a pull to refresh, then the second page and a search: the cache holds one copy of
     * the first page, and the search ("<word> 4") and its clearing cover both pages.
     */
    protected void refreshThenSearchEveryPage(String kind, int tab, Class<? extends Fragment> type, String word) {
        publish(kind, numbered(word, 45));
        Fragment fragment = openTab(tab, type);
        ListView list = list(fragment);
        waitFor("the first page", () -> rows(list) == 30);
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipe);
        pull(swipe);
        waitFor("the refresh", () -> !swipe.isRefreshing());
        assertEquals(30, PostDao.loadPostsById(app, kind, 100).size());

        list.setSelection(29);
        waitFor("the second page", () -> rows(list) == 45);
        SearchView search = (SearchView) menu().findItem(R.id.menu_search).getActionView();
        search.setQuery(word.toLowerCase() + " 4", false);
        waitFor("the filter", () -> rows(list) < 45);
        List<String> found = new ArrayList<>();
        for (int n : new int[] {45, 44, 43, 42, 41, 40, 4}) found.add(word + " " + n);
        assertEquals(found, titles(list));
        search.setQuery("", false);
        assertEquals(45, rows(list));
    }

    protected Menu menu() {
        main.invalidateOptionsMenu();
        idle();
        return main.toolbar.getMenu();
    }

    /** Taps a menu item: the toolbar's menu hands it to the activity, which offers it to the shown tab. */
    protected Intent select(int itemId) {
        menu().performIdentifierAction(itemId, 0);
        return nextStarted(main);
    }

    protected static void assertPostExtras(Intent open, String title) {
        org.junit.Assert.assertEquals(telvoto.revival.NewsActivity.class.getName(), open.getComponent().getClassName());
        org.junit.Assert.assertEquals(title, open.getStringExtra("newsName"));
        org.junit.Assert.assertEquals("<p>" + title + " body</p>", open.getStringExtra("newsMsg"));
        org.junit.Assert.assertEquals("", open.getStringExtra("newsimg"));
        org.junit.Assert.assertEquals("", open.getStringExtra("newsimgs"));
        org.junit.Assert.assertEquals("https://downloads.example/gospel/files/" + title.replace(' ', '_') + ".mp3",
                open.getStringExtra("newsatachment"));
        org.junit.Assert.assertEquals("Pastor Ade", open.getStringExtra("username"));
        org.junit.Assert.assertEquals("4 MB", open.getStringExtra("newsId"));
    }
}
