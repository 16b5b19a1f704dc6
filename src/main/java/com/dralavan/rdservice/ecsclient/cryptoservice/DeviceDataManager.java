/*
 * Keeps per-device records in a private SharedPreferences file keyed by serial number, each value
 * joining device code, keystore alias and rotation flag with colons. The setters write whole
 * records and the getters split the stored string and pick one field; CryptoService uses getAlias
 * and getDeviceCode to find and verify a device's keystore entry.
 */
package com.dralavan.rdservice.ecsclient.cryptoservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class DeviceDataManager {

    private static final String MY_PREFS_NAME = "DEVICE_DB";

    public static boolean setDeviceCodeAlias(Context context,String serialNumber,String deviceCode,String alias){
        SharedPreferences.Editor editor = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
        // A new record always starts with the flag false, for example serial S1, code D9 and alias
        // A1 store D9:A1:false. Later parsing splits on colons, so neither the code nor the alias
        // may contain one.
        editor.putString(serialNumber,deviceCode+":"+alias+":false");
        return editor.commit();
    }

    public static boolean deleteDeviceCodeAlias(Context context, String serialNumber) {
        SharedPreferences.Editor editor = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(serialNumber);
        return editor.commit();
    }

    public static String getAlias(Context context, String serialNumber){
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME,Context.MODE_PRIVATE);
        String data = prefs.getString(serialNumber, null);
        if(data != null){
            // Field 1 is the alias; null means the serial was never stored or has been removed.
            return data.split(":")[1];
        }
        return null;
    }

    public static boolean clearAllAlias(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        return editor.commit();
    }

    public static String getDeviceCode(Context context, String serialNumber) {
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME,Context.MODE_PRIVATE);
        String data = prefs.getString(serialNumber, null);
        if(data != null){
            return data.split(":")[0];
        }
        return null;
    }

    public static void setRotationRequired(Context context,boolean isRequired){
        Map<String,?> keys = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).getAll();
        for(Map.Entry<String,?> entry : keys.entrySet()){
            SharedPreferences.Editor editor = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
            // Rewrites every record with its code and alias kept and the new flag, so one call
            // affects all devices; for example, D9:A1:false with true becomes D9:A1:true.
            editor.putString(entry.getKey(),entry.getValue().toString().split(":")[0]+":"+entry.getValue().toString().split(":")[1]+":"+isRequired);
            editor.commit();
        }
    }

    public static String isRotationRequired(Context context, String serialNumber){
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME,Context.MODE_PRIVATE);
        String data = prefs.getString(serialNumber, "true");
        // An unknown serial number yields the bare default value
        String[] parts = data.split(":");
        // The flag is returned as a string, for example D9:A1:true gives true.
        return parts.length > 2 ? parts[2] : data;
    }
}
