/*
 * saveTopics swaps in a fresh list for one fid, and getTopicsByFid reads back the first ten of it,
 * each call opening its own connection from a new TopicDbHelper. The column-to-field mapping is
 * written out in both methods and must stay matched: forumId goes to fid, username to author,
 * message to content and date to time.
 */
package telvoto.revival.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telvoto.revival.plans.ForumPost;

import java.util.ArrayList;

/**
 * Access to the "todata" table: the cached threads of each forum.
 */
public class TopicStore
{

    public static ArrayList<ForumPost> getTopicsByFid(Context context, String fid)
    {
        ArrayList<ForumPost> topics = new ArrayList<>();

        TopicDbHelper dbHelper = new TopicDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Returns at most 10 threads of the fid in insertion order: after saving a list of 15
        // posts, the first 10 of that list come back. An unknown fid gives an empty list.
        Cursor cursor = db.rawQuery("SELECT * FROM todata WHERE fid=? ORDER BY _id LIMIT 10", new String[]{String.valueOf(fid)});

        if (cursor.moveToFirst())
        {
            do {

                String id = cursor.getString(cursor.getColumnIndex("id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String fid2 = cursor.getString(cursor.getColumnIndex("fid"));
                String author = cursor.getString(cursor.getColumnIndex("author"));
                String content = cursor.getString(cursor.getColumnIndex("content"));
                String time = cursor.getString(cursor.getColumnIndex("time"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                String images = cursor.getString(cursor.getColumnIndex("images"));
                String likes = cursor.getString(cursor.getColumnIndex("likes"));
                String liked = cursor.getString(cursor.getColumnIndex("liked"));

                topics.add(new ForumPost(id, title, fid2, author, content, time, image, images, likes, liked));

            }while(cursor.moveToNext());

        }

        cursor.close();
        db.close();

        return topics;
    }

    /**
     * Replaces the cached threads of this fid with the given list.
     */
    public static void saveTopics(Context context, String fid, ArrayList<ForumPost> posts)
    {
        SQLiteDatabase db = new TopicDbHelper(context.getApplicationContext()).getWritableDatabase();
        // Deleting first means rows of this fid that are absent from the new list are gone
        // afterwards; an empty list just clears the fid.
        db.delete("todata", "fid=?", new String[]{String.valueOf(fid)});
        for (ForumPost post : posts) {
            ContentValues values = new ContentValues();
            values.put("id", post.id);
            values.put("title", post.title);
            values.put("fid", post.forumId);
            values.put("author", post.username);
            values.put("content", post.message);
            values.put("time", post.date);
            values.put("image", post.image);
            values.put("images", post.images);
            values.put("likes", post.likes);
            values.put("liked", post.liked);
            // Each post is a separate insert, in list order, which sets the _id order the reader
            // sorts by.
            db.insert("todata", null, values);
        }
        db.close();
    }

}
