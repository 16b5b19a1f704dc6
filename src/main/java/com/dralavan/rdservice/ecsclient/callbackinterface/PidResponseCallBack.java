/*
 * Callback that receives a request id and encrypted data container on success, or an error code
 * and message on failure.
 */
package com.dralavan.rdservice.ecsclient.callbackinterface;

import com.dralavan.rdservice.ecsclient.models.EncryptedDataContainer;

public interface PidResponseCallBack {
    public void onSuccess(String requestId, EncryptedDataContainer encryptedDataContainer);
    public void onFailure(String errorCode, String message);
}
