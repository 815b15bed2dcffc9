// Stand-in for the Monnify payment SDK (a billing service, not in the build): it takes no payment
// and always answers unpaid; no key, mode or setting makes it answer paid.
package com.bradarix.monnify.sdk;

import android.app.Activity;
import android.content.Intent;

import com.bradarix.monnify.sdk.data.model.PaymentStatus;
import com.bradarix.monnify.sdk.data.model.TransactionDetails;
import com.bradarix.monnify.sdk.service.ApplicationMode;
import com.bradarix.monnify.sdk.ui.PaymentActivity;

/**
 * Holds the merchant settings and the current payment's status, and opens the payment screen.
 */
public final class Monnify {

    private static final Monnify instance = new Monnify();

    private String apiKey;
    private String contractCode;
    private ApplicationMode environment = ApplicationMode.TEST;
    private MonnifyTransactionResponse paymentStatus;

    private Monnify() {
    }

    public static final class Companion {
        public static Monnify getInstance() {
            return instance;
        }
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public ApplicationMode getEnvironment() {
        return environment;
    }

    public void setApplicationMode(ApplicationMode mode) {
        this.environment = mode;
    }

    public MonnifyTransactionResponse getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(MonnifyTransactionResponse paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    /**
     * Opens the payment screen for a result; it answers RESULT_OK with a MonnifyTransactionResponse
     * under resultKey.
     */
    public void initializePayment(Activity activity, TransactionDetails details, int requestCode, String resultKey) {
        paymentStatus = new MonnifyTransactionResponse(details.getPaymentReference(),
                String.valueOf(details.getAmount()), PaymentStatus.PENDING);
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_DETAILS, details);
        intent.putExtra(PaymentActivity.EXTRA_RESULT_KEY, resultKey);
        activity.startActivityForResult(intent, requestCode);
    }
}
