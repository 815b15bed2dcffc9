package com.bradarix.monnify.sdk.n;

/**
 * Supplies the merchant's contract code and API key.
 */
public interface LocalMerchantKeyProvider {

    String getContractCode();
    String getApiKey();
}
