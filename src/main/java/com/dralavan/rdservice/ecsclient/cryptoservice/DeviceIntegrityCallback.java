/*
 * Callback type with no methods.
 */
package com.dralavan.rdservice.ecsclient.cryptoservice;

public interface DeviceIntegrityCallback {

}
