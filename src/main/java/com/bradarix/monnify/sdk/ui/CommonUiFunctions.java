/*
 * Contract for screens that show a loading state with a string resource message, hide it and
 * display an error text, plus a helper calling showLoading with a default message.
 */
package com.bradarix.monnify.sdk.ui;

import com.bradarix.monnify.sdk.Strings;

public interface CommonUiFunctions {
    void showLoading(int message);

    void hideLoading();

    void showError(String error);

    //-----------------------------------------------------------------------------------------------------------------------

    final class LoadingViewDefaults {

        // Uses the empty message when bit 0 of the defaults mask is set
        public static void showLoadingWithDefaults(
                final CommonUiFunctions commonUiFunctions,
                int message,
                int defaultsMask,
                Object superCallMarker
        ) {
            // Any non-null marker throws instead of calling showLoading.
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showLoading");
            }
            // Mask 1 or 3 swaps in Strings.empty_string; mask 0 or 2 keeps the caller's message.
            if ((defaultsMask & 1) != 0) {
                message = Strings.empty_string;
            }
            commonUiFunctions.showLoading(message);
        }
    }
}
