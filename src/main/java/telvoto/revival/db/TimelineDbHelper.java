/*
 * Opens the timeline database file and defines the timeline table, which has thirteen TEXT columns
 * besides _id. ref is declared UNIQUE, so a second row with the same ref text is rejected.
 * SQLiteOpenHelper runs onCreate on first open, and it runs onUpgrade or onDowngrade on a
 * DATABASE_VERSION change. Both of those drop timeline and build it again empty.
 */
package telvoto.revival.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TimelineDbHelper extends SQLiteOpenHelper
{
	public static final int DATABASE_VERSION = 1;

	public static final String DATABASE_NAME = "Firm.timelinedb";


	public TimelineDbHelper(Context context)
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
		// A downgrade also drops and rebuilds timeline.
		onUpgrade(sqLiteDatabase, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion)
	{
		// rebuildTable drops timeline and onCreate creates it again.
		rebuildTable(sqLiteDatabase);
		onCreate(sqLiteDatabase);
	}

	public static void rebuildTable(SQLiteDatabase sqLiteDatabase)
	{
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS timeline");
	}

	public static void createTable(SQLiteDatabase sqLiteDatabase)
	{

		// Counts such as likes and count are TEXT, so they compare as strings and 9 sorts after
		// 10.
		sqLiteDatabase.execSQL("CREATE TABLE timeline (_id INTEGER AUTO_INCREMENT PRIMARY KEY" + ",userid TEXT " + ",fullname TEXT " + ",timestamp TEXT " + ",liked TEXT " + ",ref TEXT  UNIQUE " + ",likes TEXT " + ",url TEXT " + ",count TEXT " + ",caption TEXT " + ",comments TEXT " + ",approved TEXT " + ",youtube TEXT " + ",thumbnail TEXT  )");
	}
}
