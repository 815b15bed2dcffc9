// Stand-in for the Monnify payment SDK (a billing service, not in the build): it takes no payment
// and always answers unpaid; no key, mode or setting makes it answer paid.
package com.bradarix.monnify.sdk.util;

import android.util.Log;

/**
 * Logs SDK messages under the caller's class name.
 */
public final class Logger {

    public static final Logger INSTANCE = new Logger();

    private Logger() {
    }

    public void log(Object caller, String message, Throwable th) {
        Log.d(caller.getClass().getSimpleName(), String.valueOf(message), th);
    }

    /**
     * Call with default arguments: bit 2 of mask set means no throwable was given.
     */
    public static void log$default(Logger logger, Object caller, String message, Throwable th, int mask, Object marker) {
        if ((mask & 4) != 0) {
            th = null;
        }
        logger.log(caller, message, th);
    }
}
