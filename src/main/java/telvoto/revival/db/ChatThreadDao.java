/*
 * Stores chat messages between two users in tdatass, created by ChatThreadDbHelper, with each
 * message keyed by a unique token. A conversation is the set of rows sent either way between two
 * ids, so deleteConversation and both loaders use the same two-direction WHERE clause.
 * toContentValues feeds insertMessage and updateMessage, and the loaders turn rows back into
 * FullRecord objects. Each method builds a fresh helper on the application context.
 */
package telvoto.revival.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telvoto.revival.plans.FullRecord;

import java.util.ArrayList;
import java.util.List;

public class ChatThreadDao
{
	public static void deleteConversation(Context context, String userId, String otherId)
	{
		// AND binds tighter than OR. For users A and B this matches rows from A to B and rows from
		// B to A.
		new ChatThreadDbHelper(context.getApplicationContext()).getWritableDatabase().delete("tdatass","froms=? AND tos=? OR froms=? AND tos=?", new String[]{String.valueOf(userId), String.valueOf(otherId), String.valueOf(otherId), String.valueOf(userId)});
	}

	public static boolean existsByToken(Context context, String token)
	{
		SQLiteDatabase database = new ChatThreadDbHelper(context.getApplicationContext()).getWritableDatabase();
		String buf="SELECT * FROM tdatass WHERE token=?";
		Cursor cursor = database.rawQuery(buf, new String[]{String.valueOf(token)});
		// token is UNIQUE, so at most one row can match a given token text.
		boolean result = cursor.getCount() > 0;
		cursor.close();
		database.close();
		return result;
	}

	/**
	 * FullRecord fields map to columns named after them; from goes into froms, to into tos and type
	 * into types.
	 */
	private static ContentValues toContentValues(FullRecord record)
	{
		ContentValues result = new ContentValues();
		result.put("message", record.message);
		result.put("tos", record.to);
		result.put("timestamp", record.timestamp);
		result.put("token", record.token);
		result.put("types", record.type);
		result.put("froms", record.from);

	

		return result;
	}

	public static ArrayList<FullRecord> loadMessages(Context context ,String userId ,String otherId)
	{
		ArrayList<FullRecord> result = new ArrayList<FullRecord>();
		SQLiteDatabase database = new ChatThreadDbHelper(context.getApplicationContext()).getWritableDatabase();
		// Returns at most 205 rows of the conversation, in ascending timestamp order compared as
		// text.
		String buf="SELECT * FROM tdatass WHERE froms=? AND tos=? OR froms=? AND tos=? ORDER BY timestamp ASC LIMIT 205";
		Cursor cursor = database.rawQuery(buf, new String[]{String.valueOf(userId), String.valueOf(otherId), String.valueOf(otherId), String.valueOf(userId)});

		if (cursor.moveToFirst())
			do
			{
				String message = cursor.getString(cursor.getColumnIndex("message"));
				String token = cursor.getString(cursor.getColumnIndex("token"));
				String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
				String from = cursor.getString(cursor.getColumnIndex("froms"));
				String to = cursor.getString(cursor.getColumnIndex("tos"));
				String type = cursor.getString(cursor.getColumnIndex("types"));
				// FullRecord takes token first and type last, which is not the order of the reads
				// above.
				result.add(new FullRecord(token, from, message , timestamp, to,type));
			}
			while (cursor.moveToNext());

		cursor.close();
		database.close();

		return result;
	}

	public static List<FullRecord> loadRecentMessages(Context context, String userId, String otherId, int limit)
	{
		List<FullRecord> result = new ArrayList<FullRecord>();
		SQLiteDatabase database = new ChatThreadDbHelper(context.getApplicationContext()).getWritableDatabase();
		// DESC with LIMIT keeps the limit highest timestamps, newest first, and the list is not
		// reversed afterwards. With 50 stored rows and limit 20, the rows ranked 50 down to 31
		// come back. In SQLite a negative limit removes the cap.
		String buf="SELECT * FROM tdatass WHERE froms=? AND tos=? OR froms=? AND tos=? ORDER BY timestamp DESC LIMIT " + limit;
		Cursor cursor = database.rawQuery(buf, new String[]{String.valueOf(userId), String.valueOf(otherId), String.valueOf(otherId), String.valueOf(userId)});

		if (cursor.moveToFirst())
			do
			{
				String message = cursor.getString(cursor.getColumnIndex("message"));
				String token = cursor.getString(cursor.getColumnIndex("token"));
				String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
				String from = cursor.getString(cursor.getColumnIndex("froms"));
				String to = cursor.getString(cursor.getColumnIndex("tos"));
				String type = cursor.getString(cursor.getColumnIndex("types"));

				result.add(new FullRecord(token, from, message , timestamp , to,type));
			}
			while (cursor.moveToNext());

		cursor.close();
		database.close();

		return result;
	}

	public static long insertMessage(Context context, FullRecord record)
	{
		SQLiteDatabase database = new ChatThreadDbHelper(context.getApplicationContext()).getWritableDatabase();

		ContentValues values = toContentValues(record);

		// A repeated token breaks the UNIQUE rule, so insert returns -1 instead of a row id.
		long result = database.insert("tdatass", ChatThreadColumns.nullColumnHack, values);
		database.close();
		return result;
	}

	public static void updateMessage(Context context, FullRecord record, String token)
	{
		// Rewrites the row matching token, and the token may change to record.token.
		new ChatThreadDbHelper(context.getApplicationContext()).getWritableDatabase().update("tdatass", toContentValues(record), "token=?", new String[]{String.valueOf(token)});
	}


}
