package telvoto.revival.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.Store;
import telvoto.revival.R;
import telvoto.revival.db.PostDao;

/** The Books tab (BookListFragment): what differs from the News tab, over books.php and the "book" cache. */
public class BooksTest extends TabTestCase {

    @Test
    public void showsCachedThenServedBooksCachesThemAndOpensARow() {
        cache("book", "Cached book");
        publish("book", "Book one", "Book two");
        publish("music", "Not a book");
        BookListFragment books;
        ListView list;
        synchronized (Store.table("articles")) {
            books = openTab(3, BookListFragment.class);
            list = list(books);
            assertEquals(List.of("Cached book"), titles(list));
        }
        waitFor("the book page", () -> titles(list).equals(List.of("Book two", "Book one")));
        Map<String, String> sent = requests("/books.php").get(0);
        assertEquals("0", sent.get("id"));
        assertEquals("1", sent.get("userid"));
        assertEquals("YOUR_SESSION_KEY", sent.get("session"));

        row(list, 1).performClick();
        assertPostExtras(nextStarted(main), "Book one");

        Intent visit = select(R.id.action_visit);
        assertEquals(Uri.parse("https://revival.example"), visit.getData());
        assertNull(nextStarted(main));
    }

    @Test
    public void refreshingAddsNoCachedCopiesAndSearchCoversEveryLoadedPage() {
        publish("book", numbered("Book", 45));
        BookListFragment books = openTab(3, BookListFragment.class);
        ListView list = list(books);
        waitFor("the first page", () -> rows(list) == 30);
        SwipeRefreshLayout swipe = books.getView().findViewById(R.id.swipe);
        pull(swipe);
        waitFor("the refresh", () -> !swipe.isRefreshing());
        assertEquals(30, PostDao.loadPostsById(app, "book", 100).size());

        list.setSelection(29);
        waitFor("the second page", () -> rows(list) == 45);
        SearchView search = (SearchView) menu().findItem(R.id.menu_search).getActionView();
        search.setQuery("book 4", false);
        waitFor("the filter", () -> rows(list) < 45);
        assertEquals(List.of("Book 45", "Book 44", "Book 43", "Book 42", "Book 41", "Book 40", "Book 4"), titles(list));
        search.setQuery("", false);
        assertEquals(45, rows(list));
    }
}
