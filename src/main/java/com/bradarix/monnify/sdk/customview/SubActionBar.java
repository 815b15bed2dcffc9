/*
 * Header bar that inflates its own layout into itself and shows a merchant name, an email and a
 * logo loaded from a URL, each set through its own setter after construction.
 */
package com.bradarix.monnify.sdk.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.bradarix.monnify.sdk.Ids;
import com.bradarix.monnify.sdk.Layouts;

public final class SubActionBar extends ConstraintLayout {

    public SubActionBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(final Context context) {
        // Inflating with this as root attaches the layout's children directly, so the lookups
        // below search them; a missing id leaves its field null, which the text setters skip.
        inflate(context, Layouts.sub_action_bar, this);
        merchantNameText = findViewById(Ids.merchantNameTextView);
        emailText = findViewById(Ids.emailTextView);
        merchantLogoView = findViewById(Ids.merchantLogoView);
    }

    private AppCompatTextView merchantNameText;
    private AppCompatTextView emailText;
    private AppCompatImageView merchantLogoView;

    public void setEmail(final String email) {
        if (emailText != null) emailText.setText(email);
    }

    public void setMerchantLogoUrl(final String url) {
        // fit() waits until the image view is measured and scales the image to its size; into()
        // then loads asynchronously.
        RequestCreator requestCreator = Picasso.get().load(url);
        requestCreator
                .fit();
        requestCreator
                .into(merchantLogoView);
    }

    public void setMerchantName(final String name) {
        if (merchantNameText != null) merchantNameText.setText(name);
    }
}
