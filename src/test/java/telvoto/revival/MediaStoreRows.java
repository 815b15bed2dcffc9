package telvoto.revival;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's media store for tests: a content provider under the authority "media" (a device has the system's
 * MediaProvider there) keeping the audio, album, video and picture rows a test inserts through ContentResolver.insert, and
 * answering the apps' queries, updates and deletes on them with SQLite. Each inserted track or video is also made playable
 * by Robolectric's MediaPlayer.
 */
public class MediaStoreRows extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the provider for this test. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
    }

    /** A music row as the media scanner writes it; playable for durationMs. */
    public static Uri addAudio(String path, String title, String album, String artist, int durationMs) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.DATA, path);
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.ALBUM, album);
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        v.put(MediaStore.Audio.Media.DURATION, durationMs);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return resolverInsert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
    }

    public static Uri addVideo(String path, String title, int durationMs) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DATA, path);
        v.put(MediaStore.Video.Media.TITLE, title);
        v.put(MediaStore.Video.Media.DURATION, durationMs);
        return resolverInsert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** A picture row as the media scanner writes it for an image file. */
    public static Uri addImage(java.io.File file) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        v.put(MediaStore.Images.Media.SIZE, file.length());
        return resolverInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    private static Uri resolverInsert(Uri uri, ContentValues v) {
        return org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
    }

    /** external/audio/media/5 -> table external_audio_media. */
    private static String table(Uri uri) {
        java.util.List<String> s = uri.getPathSegments();
        return s.get(0) + "_" + s.get(1) + "_" + s.get(2);
    }

    private static boolean hasId(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE external_audio_media (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, album TEXT,"
                + " artist TEXT, album_id INTEGER, is_music INTEGER, duration INTEGER)");
        db.execSQL("CREATE TABLE external_audio_albums (_id INTEGER PRIMARY KEY, album TEXT, album_art TEXT)");
        db.execSQL("CREATE TABLE external_video_media (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, duration INTEGER)");
        db.execSQL("CREATE TABLE external_images_media (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (hasId(uri)) {
            selection = "_id=" + ContentUris.parseId(uri);
            args = null;
        }
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        if (hasId(uri)) return db.delete(table(uri), "_id=?", new String[]{String.valueOf(ContentUris.parseId(uri))});
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (hasId(uri)) {
            selection = "_id=" + ContentUris.parseId(uri);
            args = null;
        }
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
