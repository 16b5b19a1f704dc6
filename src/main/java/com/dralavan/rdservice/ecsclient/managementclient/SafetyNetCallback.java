/*
 * Receives an attestation outcome: either a success flag or an error message.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

public interface SafetyNetCallback {
    void onSafetyNetResponse(boolean successResponse);

    void onSafetyNetError(String errorMessage);
}
