/*
 * On any broadcast it receives, clears the stored SafetyNet attestation pass flag, so
 * StartAtBootReceiver later finds it false and opens ManagementClientActivity.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralavan.rdservice.ecsclient.utils.SessionManager;

public class ShutDownAtBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SessionManager session = new SessionManager(context);
        session.setSafetyNetAttestationPass(false);
    }
}
