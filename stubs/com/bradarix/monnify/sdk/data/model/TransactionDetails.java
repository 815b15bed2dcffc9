// Stand-in for the Monnify payment SDK (a billing service, not in the build): it takes no payment
// and always answers unpaid; no key, mode or setting makes it answer paid.
package com.bradarix.monnify.sdk.data.model;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * What the customer is asked to pay, built with Builder.
 */
public final class TransactionDetails implements Serializable {

    private BigDecimal amount;
    private String currencyCode;
    private String customerName;
    private String customerEmail;
    private String paymentReference;
    private String paymentDescription;

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getPaymentReference() {
        return paymentReference;
    }

    public static final class Builder {
        private final TransactionDetails details = new TransactionDetails();

        public Builder amount(BigDecimal amount) {
            details.amount = amount;
            return this;
        }

        public Builder currencyCode(String currencyCode) {
            details.currencyCode = currencyCode;
            return this;
        }

        public Builder customerName(String customerName) {
            details.customerName = customerName;
            return this;
        }

        public Builder customerEmail(String customerEmail) {
            details.customerEmail = customerEmail;
            return this;
        }

        public Builder paymentReference(String paymentReference) {
            details.paymentReference = paymentReference;
            return this;
        }

        public Builder paymentDescription(String paymentDescription) {
            details.paymentDescription = paymentDescription;
            return this;
        }

        public TransactionDetails build() {
            return details;
        }
    }
}
