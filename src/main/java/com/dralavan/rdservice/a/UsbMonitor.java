/*
 * Keeps one process-wide BroadcastReceiver for USB attach and detach broadcasts, registered on the
 * application context the first time getInstance is called. Nothing in this class unregisters it.
 * Each broadcast becomes one DeviceStatusEvent. The event goes to every listener that
 * ClientRegistry holds at that moment: onDeviceAttached for an attach action, onDeviceDetached
 * otherwise. Listeners added through ClientRegistry before or after the monitor is created are all
 * reached.
 */
package com.dralavan.rdservice.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.dralavan.rdservice.ecsclient.b.ClientRegistry;
import com.dralavan.rdservice.ecsclient.c.DeviceEvent;
import com.dralavan.rdservice.ecsclient.c.DeviceEventListener;

/**
 * Watches USB attach and detach for the whole process and hands each to the listeners that
 * ClientRegistry holds.
 */
public class UsbMonitor {

    private static UsbMonitor instance;

    private UsbMonitor(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Field initializers run before the constructor body, so usbReceiver is already set here.
        context.registerReceiver(usbReceiver, filter);
    }

    /**
     * synchronized keeps two first callers from creating two monitors and so registering two
     * receivers.
     */
    public static synchronized UsbMonitor getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the registration alive independent of any Activity
            // that asked for the monitor.
            instance = new UsbMonitor(context.getApplicationContext());
        }
        return instance;
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is null when the broadcast carries no EXTRA_DEVICE; the event then wraps null.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            DeviceEvent.DeviceStatusEvent event = new DeviceEvent.DeviceStatusEvent(device);
            // Passing a null listener gets or creates the registry without adding anything. Its
            // list is a CopyOnWriteArrayList, so this loop walks a snapshot, and listeners added
            // during dispatch miss this event.
            for (DeviceEventListener listener : ClientRegistry.getInstance(context, null).getListeners()) {
                // Only attach and detach actions are registered, so every action other than attach
                // is treated as a detach.
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                    listener.onDeviceAttached(event);
                } else {
                    listener.onDeviceDetached(event);
                }
            }
        }
    };
}
