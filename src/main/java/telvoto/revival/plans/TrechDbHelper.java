/*
 * Opens the app's SQLite database holding the single trech table, whose columns are all TEXT apart
 * from the _id key. onCreate builds the table the first time the file is opened. Any version
 * change, up or down, drops the table and builds it again, so stored rows are lost whenever
 * DATABASE_VERSION differs from the file's version.
 */
package telvoto.revival.plans;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrechDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Firm.rechdb";
    /**
     * Changing this value makes the next open run onUpgrade or onDowngrade, and either one
     * discards every row.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_NAME = "trech";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_SERVICE = "service";
    private static final String COLUMN_AMOUNT = "amount";
    private static final String COLUMN_PLAN = "plan";


    public TrechDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void createTable(SQLiteDatabase db) {
        // TrechDao reads the columns by name, so their order here does not matter to it.
        String query = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER AUTO_INCREMENT PRIMARY KEY," +
                COLUMN_NAME + " TEXT ," +
                COLUMN_SERVICE + " TEXT ," +
                COLUMN_PLAN + " TEXT ," +
                COLUMN_SIZE + " TEXT ," +
                COLUMN_AMOUNT + " TEXT " + " )";
        db.execSQL(query);
    }

    /**
     * Drops the table; onUpgrade then creates it again through onCreate.
     */
    public static void recreateTable(SQLiteDatabase db) {
        String query = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(query);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The default SQLiteOpenHelper downgrade throws; routing it through onUpgrade instead
        // rebuilds the table at the lower version.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop must come first, because the CREATE TABLE statement has no IF NOT EXISTS and
        // fails while the table is still there.
        recreateTable(db);
        onCreate(db);
    }
}
