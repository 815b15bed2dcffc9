/*
 * Exposes ten view ids under this package, each equal to the app's R.id field of the same name.
 * Code here can then use those ids without importing the app's R class.
 */
package com.bradarix.monnify.sdk;

import telvoto.revival.R;

/**
 * The SDK's view ids, pointing at the app's resources.
 */
public final class Ids {
    public static final int merchantNameTextView = R.id.merchantNameTextView;
    public static final int emailTextView = R.id.emailTextView;
    public static final int merchantLogoView = R.id.merchantLogoView;
    public static final int iconImageView = R.id.iconImageView;
    public static final int paymentMethodsTitle = R.id.paymentMethodsTitle;
    public static final int paymentMethodsSubtitle = R.id.paymentMethodsSubtitle;
    public static final int lineView = R.id.lineView;
    public static final int monnifySubActionBar = R.id.monnifySubActionBar;
    public static final int monnifyAmountTextView = R.id.monnifyAmountTextView;
    public static final int paymentMethodsListView = R.id.paymentMethodsListView;
}
