/*
 * Supplies the merchant contract code and API key as strings.
 */
package com.bradarix.monnify.sdk.ui;

public interface LocalMerchantKeyProvider {

    String getContractCode();
    String getApiKey();
}
