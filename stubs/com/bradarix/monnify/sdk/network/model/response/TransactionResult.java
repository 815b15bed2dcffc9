// Stand-in for the Monnify payment SDK (a billing service, not in the build): it takes no payment
// and always answers unpaid; no key, mode or setting makes it answer paid.
package com.bradarix.monnify.sdk.network.model.response;

import com.bradarix.monnify.sdk.data.model.PaymentStatus;

/**
 * The service's answer about one payment.
 */
public final class TransactionResult {

    private final String paymentReference;
    private final PaymentStatus paymentStatus;

    public TransactionResult(String paymentReference, PaymentStatus paymentStatus) {
        this.paymentReference = paymentReference;
        this.paymentStatus = paymentStatus;
    }

    public String getPaymentReference() {
        return paymentReference;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }
}
