/*
 * Opens the notification database file and defines tnotification. Its _id uses AUTOINCREMENT, so
 * ids grow with each insert and are not reused while the table exists, and NotificationDao relies
 * on this for newest-first order. SQLiteOpenHelper runs onCreate on first open, and it runs
 * onUpgrade or onDowngrade when DATABASE_VERSION changes. Both of those drop and recreate the
 * table.
 */
package telvoto.revival.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotificationDbHelper extends SQLiteOpenHelper
{
	public static final int DATABASE_VERSION = 1;

	public static final String DATABASE_NAME = "Firm.notificationdb";


	public NotificationDbHelper(Context context)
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
		// A downgrade also drops and recreates tnotification.
		onUpgrade(sqLiteDatabase, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion)
	{
		// rebuildTable drops tnotification and onCreate creates it again.
		rebuildTable(sqLiteDatabase);
		onCreate(sqLiteDatabase);
	}

	public static void rebuildTable(SQLiteDatabase sqLiteDatabase)
	{
		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tnotification");
	}

	public static void createTable(SQLiteDatabase sqLiteDatabase)
	{

		sqLiteDatabase.execSQL("CREATE TABLE tnotification (_id INTEGER PRIMARY KEY AUTOINCREMENT" + ",id TEXT " + ",message TEXT " + ",fullname TEXT " + ",froms TEXT " + ",actions TEXT  )");
	}
}
