/*
 * Keeps received notifications in tnotification, created by NotificationDbHelper.
 * insertNotification appends a row through toContentValues, and loadNotifications reads rows back
 * into NotificationItem objects. The two delete methods clear either all rows or the rows with a
 * given id. Each call builds its own helper on the application context.
 */
package telvoto.revival.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telvoto.revival.plans.NotificationItem;

import java.util.ArrayList;

public class NotificationDao
{
	public static void deleteAll(Context context)
	{
		// A null whereClause and null whereArgs delete every row. AUTOINCREMENT keeps later _id
		// values above the removed ones, so the newest-first order still holds.
		new NotificationDbHelper(context.getApplicationContext()).getWritableDatabase().delete("tnotification", null, null);
	}

	public static void deleteById(Context context, String id)
	{
		// Matches the text column id, not _id. Several rows may share an id, and all of them are
		// removed.
		new NotificationDbHelper(context.getApplicationContext()).getWritableDatabase().delete("tnotification", "id=?", new String[]{String.valueOf(id)});
	}

	private static ContentValues toContentValues(NotificationItem notification)
	{
		ContentValues result = new ContentValues();
		result.put("actions", notification.actions);
		result.put("fullname", notification.fullname);
		result.put("froms", notification.froms);
		result.put("message", notification.message);
		result.put("id", notification.id);

		return result;
	}

	public static ArrayList<NotificationItem> loadNotifications(Context context)
	{
		ArrayList<NotificationItem> result = new ArrayList<NotificationItem>();
		SQLiteDatabase database = new NotificationDbHelper(context.getApplicationContext()).getWritableDatabase();
		// The newest 200 notifications come first, as _id grows with each insert.
		Cursor cursor = database.rawQuery("SELECT * FROM tnotification ORDER BY _id DESC LIMIT 200", null);

		if (cursor.moveToFirst())
			do
			{
				String id = cursor.getString(cursor.getColumnIndex("id"));
				String froms = cursor.getString(cursor.getColumnIndex("froms"));
				String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
				String actions = cursor.getString(cursor.getColumnIndex("actions"));
				String message = cursor.getString(cursor.getColumnIndex("message"));
				// NotificationItem takes id, actions, froms, message, fullname, an order that
				// differs from the reads above.
				result.add(new NotificationItem(id, actions, froms, message, fullname));
			}
			while (cursor.moveToNext());

		cursor.close();
		database.close();

		return result;
	}

	public static long insertNotification(Context context, NotificationItem notification)
	{
		SQLiteDatabase database = new NotificationDbHelper(context.getApplicationContext()).getWritableDatabase();

		ContentValues values = toContentValues(notification);

		// Returns the new _id, or -1 when the insert fails.
		long result = database.insert("tnotification", NotificationColumns.nullColumnHack, values);
		database.close();
		return result;
	}

	
}
