/*
 * Tests the Books tab through TabTestCase helpers: cached books show first, then the served page
 * replaces them, newest first and without items of other kinds. Tapping a row opens the post, and
 * the visit action opens the site. A shared helper checks that refreshing adds no cached copies
 * and that search covers every loaded page.
 */
package telvoto.revival.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.Store;
import telvoto.revival.R;

/** The Books tab (BookListFragment): what differs from the News tab, over books.php and the "book" cache. */
public class BooksTest extends TabTestCase {

    @Test
    public void showsCachedThenServedBooksCachesThemAndOpensARow() {
        cache("book", "Cached book");
        publish("book", "Book one", "Book two");
        publish("music", "Not a book");
        BookListFragment books;
        ListView list;
        // Opening the tab and reading the first list happen while this thread holds the articles
        // table's monitor, so that the cached title can be checked before the served page replaces
        // it.
        synchronized (Store.table("articles")) {
            books = openTab(3, BookListFragment.class);
            list = list(books);
            assertEquals(List.of("Cached book"), titles(list));
        }
        waitFor("the book page", () -> titles(list).equals(List.of("Book two", "Book one")));
        Map<String, String> sent = requests("/books.php").get(0);
        // The first page is requested with id 0, together with the signed-in user's id and
        // session.
        assertEquals("0", sent.get("id"));
        assertEquals("1", sent.get("userid"));
        assertEquals("YOUR_SESSION_KEY", sent.get("session"));

        row(list, 1).performClick();
        // Row 1 is "Book one", because the served list is newest first.
        assertPostExtras(nextStarted(main), "Book one");

        Intent visit = select(R.id.action_visit);
        assertEquals(Uri.parse("https://revival.example"), visit.getData());
        // The visit action yields its own intent and starts nothing else.
        assertNull(nextStarted(main));
    }

    @Test
    public void refreshingAddsNoCachedCopiesAndSearchCoversEveryLoadedPage() {
        // Runs the shared refresh and search check on tab position 3.
        refreshThenSearchEveryPage("book", 3, BookListFragment.class, "Book");
    }
}
