// Stand-in for the Monnify payment SDK (a billing service, not in the build): it takes no payment
// and always answers unpaid; no key, mode or setting makes it answer paid.
package com.bradarix.monnify.sdk.data.model;

/**
 * Status of a payment.
 */
public enum PaymentStatus {
    PENDING, PAID, OVERPAID, PARTIALLY_PAID, FAILED, PAYMENT_GATEWAY_ERROR, CANCELLED
}
