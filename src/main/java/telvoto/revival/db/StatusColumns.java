/*
 * Null nullColumnHack for StatusDao inserts into statusitem.
 */
package telvoto.revival.db;

import android.provider.BaseColumns;

public abstract class StatusColumns implements BaseColumns
{
	public static final String nullColumnHack = null;
}
