/*
 * Drives the songs screen end to end with two music rows placed in the test media store. A row tap
 * starts MediaPlayService, which the test creates itself from the recorded start intent and binds
 * through the shadow application so both sides share one instance. The footer and play/pause
 * button are then checked as the service plays, pauses, switches track and outlives an activity
 * recreate. Destroying the screen stops the service.
 */
package telvoto.revival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The songs screen (MusicActivity): the phone's music, playing a song in MediaPlayService, its footer. */
@Config(shadows = {MediaSessionRelay.Session.class, MediaSessionRelay.Transport.class})
public class MusicActivityTest extends AppTestCase {

    // Reads the text of a TextView found inside a row or container; the cast fails if the id names
    // some other view.
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void songsPlayInTheServiceAndTheFooterFollows() {
        MediaStoreRows.install();
        MediaStoreRows.addAudio("/sdcard/Music/blessed.mp3", "Blessed", "Hymns", "Choir", 180000);
        MediaStoreRows.addAudio("/sdcard/Music/amazing.mp3", "Amazing Grace", "Hymns", "Choir", 200000);
        signIn("grace");
        ActivityController<MusicActivity> screen = Robolectric.buildActivity(MusicActivity.class,
                new Intent(app, MusicActivity.class)).setup();
        idle();
        MusicActivity music = screen.get();
        ListView list = music.findViewById(R.id.list_view);
        // Two rows, one for each inserted track.
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the track inserted second, so the list is not in insertion order.
        assertEquals("Amazing Grace", text(list.getChildAt(0), R.id.title));
        assertEquals("Hymns Choir", text(list.getChildAt(0), R.id.description));
        View footer = music.findViewById(R.id.footer);
        // The footer stays hidden until a track plays.
        assertEquals(View.GONE, footer.getVisibility());

        ServiceController<MediaPlayService> service = Robolectric.buildService(MediaPlayService.class);
        // Robolectric does not bind services on its own; registering the binder from onBind lets
        // the activity's bindService reach this same service object, so later taps act on the
        // player the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayService.class),
                service.get().onBind(null));
        list.getChildAt(1).performClick();
        // The row tap only records a start intent; here the service is created and onStartCommand
        // runs with that intent (start id 1), as the system would.
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle();
        MediaPlayService player = service.get();
        assertTrue(player.isPlaying());
        assertEquals("Blessed", player.getCurrentTrack().getSize());
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("Blessed", text(footer, R.id.title));
        assertEquals("Hymns Choir", text(footer, R.id.artist));

        ImageView playPause = music.findViewById(R.id.play_pause);
        playPause.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_36dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(player.isPlaying());

        list.getChildAt(0).performClick(); // bound: the service is told by broadcast to switch
        idle();
        assertEquals("Amazing Grace", player.getCurrentTrack().getSize());
        assertEquals("Amazing Grace", text(footer, R.id.title));

        screen.recreate(); // the device turns: the song plays on and the new screen's button pauses it
        idle();
        // A recreate must not stop the service; the song keeps playing for the new screen.
        assertFalse(shadowOf(player).isStoppedBySelf());
        screen.get().findViewById(R.id.play_pause).performClick();
        assertFalse(player.isPlaying());

        // Leaving the screen for good makes the service call stopSelf, seen through the shadow's
        // flag.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(player).isStoppedBySelf());
    }
}
