/*
 * Opens "Firm.vipdb" at schema version 1 and defines the "tdata" table that VipStore writes, with
 * _id as primary key and TEXT columns id, fullname and avatar. A version change in either
 * direction drops the table and recreates it empty.
 */
package telvoto.revival.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VipDbHelper extends SQLiteOpenHelper
{
    public VipDbHelper(Context context)
    {
        super(context, "Firm.vipdb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createTable(db);
    }

    /**
     * Routed to onUpgrade so that a downgrade recreates the table instead of throwing, as the
     * default does.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // recreateTable drops "tdata" and onCreate creates it again.
        recreateTable(db);
        onCreate(db);
    }

    public static void createTable(SQLiteDatabase db)
    {
        String command = "CREATE TABLE tdata (" +
                "_id INTEGER AUTO_INCREMENT PRIMARY KEY," +
                "id TEXT ," +
                "fullname TEXT ," +
                "avatar TEXT  )";
        db.execSQL(command);
    }

    public static void recreateTable(SQLiteDatabase db)
    {
        String command = "DROP TABLE IF EXISTS tdata";
        db.execSQL(command);
    }
}
