/*
 * Reports the results of server exchanges. Registration, key rotation, key rotation update and
 * telemetry each have success methods and a method taking an error string, and telemetry success
 * has three variants.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

public interface ServerCallbacks {

    void onRegistrationResponse();

    void onRegisterFailResponse(String error);

    void onKeyRotationResponse(String rotationResponse);

    void onKeyRotationFailResponse(String error);

    void onTelemetryResponseHost(String message, String RDServiceURL);
    void onTelemetryResponseDevice(String responseString);
    void onTelemetryResponseOk(String informTelemetry);
    void onTelemetryFailResponse(String error);

    void onKeyRotationUpdateResponse(String rotationUpdateResponse);
    void onKeyRotationUpdateFailResponse(String error);

}
