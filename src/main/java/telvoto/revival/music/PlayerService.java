/*
 * Bound service that gives each client a LocalBinder. When Android reports that every client has
 * unbound, it interrupts the playback thread, if one has been set, and then defers to the default
 * unbind handling.
 */
package telvoto.revival.music;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Background Service for music.
 */
public class PlayerService extends Service {

    private final IBinder binder = new LocalBinder();
    private PlaybackThread playbackThread;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if(playbackThread != null) playbackThread.interrupt();
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
    }

    private static class PlaybackThread extends Thread {

    }
}
