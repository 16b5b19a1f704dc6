package com.dralavan.rdservice.ecsclient.c;

import android.hardware.usb.UsbDevice;

/**
 * The kinds of event a DeviceEventListener receives.
 */
public class DeviceEvent {

    /**
     * A USB sensor was attached, detached or became ready.
     */
    public static class DeviceStatusEvent {
        /**
         * Null when the USB broadcast carried no device.
         */
        private UsbDevice usbDevice;

        public DeviceStatusEvent(UsbDevice usbDevice) {
            this.usbDevice = usbDevice;
        }

        public UsbDevice getUsbDevice() {
            return usbDevice;
        }
    }

    /**
     * Carries no data.
     */
    public static class DeviceErrorEvent {
    }

    public static class DeviceDataEvent {
    }
}
