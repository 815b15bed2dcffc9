/*
 * Tests the post screen opened with the extras a list row sends. Each screen is built through an
 * ActivityController and each download through a ServiceController, both recorded so the @After
 * method tears them down. A download is run by taking the next started service intent and running
 * it as the system would; the file lands under external storage in Firmrevival/media or
 * Firmrevival/documents, and a later opening of the same post finds it. Playback runs on
 * ShadowMediaPlayer with registered media info while the main looper's clock is advanced. Related
 * posts show first from the local PostDao cache, then from related.php.
 */
package telvoto.revival;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.Store;
import telvoto.revival.db.PostDao;
import telvoto.revival.plans.NewsItem;
import telvoto.revival.utils.DownloadProgress;
import telvoto.revival.utils.DownloadService;

/** NewsActivity as a tab row opens it: the post, its attachment (download, play, open), share and related posts. */
public class NewsActivityTest extends AppTestCase {
    /**
     * Base of attachment links; the part after the host is the key the server's file store serves.
     */
    private static final String FILES = "https://downloads.example/gospel/files/";

    /**
     * Every screen and service built is kept here so closeScreens can close it.
     */
    private final List<ActivityController<NewsActivity>> opened = new ArrayList<>();
    private final List<ServiceController<DownloadService>> services = new ArrayList<>();

    /** Opens the screen as a list row does; it is closed after the test (its download receiver is process-wide), as are the downloads run. */
    private NewsActivity open(Intent intent) {
        // setup() takes the screen through create, start and resume; idle() lets the work it
        // posted run.
        ActivityController<NewsActivity> controller = Robolectric.buildActivity(NewsActivity.class, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    @After
    public void closeScreens() {
        // Without this, a screen left from one test would still react to download broadcasts in
        // the next.
        for (ActivityController<NewsActivity> c : opened) c.pause().stop().destroy();
        for (ServiceController<DownloadService> c : services) c.destroy();
    }

    /** The seven extras every list row sends. */
    private Intent post(String title, String image, String attachment) {
        // The body holds a newline and a bold tag, and newsId carries a size label that the
        // download button shows, e.g. "Download (3 MB)".
        return new Intent(app, NewsActivity.class).putExtra("newsName", title)
                .putExtra("newsMsg", "Line one\n<b>Bold</b> word").putExtra("newsimgs", image).putExtra("newsimg", image)
                .putExtra("newsatachment", attachment).putExtra("username", "Pastor Ade").putExtra("newsId", "3 MB");
    }

    /** Runs the download the screen asked for as the system runs an IntentService. */
    private Intent runDownload() {
        // The button only records startService; the intent must target DownloadService, and
        // creating the service and running onStartCommand (start id 1) does the download.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        services.add(Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1));
        return started;
    }

    /** Taps a text on the given word, as a finger does. */
    static void tap(TextView text, String word) {
        // The word must occur in the text: its offset gives x from the layout's horizontal
        // position and y from its line's top, both shifted past the padding and 1 pixel in so the
        // point falls on the word.
        Layout layout = text.getLayout();
        int at = text.getText().toString().indexOf(word);
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at) + 1;
        float y = text.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(at)) + 1;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point make a tap.
        text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static File saved(String folder, String name) {
        // Downloads are saved as Firmrevival/<folder>/<name> under external storage.
        return new File(Environment.getExternalStorageDirectory(), "Firmrevival/" + folder + "/" + name);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePostMarksTheUserOnlineAndSharesTheAttachmentLink() {
        signIn("grace");
        Store.FILES.put("gospel/posters/p.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
        NewsActivity news = open(post("Sunday <i>service</i>", "https://media.example/gospel/posters/p.png",
                FILES + "service.pdf"));
        // Tags in the title are dropped, in the bar's text view and in the toolbar title alike.
        assertEquals("Sunday service", text(news, R.id.toolbar_title));
        assertEquals("Sunday service", ((Toolbar) news.findViewById(R.id.toolbar)).getTitle().toString());
        CharSequence body = ((TextView) news.findViewById(R.id.news_summary)).getText();
        assertEquals("Line one\nBold word", body.toString());
        // The bold tag becomes one CustomTypefaceSpan over plain text.
        assertEquals(1, ((Spanned) body).getSpans(0, body.length(), NewsActivity.CustomTypefaceSpan.class).length);
        ImageView poster = news.findViewById(R.id.news_image);
        waitFor("the poster", () -> poster.getDrawable() != null);
        // The button label joins the size from newsId.
        assertEquals("Download (3 MB)", text(news, R.id.download));

        List<Object> online = new ArrayList<>();
        // Reads the current user's online field once; the screen must have stored a number there,
        // which the database returns as a Long.
        FirebaseDatabase.getInstance().getReference().child("Users").child("1").child("online")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot s) { online.add(s.getValue()); }
                    @Override public void onCancelled(DatabaseError e) {}
                });
        idle();
        assertTrue(online.get(0) instanceof Long);

        // The floating button shares the attachment link as plain text through a chooser wrapping
        // ACTION_SEND.
        news.findViewById(R.id.fab).performClick();
        Intent chooser = nextStarted(news);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Download this file " + FILES + "service.pdf", share.getStringExtra(Intent.EXTRA_TEXT));

        // Empty image and attachment extras hide both views.
        NewsActivity bare = open(post("No file", "", "").putExtra("newsMsg", "<a href=\"https://church.example/\">Visit</a> us"));
        assertEquals(View.GONE, bare.findViewById(R.id.download).getVisibility());
        assertEquals(View.GONE, bare.findViewById(R.id.news_image).getVisibility());
        tap(bare.findViewById(R.id.news_summary), "Visit"); // the link in the post opens
        assertEquals(Uri.parse("https://church.example/"), nextStarted(bare).getData());
    }

    @Test
    public void anMp3DownloadsThenPlaysPausesSeeksAndIsFoundNextTime() throws Exception {
        signIn("grace");
        byte[] mp3 = new byte[20000];
        // A repeating byte pattern, so the file comparison would catch truncation or reordering of
        // the 20000 bytes.
        for (int i = 0; i < mp3.length; i++) mp3[i] = (byte) i;
        Store.FILES.put("gospel/files/hymn.mp3", mp3);
        Intent row = post("Hymn", "", FILES + "hymn.mp3");
        NewsActivity news = open(row);
        Button button = news.findViewById(R.id.download);
        button.performClick();
        Intent started = runDownload();
        // The service is told the link in "url" and the post title in "musicname".
        assertEquals(FILES + "hymn.mp3", started.getStringExtra("url"));
        assertEquals("Hymn", started.getStringExtra("musicname"));
        waitFor("the download", () -> button.getText().toString().equals("File Download Complete. Play"));
        File file = saved("media", "hymn.mp3");
        assertArrayEquals(mp3, Files.readAllBytes(file.toPath()));
        Map<String, String> fetched = requests("/gospel/files/hymn.mp3").get(0);
        assertEquals("downloads.example", fetched.get("host"));
        assertEquals("GET", fetched.get("method"));
        assertEquals(View.GONE, news.findViewById(R.id.progress2).getVisibility());
        // Notification id 4 reports the finished download.
        assertEquals("File Downloaded", shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(4)).getContentText());

        // The registered duration, 120000 ms, is what lets the shadow player prepare the saved
        // file and shows as 02:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(120000, 0));
        button.performClick();
        assertEquals("Pause", button.getText().toString());
        SeekBar seek = news.findViewById(R.id.seek);
        assertEquals(View.VISIBLE, seek.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", text(news, R.id.time));
        assertEquals("02:00", text(news, R.id.duration));
        // Progress 50 of a 120 s track seeks to 60 s; one second later the time reads 01:01.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 50, true); // the user drags to the middle
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:01", text(news, R.id.time));
        assertEquals(50, seek.getProgress());
        button.performClick();
        assertEquals("Resume", button.getText().toString());
        button.performClick();
        assertEquals("Pause", button.getText().toString());

        // The same row opened again finds the saved file, so no download is offered.
        NewsActivity again = open(row);
        assertEquals("Play", text(again, R.id.download));
        Button replay = again.findViewById(R.id.download);
        // EMULATE makes the shadow player treat calls in an invalid state as a real player does;
        // the replay after the track ends must still reach Pause.
        shadowOf(again.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device
        replay.performClick();
        SeekBar near = again.findViewById(R.id.seek);
        // 99% of 120 s is 118.8 s, so the two seconds below run the track to its end.
        shadowOf(near).getOnSeekBarChangeListener().onProgressChanged(near, 99, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // played to the end, never paused
        replay.performClick();
        assertEquals("Pause", replay.getText().toString());
    }

    @Test
    public void aDocumentDownloadsThenOpensInPdfActivityAndIsFoundNextTime() throws Exception {
        signIn("grace");
        // The attachment bytes the server serves for the document.
        byte[] pdf = "%PDF-1.4 notes".getBytes();
        Store.FILES.put("gospel/files/notes.pdf", pdf);
        Intent row = post("Notes", "", FILES + "notes.pdf");
        NewsActivity news = open(row);
        Button button = news.findViewById(R.id.download);
        button.performClick();
        runDownload();
        // A document ends with Open rather than Play.
        waitFor("the download", () -> button.getText().toString().equals("File Download Complete. Open"));
        File file = saved("documents", "notes.pdf");
        assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
        button.performClick();
        // Opening starts PdfActivity with the saved file's path and the post title.
        Intent view = nextStarted(news);
        assertEquals(PdfActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(file.getPath(), view.getStringExtra("path"));
        assertEquals("Notes", view.getStringExtra("name"));

        NewsActivity again = open(row);
        Button openButton = again.findViewById(R.id.download);
        // A second opening finds the saved document and offers Open straight away.
        assertEquals("Open", openButton.getText().toString());
        openButton.performClick();
        assertEquals(file.getPath(), nextStarted(again).getStringExtra("path"));
    }

    @Test
    public void aDownloadUnderWayShowsItsMegabytesAndCannotBePressed() {
        signIn("grace");
        NewsActivity news = open(post("Long sermon", "", FILES + "long.mp3"));
        // 3 of 10 MB, 30% done.
        DownloadProgress report = new DownloadProgress(); // what DownloadService reports about once a second
        report.setTotalFileSize(10);
        report.setCurrentFileSize(3);
        report.setProgress(30);
        // Sent on the local broadcast channel as the service would, with the path where this
        // post's file is saved.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("message_progress").putExtra("download", report)
                .putExtra("uri", saved("media", "long.mp3").getPath()));
        idle();
        Button button = news.findViewById(R.id.download);
        // While a download is under way the button shows megabytes and cannot be pressed.
        assertEquals("Downloaded (3/10) MB", button.getText().toString());
        assertFalse(button.isEnabled());
        ProgressBar bar = news.findViewById(R.id.progress2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(30, bar.getProgress());
    }

    @Test
    public void aFailedDownloadLetsTheUserRetry() {
        signIn("grace");
        NewsActivity news = open(post("Gone", "", FILES + "gone.mp3"));
        Button button = news.findViewById(R.id.download);
        button.performClick();
        runDownload();
        // The store has no gone.mp3, so the fetch fails: the button is enabled again, no file is
        // written and notification 4 is not posted.
        waitFor("the failure", () -> button.getText().toString().equals("Failed! Retry"));
        assertTrue(button.isEnabled());
        assertFalse(saved("media", "gone.mp3").exists());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4));
        button.performClick();
        // Pressing again starts the download service anew.
        assertNotNull(shadowOf(app).getNextStartedService());

        // a host that cannot be reached fails the same way
        NewsActivity far = open(post("Far", "", "https://unreachable.example/far.mp3"));
        Button farButton = far.findViewById(R.id.download);
        farButton.performClick();
        runDownload();
        waitFor("the failure to connect", () -> farButton.getText().toString().equals("Failed! Retry"));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4));
    }

    @Test
    public void relatedPostsShowFromTheCacheThenTheServerAndARowOpensIt() {
        signIn("grace");
        // Two cached posts; only the one by this post's author shows.
        PostDao.insertPost(app, new NewsItem("search", "Cached sermon", "", "Pastor Ade", "Old", "1690000000", "", "1 MB"));
        PostDao.insertPost(app, new NewsItem("search", "Other sermon", "", "Someone Else", "Old", "1690000000", "", "1 MB"));
        // Three server articles: the message and the book are by the same author, the music one is
        // not and must not show.
        Store.insert("articles", "kind", "message", "title", "First word", "link", FILES + "first.mp3", "author", "Pastor Ade",
                "content", "<p>First</p>", "time", "1700000000", "image", "", "size", "2 MB");
        Store.insert("articles", "kind", "book", "title", "A book", "link", "", "author", "Pastor Ade",
                "content", "<p>Book</p>", "time", "1700000100", "image", "", "size", "5 MB");
        Store.insert("articles", "kind", "music", "title", "Not related", "link", "", "author", "Choir",
                "content", "x", "time", "1700000200", "image", "", "size", "1 MB");
        NewsActivity news;
        ListView related;
        // While the test holds the articles table's monitor, the server's answer waits, so the
        // screen is seen showing only cached rows and no progress.
        synchronized (Store.table("articles")) { // the server answers only once the test lets go
            news = open(post("Sermon", "", ""));
            related = news.findViewById(R.id.listview);
            assertEquals(List.of("Cached sermon"), titles(related));
            assertEquals(View.GONE, news.findViewById(R.id.progress).getVisibility());
        }
        ListView list = related;
        // The server rows replace the cached one, newest first: the book (1700000100) before the
        // message (1700000000).
        waitFor("related posts", () -> titles(list).equals(List.of("A book", "First word")));
        // The request sends the author as "title", the starting offset "0" as "id" and the
        // session.
        Map<String, String> sent = requests("/related.php").get(0);
        assertEquals("Pastor Ade", sent.get("title"));
        assertEquals("0", sent.get("id"));
        assertEquals("YOUR_SESSION_KEY", sent.get("session"));

        // Row 1, "First word", opens a new post screen with the article's fields as the same seven
        // extras, and the current screen finishes.
        list.getAdapter().getView(1, null, list).performClick();
        Intent next = nextStarted(news);
        assertEquals(NewsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("First word", next.getStringExtra("newsName"));
        assertEquals("<p>First</p>", next.getStringExtra("newsMsg"));
        assertEquals(FILES + "first.mp3", next.getStringExtra("newsatachment"));
        assertEquals("Pastor Ade", next.getStringExtra("username"));
        assertEquals("2 MB", next.getStringExtra("newsId"));
        assertEquals("", next.getStringExtra("newsimg"));
        assertTrue(news.isFinishing());
    }

    /**
     * Titles of every adapter row, each from a fresh view, so rows not laid out count too.
     */
    static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        return out;
    }
}
