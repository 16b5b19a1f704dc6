/*
 * Receives sensor events, command responses, raw bytes, errors, data and progress. Of these,
 * UsbMonitor calls onDeviceAttached and onDeviceDetached, both with a DeviceStatusEvent whose
 * device may be null.
 */
package com.dralavan.rdservice.ecsclient.c;

/**
 * Receives the events of the fingerprint sensor and the answers to its commands.
 */
public interface DeviceEventListener {

    void onResponse(DeviceResponse response);

    void onDeviceStatus(DeviceEvent.DeviceStatusEvent deviceStatusEvent);

    void onBytesReceived(byte[] bytes);

    /**
     * Delivers the bytes together with the response they belong to.
     */
    void onBytesReceived(byte[] bytes, DeviceResponse response);

    void onDeviceDetached(DeviceEvent.DeviceStatusEvent deviceStatusEvent);

    void onDeviceError(DeviceEvent.DeviceErrorEvent deviceErrorEvent);

    void onDeviceData(DeviceEvent.DeviceDataEvent dataEvent);

    void onDeviceAttached(DeviceEvent.DeviceStatusEvent deviceStatusEvent);

    void onProgress(int percentProgress);

    void onDeviceReady(DeviceEvent.DeviceStatusEvent deviceStatusEvent);
}
