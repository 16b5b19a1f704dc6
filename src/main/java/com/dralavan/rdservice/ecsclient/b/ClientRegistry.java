package com.dralavan.rdservice.ecsclient.b;

import android.content.Context;

import com.dralavan.rdservice.ecsclient.c.DeviceEventListener;
import com.dralavan.rdservice.ecsclient.cryptoservice.DeviceDataManager;
import com.dralavan.rdservice.ecsclient.utils.SessionManager;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the listeners of sensor events and tells whether a sensor is registered.
 */
public class ClientRegistry {

    private static ClientRegistry instance;
    /**
     * Copy-on-write lets UsbMonitor iterate while other threads add listeners; each iteration sees
     * a snapshot of the list.
     */
    private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();

    private ClientRegistry() {
    }

    /**
     * A listener given on any call is kept, once, for the life of the process.
     */
    public static synchronized ClientRegistry getInstance(Context context, DeviceEventListener listener) {
        if (instance == null) {
            instance = new ClientRegistry();
        }
        // Duplicates are detected with equals.
        if (listener != null && !instance.listeners.contains(listener)) {
            instance.listeners.add(listener);
        }
        return instance;
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<DeviceEventListener> getListeners() {
        return listeners;
    }

    /**
     * True when a serial number stored at registration still has a device code.
     */
    public boolean isDeviceRegistered(Context context) {
        // A null or empty set gives false. One serial number with a device code is enough to
        // return true.
        Set<String> serialNumbers = new SessionManager(context).getAllDeviceSerialNumber();
        if (serialNumbers != null) {
            for (String serialNumber : serialNumbers) {
                if (DeviceDataManager.getDeviceCode(context, serialNumber) != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
