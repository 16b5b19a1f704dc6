/*
 * On the broadcast it receives, starts ManagementClientService and, unless the stored SafetyNet
 * attestation flag is set, launches ManagementClientActivity with a Telemetry extra.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralavan.rdservice.ecsclient.utils.SessionManager;

public class StartAtBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, ManagementClientService.class));
        SessionManager session = new SessionManager(context);
        if (!session.isSafetyNetAttestationPass()) {
            Intent mainActivity = new Intent(context, ManagementClientActivity.class);
            mainActivity.putExtra("Telemetry", true);
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivity);
        }
    }
}
