/*
 * Stores user entries as QuadRecord rows in the "tusers" table of the database opened by
 * UsersDbHelper. Writers build their values through toContentValues, and both readers rebuild
 * QuadRecord from the same four columns; each method opens a writable connection from a new
 * helper. The table puts no uniqueness rule on id, so insertUser can add a second row for an id
 * already present, and existsUser lets a caller check first.
 */
package telvoto.revival.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telvoto.revival.plans.QuadRecord;

import java.util.ArrayList;

public class UserStore
{
    /**
     * True when at least one row has the given id; a null id becomes the text "null" through
     * String.valueOf.
     */
    public static boolean existsUser(Context context, String id)
    {
        UsersDbHelper dbHelper = new UsersDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM tusers WHERE id=?", new String[]{String.valueOf(id)});

        boolean exist = (cursor.getCount() > 0);

        cursor.close();
        db.close();

        return exist;
    }

    /**
     * QuadRecord fields map to the columns of the same names; the readers rebuild QuadRecord from
     * the same four columns in this order.
     */
    private static ContentValues toContentValues(QuadRecord userSync)
    {
        ContentValues values = new ContentValues();
        values.put("id", userSync.id);
        values.put("fullname", userSync.fullname);
        values.put("avatar", userSync.avatar);
        values.put("status", userSync.status);

        return values;
    }

    /**
     * Returns every row with that id, so more than one entry means the id was inserted more than
     * once; an unknown id gives an empty list.
     */
    public static ArrayList<QuadRecord> getUsersById(Context context, String id)
    {
        ArrayList<QuadRecord> users = new ArrayList<>();

        UsersDbHelper dbHelper = new UsersDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM tusers WHERE id=?", new String[]{String.valueOf(id)});

        if (cursor.moveToFirst())
        {
            do {
                String nId = cursor.getString(cursor.getColumnIndex("id"));
                String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                String status = cursor.getString(cursor.getColumnIndex("status"));

                users.add(new QuadRecord(nId, fullname, avatar, status));

            }while(cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return users;
    }

    public static ArrayList<QuadRecord> getUsers(Context context, int limit)
    {
        ArrayList<QuadRecord> users = new ArrayList<>();

        UsersDbHelper dbHelper = new UsersDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // GROUP BY fullname keeps one row per distinct fullname, with its other columns taken from
        // one of that group's rows, and the groups are ordered by _id before the limit applies:
        // three rows sharing a fullname count once toward the limit.
        Cursor cursor = db.rawQuery("SELECT * FROM tusers GROUP BY fullname ORDER BY _id LIMIT "+limit, null);

        if (cursor.moveToFirst())
        {
            do {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                String status = cursor.getString(cursor.getColumnIndex("status"));

                users.add(new QuadRecord(id, fullname, avatar, status));

            }while(cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return users;
    }

    public static long insertUser(Context context, QuadRecord userSync)
    {
        UsersDbHelper dbHelper = new UsersDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = toContentValues(userSync);

        // Insert the new row, returning the primary key value of the new row
        long new_row = db.insert("tusers", UsersContract.NULL_COLUMN_HACK, values);

        db.close();

        return new_row;
    }

    /**
     * Overwrites all four columns, id included, on every row whose id matches the argument;
     * nothing is inserted when none match.
     */
    public static void updateUser(Context context, QuadRecord userSync, String id)
    {
        UsersDbHelper dbHelper = new UsersDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = toContentValues(userSync);

        db.update("tusers", values, "id=?", new String[]{String.valueOf(id)});
    }
}
