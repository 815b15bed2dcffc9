/*
 * Lists the device's music tracks from the media store and drives a separate playback service from
 * that list. loadSongs fills the adapter once at creation. Tapping a row hands the list and the
 * tapped index to MediaPlayHelper, then either starts and binds MediaPlayService or, once bound,
 * sends a broadcast to the running service. The service reports back through a REQUEST_PROCESSED
 * broadcast that refreshes the footer's title, artist, play/pause icon and cover art. The bound
 * state lives in serviceBound, is set only by the connection callback, and is carried through
 * saved state so a recreated screen binds again.
 */
package telvoto.revival;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import telvoto.revival.plans.TrechRecord;
import telvoto.revival.utils.MediaPlayHelper;

import java.util.ArrayList;

public class MusicActivity extends AppCompatActivity {

    /**
     * Queue built by loadSongs; it stays null when the media store query returns no rows, and the
     * same list object is given to both the adapter and MediaPlayHelper.
     */
    ArrayList<TrechRecord> songs;
    public static ListView listView;
    SongAdapter adapter;
    private MediaPlayService playService;
    /**
     * Turns true only inside onServiceConnected, so playSong and onDestroy treat the service as
     * usable only after the binding callback has run.
     */
    boolean serviceBound = false;
    private SharedPreferences prefs;
    BroadcastReceiver receiver;
    TextView titleView, artistView;
    ImageButton playPauseButton;
    /**
     * Footer holding the now-playing title, artist and play/pause button; a row tap makes it
     * visible.
     */
    RelativeLayout footer;

    /**
     * Holds the launcher-icon bitmap shown when a broadcast carries no cover art uri.
     */
    Bitmap albumBitmap;
    ImageView albumArtView;


    /**
     * Reads every media-store row flagged as music, sorted by title, and builds one TrechRecord
     * per row; it calls adapter.setSongs, so onCreate must create the adapter before calling this.
     */
    private void loadSongs() {
        ContentResolver contentResolver = getContentResolver();
        Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String sel = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
        Cursor songCursor = contentResolver.query(songUri, null, sel, null,
                MediaStore.Audio.Media.TITLE + " ASC");
        if(songCursor != null && songCursor.getCount() > 0) {
            String albumArt = "";
            songs = new ArrayList<>();
            while(songCursor.moveToNext()) {
                long id = songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String url = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                String songTitle = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String songAlbum = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String songArtist = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                // The cover art lives in the albums table, looked up by the song's album id
                String albumID = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                // One extra albums query runs per song, with the album id concatenated into the
                // selection, so album id 7 gives the selection _id=7.
                Cursor cursor = getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART },
                        MediaStore.Audio.Albums._ID + "=" + albumID,
                        null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    albumArt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                }
                if (cursor != null) {
                    cursor.close();
                }

                // For id 42 this is the external audio media uri with /42 appended; the record
                // stores it as a string.
                Uri trackUri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        id);
                songs.add(new TrechRecord(url, songTitle, songAlbum, songArtist, albumArt, trackUri + ""));
            }
            // The adapter's list is replaced only when at least one song was read; otherwise it
            // keeps the empty list from onCreate.
            if(!songs.isEmpty()) {
                adapter.setSongs(songs);
            }
        }
        songCursor.close();
    }

    /**
     * Takes the service instance from its local binder; on disconnect only the flag is cleared and
     * playService keeps its last reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MediaPlayService.LocalBinder binder = (MediaPlayService.LocalBinder) iBinder;
            playService = binder.getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On first play the queue and the tapped index are saved through MediaPlayHelper before the
     * service is started; startService keeps it running beyond the binding, and binding gives this
     * screen a direct handle for the play/pause button.
     */
    private void playSong(int position) {
        if(!serviceBound) {
            MediaPlayHelper helper = new MediaPlayHelper(getApplicationContext());
            helper.setQueue(songs);
            helper.saveIndex(position);

            Intent intent = new Intent(this, MediaPlayService.class);
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Once bound, only the new index is saved, the queue from the first play is kept, and
            // a broadcast goes to the running service; taps made before onServiceConnected has run
            // still take the first branch.
            new MediaPlayHelper(getApplicationContext()).saveIndex(position);
            sendBroadcast(new Intent("telvoto.firmrevival.MediaPlayService"));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music2);

        footer = findViewById(R.id.footer);
        titleView = findViewById(R.id.title);
        albumArtView = findViewById(R.id.album_art);
        artistView = findViewById(R.id.artist);
        playPauseButton = findViewById(R.id.play_pause);
        // The adapter starts with an empty list so the ListView can be wired up before loadSongs
        // runs.
        adapter = new SongAdapter(this, new ArrayList<TrechRecord>());
        listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        prefs = getSharedPreferences("firm", MODE_PRIVATE);
        prefs.edit();

        IntentFilter intentFilter
                = new IntentFilter("telvoto.revival.MediaPlayService.REQUEST_PROCESSED");
        // Updates the footer from each service broadcast: the title and description extras fill
        // the text views, and the string under telvoto.revival.ACTION_PAUSE picks the icon.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                titleView.setText(intent.getStringExtra("title"));
                artistView.setText(intent.getStringExtra("description"));
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                String state = intent.getStringExtra("telvoto.revival.ACTION_PAUSE");

                // A state containing play means playback is running, so the button offers pause;
                // any other state shows the play icon.
                if(state.contains("play")) {
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                } else {
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                }

                String uri = intent.getStringExtra("uri");

                // A missing or empty "uri" extra means no cover art, so the launcher icon is shown
                // in its place.
                if(uri == null || uri.isEmpty()) {
                    albumBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_launcher);
                    albumArtView.setImageBitmap(albumBitmap);
                } else {
                    // Glide decodes the cover asynchronously into a 256 by 256 target and sets it
                    // on the image view when ready; DATA keeps the original fetched data in the
                    // disk cache.
                    RequestBuilder<Bitmap> requestBuilder = Glide.with(MusicActivity.this).asBitmap();
                    requestBuilder.load(Uri.parse(intent.getStringExtra("uri")));
                    requestBuilder.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA));

                    requestBuilder.into(new SimpleTarget<Bitmap>(256, 256) {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            albumArtView.setImageBitmap(resource);
                        }
                    });
                }
            }
        };
        // Registered as not exported, so only broadcasts from this app reach it; onDestroy
        // unregisters it.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        loadSongs();

    }

    /**
     * Shows one row per record, with the title and the service and plan text; tapping a row starts
     * that track.
     */
    public class SongAdapter extends BaseAdapter {
        Context context;
        ArrayList<TrechRecord> songs;

        public SongAdapter(Context context, ArrayList<TrechRecord> songs) {
            this.context = context;
            this.songs = songs;
        }

        /**
         * Swaps in the new list by reference and asks the ListView to redraw its rows.
         */
        public void setSongs(ArrayList<TrechRecord> songs) {
            this.songs = songs;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public Object getItem(int position) {
            // Both the item and its id are just the row position, the same index that playSong
            // passes on.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Each call inflates a fresh row rather than reusing the recycled view, so the holder
            // lives only for this call.
            LayoutInflater layoutInflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final TrechRecord track = songs.get(position);

            View mView = layoutInflater.inflate(R.layout.media_list_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.titleView = mView.findViewById(R.id.title);
            viewHolder.descriptionView = mView.findViewById(R.id.description);
            viewHolder.titleView.setText(track.getSize());
            viewHolder.descriptionView.setText(track.getService() + " " + track.getPlan());
            // The footer is filled from the tapped record at once, before the service's broadcast
            // arrives with its own values.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    footer.setVisibility(View.VISIBLE);
                    playSong(position);
                    titleView.setText(track.getSize());
                    artistView.setText(track.getService() + " " + track.getPlan());
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                }
            });
            // Every row build reassigns the single footer button's listener; the handler uses
            // playService, which is only set once onServiceConnected has run.
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks the service's current state, flips the icon first, then changes
                    // playback and the notification to match.
                    if(playService.isPlaying()) {
                        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                        playService.pausePlayback();
                        playService.updateNotification(PlayState.PAUSED);
                    } else {
                        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                        playService.resumePlayback();
                        playService.updateNotification(PlayState.PLAYING);
                    }
                }
            });

            return mView;
        }

        public class ViewHolder {
            TextView titleView;
            TextView descriptionView;
        }
    }

    @Override
    public void onDestroy() {
        // The service is unbound first and then told to stop itself, so playback ends along with
        // the activity; a screen that is only recreated (rotation) leaves it playing and binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            if (!isChangingConfigurations()) {
                playService.stopSelf();
            }
        }
        // Balances the registration in onCreate and runs whether or not the service was bound.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The bound flag is carried across recreation under the key "ServiceState", the same key
        // onSaveInstanceState writes; the new screen binds again to the service still playing.
        serviceBound = savedInstanceState.getBoolean("ServiceState");
        if (serviceBound) {
            bindService(new Intent(this, MediaPlayService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("ServiceState", serviceBound);
        super.onSaveInstanceState(outState);
    }

}
