/*
 * Exercises the Library tab of MainActivity with Robolectric: audio and video rows read from a
 * MediaStore filled through MediaStoreRows, the MediaPlayService that plays them, the tab's footer
 * and DetailActivity. Before each test, phone() clears MainActivity's static service and uri
 * fields, grants the storage and phone-state permissions, signs a user in and adds three tracks. A
 * play goes through expectServiceBinding, a row tap and startSentService. The shadow application
 * answers MainActivity's bind with the controller's binder, and the started intent is delivered to
 * that same controller, so MainActivity.mediaPlayService and the controller share one service
 * instance. Notification taps replay saved intents into that controller, and playback time passes
 * by idling the main looper for set durations.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import telvoto.revival.billing.LibraryFragment;
import telvoto.revival.utils.MediaPlayHelper;

/** The Library tab: the phone's audio and video, the player service, the footer and the full player. */
@Config(qualifiers = "h1000dp", shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Transport.class})
public class LibraryTest extends AppTestCase {
    // Content uris of two of the three tracks, kept to compare with share intents, the ringtone
    // setting and view intents.
    private Uri amazing, calvary;
    private MainActivity main;
    private LibraryFragment tab;
    private ListView list;
    // Built in expectServiceBinding and reused for every start command and notification tap, so
    // each command reaches the service MainActivity bound to.
    private ServiceController<MediaPlayService> service;

    @Before
    public void phone() {
        // These MainActivity fields are static and outlive one activity, so they are reset before
        // each test.
        MainActivity.mediaPlayService = null;
        MainActivity.serviceBound = false;
        MainActivity.intentUri = null;
        MainActivity.extraUri = null;
        MainActivity.audioUri = null;
        // Installed before any row is inserted.
        MediaStoreRows.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        signIn("grace");
        // Durations are 180000, 200000 and 150000 ms; tests idle the looper just past a track's
        // length to reach its end.
        MediaStoreRows.addAudio("/sdcard/Music/blessed.mp3", "Blessed", "Hymns", "Choir", 180000);
        amazing = MediaStoreRows.addAudio("/sdcard/Music/amazing.mp3", "Amazing Grace", "Hymns", "Choir", 200000);
        calvary = MediaStoreRows.addAudio("/sdcard/Music/calvary.mp3", "Calvary", "Live", "Band", 150000);
    }

    /** MainActivity, its Library tab (index 4) selected, with the audio rows loaded. */
    private void openLibrary(Intent intent) {
        main = launch(MainActivity.class, intent);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Selects the tab only when it is not already at index 4, since a view intent can select
        // it on launch.
        if (tabs.getSelectedTabPosition() != 4) tabs.getTabAt(4).select();
        idle();
        // The fragment manager holds every attached tab's fragment; the loop keeps the
        // LibraryFragment.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof LibraryFragment) tab = (LibraryFragment) f;
        }
        assertNotNull("Library tab", tab);
        list = tab.getView().findViewById(R.id.list_view);
        // Three rows means the audio cursor has loaded; a non-music row would make a fourth.
        waitFor("audio rows", () -> list.getAdapter().getCount() == 3);
    }

    private void openLibrary() {
        openLibrary(new Intent(app, MainActivity.class));
    }

    private View row(int position) {
        // ListView children exist only for visible rows and are numbered from the first visible
        // one, so the adapter position is shifted; the tall h1000dp screen keeps every row in
        // these tests on screen.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    private String footer(int id) {
        return ((TextView) tab.getView().findViewById(R.id.footer).findViewById(id)).getText().toString();
    }

    private int iconOf(ImageView view) {
        // Icons are compared by the drawable resource Robolectric recorded them as being created
        // from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The system's side of a play: binds MainActivity.serviceConnection and starts the service it was sent. */
    private void expectServiceBinding() {
        // A fresh controller per play; registering its onBind binder for MediaPlayService makes
        // the app's bindService connect to this instance.
        service = Robolectric.buildService(MediaPlayService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayService.class),
                service.get().onBind(null));
    }

    private void startSentService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlayService.class.getName(), started.getComponent().getClassName());
        // The intent the app passed to startService is delivered to the same controller: create,
        // then start id 1, as on a first start.
        service.withIntent(started).create().startCommand(0, 1);
        idle();
    }

    private void playRow(int position) {
        expectServiceBinding();
        row(position).findViewById(R.id.title).performClick();
        startSentService();
    }

    /** The full player's time, progress ring and seek bar show the service's position (they follow it each second). */
    private static void assertShowsThePosition(DetailActivity detail, MediaPlayService player, int seconds) {
        // Each value may be one off, since the display updates once a second. For the 200 s track
        // at 50 s the percent is 50 * 100 / 200 = 25.
        assertEquals(seconds, player.getCurrentPosition() / 1000, 1);
        // The time text is mm:ss; for example "00:50" gives 0 * 60 + 50 = 50.
        String[] shown = ((TextView) detail.findViewById(R.id.time)).getText().toString().split(":");
        assertEquals(seconds, Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]), 1);
        int percent = seconds * 100 / (player.getDuration() / 1000);
        assertEquals(percent, ((android.widget.SeekBar) detail.findViewById(R.id.seek)).getProgress(), 1);
        // The progress ring's value is read from its private progress field.
        assertEquals(percent, (int) org.robolectric.util.ReflectionHelpers.getField(detail.findViewById(R.id.progress), "progress"), 1);
    }

    /** The system's answer to the pending permission request: one result per permission asked, in order. */
    private void answerPermissions(int... results) {
        // Robolectric records the permission request as an activity started for result; the reply
        // reuses its names so each result lines up by index, 0 for granted and -1 for denied.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        shadowOf(main).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent().putExtra(names,
                asked.getStringArrayExtra(names)).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private Notification notification() {
        // The tests read the notification posted with id 0.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /** Taps a notification action: the system starts the service with the action's intent. */
    private void tapAction(int index) throws Exception {
        // The action's pending intent holds the intent the system would deliver; start ids from 2
        // on follow the first start.
        Intent sent = shadowOf(notification().actions[index].actionIntent).getSavedIntent();
        service.withIntent(sent).startCommand(0, 2);
        idle();
    }

    private int count(Uri table) {
        // Try-with-resources closes the cursor after counting.
        try (Cursor c = app.getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void audioListShowsMusicByTitleAndSearchFiltersIt() {
        // A ringtone with IS_MUSIC 0, which must stay out of the list.
        ContentValues ringtone = new ContentValues();
        ringtone.put(MediaStore.Audio.Media.DATA, "/sdcard/Ringtones/bell.ogg");
        ringtone.put(MediaStore.Audio.Media.TITLE, "Bell");
        ringtone.put(MediaStore.Audio.Media.IS_MUSIC, 0);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ringtone);
        openLibrary();

        // Rows are sorted by title.
        assertEquals("Amazing Grace", rowTitle(0));
        assertEquals("Blessed", rowTitle(1));
        assertEquals("Calvary", rowTitle(2));
        // The description joins album and artist with a space.
        assertEquals("Hymns Choir", ((TextView) row(0).findViewById(R.id.description)).getText().toString());

        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // Matching ignores case: "cAL" finds Calvary.
        search.setQuery("cAL", false);
        waitFor("filtered rows", () -> list.getAdapter().getCount() == 1);
        // The count can change before the ListView lays out its new rows, so idle before reading
        // children.
        idle();
        assertEquals("Calvary", rowTitle(0));
        search.setQuery("c", false); // "AL" deleted: the whole library is searched again
        waitFor("widened rows", () -> list.getAdapter().getCount() == 2);
        idle();
        assertEquals("Amazing Grace", rowTitle(0));

        // An empty query brings back all three rows.
        search.setQuery("", false);
        idle();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void withoutStoragePermissionTheListWaitsForTheGrant() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main = launch(MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        idle();
        // Selecting the tab without the read permission raises a request that includes it, and the
        // list stays empty.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertNotNull(asked);
        assertTrue(java.util.Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        ListView shown = main.findViewById(R.id.list_view);
        assertEquals(0, shown.getAdapter().getCount());

        // Granted first, then answered with three grants; the rows only fill in after that answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answerPermissions(0, 0, 0);
        waitFor("audio rows after the grant", () -> shown.getAdapter().getCount() == 3);

        // phone state denied: a new Library view lists the tracks and asks again; the answer does not list them twice
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Leaving the tab and coming back builds a new Library view, which lists the tracks at
        // once and asks again.
        tabs.getTabAt(0).select();
        idle();
        tabs.getTabAt(4).select();
        idle();
        ListView rebuilt = main.findViewById(R.id.list_view);
        // rebuilt != shown confirms this is the new ListView and not the old one.
        waitFor("audio rows again", () -> rebuilt != shown && rebuilt.getAdapter().getCount() == 3);
        boolean[] changed = {false};
        // Marks when the adapter changes, which shows the permission answer has been handled.
        rebuilt.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        // The first permission asked is denied; after the answer the count must still be 3, not 6.
        answerPermissions(-1, 0, 0);
        waitFor("the rows after the answer", () -> changed[0]);
        assertEquals(3, rebuilt.getAdapter().getCount());
    }

    @Test
    public void rowOptionsShareDeleteAndSetRingtone() {
        openLibrary();

        row(0).findViewById(R.id.option).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Amazing Grace", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.send).performClick();
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(amazing, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A long click opens the same dialog; its ringtone action sets Calvary as the default
        // ringtone.
        row(2).performLongClick();
        dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.findViewById(R.id.ringtone).performClick();
        assertEquals("Ringtone set!", ShadowToast.getTextOfLatestToast());
        assertEquals(calvary, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        row(1).findViewById(R.id.option).performClick();
        dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Deleting Blessed removes the MediaStore row and the list row, which moves Calvary up to
        // row 1.
        dialog.findViewById(R.id.delete).performClick();
        idle();
        assertEquals("File deleted!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Calvary", rowTitle(1));

        // a row deleted from search results stays gone once the search is cleared
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // Only Calvary matches "cal"; it is deleted from the filtered list, and clearing the
        // search leaves just Amazing Grace.
        search.setQuery("cal", false);
        waitFor("filtered rows", () -> list.getAdapter().getCount() == 1);
        idle();
        row(0).findViewById(R.id.option).performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.delete).performClick();
        search.setQuery("", false);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Amazing Grace", rowTitle(0));
    }

    @Test
    public void aRowPlaysInTheServiceAndTheFooterFollowsIt() throws Exception {
        openLibrary();
        View footer = tab.getView().findViewById(R.id.footer);
        // The footer stays hidden until something plays.
        assertEquals(View.GONE, footer.getVisibility());

        expectServiceBinding();
        row(1).findViewById(R.id.title).performClick();
        tab.getView().findViewById(R.id.play_pause).performClick(); // before the service is bound: nothing to do yet
        startSentService();
        // The service reaches the test only through MainActivity's static fields, which the bind
        // fills in.
        MediaPlayService player = MainActivity.mediaPlayService;
        assertNotNull("bound through MainActivity.serviceConnection", player);
        assertTrue(MainActivity.serviceBound);
        assertTrue(player.isPlaying());
        assertEquals("Blessed", player.getCurrentTrack().getSize());
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("Blessed", footer(R.id.title));
        assertEquals("Hymns Choir", footer(R.id.artist));
        // The service's notification carries the playing track's title.
        assertEquals("Blessed", notification().extras.getString(Notification.EXTRA_TITLE));

        ImageView playPause = tab.getView().findViewById(R.id.play_pause);
        // The footer button toggles playback and swaps between the play and pause icons.
        playPause.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_36dp, iconOf(playPause));
        playPause.performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_black_36dp, iconOf(playPause));

        tapAction(1); // the notification's pause: the service broadcasts REQUEST_PROCESSED, the footer follows
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_36dp, iconOf(playPause));

        // another row while bound: the running service switches track
        row(2).findViewById(R.id.description).performClick();
        idle();
        assertEquals("Calvary", player.getCurrentTrack().getSize());
        assertTrue(player.isPlaying());
        assertEquals("Calvary", footer(R.id.title));
        assertEquals("Live Band", footer(R.id.artist));
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheQueueAndRepeat() throws Exception {
        openLibrary();
        // Calvary, the last row.
        playRow(2);
        MediaPlayService player = MainActivity.mediaPlayService;

        tapAction(2); // next wraps from the last row to the first
        assertEquals("Amazing Grace", player.getCurrentTrack().getSize());
        assertEquals("Amazing Grace", footer(R.id.title));
        // Previous from the first row wraps back to the last row, then steps back one more to
        // Blessed.
        tapAction(0); // previous
        assertEquals("Calvary", player.getCurrentTrack().getSize());
        tapAction(0);
        assertEquals("Blessed", player.getCurrentTrack().getSize());
        assertEquals("Blessed", footer(R.id.title));
        idle();
        assertTrue(player.isPlaying());

        // Idling 180500 ms runs just past Blessed's 180000 ms, so the track ends and repeat 3
        // moves on to Calvary.
        prefs().edit().putInt("repeat", 3).commit(); // 3: next track
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180500));
        assertEquals("Calvary", player.getCurrentTrack().getSize());
        assertTrue(player.isPlaying());

        prefs().edit().putInt("repeat", 2).commit(); // 2: the same track again
        // 150500 ms runs just past Calvary's 150000 ms; repeat 2 restarts it, so its position is
        // back under 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150500));
        assertEquals("Calvary", player.getCurrentTrack().getSize());
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() < 5000);

        prefs().edit().putInt("repeat", 1).commit(); // 1: stop
        // With repeat 1 the end of the track stops playback and the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150500));
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(player).isStoppedBySelf());
    }

    @Test
    public void theFullPlayerFollowsAndControlsTheService() {
        ContentValues album = new ContentValues(), track = new ContentValues(); // only Amazing Grace's album has art
        album.put(MediaStore.Audio.Albums.ALBUM_ART, "/sdcard/art/hymns.jpg");
        // The album id comes from the inserted album row, linking Amazing Grace to the art.
        track.put(MediaStore.Audio.Media.ALBUM_ID,
                ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, album)));
        app.getContentResolver().update(amazing, track, null, null);
        openLibrary();
        playRow(0);
        MediaPlayService player = MainActivity.mediaPlayService;
        // Amazing Grace plays for 50 s before the full player opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50000));

        tab.getView().findViewById(R.id.footer).performClick();
        Intent opened = nextStarted(main);
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        // The queue travels as the serializable "audiolist" extra; the first entry's getAmount
        // holds the art path and the second's is empty.
        java.util.List<?> queue = (java.util.List<?>) opened.getSerializableExtra("audiolist");
        assertEquals("/sdcard/art/hymns.jpg", ((telvoto.revival.plans.TrechRecord) queue.get(0)).getAmount());
        assertEquals("", ((telvoto.revival.plans.TrechRecord) queue.get(1)).getAmount());
        DetailActivity detail = launch(DetailActivity.class, opened);
        android.widget.SeekBar seek = detail.findViewById(R.id.seek);
        assertEquals("Amazing Grace", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        assertEquals("Choir", ((TextView) detail.findViewById(R.id.artist)).getText().toString());
        // 200000 ms shows as "03:20".
        assertEquals("03:20", ((TextView) detail.findViewById(R.id.duration)).getText().toString());
        assertShowsThePosition(detail, player, 50);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50000));
        // Another 50 s gives 100 s, which is 50 %.
        assertShowsThePosition(detail, player, 100);

        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 75, true); // the user drags to 75%
        idle();
        // 75 % of 200 s is 150 s.
        assertEquals(150, player.getCurrentPosition() / 1000);
        // One more second lets the display catch up with the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertShowsThePosition(detail, player, 150);

        ImageView fab = detail.findViewById(R.id.fab);
        // The fab toggles playback and swaps between the animated play and pause icons.
        fab.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_animatable, iconOf(fab));
        fab.performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_pause_animatable, iconOf(fab));

        // Next from Amazing Grace goes to Blessed, and previous comes back.
        detail.findViewById(R.id.next).performClick();
        idle();
        assertEquals("Blessed", player.getCurrentTrack().getSize());
        assertEquals("Blessed", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        detail.findViewById(R.id.previous).performClick();
        idle();
        assertEquals("Amazing Grace", ((TextView) detail.findViewById(R.id.name)).getText().toString());

        View repeat = detail.findViewById(R.id.repeat);
        View one = detail.findViewById(R.id.one);
        // Each click cycles the saved repeat mode 2, 3, 1; the "one" marker is visible only for 2.
        repeat.performClick();
        assertEquals(2, prefs().getInt("repeat", 0));
        assertEquals(View.VISIBLE, one.getVisibility());
        repeat.performClick();
        assertEquals(3, prefs().getInt("repeat", 0));
        assertEquals(View.GONE, one.getVisibility());
        repeat.performClick();
        assertEquals(1, prefs().getInt("repeat", 0));
    }

    @Test
    public void fastForwardAndRewindSeekTenSecondsOnce() {
        openLibrary();
        playRow(0);
        MediaPlayService player = MainActivity.mediaPlayService;
        // Both seeks start from 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));

        // Forward adds 10 s (40) and rewind takes 10 s off (30), each once per command; start ids
        // 2 and 3 follow the first start.
        service.withIntent(new Intent("telvoto.revival.ACTION_FORWARD").setClass(app, MediaPlayService.class))
                .startCommand(0, 2);
        idle();
        assertEquals(40, player.getCurrentPosition() / 1000);
        service.withIntent(new Intent("telvoto.revival.ACTION_REWIND").setClass(app, MediaPlayService.class))
                .startCommand(0, 3);
        idle();
        assertEquals(30, player.getCurrentPosition() / 1000);
    }

    @Test
    public void aCallOrAFocusLossResumesOnlyWhatItPausedFromWhereItPaused() {
        openLibrary();
        playRow(0);
        MediaPlayService player = MainActivity.mediaPlayService;
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE));
        // A ringing call pauses playback and the idle state resumes it, because the call did the
        // pausing.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(player.isPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(player.isPlaying());

        View playPause = tab.getView().findViewById(R.id.play_pause);
        // After the user has paused, neither a call ending nor a focus gain resumes playback.
        playPause.performClick(); // the user pauses
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(player.isPlaying());
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());

        // another app takes the sound 30 seconds on; the user's play goes on from there
        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        // A permanent focus loss pauses; lost is taken loosely (at least 20 s) and playback must
        // resume within 1 s of it.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        int lost = player.getCurrentPosition();
        assertTrue(lost >= 20000);
        playPause.performClick();
        idle();
        assertEquals(lost, player.getCurrentPosition(), 1000);
    }

    @Test
    public void aStartWithNothingPlayableStopsTheService() {
        // started (say, restarted by the system) with no saved queue, then with no saved position in it
        for (int start = 0; start < 2; start++) {
            // A start with no bind and nothing to play makes the service stop itself; the second
            // pass runs with an empty queue saved.
            ServiceController<MediaPlayService> bare = Robolectric.buildService(MediaPlayService.class).create().startCommand(0, 1);
            assertTrue(shadowOf(bare.get()).isStoppedBySelf());
            bare.destroy();
            new MediaPlayHelper(app).setQueue(new ArrayList<>());
        }

        // Preparing Blessed's file throws IOException, so playing row 1 leaves the player stopped
        // and the service stopped by itself.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Music/blessed.mp3"), new IOException("unreadable"));
        openLibrary();
        playRow(1);
        assertFalse(MainActivity.mediaPlayService.isPlaying());
        assertTrue(shadowOf(MainActivity.mediaPlayService).isStoppedBySelf());
    }

    @Test
    public void theVideoTabListsPlaysSharesAndDeletesVideos() {
        // 3725000 ms is 1 h 2 min 5 s and shows as "01:02:05"; the 65000 ms video shows as
        // "01:05", with no hours.
        Uri sermon = MediaStoreRows.addVideo("/sdcard/Movies/sermon.mp4", "Sermon", 3725000);
        MediaStoreRows.addVideo("/sdcard/Movies/choir.mp4", "Choir", 65000);
        openLibrary();
        // The video button swaps the audio list for the video RecyclerView.
        tab.getView().findViewById(R.id.video).performClick();
        RecyclerView videos = tab.getView().findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, videos.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        idle();
        assertEquals(2, videos.getChildCount());
        View first = videos.getChildAt(0);
        assertEquals("Sermon", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("01:02:05", ((TextView) first.findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.videoview).getVisibility()); // its thumbnail
        assertEquals("01:05", ((TextView) videos.getChildAt(1).findViewById(R.id.description)).getText().toString());

        // The extra "pos" carries the tapped row's index, and the player's VideoView plays that
        // file's path.
        videos.getChildAt(1).performClick();
        Intent opened = nextStarted(main);
        assertEquals(VideoPlayActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("pos", -1));
        VideoPlayActivity player = launch(VideoPlayActivity.class, opened);
        android.widget.VideoView view = player.findViewById(R.id.video_view);
        assertEquals("/sdcard/Movies/choir.mp4", shadowOf(view).getVideoURIString());
        assertTrue(view.isPlaying());

        first.performLongClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Sermon", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.send).performClick();
        Intent send = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertEquals(sermon, send.getParcelableExtra(Intent.EXTRA_STREAM));

        first.performLongClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.delete).performClick();
        assertEquals("File deleted!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertEquals(1, videos.getAdapter().getItemCount());
    }

    @Test
    public void aViewLinkOpensTheLibraryAndPlaysThatVideo() {
        MediaStoreRows.addVideo("/sdcard/Movies/sermon.mp4", "Sermon", 3725000);
        Uri choir = MediaStoreRows.addVideo("/sdcard/Movies/choir.mp4", "Choir", 65000);
        ContentValues clip = new ContentValues(); // a video the media store has no length for
        clip.put(MediaStore.Video.Media.DATA, "/sdcard/Movies/clip.mp4");
        clip.put(MediaStore.Video.Media.TITLE, "Clip");
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip);
        // The video's uri is handed to MainActivity as a string in the "uri" extra.
        Intent fromSplash = new Intent(app, MainActivity.class).putExtra("uri", String.valueOf(choir));
        openLibrary(fromSplash);
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        Intent opened = nextStarted(main);
        assertEquals(VideoPlayActivity.class.getName(), opened.getComponent().getClassName());
        // The linked video is the second row (index 1); MainActivity.extraUri is cleared once it
        // has been used.
        assertEquals(1, opened.getIntExtra("pos", -1));
        assertNull(MainActivity.extraUri);
        // The video with no stored length is still listed, making three.
        assertEquals(3, ((RecyclerView) tab.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void anAudioViewIntentPlaysThatTrack() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(calvary, "audio/mpeg");
        // MainActivity is the activity that resolves an audio view intent.
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertEquals(MainActivity.class.getName(), handler.activityInfo.name);
        expectServiceBinding();
        openLibrary(view.setClassName(app, handler.activityInfo.name));
        // The looper is advanced 2.2 s before the started service is collected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        startSentService();
        assertEquals("Calvary", MainActivity.mediaPlayService.getCurrentTrack().getSize());
        assertTrue(MainActivity.mediaPlayService.isPlaying());
        assertEquals("Calvary", footer(R.id.title));

        // the user picks another song, leaves the tab and comes back: the handed-in track is not replayed
        row(0).findViewById(R.id.title).performClick();
        idle();
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.getTabAt(0).select();
        idle();
        tabs.getTabAt(4).select();
        idle();
        ListView rebuilt = tab.getView().findViewById(R.id.list_view);
        // Once the view is rebuilt and the same 2.2 s pass again, the service still plays the
        // track the user picked.
        waitFor("audio rows again", () -> rebuilt != list && rebuilt.getAdapter().getCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals("Amazing Grace", MainActivity.mediaPlayService.getCurrentTrack().getSize());
    }
}
