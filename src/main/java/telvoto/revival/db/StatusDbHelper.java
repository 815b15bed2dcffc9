/*
 * Opens the status database file and defines statusitem. Its AUTOINCREMENT _id grows with each
 * insert, and StatusDao sorts on it for newest-first order. time is a TEXT column, so the number
 * StatusDao parses back is stored as text. SQLiteOpenHelper calls onCreate on first open, and it
 * calls onUpgrade or onDowngrade when DATABASE_VERSION changes. Both of those drop and recreate
 * the table.
 */
package telvoto.revival.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatusDbHelper extends SQLiteOpenHelper
{
	public static final int DATABASE_VERSION = 1;

	public static final String DATABASE_NAME = "Firm.statusdb";


	public StatusDbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sQLiteDatabase)
	{
		createTable(sQLiteDatabase);
	}

	@Override
	public void onDowngrade(SQLiteDatabase sQLiteDatabase, final int oldVersion, final int newVersion)
	{
		onUpgrade(sQLiteDatabase, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sQLiteDatabase, final int oldVersion, final int newVersion)
	{
		// rebuildTable drops statusitem and onCreate creates it again.
		rebuildTable(sQLiteDatabase);
		onCreate(sQLiteDatabase);
	}

	public static void rebuildTable(SQLiteDatabase sQLiteDatabase)
	{
		sQLiteDatabase.execSQL("DROP TABLE IF EXISTS statusitem");
	}

	public static void createTable(SQLiteDatabase sQLiteDatabase)
	{

		sQLiteDatabase.execSQL("CREATE TABLE statusitem (_id INTEGER PRIMARY KEY AUTOINCREMENT" + ",urlfull TEXT " + ",userid TEXT " + ",ref TEXT " + ",time TEXT  )");
	}
}
