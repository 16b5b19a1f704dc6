/*
 * Callback that receives device information when a request succeeds, or an error code and message
 * when it fails.
 */
package com.dralavan.rdservice.ecsclient.callbackinterface;

import com.dralavan.rdservice.ecsclient.models.DeviceInfo;

public interface DeviceInfoCallBack {
    public void onSuccess(DeviceInfo deviceInfo);
    public void onFailure(String errorCode, String message);
}
