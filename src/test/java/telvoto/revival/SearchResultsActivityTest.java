/*
 * Opens the search screen with a query in the "username" extra and checks two steps. It first
 * shows the locally cached match, then replaces it with the server's matches from related.php, and
 * tapping a row starts NewsActivity with that article's fields. `publish` seeds the Store's
 * articles table, and the second test checks the empty view for a query that matches nothing.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import standin.Store;
import telvoto.revival.db.PostDao;
import telvoto.revival.plans.NewsItem;

/** SearchResultsActivity as a tab's search (or a person's name) opens it: "username" is the query. */
public class SearchResultsActivityTest extends AppTestCase {

    private static void publish(String kind, String title, String author) {
        // The content wraps the title in a paragraph tag, so the tap's newsMsg can be checked as
        // "<p>title</p>".
        Store.insert("articles", "kind", kind, "title", title, "link", "https://downloads.example/gospel/files/x.pdf",
                "author", author, "content", "<p>" + title + "</p>", "time", "1700000000", "image", "", "size", "1 MB");
    }

    private SearchResultsActivity search(String query) {
        return launch(SearchResultsActivity.class, new Intent(app, SearchResultsActivity.class).putExtra("username", query));
    }

    @Test
    public void listsCachedThenServedMatchesAndARowOpensThePost() {
        signIn("grace");
        // A cached post titled "Cached hope" by Grace Lee, listed before the server answers.
        PostDao.insertPost(app, new NewsItem("search", "Cached hope", "", "Grace Lee", "Old", "1690000000", "", "1 MB"));
        publish("message", "Amazing grace", "Pastor Ade");
        publish("book", "Hope", "Grace Lee");
        // Matches the query in neither title nor author, so it must stay out of the results.
        publish("music", "Unrelated", "Choir");
        SearchResultsActivity results;
        ListView list;
        synchronized (Store.table("articles")) { // the server answers only once the test lets go
            results = search("grace");
            assertEquals("grace", results.getTitle().toString());
            list = results.findViewById(R.id.listView);
            // While the lock is held only the cached row shows, so this checks the state before
            // any server answer.
            assertEquals(List.of("Cached hope"), NewsActivityTest.titles(list));
        }
        ListView shown = list;
        // "Hope" matches by its author and "Amazing grace" by its title. The server's list
        // replaces the cached row instead of adding to it, in this order.
        waitFor("the matches", () -> NewsActivityTest.titles(shown).equals(List.of("Hope", "Amazing grace")));
        assertEquals(View.GONE, results.findViewById(R.id.progress).getVisibility());
        Map<String, String> sent = requests("/related.php").get(0);
        assertEquals("grace", sent.get("title"));
        assertEquals("0", sent.get("id"));

        // getView builds row 1 directly; clicking it opens the second match, "Amazing grace".
        list.getAdapter().getView(1, null, list).performClick();
        Intent open = nextStarted(results);
        assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Amazing grace", open.getStringExtra("newsName"));
        assertEquals("<p>Amazing grace</p>", open.getStringExtra("newsMsg"));
        assertEquals("https://downloads.example/gospel/files/x.pdf", open.getStringExtra("newsatachment"));
        assertEquals("Pastor Ade", open.getStringExtra("username"));
        // newsId carries the article's size, "1 MB", as the screen passes it.
        assertEquals("1 MB", open.getStringExtra("newsId"));
        assertEquals("", open.getStringExtra("newsimg"));
        assertEquals("", open.getStringExtra("newsimgs"));
    }

    @Test
    public void noMatchSaysSo() {
        signIn("grace");
        publish("message", "Amazing grace", "Pastor Ade");
        SearchResultsActivity results = search("nobody");
        // Waits on the progress view rather than the list, since an empty answer leaves the list
        // unchanged.
        waitFor("the answer", () -> results.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, results.findViewById(R.id.empty).getVisibility());
        assertEquals(0, ((ListView) results.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
