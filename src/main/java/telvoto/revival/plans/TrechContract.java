/*
 * Constants for the trech table; nullColumnHack is the null passed to insert.
 */
package telvoto.revival.plans;

import android.provider.BaseColumns;

public abstract class TrechContract implements BaseColumns {

    public static final String nullColumnHack = null;


}
