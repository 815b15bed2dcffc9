// Stand-in for the Monnify payment SDK (a billing service, not in the build): it takes no payment
// and always answers unpaid; no key, mode or setting makes it answer paid.
package com.bradarix.monnify.sdk.util;

/**
 * Turns a throwable into a message for the user.
 */
public final class ErrorMapper {

    public static String toMessage(Throwable th) {
        return th.getMessage() != null ? th.getMessage() : "An error occurred";
    }
}
