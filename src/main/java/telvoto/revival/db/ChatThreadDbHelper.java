/*
 * Opens the message database file and defines tdatass, where each message token can be stored
 * once. SQLiteOpenHelper runs onCreate on first open, and it runs onUpgrade or onDowngrade when
 * DATABASE_VERSION differs from the file's version. Both of those paths drop tdatass and create it
 * empty.
 */
package telvoto.revival.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatThreadDbHelper extends SQLiteOpenHelper
{
	public static final int DATABASE_VERSION = 1;

	public static final String DATABASE_NAME = "Firm.chatssdb";


	public ChatThreadDbHelper(Context context)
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
		// rebuildTable drops tdatass and onCreate creates it again.
		rebuildTable(sqLiteDatabase);
		onCreate(sqLiteDatabase);
	}

	public static void rebuildTable(SQLiteDatabase sqLiteDatabase)
	{
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tdatass");
	}

	public static void createTable(SQLiteDatabase sqLiteDatabase)
	{

		// In SQLite, UNIQUE lets several rows hold a NULL token but rejects a text token that is
		// already stored.
		sqLiteDatabase.execSQL("CREATE TABLE tdatass (_id INTEGER AUTO_INCREMENT PRIMARY KEY" + ",message TEXT " + ",types TEXT " + ",timestamp TEXT " + ",froms TEXT " + ",token TEXT  UNIQUE " + ",tos TEXT  )");
	}
}
