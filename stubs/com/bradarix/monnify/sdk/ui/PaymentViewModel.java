// Stand-in for the Monnify payment SDK (a billing service, not in the build): it takes no payment
// and always answers unpaid; no key, mode or setting makes it answer paid.
package com.bradarix.monnify.sdk.ui;

import android.os.Bundle;

import com.bradarix.monnify.sdk.data.model.PaymentMethod;
import com.bradarix.monnify.sdk.data.model.TransactionDetails;
import com.bradarix.monnify.sdk.network.model.response.TransactionResult;
import com.bradarix.monnify.sdk.ui.base.BaseViewModel;

/**
 * Asks the service about the payment with the method the customer picked and reports the status.
 */
public class PaymentViewModel extends BaseViewModel {

    private String paymentReference;

    @Override
    public void onInit(Bundle bundle) {
        TransactionDetails details = (TransactionDetails) bundle.getSerializable(PaymentActivity.EXTRA_DETAILS);
        paymentReference = details.getPaymentReference();
    }

    public void pay(PaymentMethod method) {
        CommonUiFunctions.LoadingViewDefaults.showLoadingWithDefaults(getCommonUIFunctions(), 0, 1, null);
        try {
            TransactionResult result = getService().payWith(paymentReference, method);
            updatePaymentStatus(result);
            getCommonUIFunctions().hideLoading();
            getNavigator().onStatusChanged(result.getPaymentStatus());
        } catch (Exception e) {
            handleError(e);
        }
    }
}
