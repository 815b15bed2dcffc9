/*
 * Exposes nine string resource ids under this package, each copied from the app's R.string field
 * of the same name. These include the payment titles and subtitles and empty_string.
 */
package com.bradarix.monnify.sdk;

import telvoto.revival.R;

/**
 * The SDK's strings, pointing at the app's resources.
 */
public final class Strings {
    public static final int card_title = R.string.card_title;
    public static final int card_subtitle = R.string.card_subtitle;
    public static final int bank_transfer_title = R.string.bank_transfer_title;
    public static final int bank_transfer_subtitle = R.string.bank_transfer_subtitle;
    public static final int qr_code_title = R.string.qr_code_title;
    public static final int qr_code_subtitle = R.string.qr_code_subtitle;
    public static final int ussd_title = R.string.ussd_title;
    public static final int ussd_subtitle = R.string.ussd_subtitle;
    public static final int empty_string = R.string.empty_string;
}
