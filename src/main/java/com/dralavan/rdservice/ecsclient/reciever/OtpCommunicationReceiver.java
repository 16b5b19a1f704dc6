/*
 * Acts only when the broadcast extras hold a non-empty OTP. It saves the OTP and clears the
 * OTP-mode flag through SessionManager, then restarts ManagementClientActivity with the same
 * extras.
 */
package com.dralavan.rdservice.ecsclient.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dralavan.rdservice.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.ecsclient.utils.SessionManager;

//Stores an OTP received by broadcast and opens the management client
//with the received extras
public class OtpCommunicationReceiver extends BroadcastReceiver {

    private SessionManager sessionManager;

    public OtpCommunicationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        sessionManager = new SessionManager(context);

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // A missing key or a null value yields the empty default, so both cases end
                // without any action.
                String otpValue = bundle.getString("OTP", "");
                if (!otpValue.isEmpty()) {
                    sessionManager.setOtpData(otpValue);
                    sessionManager.setActivityInOtpMode(false);
                    Intent mainIntent = new Intent(context, ManagementClientActivity.class);
                    mainIntent.putExtras(bundle);
                    // NEW_TASK is needed to start an activity from a receiver's context; together
                    // with CLEAR_TASK, any existing task is cleared first. Both commits above are
                    // synchronous, so the saved values are already on disk when the activity
                    // starts.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(mainIntent);

                }
            }
        }
    }
}
