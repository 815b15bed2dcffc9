/*
 * Stores PartialRecord entries in the "tdata" table from VipDbHelper, with each call opening its
 * own writable connection. Writes put name in id, amount in fullname and plan in avatar, and
 * getVipUsers passes those columns back to the PartialRecord constructor in the order id,
 * fullname, avatar.
 */
package telvoto.revival.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import telvoto.revival.plans.PartialRecord;

import java.util.ArrayList;

public class VipStore
{
    private static ContentValues toContentValues(PartialRecord vipSync)
    {
        ContentValues values = new ContentValues();
        values.put("id", vipSync.name);
        values.put("fullname", vipSync.amount);
        values.put("avatar", vipSync.plan);

        return values;
    }

    public static ArrayList<PartialRecord> getVipUsers(Context context, int limit)
    {
        ArrayList<PartialRecord> vips = new ArrayList<>();

        VipDbHelper dbHelper = new VipDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // GROUP BY fullname groups on the stored amount, so two records with the same amount yield
        // one entry; the groups are sorted by _id before the limit is applied.
        Cursor cursor = db.rawQuery("SELECT * FROM tdata GROUP BY fullname ORDER BY " +VipContract._ID+" LIMIT "+limit, null);

        if (cursor.moveToFirst())
        {
            do {
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String fullname = cursor.getString(cursor.getColumnIndex("fullname"));
                String avatar = cursor.getString(cursor.getColumnIndex("avatar"));

                vips.add(new PartialRecord(id, fullname, avatar));

            }while(cursor.moveToNext());

        }

        cursor.close();
        db.close();

        return vips;
    }

    public static long insertVip(Context context, PartialRecord vipSync)
    {
        VipDbHelper dbHelper = new VipDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = toContentValues(vipSync);

        // Insert the new row, returning the primary key value of the new row
        long new_row = db.insert("tdata", VipContract.NULL_COLUMN_HACK, values);
        db.close();

        return new_row;
    }

    public static void updateVip(Context context, PartialRecord vipSync, int row)
    {
        VipDbHelper dbHelper = new VipDbHelper(context.getApplicationContext());
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = toContentValues(vipSync);

        // The row number is built into the SQL text, so row 7 gives the clause "_id=7"; as _id is
        // the primary key, at most one row changes, and none when no row has that _id.
        db.update("tdata", values, VipContract._ID+"="+row, null);
    }
}
