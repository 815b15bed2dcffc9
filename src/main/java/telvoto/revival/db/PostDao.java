/*
 * Caches NewsItem posts in the tdata table of the post database from PostDbHelper. The id column
 * holds a key that many rows may share. loadPostsById fetches rows with one key, and
 * searchPostsByAuthor looks only at rows whose id is the text search. Inserts and updates go
 * through toContentValues, which writes all eight fields, and updates address rows by _id.
 */
package telvoto.revival.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telvoto.revival.plans.NewsItem;

import java.util.ArrayList;

public class PostDao
{
	private static ContentValues toContentValues(NewsItem news)
	{
		ContentValues result = new ContentValues();
		result.put("id", news.id);
		result.put("content", news.content);
		result.put("link", news.link);
		result.put("author", news.author);
		result.put("image", news.image);
		result.put("size", news.size);
		result.put("title", news.title);
		result.put("time", news.time);

		return result;
	}

	public static ArrayList<NewsItem> loadPostsById(Context context, String value, int limit)
	{
		ArrayList<NewsItem> result = new ArrayList<NewsItem>();
		SQLiteDatabase database = new PostDbHelper(context.getApplicationContext()).getWritableDatabase();
		// Takes rows whose id equals value, ordered by _id and capped at limit. In SQLite a
		// negative limit removes the cap and limit 0 returns nothing.
		String buf="SELECT * FROM tdata WHERE id=? ORDER BY _id LIMIT " + limit;
		Cursor cursor = database.rawQuery(buf, new String[]{String.valueOf(value)});

		if (cursor.moveToFirst())
			do
			{
				String id = cursor.getString(cursor.getColumnIndex("id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String link = cursor.getString(cursor.getColumnIndex("link"));
				String author = cursor.getString(cursor.getColumnIndex("author"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				String time = cursor.getString(cursor.getColumnIndex("time"));
				String image = cursor.getString(cursor.getColumnIndex("image"));
				String size = cursor.getString(cursor.getColumnIndex("size"));
				// NewsItem takes id, title, link, author, content, time, image, size, in this
				// order.
				result.add(new NewsItem(id, title, link, author, content, time, image, size));
			}
			while (cursor.moveToNext());

		cursor.close();
		database.close();

		return result;
	}

	public static ArrayList<NewsItem> searchPostsByAuthor(Context context, String value)
	{
		ArrayList<NewsItem> result = new ArrayList<NewsItem>();
		SQLiteDatabase database = new PostDbHelper(context.getApplicationContext()).getWritableDatabase();
		// Searches at most 20 rows whose id is search. The value is wrapped in % wildcards, so ab
		// matches the author xaby. A % or _ inside value also acts as a wildcard, and SQLite LIKE
		// ignores ASCII case.
		String buf="SELECT * FROM tdata WHERE id='search' AND author LIKE ? ORDER BY _id LIMIT 20";
		Cursor cursor = database.rawQuery(buf, new String[]{"%" + value + "%"});

		if (cursor.moveToFirst())
			do
			{
				String id = cursor.getString(cursor.getColumnIndex("id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String link = cursor.getString(cursor.getColumnIndex("link"));
				String author = cursor.getString(cursor.getColumnIndex("author"));
				String content = cursor.getString(cursor.getColumnIndex("content"));
				String time = cursor.getString(cursor.getColumnIndex("time"));
				String image = cursor.getString(cursor.getColumnIndex("image"));
				String size = cursor.getString(cursor.getColumnIndex("size"));
				result.add(new NewsItem(id, title, link, author, content, time, image, size));
			}
			while (cursor.moveToNext());

		cursor.close();
		database.close();

		return result;
	}

	public static long insertPost(Context context, NewsItem news)
	{
		SQLiteDatabase database = new PostDbHelper(context.getApplicationContext()).getWritableDatabase();

		ContentValues values = toContentValues(news);

		// Returns the new row id, or -1 if the insert fails.
		long result = database.insert("tdata", PostColumns.nullColumnHack, values);
		database.close();
		return result;
	}

	public static void updatePost(Context context, NewsItem news, int row)
	{
		// Overwrites all eight columns of the rows whose _id equals row. Because row is an int,
		// the where text is built directly, with no arguments.
		new PostDbHelper(context.getApplicationContext()).getWritableDatabase().update("tdata", toContentValues(news), "_id=" + row, null);
	}
}
