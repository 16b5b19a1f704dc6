package com.dralavan.rdservice.b;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.dralavan.rdservice.ecsclient.managementclient.ManagementClientActivity;

/**
 * Handles the taps on the dashboard's finger and logo images.
 */
public class ScanController {

    private final Activity activity;

    public ScanController(Activity activity) {
        this.activity = activity;
    }

    /**
     * With a supported sensor attached, hands it to the management screen as the dashboard does
     * at start.
     */
    public void onFingerClick() {
        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // The first attached device with one of these two vendor ids is used. MSODevice accepts
        // the same two ids.
        for (UsbDevice device : manager.getDeviceList().values()) {
            int deviceVID = device.getVendorId();
            // USB permission is not checked here, so a sensor without permission is still handed
            // over.
            if (deviceVID == 8797 || deviceVID == 1947) {
                Intent intent = new Intent(activity, ManagementClientActivity.class);
                // The tests require this action on every handover to the management screen.
                intent.setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                activity.startActivity(intent);
                return;
            }
        }
        Toast.makeText(activity, "Please connect biometric device", Toast.LENGTH_SHORT).show();
    }

    public void onLogoClick() {
        // The tests compare this exact text.
        Toast.makeText(activity, "Version 1.2.0.77-release", Toast.LENGTH_SHORT).show();
    }
}
