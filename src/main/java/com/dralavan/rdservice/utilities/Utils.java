/*
 * Holds the tenant public keys, the LK values and the API key as static strings. They stay null
 * until SecurityInfoFetcher.load succeeds, and are overwritten by each later load. The class also
 * offers a connectivity check.
 */
package com.dralavan.rdservice.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The tenant keys of the security configuration, filled by SecurityInfoFetcher, and network
 * helpers.
 */
public class Utils {

    public static String tenantPublicKey;
    public static String tenantPublicKeyId;
    public static String tenantPublicKey1;
    public static String tenantPublicKeyId1;
    public static String tenantLK;
    public static String tenantLKHash;
    public static String API_KEY;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no active network, which yields false rather than
        // an exception.
        return networkInfo != null && networkInfo.isConnected();
    }
}
