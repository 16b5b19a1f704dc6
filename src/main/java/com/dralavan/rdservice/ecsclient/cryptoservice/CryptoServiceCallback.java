/*
 * Callback that receives an error message from key registration or rotation.
 */
package com.dralavan.rdservice.ecsclient.cryptoservice;

public interface CryptoServiceCallback {
    void onCryptoServiceError(String message);
}
