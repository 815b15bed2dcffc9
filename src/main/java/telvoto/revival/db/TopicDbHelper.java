/*
 * Opens the database file "Firm.topicdb" at schema version 1 and owns the layout of its one table,
 * "todata", which TopicStore reads and writes. Any change of version, up or down, drops the table
 * and creates it again, so every cached thread is lost.
 */
package telvoto.revival.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TopicDbHelper extends SQLiteOpenHelper
{
    public TopicDbHelper(Context context)
    {
        super(context, "Firm.topicdb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createTable(db);
    }

    /**
     * Routing downgrades to onUpgrade replaces SQLiteOpenHelper's default, which throws on a
     * downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // recreateTable drops "todata" and onCreate creates it again.
        recreateTable(db);
        onCreate(db);
    }

    public static void createTable(SQLiteDatabase db)
    {
        // Every data column is TEXT; the autoincrement _id records insertion order, which
        // getTopicsByFid sorts on.
        String command = "CREATE TABLE todata (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id TEXT ," +
                "title TEXT ," +
                "time TEXT ," +
                "image TEXT ," +
                "content TEXT ," +
                "images TEXT ," +
                "fid TEXT ," +
                "likes TEXT ," +
                "liked TEXT ," +
                "author TEXT  )";
        db.execSQL(command);
    }

    public static void recreateTable(SQLiteDatabase db)
    {
        String command = "DROP TABLE IF EXISTS todata";
        db.execSQL(command);
    }
}
