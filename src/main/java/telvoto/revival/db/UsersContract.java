/*
 * Supplies _ID from BaseColumns and a null nullColumnHack for inserts into "tusers".
 */
package telvoto.revival.db;

import android.provider.BaseColumns;

public abstract class UsersContract implements BaseColumns
{
    public static final String NULL_COLUMN_HACK = null;
}
