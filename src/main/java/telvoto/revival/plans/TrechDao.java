/*
 * Static helpers that read and write the trech table defined by TrechDbHelper. Each call builds
 * its own helper from the application context, opens a writable database and runs one statement;
 * every method except clearTrech closes the database before returning. Lookups bind their
 * arguments as selection parameters and return one string per matching row, so an empty list means
 * no row matched. insertRecord maps a TrechRecord through toContentValues.
 */
package telvoto.revival.plans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TrechDao {

    public static void clearTrech(Context context) {
        SQLiteDatabase db = new TrechDbHelper(context.getApplicationContext()).getWritableDatabase();
        // Removes every row but keeps the table and its columns, so later inserts need no
        // re-creation.
        db.execSQL("DELETE FROM trech");
    }

    public static List<String> findFilesByPlan(Context context, String plan){
        List<String> records = new ArrayList<>();
        SQLiteDatabase db = new TrechDbHelper(context.getApplicationContext()).getWritableDatabase();

        // String.valueOf turns a null plan into the text "null", so the query then matches rows
        // whose plan is that literal text instead of failing.
        Cursor cursor = db.rawQuery("SELECT * FROM trech WHERE plan=?", new String[]{String.valueOf(plan)});
        if (cursor.moveToFirst())
        {
            do
            {
                // one placeholder entry per matching row
                String file = "file";
                records.add(file);

            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return records;
    }

    /**
     * Maps a TrechRecord onto the trech columns; note is not written because the table has no
     * such column.
     */
    private static ContentValues toContentValues(TrechRecord record) {
        ContentValues values = new ContentValues();
        values.put("name", record.name);
        values.put("amount", record.amount);
        values.put("plan", record.plan);
        values.put("service", record.service);
        values.put("size", record.size);

        return values;
    }

    public static List<String> findSizeAmountByService(Context context, String service){
        List<String> sizeAmounts = new ArrayList<>();
        SQLiteDatabase db = new TrechDbHelper(context.getApplicationContext()).getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM trech WHERE service=?", new String[]{String.valueOf(service)});
        if (cursor.moveToFirst())
        {
            do
            {
                // SELECT * returns every column, so each value is found by column name rather than
                // by position.
                String amount = cursor.getString(cursor.getColumnIndex("amount"));
                String size = cursor.getString(cursor.getColumnIndex("size"));

                // Example: size "2" and amount "500" give "2 - N500"; a null column value is
                // concatenated as the text "null".
                sizeAmounts.add(size+" - N"+amount);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return sizeAmounts;
    }

    public static List<String> findPlansBySizeAndService(Context context, String size, String service){
        List<String> records = new ArrayList<>();
        SQLiteDatabase db = new TrechDbHelper(context.getApplicationContext()).getWritableDatabase();

        // Both conditions must hold; the two arguments bind to the question marks in the order
        // given.
        Cursor cursor = db.rawQuery("SELECT * FROM trech WHERE size=? AND service=?",
                new String[]{String.valueOf(size), String.valueOf(service)});
        if (cursor.moveToFirst())
        {
            do
            {
                // One entry per row, so a plan stored in several matching rows appears more than
                // once.
                String plan = cursor.getString(cursor.getColumnIndex("plan"));

                records.add(plan);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return records;
    }

    public static List<String> findServicesByName(Context context, String name){
        List<String> records = new ArrayList<>();
        SQLiteDatabase db = new TrechDbHelper(context.getApplicationContext()).getWritableDatabase();

        // GROUP BY service collapses the matches to one row per distinct service, so the list has
        // no duplicates. In SQLite the other columns of each group come from an arbitrary row,
        // which is why only service is read.
        Cursor cursor = db.rawQuery("SELECT * FROM trech WHERE name=? " + "GROUP BY service", new String[]{String.valueOf(name)});
        if (cursor.moveToFirst())
        {
            do
            {
                String service = cursor.getString(cursor.getColumnIndex("service"));

                records.add(service);
            }while(cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return records;
    }

    public static long insertRecord(Context context, TrechRecord record) {
        SQLiteDatabase db = new TrechDbHelper(context.getApplicationContext()).getWritableDatabase();
        ContentValues values = toContentValues(record);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails; that value is
        // returned unchanged.
        long id = db.insert("trech", TrechContract.nullColumnHack, values);

        db.close();
        return id;
    }


}
