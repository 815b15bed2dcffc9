/*
 * Plays a queue of TrechRecord entries as a started and bound Android service, with a media
 * session, a media-style notification, audio focus handling, call-state handling and
 * headphone-unplug handling. onStartCommand loads the queue and saved index through
 * MediaPlayHelper, sets up the session once, and prepares a MediaPlayer asynchronously; onPrepared
 * then starts it. Notification buttons return as service intents, which dispatchAction maps to the
 * session's transport controls, and the session callback pauses, resumes, seeks or changes track,
 * then broadcasts a "REQUEST_PROCESSED" intent with the new state. The static queue, currentIndex,
 * currentTrack, pausePosition and pausedByFocus are shared by all of these paths, and mediaPlayer
 * is replaced on every track change.
 */
package telvoto.revival;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import telvoto.revival.plans.TrechRecord;
import telvoto.revival.utils.MediaPlayHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance registers itself as every MediaPlayer listener and as the audio focus listener, so
 * all player and focus events arrive in the overrides below.
 */
public class MediaPlayService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Null until the first preparePlayer. isPlaying, pausePlayback, resumePlayback, startPlayback,
     * getDuration and getCurrentPosition use it without a check, so they are only usable after the
     * first start. It is replaced on each track change, and the old instance is released first.
     */
    private MediaPlayer mediaPlayer;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Set only when a ringing or off-hook call paused audio that was playing. It is cleared when
     * the idle state resumes that audio.
     */
    private boolean interruptedByCall = false;

    /**
     * Returned from onBind, so a bound client reaches this instance through
     * LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Static, so it is shared beyond one instance. Each onStartCommand replaces it with
     * MediaPlayHelper.loadQueue, and the index arithmetic in skipNext and playPreviousTrack
     * assumes it is non-null and non-empty.
     */
    public static ArrayList<TrechRecord> queue;

    private TrechRecord currentTrack;
    /**
     * -1 means no track is selected. onStartCommand and trackChangeReceiver stop the service for
     * -1 or for any index at or beyond the queue size.
     */
    private int currentIndex = -1;

    public class LocalBinder extends Binder {
        public MediaPlayService getService() {
            return MediaPlayService.this;
        }
    }

    /**
     * Handles ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged. It only
     * pauses and switches the notification to a play button; it sends no REQUEST_PROCESSED
     * broadcast.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pausePlayback();
            updateNotification(PlayState.PAUSED);
        }
    };

    /**
     * Ignores the intent's contents and re-reads the index saved through MediaPlayHelper. A sender
     * must therefore save the index before broadcasting, or the service reloads the old track.
     */
    private BroadcastReceiver trackChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MediaPlayHelper helper = new MediaPlayHelper(getApplicationContext());
            currentIndex = helper.getSavedIndex();
            if(currentIndex != -1 &&
                    currentIndex < queue.size()){
                currentTrack = queue.get(currentIndex);
            }
            else {
                stopSelf();
                return;
            }

            // Stopping, then releasing, then preparing is required because preparePlayer
            // overwrites the field. The new track starts only once onPrepared fires.
            stopPlayer();
            // Releases the old instance before preparePlayer replaces the reference with a new
            // MediaPlayer.
            mediaPlayer.release();
            preparePlayer();

            // Runs after currentTrack is updated, so the session metadata and the broadcast
            // describe the new track.
            publishMediaInfo();

            // Shows the pause button, because the new track starts on its own when prepared.
            updateNotification(PlayState.PLAYING);
        }
    };

    private void registerNoisyReceiver(){
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Paired with the unregisterReceiver in onDestroy, since onCreate registers it only once
        // per instance.
        registerReceiver(noisyReceiver, filter);
    }

    private void registerTrackReceiver(){
        // The action prefix differs from the other "telvoto.revival" strings, so senders must use
        // exactly this string to reach trackChangeReceiver.
        IntentFilter filter = new IntentFilter("telvoto.firmrevival.MediaPlayService");
        registerReceiver(trackChangeReceiver, filter);
    }

    private boolean abandonAudioFocus() {
        // audioManager is assigned only in requestAudioFocus, which is why onDestroy checks it for
        // null before calling this.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Stops the player only while it plays, so a paused or prepared player is left as it is.
     * Callers that switch tracks release it immediately afterwards anyway.
     */
    private void stopPlayer() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * The queue set here lasts only until the next onStartCommand, which reloads it from
     * MediaPlayHelper.
     */
    public static void setQueue(ArrayList<TrechRecord> queue){
        MediaPlayService.queue = queue;
    }

    /**
     * Pushes the current track to the media session and notifies UI listeners in one step. The
     * "telvoto.revival.ACTION_PAUSE" extra carries the state the UI should show: "play", "paused"
     * or "stop". It needs a non-null currentTrack.
     */
    private void publishMediaInfo(){
        // The same bundled drawable is decoded on every call and used as the album art for every
        // track.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icons);
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        // This field mapping (artist from getPlan, album from getService, title from getSize)
        // matches the notification text in updateNotification.
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTrack.getPlan());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentTrack.getService());
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.getSize());

        // Setting metadata on the active session is what lets system media controls show the
        // track.
        mediaSession.setMetadata(builder.build());

        Intent messageIntent = new Intent("telvoto.revival.MediaPlayService.REQUEST_PROCESSED");
        messageIntent.putExtra("title",currentTrack.getSize());
        messageIntent.putExtra("uri",currentTrack.getAmount());
        messageIntent.putExtra("",currentTrack.getNote());
        messageIntent.putExtra("description",currentTrack.getService()
                +" "+currentTrack.getPlan());
        messageIntent.putExtra("telvoto.revival.ACTION_PAUSE", "play");
        sendBroadcast(messageIntent);
    }

    private AudioManager audioManager;

    /**
     * Pauses playing audio on ringing or off-hook and resumes on idle. Playback resumes only if
     * both flags are still set, so a call resumes only audio it paused itself. A user play or pause
     * in between clears pausedByFocus and cancels the resume.
     */
    private void registerPhoneStateListener(){
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Pauses only audio that is actually playing, so a call while audio is
                        // paused leaves both flags untouched and nothing resumes afterwards.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            pausePlayback();
                            interruptedByCall = true;
                            // pausedByFocus is set here as well, because the idle branch resumes
                            // only when both flags are true.
                            pausedByFocus = true;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mediaPlayer != null) {
                            if (pausedByFocus && interruptedByCall) {
                                interruptedByCall = false;
                                // resumePlayback seeks to the pausePosition recorded by
                                // pausePlayback, so audio continues where the call interrupted it.
                                resumePlayback();
                            }
                        }
                        break;
                }
            }
        };

        // Unregistered in onDestroy by listening again with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Turns the intents sent by notification buttons into transport-control calls, so the buttons,
     * the media keys and the public methods all run through one session callback. Actions are
     * compared ignoring case, and unknown actions are ignored.
     */
    private void dispatchAction(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        if (action.equalsIgnoreCase("telvoto.revival.ACTION_PLAY")) {
            transportControls.play();
            // A user play or pause clears pausedByFocus, so a later focus gain or call end will
            // not restart audio on its own.
            pausedByFocus = false;
        } else if (action.equalsIgnoreCase("telvoto.revival.ACTION_PAUSE")) {
            transportControls.pause();
            pausedByFocus = false;
        } else if (action.equalsIgnoreCase("telvoto.revival.ACTION_NEXT")) {
            transportControls.skipToNext();
        } else if (action.equalsIgnoreCase("telvoto.revival.ACTION_PREVIOUS")) {
            transportControls.skipToPrevious();
        } else if (action.equalsIgnoreCase("telvoto.revival.ACTION_STOP")) {
            transportControls.stop();
        } else if(action.equalsIgnoreCase("telvoto.revival.ACTION_FORWARD")) {
            transportControls.fastForward();
        } else if(action.equalsIgnoreCase("telvoto.revival.ACTION_REWIND")) {
            transportControls.rewind();
        }
    }

    /**
     * Builds a fresh player for currentTrack (which must be non-null) and sets its data source
     * from getName. If setDataSource throws IOException, the service stops and the player stays
     * unprepared, so onPrepared never runs.
     */
    private void preparePlayer(){
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.reset();

        // The stream type has to be set before preparation to take effect. The music stream
        // matches the stream used in requestAudioFocus.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mediaPlayer.setDataSource(currentTrack.getName());
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
            return;
        }
        // Returns immediately, and onPrepared starts playback once the source is ready.
        mediaPlayer.prepareAsync();
    }

    /**
     * Controls of this service's own session. Each call lands in the callback registered in
     * initMediaSession. Null until that runs, which dispatchAction, next, previous, rewind,
     * fastForward and seekTo depend on.
     */
    private MediaControllerCompat.TransportControls transportControls;
    private MediaSessionManager mediaSessionManager;
    private MediaSessionCompat mediaSession;

    private void initMediaSession() throws RemoteException {
        // mediaSessionManager also serves as the "already initialised" marker, both here and in
        // onStartCommand.
        if (mediaSessionManager != null) return;

        mediaSessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);
        mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");
        transportControls = mediaSession.getController().getTransportControls();
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

        // Needs currentTrack, which onStartCommand sets before calling this. Metadata is published
        // before the callback is attached.
        publishMediaInfo();

        // Every transport control and handled media key ends in one of these callbacks, each of
        // which updates the notification and, for play, pause and stop, broadcasts the new state.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPause() {
                super.onPause();
                // pausePlayback records the position that a later onPlay resumes from.
                pausePlayback();
                updateNotification(PlayState.PAUSED);

                Intent messageIntent = new Intent("telvoto.revival.MediaPlayService.REQUEST_PROCESSED");
                messageIntent.putExtra("title",currentTrack.getSize());
                messageIntent.putExtra("uri",currentTrack.getAmount());
                messageIntent.putExtra("",currentTrack.getNote());
                messageIntent.putExtra("description",currentTrack.getService()
                        +" "+currentTrack.getPlan());
                messageIntent.putExtra("telvoto.revival.ACTION_PAUSE", "paused");
                sendBroadcast(messageIntent);
            }

            @Override
            public void onPlay() {
                super.onPlay();
                // Resumes from pausePosition rather than from the player's own position.
                resumePlayback();
                updateNotification(PlayState.PLAYING);

                Intent messageIntent = new Intent("telvoto.revival.MediaPlayService.REQUEST_PROCESSED");
                messageIntent.putExtra("uri",currentTrack.getAmount());
                messageIntent.putExtra("title",currentTrack.getSize());
                messageIntent.putExtra("description",currentTrack.getService()
                        +" "+currentTrack.getPlan());
                messageIntent.putExtra("telvoto.revival.ACTION_PAUSE", "play");
                sendBroadcast(messageIntent);
            }

            @Override
            public void onStop() {
                super.onStop();
                // stopSelf only requests the stop, so the broadcast below still runs and can read
                // currentTrack.
                dismissNotificationChannel();
                stopSelf();

                Intent messageIntent = new Intent("telvoto.revival.MediaPlayService.REQUEST_PROCESSED");
                messageIntent.putExtra("title",currentTrack.getSize());
                messageIntent.putExtra("uri",currentTrack.getAmount());
                messageIntent.putExtra("description",currentTrack.getService()
                        +" "+currentTrack.getPlan());
                messageIntent.putExtra("telvoto.revival.ACTION_PAUSE", "stop");
                sendBroadcast(messageIntent);

            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                // Skips 10000 ms ahead; from 30000 ms the target is 40000 ms. seekInTrack also
                // starts playback, which is why the notification shows PLAYING.
                seekInTrack(getCurrentPosition() + 10000);
                publishMediaInfo();
                updateNotification(PlayState.PLAYING);
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                // The new player is still preparing here, but metadata and the notification for
                // the new track are published right away.
                playPreviousTrack();
                publishMediaInfo();
                updateNotification(PlayState.PLAYING);
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                skipNext();
                publishMediaInfo();
                updateNotification(PlayState.PLAYING);
            }

            @Override
            public void onSetRepeatMode(int position) {
                // Only passes through. onCompletion reads the repeat mode from shared preferences
                // instead.
                super.onSetRepeatMode(position);
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                // pos is in milliseconds and is narrowed to int for MediaPlayer.
                seekInTrack((int) pos);
                publishMediaInfo();
                updateNotification(PlayState.PLAYING);
            }

            @Override
            public void onRewind() {
                super.onRewind();
                // Clamped at zero, so rewinding from 4000 ms gives max(0, -6000) = 0.
                seekInTrack(Math.max(0, getCurrentPosition() - 10000));
                publishMediaInfo();
                updateNotification(PlayState.PLAYING);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if(event != null){
                    // Only key-down events are handled, so each press acts once. The matching
                    // key-up falls through to the default handling.
                    if(event.getAction() == KeyEvent.ACTION_DOWN){
                        switch(event.getKeyCode()){
                            case KeyEvent.KEYCODE_MEDIA_PLAY: // Resume playback
                                resumePlayback();
                                updateNotification(PlayState.PLAYING);

                                Intent messageIntent = new Intent("telvoto.revival.MediaPlayService.REQUEST_PROCESSED");
                                messageIntent.putExtra("uri",currentTrack.getAmount());
                                messageIntent.putExtra("title",currentTrack.getSize());
                                messageIntent.putExtra("description",currentTrack.getService()
                                        +" "+currentTrack.getPlan());
                                messageIntent.putExtra("telvoto.revival.ACTION_PAUSE", "play");
                                sendBroadcast(messageIntent);
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE: // pause playback
                                pausePlayback();
                                updateNotification(PlayState.PAUSED);

                                Intent messageIntent2 = new Intent("telvoto.revival.MediaPlayService.REQUEST_PROCESSED");
                                messageIntent2.putExtra("title",currentTrack.getSize());
                                messageIntent2.putExtra("uri",currentTrack.getAmount());
                                messageIntent2.putExtra("",currentTrack.getNote());
                                messageIntent2.putExtra("description",currentTrack.getService()
                                        +" "+currentTrack.getPlan());
                                messageIntent2.putExtra("telvoto.revival.ACTION_PAUSE", "paused");
                                sendBroadcast(messageIntent2);
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: // play or pause
                                // Chooses by the player's live state, so the same key toggles
                                // between pausing and resuming.
                                if(isPlaying()){
                                    pausePlayback();
                                    updateNotification(PlayState.PAUSED);

                                    Intent messageIntent4 = new Intent("telvoto.revival.MediaPlayService.REQUEST_PROCESSED");
                                    messageIntent4.putExtra("title",currentTrack.getSize());
                                    messageIntent4.putExtra("uri",currentTrack.getAmount());
                                    messageIntent4.putExtra("",currentTrack.getNote());
                                    messageIntent4.putExtra("description",currentTrack.getService()
                                            +" "+currentTrack.getPlan());
                                    messageIntent4.putExtra("telvoto.revival.ACTION_PAUSE", "paused");
                                    sendBroadcast(messageIntent4);
                                }
                                else {
                                    resumePlayback();
                                    updateNotification(PlayState.PLAYING);

                                    Intent messageIntent5 = new Intent("telvoto.revival.MediaPlayService.REQUEST_PROCESSED");
                                    messageIntent5.putExtra("uri",currentTrack.getAmount());
                                    messageIntent5.putExtra("title",currentTrack.getSize());
                                    messageIntent5.putExtra("description",currentTrack.getService()
                                            +" "+currentTrack.getPlan());
                                    messageIntent5.putExtra("telvoto.revival.ACTION_PAUSE", "play");
                                    sendBroadcast(messageIntent5);
                                }
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_NEXT: // next Track
                                // Calls skipNext directly instead of going through the transport
                                // controls, so it publishes the metadata itself.
                                skipNext();
                                publishMediaInfo();
                                updateNotification(PlayState.PLAYING);
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: // Previous Track
                                playPreviousTrack();
                                publishMediaInfo();
                                updateNotification(PlayState.PLAYING);
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_STOP: // stop playback
                                dismissNotificationChannel();
                                // Mirrors onStop: the stop is requested first and the "stop"
                                // broadcast is sent afterwards.
                                stopSelf();

                                Intent messageIntent3 = new Intent("telvoto.revival.MediaPlayService.REQUEST_PROCESSED");
                                messageIntent3.putExtra("title",currentTrack.getSize());
                                messageIntent3.putExtra("uri",currentTrack.getAmount());
                                messageIntent3.putExtra("description",currentTrack.getService()
                                        +" "+currentTrack.getPlan());
                                messageIntent3.putExtra("telvoto.revival.ACTION_PAUSE", "stop");
                                sendBroadcast(messageIntent3);
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: // fast forward
                                // fastForward and rewind go back through the transport controls
                                // into onFastForward and onRewind, which publish metadata too;
                                // these calls then publish it once more.
                                fastForward();
                                publishMediaInfo();
                                updateNotification(PlayState.PLAYING);
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_REWIND: // rewind
                                rewind();
                                publishMediaInfo();
                                updateNotification(PlayState.PLAYING);
                                return true;
                        }
                    }
                }
                // Other keys and non-down events get the library's default media button handling.
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        });
    }

    /**
     * Request codes 0 to 3 map to play, pause, next and previous; any other code returns null.
     * Each PendingIntent targets this service, so a tap arrives in onStartCommand and then
     * dispatchAction.
     */
    private PendingIntent buildActionIntent(int requestCode) {
        Intent intent = new Intent(this, MediaPlayService.class);
        switch (requestCode){
            case 0:
                intent.setAction("telvoto.revival.ACTION_PLAY");
                // Building the play or pause action clears pausedByFocus as a side effect. Every
                // updateNotification with PLAYING or PAUSED therefore clears it too.
                pausedByFocus = false;
                return PendingIntent.getService(this,
                        requestCode,
                        intent,
                        0);
            case 1:
                intent.setAction("telvoto.revival.ACTION_PAUSE");
                pausedByFocus = false;
                return PendingIntent.getService(this,
                        requestCode,
                        intent,
                        0);
            case 2:
                intent.setAction("telvoto.revival.ACTION_NEXT");
                return PendingIntent.getService(this,
                        requestCode,
                        intent,
                        0);
            case 3:
                intent.setAction("telvoto.revival.ACTION_PREVIOUS");
                return PendingIntent.getService(this,
                        requestCode,
                        intent,
                        0);
        }
        return null;
    }

    /**
     * True when focus loss or a call paused playback. It gates the restart on focus gain and the
     * resume when a call ends. Cleared by user play or pause, by building the play or pause
     * notification actions, and by clearPausedByFocus.
     */
    boolean pausedByFocus = false;

    /**
     * Requests permanent focus on the music stream. This also initialises audioManager, which
     * abandonAudioFocus relies on; a start that stops before it leaves audioManager null.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // Later focus changes for this request are delivered to onAudioFocusChange on this
        // service.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void dismissNotificationChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Deleting channel "101" also removes the notification posted to it. The next
        // updateNotification creates the channel again on Android O and later.
        manager.deleteNotificationChannel(String.valueOf(101));
    }

    public boolean isPlaying() {
        if (mediaPlayer.isPlaying()) {
            return true;
        } else return false;
    }

    public void pausePlayback() {
        // Records the position only when it actually paused, so pausing twice keeps the first
        // pausePosition.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pausePosition = mediaPlayer.getCurrentPosition();
        }
    }

    /**
     * Goes through the session so onSkipToNext also publishes metadata and refreshes the
     * notification.
     */
    public void next(){
        transportControls.skipToNext();
    }

    public void resumePlayback() {
        // Seeks to pausePosition before starting; paused at 42000 ms, it seeks to 42000 and
        // starts. Before any pause or seek, pausePosition is 0.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(pausePosition);
            mediaPlayer.start();
        }
    }

    public void previous(){
        transportControls.skipToPrevious();
    }

    /**
     * Starts without seeking, so onPrepared begins a freshly prepared track from its start.
     */
    public void startPlayback(){
        if(!mediaPlayer.isPlaying()){
            mediaPlayer.start();
        }
    }

    public void rewind(){
        transportControls.rewind();
    }

    public void fastForward(){
        transportControls.fastForward();
    }

    public void seekTo(int position){
        // onCompletion uses this with 0 for repeat mode 2. The call reaches onSeekTo, then
        // seekInTrack(0), which restarts playback.
        transportControls.seekTo(position);
    }

    /**
     * Position in milliseconds, written by pausePlayback and seekInTrack and read by
     * resumePlayback.
     */
    private int pausePosition;

    public void seekInTrack(int position){
        if(mediaPlayer != null){
            pausePosition = position;
            // Stores the target as pausePosition so a later resume returns here, and starts
            // playback even if the player was paused.
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
        }
    }

    public void skipNext() {
        // Wraps from the last track to the first; with 3 tracks, index 2 goes to 0 and index 0
        // goes to 1.
        if(currentIndex == queue.size()-1){
            currentIndex = 0;
            currentTrack = queue.get(currentIndex);
        }
        else {
            currentTrack = queue.get(++currentIndex);
        }

        // Saving the index lets the next onStartCommand, which reloads it, continue at this track.
        new MediaPlayHelper(getApplicationContext()).saveIndex(currentIndex);

        stopPlayer();
        mediaPlayer.release();
        preparePlayer();
    }

    public void playPreviousTrack() {
        // Wraps from the first track to the last; with 3 tracks, index 0 goes to 2 and index 2
        // goes to 1.
        if(currentIndex == 0){
            currentIndex = queue.size()-1;
            currentTrack = queue.get(currentIndex);
        }
        else {
            currentIndex--;
            currentTrack = queue.get(currentIndex);
        }

        new MediaPlayHelper(getApplicationContext()).saveIndex(currentIndex);

        stopPlayer();
        mediaPlayer.release();
        preparePlayer();
    }

    /**
     * Focus handling. Ducking drops volume to 0.1, and a later gain always restores 1.0. On gain,
     * playback restarts only if pausedByFocus shows that focus loss stopped it. A loss pauses
     * through pausePlayback, so a later resume starts where it paused. A permanent loss also
     * pauses through the session so its callback runs too.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch(focusChange){
            case AudioManager.AUDIOFOCUS_GAIN:
                if(mediaPlayer == null){
                    // With no player, it prepares one, and playback begins in onPrepared.
                    preparePlayer();
                }
                else if(!mediaPlayer.isPlaying() && pausedByFocus){
                    mediaPlayer.start();
                }
                // Undoes the 0.1 volume set while ducking, whether or not playback restarted.
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS: // You have lost audio focus, stop playback
                if(mediaPlayer.isPlaying()){
                    pausePlayback();
                }
                // Pausing through the session also runs onPause, which updates the notification
                // and sends the "paused" broadcast.
                transportControls.pause();
                pausedByFocus = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // You have temporarily lost audio focus, pause playback
                if(mediaPlayer.isPlaying()){
                    pausePlayback();
                    // The flag is set only if audio was playing, so a later gain does not start
                    // audio that was already paused.
                    pausedByFocus = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: // You may keep playing but lower volume
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reads "repeat" from the "firm" preferences, with a default of 1. A value of 1 stops the
        // player and the service, 2 replays the track through seekTo(0), and 3 moves to the next
        // track. Any other value leaves the player idle at the end.
        SharedPreferences preferences = getSharedPreferences("firm",MODE_PRIVATE);
        int repeat = preferences.getInt("repeat",1);

        if(repeat == 1){
            stopPlayer();
            stopSelf();
        }
        else if(repeat == 2){
            seekTo(0);
        }
        else if(repeat == 3){
            next();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only logs the three listed error codes together with extra.
        switch (what){
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        // Returning false makes MediaPlayer call onCompletion next, so an error runs through the
        // same repeat handling as a finished track.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Every player created by preparePlayer starts here once its asynchronous preparation
        // ends.
        startPlayback();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding alone neither loads the queue nor creates the player. Those steps happen in
        // onStartCommand.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These registrations run once per instance and are undone in onDestroy.
        registerPhoneStateListener();
        registerNoisyReceiver();
        registerTrackReceiver();
    }

    /**
     * Each start reloads the queue and saved index. A NullPointerException, for example from a
     * queue that failed to load, or a saved index outside the queue stops the service and ends the
     * start there. Session setup, first preparation and the first notification happen only on the
     * first start. Every start passes its intent to dispatchAction.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        try {
            MediaPlayHelper helper = new MediaPlayHelper(getApplicationContext());
            queue = helper.loadQueue();
            currentIndex = helper.getSavedIndex();
            // -1 or an index past the end stops the service before any session or player setup.
            if(currentIndex != -1 &&
                currentIndex < queue.size()){
                currentTrack = queue.get(currentIndex);
            }
            else {
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
        }
        catch (NullPointerException e) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        if (!requestAudioFocus()) {
            stopSelf();
        }

        // Only the first start builds the session and the first player, because initMediaSession
        // sets mediaSessionManager.
        if (mediaSessionManager == null) {
            try {
                initMediaSession();
                preparePlayer();
            } catch (RemoteException e) {
                e.printStackTrace();
                stopSelf();
            }
            // Posted after initMediaSession, because updateNotification needs the session token
            // and currentTrack.
            updateNotification(PlayState.PLAYING);
        }

        // Runs after setup, so transportControls exists when the intent's action is dispatched.
        dispatchAction(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Releases the player and the media session, gives up focus, stops call monitoring, removes
     * the notification channel, and unregisters both receivers. It then clears the helper's saved
     * state, so a new start does not reuse the old queue or index.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // The player is stopped and released, but the field keeps the released instance.
            stopPlayer();
            mediaPlayer.release();
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
        if (audioManager != null) {
            abandonAudioFocus();
        }
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        dismissNotificationChannel();

        // Both receivers were registered in onCreate, so each is unregistered exactly once here.
        unregisterReceiver(noisyReceiver);
        unregisterReceiver(trackChangeReceiver);

        // Clearing the helper's stored state happens last, after all playback resources are
        // released.
        new MediaPlayHelper(getApplicationContext()).clear();
    }

    /**
     * Null before a successful start has selected a track.
     */
    public TrechRecord getCurrentTrack() {
        return currentTrack;
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Lets a bound client cancel a pending automatic resume after focus returns or a call ends.
     */
    public void clearPausedByFocus(){
        pausedByFocus = false;
    }

    /**
     * Shows a pause action while playing and a play action while paused. For any other state the
     * middle action has no PendingIntent and keeps the pause icon. Needs mediaSession and
     * currentTrack to be set.
     */
    public void updateNotification(PlayState state){
        PendingIntent playPause = null;
        int icon = android.R.drawable.ic_media_pause;

        if(state == PlayState.PLAYING){
            playPause = buildActionIntent(1);
            icon = android.R.drawable.ic_media_pause;
        }
        else if(state == PlayState.PAUSED){
            playPause = buildActionIntent(0);
            icon = android.R.drawable.ic_media_play;
        }

        PendingIntent previous = buildActionIntent(3);
        PendingIntent next = buildActionIntent(2);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,String.valueOf(101));

        builder.setSmallIcon(R.drawable.logo2)
                .setContentTitle(currentTrack.getSize())
                .setShowWhen(false)
                .setContentText(currentTrack.getPlan())
                .setContentInfo(currentTrack.getService())
                .setPriority(Notification.PRIORITY_MAX)
                .setColor(getResources()
                        .getColor(R.color.colorPrimary))
                .addAction(android.R.drawable.ic_media_previous,
                        "previous",
                        previous)
                .addAction(icon,
                        "pause",
                        playPause)
                .addAction(android.R.drawable.ic_media_next,
                        "next",
                        next);

        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
        style.setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0,1,2);

        builder.setStyle(style);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId = String.valueOf(101);
            // Called on every update; when channel "101" already exists, this only updates its
            // name to the current track title.
            NotificationChannel channel = new NotificationChannel(channelId,currentTrack.getSize(), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);

            builder.setChannelId(channelId);
        }

        // Always uses notification id 0, so each call replaces the earlier notification instead of
        // adding another.
        manager.notify(0,builder.build());
    }

}
