/*
 * Tests the uploads screen (MinisterActivity) opened from the drawer. Each test fills the server
 * store with one user's files plus one file of another user, then checks the list, paging on
 * scroll, the search filter, opening and deleting against the screen and the requests to
 * myfiles.php and deletefile.php. An offline launch must show a message and send no request.
 * Helpers build file rows, read row titles, reach the toolbar's search view and drive a row's
 * popup delete.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.Store;

/** My files, from the drawer: the user's uploads from myfiles.php, paging, opening, deleting and searching them. */
public class MyFilesTest extends AppTestCase {
    /** A small PNG picture, as the media hosts serve avatars. */
    static final byte[] PNG = png();

    /**
     * Encodes a blank 4x4 RGB image as PNG in memory; the checked IOException is rethrown
     * unchecked so the method can initialise a static field.
     */
    private static byte[] png() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file the upload host stored for a user: song<n>.mp3 of n KB, uploaded n minutes after a fixed time. */
    private static void uploaded(String userid, int n) {
        // For n = 3: song3.mp3, 3072 bytes in the file store and the files table, time 1700000180;
        // a larger n is a later upload.
        String name = "song" + n + ".mp3";
        Store.FILES.put("gospel/files/" + name, new byte[n * 1024]);
        Store.insert("files", "userid", userid, "name", name, "size", n * 1024, "type", "audio/mpeg",
                "path", "gospel/files/" + name, "time", 1700000000L + n * 60);
    }

    /**
     * Builds a fresh row view from the adapter, so rows beyond those laid out can be read.
     */
    private static String title(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString();
    }

    private static SearchView search(MinisterActivity files) {
        // The search item sits in the menu of the appcompat action bar toolbar; its action view is
        // the SearchView.
        Menu menu = ((androidx.appcompat.widget.Toolbar) files.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        return (SearchView) menu.findItem(R.id.menu_search).getActionView();
    }

    private static void delete(ListView list, int i) {
        // The row's option button opens a popup; item id 2 must be the delete entry, and its
        // listener is called directly on the shadow's popup.
        list.getAdapter().getView(i, null, list).findViewById(R.id.option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem delete = popup.getMenu().findItem(2);
        assertEquals("Delete File", delete.getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(delete);
    }

    private MinisterActivity open(int files) {
        // With no names, only user "1" exists and is signed in.
        MyCircleTest.serverUsers(this);
        for (int n = 1; n <= files; n++) uploaded("1", n);
        // A file of user 2 is in the store too; the list must never show it.
        uploaded("2", 99); // someone else's
        return MyCircleTest.fromDrawer(this, R.id.minister, MinisterActivity.class);
    }

    @Test
    public void listsTheUsersFilesPagesAndOpensOne() {
        MinisterActivity files = open(33);
        ListView list = files.findViewById(R.id.listView);
        // 33 files but only 30 in the first page.
        waitFor("the first page", () -> list.getAdapter().getCount() == 30);
        assertEquals("1", requests("/myfiles.php").get(0).get("userid"));
        View row = list.getAdapter().getView(0, null, list);
        // Newest first: song33 has the latest time; 33 * 1024 bytes shows as 33.0 KB, and the
        // caption is the name's first letter.
        assertEquals("song33.mp3", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("By ada 33.0 KB", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertEquals("s", ((TextView) row.findViewById(R.id.caption_text)).getText().toString());

        // scrolled to the end: the next page
        list.setSelection(29);
        // Selecting the last row of the page loads the next; the wait also needs the loading
        // footer removed.
        waitFor("the second page", () -> list.getAdapter().getCount() == 33 && list.getFooterViewsCount() == 0);
        // The second request sends id "30", the count of rows already held.
        assertEquals("30", requests("/myfiles.php").get(1).get("id"));
        // The oldest file, song1, ends the list.
        assertEquals("song1.mp3", title(list, 32));

        // a search covers both pages; cleared, it puts every row back
        SearchView search = search(files);
        search.setQuery("SONG1", false);
        // Matching ignores case and spans both pages: song1 and song10 to song19 make 11 rows.
        waitFor("the filter", () -> list.getAdapter().getCount() == 11);
        search.setQuery("", false);
        assertEquals(33, list.getAdapter().getCount());

        // Tapping a file opens NewsActivity with its name, download link and size label ("1.0 KB"
        // for 1024 bytes) in the newsId extra.
        list.getAdapter().getView(32, null, list).performClick();
        Intent news = nextStarted(files);
        assertEquals(NewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("song1.mp3", news.getStringExtra("newsName"));
        assertEquals("https://downloads.example/gospel/files/song1.mp3", news.getStringExtra("newsatachment"));
        assertEquals("1.0 KB", news.getStringExtra("newsId"));
    }

    @Test
    public void deletesAFileThroughTheServer() {
        MinisterActivity files = open(2);
        ListView list = files.findViewById(R.id.listView);
        waitFor("the list", () -> list.getAdapter().getCount() == 2);

        delete(list, 0);
        // Row 0 (song2, the newest) is gone from the list at once, before the server answers.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("song1.mp3", title(list, 0));

        // The server delete runs in the background, so the test waits for the store to lose the
        // row.
        waitFor("the delete", () -> Store.select("files", "userid", "1").size() == 1);
        // deletefile.php is sent the file's full download link as "link", and the stored file
        // itself is removed too.
        assertEquals("https://downloads.example/gospel/files/song2.mp3", requests("/deletefile.php").get(0).get("link"));
        assertEquals("song1.mp3", Store.select("files", "userid", "1").get(0).get("name"));
        assertNull(Store.FILES.get("gospel/files/song2.mp3"));
    }

    @Test
    public void searchFiltersTheListAndSubmitOpensTheResults() {
        MinisterActivity files = open(12);
        ListView list = files.findViewById(R.id.listView);
        waitFor("the list", () -> list.getAdapter().getCount() == 12);
        SearchView search = search(files);

        search.setQuery("SONG1", false);
        waitFor("the filter", () -> list.getAdapter().getCount() == 4); // song1, song10, song11, song12
        // Among the filtered rows the newest, song12, comes first.
        assertEquals("song12.mp3", title(list, 0));
        search.setQuery("", false);
        assertEquals(12, list.getAdapter().getCount());

        // Submitting (true) starts SearchResultsActivity with the query in the "username" extra
        // and also narrows the list to the one match.
        search.setQuery("song11", true);
        Intent results = nextStarted(files);
        assertEquals(SearchResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("song11", results.getStringExtra("username"));
        waitFor("the filter", () -> list.getAdapter().getCount() == 1);

        // a file deleted from the search's rows stays gone once the search is cleared
        delete(list, 0);
        waitFor("the delete", () -> Store.select("files", "userid", "1").size() == 11);
        search.setQuery("", false);
        // After the clear, 11 rows remain, not 12.
        assertEquals(11, list.getAdapter().getCount());
    }

    @Test
    public void offlineShowsTheMessageAndAsksNothing() {
        signIn("ada");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Launched directly with the userid extra, not from the drawer.
        MinisterActivity files = launch(MinisterActivity.class, new Intent(app, MinisterActivity.class).putExtra("userid", "1"));
        // textView6 is the offline message.
        assertEquals(View.VISIBLE, files.findViewById(R.id.textView6).getVisibility());
        assertTrue(requests("/myfiles.php").isEmpty());
    }
}
