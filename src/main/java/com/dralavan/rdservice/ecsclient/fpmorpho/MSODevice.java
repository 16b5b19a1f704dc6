/*
 * Reads the serial number or product name of the attached fingerprint sensor through a lazily
 * created singleton. Both getters go through getPermittedDevice, which scans UsbManager's device
 * list for the first device with either accepted vendor ID. There are three outcomes: the device
 * when the app holds USB permission for it; null after the callback is told that permission is
 * required; or an IOException when no such device is attached.
 */
package com.dralavan.rdservice.ecsclient.fpmorpho;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.IOException;

/**
 * Access to the attached fingerprint sensor through UsbManager.
 */
public class MSODevice {

    private static MSODevice instance;

    public static synchronized MSODevice getInstance() {
        if (instance == null) {
            instance = new MSODevice();
        }
        return instance;
    }

    public String getDeviceSerialNumber(MorphoSmartLiteCallback callback, Context context) throws IOException {
        UsbDevice device = getPermittedDevice(callback, context);
        // A null device, meaning permission is missing, gives a null serial rather than an
        // exception.
        return device == null ? null : device.getSerialNumber();
    }

    public String getDeviceModel(MorphoSmartLiteCallback callback, Context context) throws IOException {
        UsbDevice device = getPermittedDevice(callback, context);
        // This is the USB product string: for a device built with "MSO1300-E3" as its product
        // name, that is the result.
        return device == null ? null : device.getProductName();
    }

    /**
     * The first supported sensor; without USB permission the callback is told and null returned.
     */
    private UsbDevice getPermittedDevice(MorphoSmartLiteCallback callback, Context context) throws IOException {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // getDeviceList returns a map whose value order is undefined, so with two matching sensors
        // either may be examined first.
        for (UsbDevice device : manager.getDeviceList().values()) {
            int vendorId = device.getVendorId();
            if (vendorId == 8797 || vendorId == 1947) {
                if (manager.hasPermission(device)) {
                    return device;
                }
                // The scan stops at the first matching device, even if a later one has permission.
                callback.onPermissionRequired(MorphoSmartErrors.Errors.USB_PERMISSION_REQUIRED);
                return null;
            }
        }
        // This is reached only when no attached device has either vendor ID; the callback is not
        // called in this case.
        throw new IOException("Fingerprint sensor not connected");
    }
}
