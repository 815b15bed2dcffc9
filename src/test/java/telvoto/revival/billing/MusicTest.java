/*
 * Tests the Music tab (NewsFragment2) with the helpers of TabTestCase, checking only what differs
 * from the News tab. Posts published under kind "music" come from /musics.php, and posts of any
 * other kind stay off the list. The first page is cached under the list id "music". The shared
 * test runs the refresh, paging and search over the Music tab at pager index 2.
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
import telvoto.revival.Change_PasswordActivity;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.db.PostDao;

/** The Music tab (NewsFragment2): what differs from the News tab, over musics.php and the "music" cache. */
public class MusicTest extends TabTestCase {

    @Test
    public void showsCachedThenServedMusicOpensARowAndEachMenuItemOpensOneScreen() {
        cache("music", "Cached hymn");
        publish("message", "Not music");
        publish("music", "Hymn one", "Hymn two");
        NewsFragment2 music;
        ListView list;
        // While the test holds the server's "articles" table, only the cached row can be on
        // screen, so the list shows just "Cached hymn".
        synchronized (Store.table("articles")) {
            music = openTab(2, NewsFragment2.class);
            list = list(music);
            assertEquals(List.of("Cached hymn"), titles(list));
        }
        // Rows are published oldest first, and the list shows them newest first, so "Hymn two"
        // leads. "Not music" is published as "message" and never appears.
        waitFor("the music page", () -> titles(list).equals(List.of("Hymn two", "Hymn one")));
        Map<String, String> sent = requests("/musics.php").get(0);
        assertEquals("0", sent.get("id"));
        assertEquals("787898", sent.get("session"));
        assertEquals(1, PostDao.loadPostsById(app, "music", 50).size()); // a cache that had rows is not added to

        row(list, 0).performClick();
        // Row 0 is the newest post, "Hymn two", so its extras are the ones the opened NewsActivity
        // must carry.
        assertPostExtras(nextStarted(main), "Hymn two");

        Intent visit = select(R.id.action_visit);
        assertEquals(Uri.parse("https://website.example"), visit.getData());
        // Each menu item must start exactly one screen, so nothing else may be queued after the
        // intent that select returned.
        assertNull(nextStarted(main));
        assertEquals(ProfileActivity.class.getName(), select(R.id.admin).getComponent().getClassName());
        assertNull(nextStarted(main));
        assertEquals(Change_PasswordActivity.class.getName(), select(R.id.action_password).getComponent().getClassName());
        assertNull(nextStarted(main));
    }

    @Test
    public void refreshingAddsNoCachedCopiesAndSearchCoversEveryLoadedPage() {
        // Music is pager index 2, and its titles are numbered "Hymn 1" to "Hymn 45".
        refreshThenSearchEveryPage("music", 2, NewsFragment2.class, "Hymn");
    }
}
