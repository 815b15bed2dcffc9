package com.bradarix.monnify.sdk;

import telvoto.revival.R;

/**
 * The SDK's colours, pointing at the app's resources.
 */
public final class Attrs {
    public static final int monnifyInputHintColor = R.color.monnifyInputHintColor;
    public static final int monnifyBlack = R.color.monnifyBlack;
}
