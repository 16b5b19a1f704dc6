/*
 * Receives the fingerprint sensor's outcomes: captured data, quality, permission and registration
 * states, lock changes and failures. Errors values mark problems; Response values mark successes.
 */
package com.dralavan.rdservice.ecsclient.fpmorpho;

/**
 * Receives the results and states of the fingerprint sensor.
 */
public interface MorphoSmartLiteCallback {

    void onResponse(byte[] data);

    void onQualityResponse(int quality);

    /**
     * MSODevice calls this with USB_PERMISSION_REQUIRED when a matching sensor lacks USB
     * permission.
     */
    void onPermissionRequired(MorphoSmartErrors.Errors errors);

    void onPermissionGranted(MorphoSmartErrors.Response response);

    void onPermissionDenied(MorphoSmartErrors.Errors errors);

    void onMessages(MorphoSmartErrors.Messages messages);

    void onRegistered(MorphoSmartErrors.Response response);

    void onLocked(MorphoSmartErrors.Response response);

    void onUnlocked(MorphoSmartErrors.Response response);

    void onCancelled(MorphoSmartErrors.Errors errors);

    void onFailure(MorphoSmartErrors.Errors errors);
}
