/*
 * Null nullColumnHack for PostDao inserts into the post tdata table.
 */
package telvoto.revival.db;

import android.provider.BaseColumns;

public abstract class PostColumns implements BaseColumns
{
	public static final String nullColumnHack = null;
}
