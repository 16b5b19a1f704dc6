package com.dralavan.rdservice.ecsclient.managementclient;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralavan.rdservice.ecsclient.cryptoservice.DeviceDataManager;

//this class receives the repeating alarm broadcast and opens the management client to send telemetry
public class AlarmReceiver extends BroadcastReceiver {

    //method to get the stored value telling whether key rotation is required
    public static String getIsRotationRequired(Context context, String serialNumber) {
        return DeviceDataManager.isRotationRequired(context, serialNumber);
    }

    //method to store whether key rotation is required
    public static void setIsRotationRequired(Context context, boolean rotateKeyRequired) {
        DeviceDataManager.setRotationRequired(context, rotateKeyRequired);
    }

    //method to start the management client service unless it is already running
    static boolean startServiceIfStopped(Context context) {
        // The running-service scan returns true whether or not a start was issued, so the result
        // carries no information.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ManagementClientService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        // Reached only when no running service with this class name was found.
        context.startService(new Intent(context, ManagementClientService.class));
        return true;
    }

    //method to open the management client activity in a new task
    private void twentyFourHourRotation(Context context) {

        Intent startIntent = new Intent(context, ManagementClientActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startIntent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Each alarm broadcast relaunches the management activity with the "Telemetry" extra set
        // to true, clearing its task and anything above it.
        Intent startIntent = new Intent(context, ManagementClientActivity.class);
        startIntent.putExtra("Telemetry", true);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(startIntent);
    }
}
