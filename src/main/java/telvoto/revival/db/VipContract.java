/*
 * Supplies _ID from BaseColumns, used by VipStore for ordering and updates, and a null
 * nullColumnHack.
 */
package telvoto.revival.db;

import android.provider.BaseColumns;

public abstract class VipContract implements BaseColumns
{
    public static final String NULL_COLUMN_HACK = null;
}
