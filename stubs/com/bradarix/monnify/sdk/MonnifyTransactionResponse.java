// Stand-in for the Monnify payment SDK (a billing service, not in the build): it takes no payment
// and always answers unpaid; no key, mode or setting makes it answer paid.
package com.bradarix.monnify.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarix.monnify.sdk.data.model.PaymentStatus;
import com.bradarix.monnify.sdk.network.model.response.TransactionResult;

/**
 * The outcome handed back to the app: the payment reference, the amount and its status.
 */
public final class MonnifyTransactionResponse implements Parcelable {

    private final String paymentReference;
    private final String amount;
    private final PaymentStatus status;

    public MonnifyTransactionResponse(String paymentReference, String amount, PaymentStatus status) {
        this.paymentReference = paymentReference;
        this.amount = amount;
        this.status = status;
    }

    public String getPaymentReference() {
        return paymentReference;
    }

    public PaymentStatus getStatus() {
        return status;
    }

    public static final class Companion {
        /**
         * Keeps the reference and amount of the previous response and takes the status of the result.
         */
        public static MonnifyTransactionResponse fromTransaction(MonnifyTransactionResponse previous, TransactionResult result) {
            return new MonnifyTransactionResponse(
                    previous != null ? previous.paymentReference : result.getPaymentReference(),
                    previous != null ? previous.amount : null,
                    result.getPaymentStatus());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentReference);
        dest.writeString(amount);
        dest.writeString(status.name());
    }

    public static final Creator<MonnifyTransactionResponse> CREATOR = new Creator<MonnifyTransactionResponse>() {
        @Override
        public MonnifyTransactionResponse createFromParcel(Parcel in) {
            return new MonnifyTransactionResponse(in.readString(), in.readString(), PaymentStatus.valueOf(in.readString()));
        }

        @Override
        public MonnifyTransactionResponse[] newArray(int size) {
            return new MonnifyTransactionResponse[size];
        }
    };
}
