package com.bradarix.monnify.sdk;

import telvoto.revival.R;

/**
 * The SDK's drawables, pointing at the app's resources.
 */
public final class Drawables {
    public static final int ic_card_payment = R.drawable.ic_card_payment;
    public static final int ic_bank_transfer = R.drawable.ic_bank_transfer;
    public static final int ic_qr_code = R.drawable.ic_qr_code;
}
