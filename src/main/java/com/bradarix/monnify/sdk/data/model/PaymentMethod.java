/*
 * Payment options offered to the user, each tied to an icon drawable plus title and subtitle
 * string resources that list rows resolve into text through a Context.
 */
package com.bradarix.monnify.sdk.data.model;

import android.content.Context;

import com.bradarix.monnify.sdk.Drawables;
import com.bradarix.monnify.sdk.Strings;

public enum PaymentMethod {

    CARD(Drawables.ic_card_payment, Strings.card_title, Strings.card_subtitle),

    ACCOUNT_TRANSFER(Drawables.ic_bank_transfer, Strings.bank_transfer_title, Strings.bank_transfer_subtitle),

    QR_CODE(Drawables.ic_qr_code, Strings.qr_code_title, Strings.qr_code_subtitle),

    USSD_CODE(Drawables.ic_qr_code, Strings.ussd_title, Strings.ussd_subtitle);

    private final int iconResId;
    private final int titleResId;
    private final int subtitleResId;

    PaymentMethod(
            final int iconResId,
            final int titleResId,
            final int subtitleResId
    ) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.subtitleResId = subtitleResId;
    }

    public final int getIconResId() {
        return this.iconResId;
    }


    /**
     * Resolved on each call through the given context's resources, so the text follows its current
     * configuration; an id with no resource throws Resources.NotFoundException.
     */
    public final String getSubtitle(Context context) {
        return context.getResources().getString(this.subtitleResId);
    }

    public final String getTitle(Context context) {

        return context.getResources().getString(this.titleResId);
    }
}
