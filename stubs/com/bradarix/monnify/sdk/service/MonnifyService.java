// Stand-in for the Monnify payment SDK (a billing service, not in the build): it takes no payment
// and always answers unpaid; no key, mode or setting makes it answer paid.
package com.bradarix.monnify.sdk.service;

import com.bradarix.monnify.sdk.data.model.PaymentMethod;
import com.bradarix.monnify.sdk.data.model.PaymentStatus;
import com.bradarix.monnify.sdk.network.model.response.TransactionResult;

/**
 * The payment service for one environment. Nothing is ever paid through it, in either mode: every
 * payment it is asked about stays PENDING.
 */
public final class MonnifyService {

    private MonnifyService() {
    }

    public static final class Companion {
        public static MonnifyService forEnvironment(ApplicationMode environment) {
            return new MonnifyService();
        }
    }

    public TransactionResult payWith(String paymentReference, PaymentMethod method) {
        return new TransactionResult(paymentReference, PaymentStatus.PENDING);
    }
}
