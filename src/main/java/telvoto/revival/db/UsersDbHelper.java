/*
 * Opens "Firm.usersdb" at schema version 1 and defines its "tusers" table, which has an
 * autoincrement _id and the TEXT columns id, fullname, status and avatar that UserStore uses. Any
 * version change, in either direction, drops the table and creates it empty, discarding stored
 * users.
 */
package telvoto.revival.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UsersDbHelper extends SQLiteOpenHelper
{
    public UsersDbHelper(Context context)
    {
        super(context, "Firm.usersdb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createTable(db);
    }

    /**
     * Delegating replaces SQLiteOpenHelper's default downgrade, which throws.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // recreateTable drops "tusers" and onCreate creates it again.
        recreateTable(db);
        onCreate(db);
    }

    public static void createTable(SQLiteDatabase db)
    {
        String command = "CREATE TABLE tusers (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id TEXT ," +
                "fullname TEXT ," +
                "status TEXT ," +
                "avatar TEXT  )";
        db.execSQL(command);
    }

    public static void recreateTable(SQLiteDatabase db)
    {
        String command = "DROP TABLE IF EXISTS tusers";
        db.execSQL(command);
    }
}
