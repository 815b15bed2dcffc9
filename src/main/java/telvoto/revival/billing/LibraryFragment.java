/*
 * Lists the device's music and videos from MediaStore and drives playback through the
 * MediaPlayService that MainActivity binds and holds. Audio is scanned on a worker thread once
 * read permission is granted and handed to AudioAdapter on the UI thread. Videos are loaded on the
 * calling thread into a RecyclerView, and a pair of tabs switches which list is visible. Files
 * handed in by MainActivity (audioUri, intentUri, extraUri) are matched by name against the lists;
 * when a list is still empty, the match is retried once after 2200 ms. playAudioAt either starts
 * and binds the service with the shown list as queue, or saves a new position and broadcasts; the
 * service's REQUEST_PROCESSED broadcast then updates the footer.
 */
package telvoto.revival.billing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import telvoto.revival.Change_PasswordActivity;
import telvoto.revival.DetailActivity;
import telvoto.revival.MainActivity;
import telvoto.revival.MediaPlayService;
import telvoto.revival.PlayState;
import telvoto.revival.ProfileActivity;
import telvoto.revival.R;
import telvoto.revival.VideoPlayActivity;
import telvoto.revival.adapter.VideoListAdapter;
import telvoto.revival.plans.PickedFile;
import telvoto.revival.plans.TrechRecord;
import telvoto.revival.utils.MediaPlayHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class LibraryFragment extends Fragment {

    /**
     * Adapter behind listView; its items list is what the user sees and what playAudioAt hands to
     * the service as queue, so list positions and queue positions match.
     */
    AudioAdapter adapter;
    /**
     * Static, so one reference is shared by all instances of this fragment; each onCreateView
     * replaces it with the new view's list.
     */
    public static ListView listView;
    RecyclerView recyclerView;
    ServiceConnection serviceConnection;

    /**
     * Full music library, shared statically; onCreateView replaces it with an empty list, and
     * loadAudioFiles fills it only on the UI thread.
     */
    public static ArrayList<TrechRecord> audioList;
    /**
     * Recreated by setupRecyclerView on each view creation; an index into it is what
     * VideoPlayActivity receives as "pos".
     */
    public static ArrayList<PickedFile> videoList;

    TextView titleView;
    TextView artistView;
    ImageView albumArtView;
    ImageButton playPauseButton;
    RelativeLayout footer;

    BroadcastReceiver receiver;
    MediaPlayService service;
    VideoListAdapter videoAdapter;
    android.app.AlertDialog dialog;
    View rootView;

    private SharedPreferences prefs;

    /**
     * Copied from MainActivity, which does the binding; playAudioAt re-reads it before each use
     * because binding finishes asynchronously.
     */
    boolean serviceBound = false;
    /**
     * Last name or path looked up for audio; the 2200 ms retry reads it only when it fires, so a
     * later lookup replaces what an earlier pending retry searches for.
     */
    String currentPath = "";
    String currentVideoPath = "";
    int permissionRequestCode = 3;

    /**
     * Retry target of the delayed lookups: finds the first record whose upper-cased getName()
     * contains the upper-cased argument, plays it and fills the footer; an empty list or no match
     * does nothing and schedules no further retry.
     */
    private void findAndPlayAudio(String uri) {
        if (!audioList.isEmpty()) {
            for (int i = 0; i < audioList.size(); i++) {
                if (audioList.get(i).getName().toUpperCase().contains(uri.toUpperCase())) {
                    footer.setVisibility(View.VISIBLE);
                    playAudioAt(i);
                    // The footer title shows getSize() and the second line shows getService() and
                    // getPlan() joined by a space, the same fields each audio row shows.
                    titleView.setText(audioList.get(i).getSize());
                    artistView.setText(audioList.get(i).getService() + " " + audioList.get(i).getPlan());
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));

                    return;

                }
            }
        }
    }
    /**
     * Compares the argument against the string form of each video's uri, which loadVideos set from
     * the file path, and opens VideoPlayActivity at the first match's index.
     */
    private void findAndPlayVideo(String uri) {
        if (!videoList.isEmpty()) {
            for (int i = 0; i < videoList.size(); i++) {
                if (String.valueOf(videoList.get(i).uri).toUpperCase().contains(uri.toUpperCase())) {
                    Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                    intent.putExtra("pos", i);
                    startActivity(intent);

                    return;

                }
            }
        }
    }
    /**
     * Called only from a new Thread (onCreateView and the permission callback), because it runs
     * one album query per track. Results are collected in a local list so audioList itself is
     * touched only on the UI thread.
     */
    private void loadAudioFiles() {
        ContentResolver musicRes = getActivity().getContentResolver();
        // Keeps only rows flagged as music, sorted by title ascending.
        Cursor musicQuery = musicRes.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.IS_MUSIC + "!= 0", null, MediaStore.Audio.Media.TITLE + " ASC");

        // A null cursor or zero rows leaves audioList and the adapter as they were.
        if (musicQuery != null && musicQuery.getCount() > 0) {
            final ArrayList<TrechRecord> found = new ArrayList<TrechRecord>();
            while (musicQuery.moveToNext()) {
                long id = musicQuery.getLong(musicQuery.getColumnIndex(MediaStore.Audio.Media._ID));
                String path = musicQuery.getString(musicQuery.getColumnIndex(MediaStore.Audio.Media.DATA));
                String title = musicQuery.getString(musicQuery.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String album = musicQuery.getString(musicQuery.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String artist = musicQuery.getString(musicQuery.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String albumId = musicQuery.getString(musicQuery.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

                // Fetch album art using the album ID; a track whose album has none keeps ""
                String albumArt = "";
                // The album id is spliced into the selection text; a track whose album row is
                // missing, or has no art, keeps albumArt as "".
                Cursor cursor = getActivity().getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART},
                        MediaStore.Audio.Albums._ID + "=" + albumId, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    albumArt = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                }

                if (cursor != null) {
                    cursor.close();
                }

                // Content uri of this track's row, for example id 42 gives EXTERNAL_CONTENT_URI
                // with "/42" appended; its string form is the record's last field.
                Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                found.add(new TrechRecord(path, title, album, artist, albumArt, String.valueOf(uri)));
            }

            // Update the UI on the main thread to display audio files; audioList is only changed there,
            // and a later scan (the answer to a permission request) replaces what an earlier one found
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    audioList.clear();
                    audioList.addAll(found);
                    // With nothing found the adapter keeps its previous list; otherwise it now
                    // shares the audioList reference.
                    if (!audioList.isEmpty()){
                        adapter.setItems(audioList);
                    }
                }
            });

        }

        // The music cursor is closed on every path, including the zero-row case that skips the
        // loop.
        if (musicQuery != null) {
            musicQuery.close();
        }
    }

    /**
     * Plays the track at a position of the shown list (audioList unless a search narrowed it).
     */
    private void playAudioAt(int position) {
        // Both values come from MainActivity each time, since the service may have been bound
        // since the last call.
        serviceBound = ((MainActivity) getActivity()).serviceBound;
        serviceConnection = ((MainActivity) getActivity()).serviceConnection;

        // On first play the helper gets the shown list as queue and the service is started and
        // bound; once bound, only the position changes and a broadcast tells the service to pick
        // it up.
        if (!serviceBound) {
            MediaPlayHelper helper = new MediaPlayHelper(getActivity());

            // The queue is adapter.items, which after a search is the filtered list, so position
            // must index the shown list, not audioList.
            helper.setQueue(adapter.items);

            // Saved before the service is started, so the index is in place for the service from
            // the moment it starts.
            helper.saveIndex(position);

            Intent intent = new Intent(getActivity(), MediaPlayService.class);

            getActivity().startService(intent);

            getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            MediaPlayHelper helper = new MediaPlayHelper(getActivity());

            helper.saveIndex(position);

            // The broadcast carries no extras; the new position travels only through the helper's
            // saved index.
            Intent intent = new Intent("telvoto.firmrevival.MediaPlayService");

            getActivity().sendBroadcast(intent);
        }
    }
    /**
     * Returns true for any non-null uri, whether a track was played, a retry was scheduled or
     * nothing matched; only a null uri gives false.
     */
    private boolean playAudioFromUri(Uri intentUri) {
        // Resolve the file path behind the uri and play the matching track
        if (intentUri != null) {
            // Media-store uris are resolved to a file path through the DATA column; any other uri
            // uses the file name of its path, upper-cased.
            if (intentUri.toString().contains("content://media")) {
                String[] projection = {MediaStore.Video.Media.DATA};
                Cursor audioCursor = getActivity().getContentResolver()
                        .query(intentUri, projection, null, null, null);
                // With the row found, the full file path from the DATA column is matched,
                // upper-cased on both sides, against each record's getName().
                if (audioCursor.moveToFirst()) {
                    int index = audioCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                    currentPath = audioCursor.getString(index);

                    if (!audioList.isEmpty()){
                        for (int i = 0; i < audioList.size(); i++) {
                            if (audioList.get(i).getName().toUpperCase().contains(currentPath.toUpperCase())) {
                                footer.setVisibility(View.VISIBLE);
                                playAudioAt(i);
                                titleView.setText(audioList.get(i).getSize());
                                artistView.setText(audioList.get(i).getService() + " " + audioList.get(i).getPlan());
                                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                return true;
                            }
                        }
                    } else {
                        // The Handler is created on the calling thread, the main thread when
                        // called from onCreateView, so findAndPlayAudio runs there after 2200 ms
                        // and reads currentPath at that time.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findAndPlayAudio(currentPath);
                            }
                        }, 2200);
                    }
                } else {
                    // Row not found: falls back to the last path segment of the uri, for example
                    // ".../audio/media/17" gives "17". It is already upper-cased, so only
                    // getName() is upper-cased in the match below.
                    currentPath = new File(intentUri.getPath().toUpperCase()).getName();

                    if (!audioList.isEmpty()){
                        for (int i = 0; i < audioList.size(); i++) {
                            if (audioList.get(i).getName().toUpperCase().contains(currentPath)) {
                                footer.setVisibility(View.VISIBLE);
                                playAudioAt(i);
                                titleView.setText(audioList.get(i).getSize());
                                artistView.setText(audioList.get(i).getService() + " " + audioList.get(i).getPlan());
                                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                                return true;
                            }
                        }
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findAndPlayAudio(currentPath);
                            }
                        }, 2200);
                    }
                }
            } else {
                // Non-media uri, for example a file uri ending in "/Music/song.mp3", gives the
                // name "SONG.MP3", matched as a substring of each upper-cased getName().
                currentPath = new File(intentUri.getPath().toUpperCase()).getName();

                if (!audioList.isEmpty()){
                    for (int i = 0; i < audioList.size(); i++) {
                        if (audioList.get(i).getName().toUpperCase().contains(currentPath)) {
                            footer.setVisibility(View.VISIBLE);
                            playAudioAt(i);
                            titleView.setText(audioList.get(i).getSize());
                            artistView.setText(audioList.get(i).getService() + " " + audioList.get(i).getPlan());
                            playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                            return true;
                        }
                    }
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findAndPlayAudio(currentPath);
                        }
                    }, 2200);
                }
            }

            return true;
        } else {
            return false;
        }
    }
    /**
     * Plays the first record whose upper-cased getName() contains name as given; name itself is
     * not upper-cased here, while the delayed retry through findAndPlayAudio upper-cases both
     * sides. A null name does nothing.
     */
    private void playAudioByName(String name) {
        if (name != null) {
            currentPath = name;

            if (!audioList.isEmpty()){
                for (int i = 0; i < audioList.size(); i++) {
                    if (audioList.get(i).getName().toUpperCase().contains(currentPath) ||
                     audioList.get(i).getName().toUpperCase().contains(currentPath)) {
                        footer.setVisibility(View.VISIBLE);
                        playAudioAt(i);
                        titleView.setText(audioList.get(i).getSize());
                        artistView.setText(audioList.get(i).getService() + " " + audioList.get(i).getPlan());
                        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));

                        return;

                    }
                }
            } else {
                // An empty library at call time defers the search by 2200 ms; a list that is
                // filled but has no match gets no retry.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findAndPlayAudio(currentPath);
                    }
                }, 2200);
            }
        }
    }
    /**
     * Same lookup as playAudioFromUri, but against videoList and opening VideoPlayActivity at the
     * matched index. onCreateView calls it after setupRecyclerView has loaded videoList on the
     * same thread, so the list is normally filled before this runs.
     */
    private boolean playVideoFromUri(Uri intentUri) {
        // Resolve the file path behind the uri and open the matching video
        if (intentUri != null) {
            if (intentUri.toString().contains("content://media")) {
                String[] projection = {MediaStore.Video.Media.DATA};
                Cursor videoCursor = getActivity().getContentResolver()
                        .query(intentUri, projection, null, null, null);
                if (videoCursor.moveToFirst()) {
                    int index = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    currentVideoPath = videoCursor.getString(index);

                    if (!videoList.isEmpty()){
                        for (int i = 0; i < videoList.size(); i++) {
                            // A media-store uri is resolved to its DATA path and matched against
                            // each video uri's string form, upper-cased on both sides.
                            if (String.valueOf(videoList.get(i).uri).toUpperCase().contains(currentVideoPath.toUpperCase())) {
                                Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                                intent.putExtra("pos", i);
                                startActivity(intent);

                                return true;
                            }
                        }
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findAndPlayVideo(currentVideoPath);
                            }
                        }, 2200);
                    }
                } else {
                    // Row not found: the upper-cased last path segment of the uri is matched
                    // instead.
                    currentVideoPath = new File(intentUri.getPath().toUpperCase()).getName();

                    if (!videoList.isEmpty()){
                        for (int i = 0; i < videoList.size(); i++) {
                            if (String.valueOf(videoList.get(i).uri).toUpperCase().contains(currentVideoPath)) {
                                Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                                intent.putExtra("pos", i);
                                startActivity(intent);

                                return true;
                            }
                        }
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findAndPlayVideo(currentVideoPath);
                            }
                        }, 2200);
                    }
                }
            } else {
                // Any other scheme is matched by its upper-cased file name, for example
                // ".../clip.mp4" gives "CLIP.MP4".
                currentVideoPath = new File(intentUri.getPath().toUpperCase()).getName();

                if (!videoList.isEmpty()){
                    for (int i = 0; i < videoList.size(); i++) {
                        if (String.valueOf(videoList.get(i).uri).toUpperCase().contains(currentVideoPath)) {
                            Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                            intent.putExtra("pos", i);
                            startActivity(intent);

                            return true;
                        }
                    }
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            findAndPlayVideo(currentVideoPath);
                        }
                    }, 2200);
                }
            }

            // True for any non-null uri, matched or not; false only for null.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The read-storage result is looked up by name: the results need not come in the
        // requested order.
        int read = Arrays.asList(permissions).indexOf(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A missing read entry gives -1 and no scan, which also covers empty result arrays from an
        // interrupted request; a granted read starts the same background scan as onCreateView.
        if (read >= 0 && grantResults[read] == PackageManager.PERMISSION_GRANTED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadAudioFiles();
                }
            }).start();
        }
    }

    @Override
    public void onResume() {
        // The service is taken from MainActivity; while it is null, the footer keeps whatever
        // state it had.
        service = ((MainActivity) getActivity()).mediaPlayService;

        if (service != null) {
            footer.setVisibility(View.VISIBLE);

            // The button shows the action a tap would take: pause while playing, play while
            // stopped.
            if (service.isPlaying()) {
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));


            } else {
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
            }

            TrechRecord record = service.getCurrentTrack();

            titleView.setText(record.getSize());
            // Here the second line joins getService() and getPlan() with " - ", while the list
            // rows and other footer updates use a single space.
            artistView.setText(record.getService() + " - " + record.getPlan());
        }

        super.onResume();
    }

    /**
     * Requested together as one batch; only the read entry in the result decides whether audio is
     * scanned.
     */
    String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * The first permission found missing triggers one request for all three, then the loop stops.
     * When all are granted nothing is requested. Below API 23 no runtime request exists, so it
     * returns without asking.
     */
    public void requestStoragePermissions() {
        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), s) != PackageManager.PERMISSION_GRANTED) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissions, permissionRequestCode);
                }

                return;
            }
        }
    }

    /**
     * Runs on the calling thread, the main thread from setupRecyclerView, and appends one
     * PickedFile per video row to videoList. Each file holds the title as name, the DATA path as
     * uri, the formatted duration in its path field and the row's content uri as thumbnail.
     */
    public void loadVideos() {
        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);

        if (musicCursor != null && musicCursor.moveToFirst()) {
            do {
                long id = musicCursor.getLong(musicCursor.getColumnIndex
                        (MediaStore.Video.VideoColumns._ID));
                String title = musicCursor.getString(musicCursor.getColumnIndex
                        (MediaStore.Video.VideoColumns.TITLE));
                long duration = musicCursor.getLong(musicCursor.getColumnIndex
                        (MediaStore.Video.VideoColumns.DURATION));
                String path = musicCursor.getString(musicCursor.getColumnIndex
                        (MediaStore.Video.VideoColumns.DATA));
                Uri contentUri = ContentUris.withAppendedId
                        (MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

                PickedFile file = new PickedFile();
                file.setName(title);
                // Uri.parse of a plain file path yields a uri whose string form is that path;
                // findAndPlayVideo matches against that string.
                file.setUri(Uri.parse(path));
                // A row with no duration reads as 0.
                file.setPath(formatDuration(duration));
                file.setThumbnailUri(contentUri);
                videoList.add(file);

            } while (musicCursor.moveToNext());
        }

        // A new adapter is built over the same videoList on each call, and clicks pass the adapter
        // position straight to VideoPlayActivity.
        videoAdapter = new VideoListAdapter(getActivity(), videoList);

        recyclerView.setAdapter(videoAdapter);

        videoAdapter.setOnItemClickListener(new VideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
                intent.putExtra("pos", position);
                startActivity(intent);
            }
        });

    }

    /**
     * Options for one audio row: uri is the row's getNote() value and position indexes
     * adapter.items. The built dialog is kept in the dialog field so the click handlers can
     * dismiss it; opening another dialog replaces that reference.
     */
    public void showItemOptionsDialog(final Context context, String title, final String uri, final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);

        View convertView = inflater.inflate(R.layout.item_playlist, null);

        builder.setView(convertView);

        final TextView titleView = (TextView) convertView.findViewById(R.id.title);
        final TextView send = (TextView) convertView.findViewById(R.id.send);
        final TextView delete = (TextView) convertView.findViewById(R.id.delete);
        final TextView ringtone = (TextView) convertView.findViewById(R.id.ringtone);

        titleView.setText(title);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the row's uri as an audio stream through the system chooser, titled with
                // the track's display title.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
                startActivity(Intent.createChooser(shareIntent, "Send " + title));

                dialog.dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The delete goes through the content resolver; any exception, for example a
                    // refused write, lands in the catch, so the lists stay unchanged and the
                    // dialog stays open.
                    getActivity().getContentResolver().delete(Uri.parse(uri), null, null);

                    Toast.makeText(context, "File deleted!", Toast.LENGTH_SHORT).show();

                    // Removes by position from the list the adapter currently shows (after a
                    // search, the filtered list) and the same record from audioList, which the
                    // next search and a cleared search box show.
                    audioList.remove(adapter.items.remove(position));
                    adapter.notifyDataSetChanged();

                    dialog.dismiss();
                } catch (Exception e) {
                    Toast.makeText(context, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ringtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Writing the default ringtone fails without permission to change system
                    // settings; the Throwable catch reports it and leaves the dialog open.
                    RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, Uri.parse(uri));
                    Toast.makeText(context, "Ringtone set!", Toast.LENGTH_SHORT).show();

                    dialog.dismiss();
                } catch (Throwable th) {
                    Toast.makeText(context, "Permission Denied", Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog = builder.create();

        dialog.show();
    }
    
    /**
     * Turns milliseconds into "MM:SS", or "HH:MM:SS" once there is at least one hour. For example
     * 3725000 gives hours 1, minutes 62 % 60 = 2, seconds 5000 / 1000 = 5, so "01:02:05"; 95000
     * gives "01:35". The int cast wraps values above 2147483647 ms, about 24.8 days.
     */
    public String formatDuration(long duration) {
        int milliseconds = (int) duration;
        int hours = milliseconds / (1000 * 60 * 60);
        int minutes = (milliseconds / (1000 * 60)) % 60;
        int seconds = (milliseconds % (1000 * 60)) / 1000;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }
    
    /**
     * Needs rootView, so it runs from onCreateView after inflation. Each call discards the
     * previous videoList, then loads all videos again.
     */
    public void setupRecyclerView() {
        // Initialize RecyclerView
        recyclerView = rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layout = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layout);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Initialize video data source
        videoList = new ArrayList<>();

        // Load videos
        loadVideos();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
    }

    /**
     * Built only because onCreateView calls setHasOptionsMenu(true). Filtering is asynchronous:
     * the adapter's list and the service queue change later, in publishResults, on the UI thread.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting filters even while audioList is empty; with an empty query the filter
                // hands back the current list unchanged.
                adapter.getFilter().filter(query);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing does nothing until the library has loaded. A non-empty query filters, and
                // clearing the box restores the full library both on screen and as the service's
                // queue.
                if (!audioList.isEmpty()) {
                    if (s.length() > 0) {
                        adapter.getFilter().filter(s);
                    } else {
                        adapter.setItems(audioList);

                        MediaPlayService.setQueue(audioList);
                    }
                }

                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Step order matters: the adapter and audioList must exist before the scan thread starts,
        // the receiver before it is registered, and the footer views before the handed-in files
        // are played.
        rootView = inflater.inflate(R.layout.activity_library, container, false);

        setHasOptionsMenu(true);

        // The adapter starts on its own empty list; loadAudioFiles later points it at audioList.
        adapter = new AudioAdapter(getActivity(), new ArrayList<TrechRecord>());

        listView =
                (ListView) rootView.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
       
        // A fresh list on each view creation; a scan started for an earlier view still posts into
        // this static field when it finishes.
        audioList = new ArrayList<TrechRecord>();
        prefs = getActivity().getSharedPreferences("firm", Context.MODE_PRIVATE);
        prefs.edit();

        titleView = (TextView) rootView.findViewById(R.id.title);
        albumArtView = (ImageView) rootView.findViewById(R.id.album_art);
        artistView = (TextView) rootView.findViewById(R.id.artist);
        playPauseButton = (ImageButton) rootView.findViewById(R.id.play_pause);
        footer = (RelativeLayout) rootView.findViewById(R.id.footer);

        // Snapshot of MainActivity's service state at creation time; playAudioAt and onResume read
        // it again before use.
        serviceBound = ((MainActivity) getActivity()).serviceBound;
        serviceConnection = ((MainActivity) getActivity()).serviceConnection;
        service = ((MainActivity) getActivity()).mediaPlayService;

        IntentFilter filterAction = new IntentFilter();
        filterAction.addAction("telvoto.revival.MediaPlayService.REQUEST_PROCESSED");

        // Updates the footer from the service's report: title, description, a state string whose
        // "play" content selects the pause icon, and an optional art uri that is URL-decoded
        // before Glide loads it, with the launcher icon as fallback.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                titleView.setText(intent.getStringExtra("title"));
                artistView.setText(intent.getStringExtra("description"));
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));

                if (intent.getStringExtra("telvoto.revival.ACTION_PAUSE").contains("play")) {
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                } else {
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                }

                if (intent.getStringExtra("uri") != null) {
                    Glide.with(getActivity()).load(Uri.decode(intent.getStringExtra("uri"))).into(albumArtView);
                } else {
                    Glide.with(getActivity()).load(R.drawable.ic_launcher).into(albumArtView);
                }
            }
        };

        // If a request is made, the scan waits for onRequestPermissionsResult; if read access is
        // already granted, the check below starts it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermissions();
        }

        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                // The whole library goes to DetailActivity as one Serializable extra, so each
                // TrechRecord in it has to be serializable when the footer is tapped.
                intent.putExtra("audiolist", audioList);

                getActivity().startActivity(intent);
            }
        });
        

        // Registered with each view and unregistered in onDestroyView.
        getActivity().registerReceiver(receiver, filterAction);

        // Read access already granted: scan now on a worker thread, and the UI-thread post fills
        // audioList and the adapter later.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadAudioFiles();
                }
            }).start();
        }

        // The two tabs switch between the audio ListView and the video RecyclerView, swapping text
        // colours and backgrounds so the selected tab stands out.
        final TextView audio = (TextView) rootView.findViewById(R.id.audio);
        final TextView video = (TextView) rootView.findViewById(R.id.video);

        audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audio.setTextColor(getResources().getColor(R.color.white));
                audio.setBackgroundResource(R.drawable.left);
                video.setTextColor(getResources().getColor(R.color.colorAccent));

                video.setBackgroundColor(getResources().getColor(R.color.colorTransparent));

                listView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        });

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audio.setTextColor(getResources().getColor(R.color.colorAccent));
                video.setTextColor(getResources().getColor(R.color.white));
                audio.setBackgroundResource(0);
                video.setBackgroundResource(R.drawable.right);

                listView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });

        // These three lookups run before the background audio scan has filled audioList on the main
        // thread, so it is still empty and they fall through to the 2200 ms retry.
        playAudioByName(((MainActivity) getActivity()).audioUri);

        playAudioFromUri(((MainActivity) getActivity()).intentUri);
        // A handed-in file is played once, not again each time this view is rebuilt.
        ((MainActivity) getActivity()).intentUri = null;

        // Loads videoList on this thread, so the video lookup right after it can match
        // immediately.
        setupRecyclerView();

        // MainActivity's extraUri is cleared right after, so the same video is not opened again
        // the next time the view is built.
        playVideoFromUri(((MainActivity) getActivity()).extraUri);

        ((MainActivity) getActivity()).clearExtraUri();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registerReceiver call in onCreateView; a second unregister without a new
        // registration would throw.
        getActivity().unregisterReceiver(receiver);

        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        if (id == R.id.action_visit) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.media-site.example"));

            getActivity().startActivity(intent);
        } else if (id == R.id.admin) {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra("userid", "1");

            getActivity().startActivity(intent);
        } else if (id == R.id.action_password) {
            getActivity().startActivity(new Intent(getActivity(), Change_PasswordActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Backs listView. items is either audioList itself, after setItems, or a filtered copy made by
     * AudioFilter; playAudioAt queues items, so row positions and queue positions line up.
     */
    public class AudioAdapter extends BaseAdapter implements Filterable {
        ArrayList<TrechRecord> items;
        Context context;
        AudioFilter filter;

        public AudioAdapter(Context context, ArrayList<TrechRecord> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Keeps the caller's list rather than copying it, so after setItems(audioList) a removal
         * through items also changes audioList.
         */
        public void setItems(ArrayList<TrechRecord> items) {
            this.items = items;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new AudioFilter();
            }

            return filter;
        }

        @Override
        public Object getItem(int _position) {
            // Returns the position itself rather than a record; rows are read from items directly
            // in getView.
            return _position;
        }

        @Override
        public long getItemId(int _position) {
            return _position;
        }

        /**
         * Inflates a new row on each call without reusing _convertView. Each row's listeners
         * capture its own position and record.
         */
        @Override
        public View getView(final int position, View _convertView, ViewGroup _parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final TrechRecord record = items.get(position);

            View view = inflater.inflate(R.layout.media_list_item, null);

            final ViewHolder holder = new ViewHolder();

            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.descriptionView = (TextView) view.findViewById(R.id.description);
            holder.optionView = (ImageView) view.findViewById(R.id.option);

            holder.titleView.setText(record.getSize());
            holder.descriptionView.setText(record.getService() + " " + record.getPlan());

            // Tapping either the title or the description plays this row's position and fills the
            // footer; getAmount(), decoded, is loaded as album art, and a null value shows the
            // launcher icon.
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    footer.setVisibility(View.VISIBLE);
                    playAudioAt(position);
                    titleView.setText(record.getSize());
                    artistView.setText(record.getService() + " " + record.getPlan());
                    if (record.getAmount() != null) {
                        Glide.with(getActivity()).load(Uri.decode(record.getAmount())).into(albumArtView);
                    } else {
                        Glide.with(getActivity()).load(R.drawable.ic_launcher).into(albumArtView);
                    }
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                }
            });

            holder.descriptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    footer.setVisibility(View.VISIBLE);
                    playAudioAt(position);
                    titleView.setText(record.getSize());
                    artistView.setText(record.getService() + " " + record.getPlan());
                    if (record.getAmount() != null) {
                        Glide.with(getActivity()).load(Uri.decode(record.getAmount())).into(albumArtView);
                    } else {
                        Glide.with(getActivity()).load(R.drawable.ic_launcher).into(albumArtView);
                    }
                    playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                }
            });

            holder.optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getNote() is passed as the uri for sharing, deleting and setting the
                    // ringtone.
                    showItemOptionsDialog(context, record.getSize(), record.getNote(), position);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showItemOptionsDialog(context, record.getSize(), record.getNote(), position);

                    return true;
                }
            });

            // Every getView call installs the listener on the single footer button again; each
            // installed listener behaves the same, so whichever was set last handles taps.
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    service = ((MainActivity) getActivity()).mediaPlayService;

                    // Both branches need a live service; a tap before the service is bound does
                    // nothing.
                    if (service != null && service.isPlaying()) {
                        // Pause path: the icon switches to play, the service pauses, its
                        // notification shows paused and its focus-pause flag is cleared.
                        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));

                        service.pausePlayback();
                        service.updateNotification(PlayState.PAUSED);
                        service.clearPausedByFocus();
                    } else if (service != null) {
                        // Resume path: the icon switches to pause, the service resumes and its
                        // notification shows playing.
                        playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));

                        service.resumePlayback();
                        service.updateNotification(PlayState.PLAYING);
                    }
                }
            });

            return view;
        }

        public class ViewHolder {
            TextView titleView;
            TextView descriptionView;
            ImageView optionView;
        }

        /**
         * performFiltering runs on the Filter's worker thread and publishResults on the UI thread,
         * as android.widget.Filter arranges. A match is a case-insensitive substring of a record's
         * size field, for example the query "love" becomes "LOVE" and matches "Lovely Day".
         */
        public class AudioFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence s) {
                FilterResults result = new FilterResults();

                CharSequence query = s.toString().toUpperCase();

                if ((query != null) && (query.toString().length() > 0)) {
                    ArrayList<TrechRecord> filterItems = new ArrayList<TrechRecord>();

                    // Each query filters the whole library, not the list an earlier query left.
                    for (int i = 0; i < audioList.size(); ++i) {
                        TrechRecord item = audioList.get(i);

                        // Reads the size field directly; the same field is the one rows and the
                        // footer show as title through getSize().
                        if (audioList.get(i).size.toUpperCase().contains(query.toString().toUpperCase())) {
                            filterItems.add(item);
                        }
                    }

                    result.count = filterItems.size();
                    result.values = filterItems;
                } else {
                    synchronized (this) {
                        result.count = items.size();
                        result.values = items;
                    }
                }

                return result;
            }

            @Override
            protected void publishResults(CharSequence s, Filter.FilterResults results) {
                // Replaces the adapter's list with the filtered one; clearing the search box
                // restores audioList through setItems instead.
                items = (ArrayList<TrechRecord>) results.values;

                notifyDataSetChanged();

                // The service's queue becomes the filtered list, so tapping the third visible row
                // plays the third track of the same queue.
                MediaPlayService.setQueue(items);
            }
        }
    }
}
