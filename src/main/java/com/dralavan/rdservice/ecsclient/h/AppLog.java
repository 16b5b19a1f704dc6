package com.dralavan.rdservice.ecsclient.h;

import android.content.Context;
import android.util.Log;

import com.dralavan.rdservice.ecsclient.utils.SessionManager;

/**
 * Holds the registered sensor's serial number and model for display, and writes log lines.
 */
public class AppLog {

    private static final String TAG = "RDService";
    public static String deviceSerialNo;
    public static String deviceModel;

    /**
     * Takes a snapshot: both fields stay null until init runs and ignore later SessionManager
     * changes until it runs again.
     */
    public static void init(Context context) {
        SessionManager sessionManager = new SessionManager(context);
        deviceSerialNo = sessionManager.getDeviceSerialNumber();
        deviceModel = sessionManager.getMi();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
