package com.dralavan.rdservice.ecsclient.a;

import com.dralavan.rdservice.models.SecurityConfigurationInfo;

/**
 * Receives the security configuration, or an error code from ErrorCode with its message.
 */
public interface SecurityInfoCallback {

    void onSuccess(SecurityConfigurationInfo securityConfigurationInfo);

    /**
     * code is one of ErrorCode's values, for example Internal_error from SecurityInfoFetcher.
     */
    void onFailure(String code, String message);
}
