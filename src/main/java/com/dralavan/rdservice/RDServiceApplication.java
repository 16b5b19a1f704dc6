package com.dralavan.rdservice;

import android.app.Application;

import androidx.multidex.MultiDex;

import com.dralavan.rdservice.a.SecurityInfoFetcher;
import com.dralavan.rdservice.a.UsbMonitor;

/**
 * Process-wide setup that runs before any activity is created.
 */
public class RDServiceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        // Creates the USB monitor at process start so it exists before any screen.
        UsbMonitor.getInstance(this);
        // Fills the tenant keys before any screen, receiver or service of the app runs; when the
        // configuration can't be read, the dashboard reports it.
        try {
            SecurityInfoFetcher.load(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
