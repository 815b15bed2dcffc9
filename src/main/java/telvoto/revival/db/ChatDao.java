/*
 * Keeps chat contacts in the tdata table that ChatDbHelper creates, one row per insert. Each
 * static method builds its own ChatDbHelper on the application context and runs one statement
 * against it. toContentValues is shared by insertChat and updateChat, so both write the same seven
 * columns, and loadChats reads those columns back into ChatContact objects.
 */
package telvoto.revival.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telvoto.revival.plans.ChatContact;

import java.util.ArrayList;

public class ChatDao
{
	public static void deleteByUserId(Context context, String userId)
	{
		// Removes every row whose userid equals userId. String.valueOf turns a null userId into
		// the text null, so rows holding a NULL userid are not removed.
		new ChatDbHelper(context.getApplicationContext()).getWritableDatabase().delete("tdata", "userid=?", new String[]{String.valueOf(userId)});
	}

	public static boolean existsByUserId(Context context, String userId)
	{
		SQLiteDatabase database = new ChatDbHelper(context.getApplicationContext()).getWritableDatabase();
		String buf="SELECT * FROM tdata WHERE userid=?";
		Cursor cursor = database.rawQuery(buf, new String[]{String.valueOf(userId)});
		// Any match counts, so duplicate rows from repeated inserts still give true.
		boolean result = cursor.getCount() > 0;
		cursor.close();
		database.close();
		return result;
	}

	private static ContentValues toContentValues(ChatContact contact)
	{
		ContentValues result = new ContentValues();
		result.put("message", contact.message);
		result.put("typing", contact.typing);
		result.put("timestamp", contact.timestamp);
		result.put("seen", contact.seen);
		result.put("userid", contact.userId);
		result.put("name", contact.name);
		result.put("avatar", contact.avatar);

		return result;
	}

	public static ArrayList<ChatContact> loadChats(Context context)
	{
		ArrayList<ChatContact> result = new ArrayList<ChatContact>();
		SQLiteDatabase database = new ChatDbHelper(context.getApplicationContext()).getWritableDatabase();
		// GROUP BY userid yields one row per distinct userid. Rows are then ordered by timestamp
		// as TEXT and capped at 100, so the order is by string: 9 sorts after 10.
		Cursor cursor = database.rawQuery("SELECT * FROM tdata GROUP BY userid ORDER BY timestamp ASC LIMIT "+100, null);

		if (cursor.moveToFirst())
			do
			{
				String message = cursor.getString(cursor.getColumnIndex("message"));
				String typing = cursor.getString(cursor.getColumnIndex("typing"));
				String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
				String seen = cursor.getString(cursor.getColumnIndex("seen"));
				String userId = cursor.getString(cursor.getColumnIndex("userid"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
				result.add(new ChatContact(message, typing, timestamp, seen, userId, name,avatar));
			}
			while (cursor.moveToNext());

		cursor.close();
		database.close();

		return result;
	}

	public static long insertChat(Context context, ChatContact contact)
	{
		SQLiteDatabase database = new ChatDbHelper(context.getApplicationContext()).getWritableDatabase();

		ContentValues values = toContentValues(contact);

		// Returns the new row id, or -1 if SQLite rejects the row.
		long result = database.insert("tdata", ChatColumns.nullColumnHack, values);
		database.close();
		return result;
	}

	public static void updateChat(Context context, ChatContact contact, String userId)
	{
		// Overwrites all seven columns, userid included, on every row matching userId, so the rows
		// take contact.userId as their new userid.
		new ChatDbHelper(context.getApplicationContext()).getWritableDatabase().update("tdata", toContentValues(contact), "userid=?", new String[]{String.valueOf(userId)});
	}


}
