/*
 * Exposes four layout ids under this package, each equal to the app's R.layout field of the same
 * name.
 */
package com.bradarix.monnify.sdk;

import telvoto.revival.R;

/**
 * The SDK's layouts, pointing at the app's resources.
 */
public final class Layouts {
    public static final int sub_action_bar = R.layout.sub_action_bar;
    public static final int payment_method_view = R.layout.payment_method_view;
    public static final int monnify_drop_down_item_view = R.layout.monnify_drop_down_item_view;
    public static final int monnify_activity_payment = R.layout.monnify_activity_payment;
}
