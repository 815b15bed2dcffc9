/*
 * Callbacks a payment flow reports to: outcomes with references, cancel and close, redirects,
 * loaded URLs, messages, submitted card numbers and status changes.
 */
package com.bradarix.monnify.sdk.ui;

import com.bradarix.monnify.sdk.data.model.PaymentStatus;

public interface Navigator {

    void onSuccess(String reference);

    void onFailure(String reference);

    void onCancel();

    void onRedirect(String url);

    void onSubmit(String cardNumber);

    void onClose();

    void onUrlLoaded(String url);

    void onMessage(String message);

    void onStatusChanged(PaymentStatus paymentStatus);
}
