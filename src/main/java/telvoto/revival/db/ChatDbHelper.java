/*
 * Opens the chat database file and defines its single table tdata, with an _id column and seven
 * TEXT columns. SQLiteOpenHelper calls onCreate the first time the file is opened, and it calls
 * onUpgrade or onDowngrade when DATABASE_VERSION differs from the stored version. Both of those
 * drop and rebuild tdata, so its rows are lost.
 */
package telvoto.revival.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatDbHelper extends SQLiteOpenHelper
{
	/**
	 * Changing this value makes the next open drop tdata and start it empty.
	 */
	public static final int DATABASE_VERSION = 1;

	public static final String DATABASE_NAME = "Firm.chatdb";


	public ChatDbHelper(Context context)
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
		// A downgrade is handled like an upgrade, so either direction drops and recreates tdata.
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

		sqLiteDatabase.execSQL("CREATE TABLE tdata (_id INTEGER AUTO_INCREMENT PRIMARY KEY" + ",message TEXT " + ",typing TEXT " + ",timestamp TEXT " + ",seen TEXT " + ",name TEXT " + ",avatar TEXT " + ",userid TEXT  )");
	}
}
