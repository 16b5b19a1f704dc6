package com.dralavan.rdservice.ecsclient.cryptoservice;

import android.app.Activity;

import com.scottyab.rootbeer.RootBeer;

/**
 * DeviceIntegrityCheck: It is used to check the Device is root or not.
 */
public class DeviceIntegrityCheck {
    private RootBeer rootBeer;
    private static DeviceIntegrityCheck mDeviceIntegrityCheckInstance;

    /**
     * Returns the instance of DeviceIntegrityCheck
     */
    public static final synchronized DeviceIntegrityCheck getInstance(Activity activity){
        if(mDeviceIntegrityCheckInstance == null){
            mDeviceIntegrityCheckInstance = new DeviceIntegrityCheck();
            mDeviceIntegrityCheckInstance.rootBeer = new RootBeer(activity);
            return mDeviceIntegrityCheckInstance;
        }else {
            return mDeviceIntegrityCheckInstance;
        }
    }

    /**
     * RootBeer library used to Check the device is root or not.
     * If the device is rooted, Library will return true.
     * If the device is not rooted, Library will return false.
     */
    public boolean isDeviceRooted(){
        // Uses the RootBeer check that skips the BusyBox test.
        return rootBeer.isRootedWithoutBusyBoxCheck();
    }

}
