/*
 * Null nullColumnHack for ChatDao inserts into tdata.
 */
package telvoto.revival.db;

import android.provider.BaseColumns;

public abstract class ChatColumns implements BaseColumns
{
	public static final String nullColumnHack = null;
}
