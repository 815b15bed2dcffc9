/*
 * Caches UploadJob entries in the "timeline" table of the database opened through
 * TimelineDbHelper, with the ref column used for lookups. Each static method builds a new helper,
 * opens a writable connection and runs one statement or query on it. Writes go through
 * toContentValues, and both readers rebuild each row column by column into UploadJob, attaching
 * the statuses StatusDao loads for that row's ref. Readers and writers share only the table
 * layout, so a column added on one side must be added on the other.
 */
package telvoto.revival.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telvoto.revival.plans.UploadJob;

import java.util.ArrayList;

public class TimelineStore
{
    /**
     * Removes every row whose ref equals the argument, so duplicates under one ref all go at once.
     * String.valueOf turns a null ref into the text "null", which matches rows stored with that
     * literal text, not rows whose ref is SQL NULL.
     */
    public static void deleteTimelineByRef(Context context, String ref)
    {
        TimelineDbHelper dbHelper = new TimelineDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete("timeline", "ref=?", new String[]{String.valueOf(ref)});
    }

    public static void clearTimeline(Context context)
    {
        TimelineDbHelper dbHelper = new TimelineDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // A null where clause deletes all rows; the table and its schema remain.
        db.delete("timeline", null, null);
    }

    /**
     * Reports true for one or more rows with the given ref, so duplicates still give true.
     * updateTimeline writes nothing for an unknown ref, so this check is what tells whether a job
     * needs an insert or an update.
     */
    public static boolean existsInTimeline(Context context, String ref)
    {
        TimelineDbHelper dbHelper = new TimelineDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM timeline WHERE ref=?", new String[]{String.valueOf(ref)});

        boolean exist = (cursor.getCount() > 0);

        cursor.close();
        db.close();

        return exist;
    }

    /**
     * getTimeline reads the same columns back into UploadJob's constructor by position, so both
     * sides must change together.
     */
    private static ContentValues toContentValues(UploadJob timeline)
    {
        ContentValues values = new ContentValues();
        values.put("url", timeline.url);
        values.put("userid", timeline.userId);
        values.put("timestamp", timeline.createdAt);
        values.put("ref", timeline.ref);
        values.put("caption", timeline.caption);
        values.put("comments", timeline.commentCount);
        values.put("count", timeline.count);
        values.put("liked", timeline.liked);
        values.put("thumbnail", timeline.thumbnail);
        values.put("likes", timeline.likeCount);
        values.put("approved", timeline.approved);
        values.put("youtube", timeline.youtube);
        values.put("fullname", timeline.fullname);

        return values;
    }


    /**
     * Returns at most 205 rows, smallest timestamp first: with 300 cached rows, the 95 with the
     * largest timestamps are left out.
     */
    public static ArrayList<UploadJob> getTimeline(Context context)
    {
        ArrayList<UploadJob> timelines = new ArrayList<>();

        TimelineDbHelper dbHelper = new TimelineDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM timeline ORDER BY timestamp ASC LIMIT 205", null);

        // moveToFirst is false on an empty table, so the loop is skipped and an empty list is
        // returned.
        if (cursor.moveToFirst())
        {
            do {
                String name = cursor.getString(cursor.getColumnIndex("userid"));
                String ref = cursor.getString(cursor.getColumnIndex("ref"));
                String count = cursor.getString(cursor.getColumnIndex("count"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String caption = cursor.getString(cursor.getColumnIndex("caption"));
                String thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
                String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                String youtube = cursor.getString(cursor.getColumnIndex("youtube"));
                String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                String approved = cursor.getString(cursor.getColumnIndex("approved"));
                String liked = cursor.getString(cursor.getColumnIndex("liked"));
                String likes = cursor.getString(cursor.getColumnIndex("likes"));
                String comments = cursor.getString(cursor.getColumnIndex("comments"));

                // count and timestamp are parsed from their stored text, and a null or non-numeric
                // value throws NumberFormatException, ending the read without a list. StatusDao is
                // queried once for each row, with that row's ref.
                timelines.add(new UploadJob(name, Integer.parseInt(count), ref, url, caption, thumbnail, Long.parseLong(timestamp), fullname, youtube, approved, liked, likes, comments, StatusDao.loadStatuses(context, ref)));

            }while(cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return timelines;
    }

    /**
     * Same row mapping as getTimeline, but largest timestamp first, with limit spliced into the
     * SQL text: limit 20 gives the 20 rows with the largest timestamps, and in SQLite a negative
     * limit sets no upper bound.
     */
    public static ArrayList<UploadJob> getRecentTimeline(Context context, int limit)
    {
        ArrayList<UploadJob> timelines = new ArrayList<>();

        TimelineDbHelper dbHelper = new TimelineDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM timeline ORDER BY timestamp DESC LIMIT "+limit, null);

        if (cursor.moveToFirst())
        {
            do {
                String name = cursor.getString(cursor.getColumnIndex("userid"));
                String ref = cursor.getString(cursor.getColumnIndex("ref"));
                String count = cursor.getString(cursor.getColumnIndex("count"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String caption = cursor.getString(cursor.getColumnIndex("caption"));
                String thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));
                String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                String youtube = cursor.getString(cursor.getColumnIndex("youtube"));
                String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
                String approved = cursor.getString(cursor.getColumnIndex("approved"));
                String liked = cursor.getString(cursor.getColumnIndex("liked"));
                String likes = cursor.getString(cursor.getColumnIndex("likes"));
                String comments = cursor.getString(cursor.getColumnIndex("comments"));

                timelines.add(new UploadJob(name, Integer.parseInt(count), ref, url, caption, thumbnail, Long.parseLong(timestamp), fullname, youtube, approved, liked, likes, comments, StatusDao.loadStatuses(context, ref)));

            }while(cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return timelines;
    }

    /**
     * Adds a new row even when one with the same ref already exists.
     */
    public static long insertTimeline(Context context, UploadJob timeline)
    {
        TimelineDbHelper dbHelper = new TimelineDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = toContentValues(timeline);

        // Insert the new row, returning the primary key value of the new row
        long new_row = db.insert("timeline", TimelineColumns.nullColumnHack, values);

        db.close();

        return new_row;
    }

    /**
     * ref selects the rows to change; if none match, nothing is written and no row is added.
     */
    public static void updateTimeline(Context context, UploadJob timeline, String ref)
    {
        TimelineDbHelper dbHelper = new TimelineDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = toContentValues(timeline);

        // Overwrites all mapped columns of every row matching ref, including ref itself, which is
        // taken from the job's ref.
        db.update("timeline", values, "ref=?", new String[]{String.valueOf(ref)});
    }
}
