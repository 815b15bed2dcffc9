/*
 * Keeps UploadFile status entries in statusitem, created by StatusDbHelper, grouped by the ref
 * column. insertStatus stores one entry through toContentValues, and loadStatuses returns all
 * entries of one ref. deleteByRef and deleteAll remove entries. Each public method opens its own
 * helper on the application context.
 */
package telvoto.revival.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telvoto.revival.plans.UploadFile;

import java.util.ArrayList;

public class StatusDao
{
	public static void deleteByRef(Context context, String ref)
	{
		// Removes all entries under ref. String.valueOf makes a null ref the text null.
		new StatusDbHelper(context.getApplicationContext()).getWritableDatabase().delete("statusitem", "ref=?", new String[]{String.valueOf(ref)});
	}

	public static void deleteAll(Context context)
	{
		// Null where arguments delete every row in statusitem.
		new StatusDbHelper(context.getApplicationContext()).getWritableDatabase().delete("statusitem", null, null);
	}

	/**
	 * The UploadFile fields are stored under their names, but url goes to urlfull.
	 */
	private static ContentValues toContentValues(UploadFile status)
	{
		ContentValues result = new ContentValues();
		result.put("userid", status.userId);
		result.put("time", status.time);
		result.put("urlfull", status.url);
		result.put("ref", status.ref);

		return result;
	}

	public static ArrayList<UploadFile> loadStatuses(Context context, String value)
	{
		ArrayList<UploadFile> result = new ArrayList<UploadFile>();
		SQLiteDatabase database = new StatusDbHelper(context.getApplicationContext()).getWritableDatabase();
		// Newest rows come first with no limit, as _id grows with each insert.
		String buf="SELECT * FROM statusitem WHERE ref=? ORDER BY _id DESC";
		// A null value is bound as the text null, so rows with a NULL ref never match.
		Cursor cursor = database.rawQuery(buf, new String[]{String.valueOf(value)});

		if (cursor.moveToFirst())
			do
			{
				String userid = cursor.getString(cursor.getColumnIndex("userid"));
				String ref = cursor.getString(cursor.getColumnIndex("ref"));
				String urlfull = cursor.getString(cursor.getColumnIndex("urlfull"));
				String time = cursor.getString(cursor.getColumnIndex("time"));
				// A NULL or non-numeric time makes Long.valueOf throw. The read order mirrors
				// toContentValues.
				result.add(new UploadFile(ref , userid , urlfull, Long.valueOf(time)));
			}
			while (cursor.moveToNext());

		cursor.close();
		database.close();

		return result;
	}

	public static long insertStatus(Context context, UploadFile status)
	{
		SQLiteDatabase database = new StatusDbHelper(context.getApplicationContext()).getWritableDatabase();

		ContentValues values = toContentValues(status);

		// Returns the new _id, which AUTOINCREMENT does not reuse, or -1 on failure.
		long result = database.insert("statusitem", StatusColumns.nullColumnHack, values);
		database.close();
		return result;
	}

	
}
