/*
 * Opens the post database file and defines its tdata table, an _id column plus eight TEXT columns
 * for NewsItem fields. The name tdata matches ChatDbHelper's table, but it lives in a different
 * database file. SQLiteOpenHelper runs onCreate on first open, and it runs onUpgrade or
 * onDowngrade when DATABASE_VERSION changes. Both of those drop and recreate tdata, so the cached
 * posts are lost.
 */
package telvoto.revival.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PostDbHelper extends SQLiteOpenHelper
{
	public static final int DATABASE_VERSION = 1;

	public static final String DATABASE_NAME = "Firm.revivaldb";


	public PostDbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		createTable(sqLiteDatabase);
	}

	@Override
	public void onDowngrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion)
	{
		onUpgrade(sqLiteDatabase, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion)
	{
		// rebuildTable drops tdata and onCreate creates it again.
		rebuildTable(sqLiteDatabase);
		onCreate(sqLiteDatabase);
	}

	public static void rebuildTable(SQLiteDatabase sqLiteDatabase)
	{
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tdata");
	}

	public static void createTable(SQLiteDatabase sqLiteDatabase)
	{

		sqLiteDatabase.execSQL("CREATE TABLE tdata (_id INTEGER AUTO_INCREMENT PRIMARY KEY" + ",id TEXT " + ",title TEXT " + ",time TEXT " + ",image TEXT " + ",content TEXT " + ",size TEXT " + ",link TEXT " + ",author TEXT  )");
	}
}
