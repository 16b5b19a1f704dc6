/*
 * Loads the app's security configuration from the raw XML resource and copies its tenant keys and
 * API key into the static fields of the utilities Utils class. load does the work synchronously
 * and may be called directly. fetch runs load on a new thread and posts the outcome to the main
 * thread through the Activity. The callback then gets exactly one of onSuccess with the parsed
 * object or onFailure with ErrorCode.Internal_error and a message. Each fetch call starts its own
 * thread, and the Activity is held until that thread finishes.
 */
package com.dralavan.rdservice.a;

import android.app.Activity;
import android.content.Context;

import com.dralavan.rdservice.R;
import com.dralavan.rdservice.ecsclient.a.SecurityInfoCallback;
import com.dralavan.rdservice.ecsclient.utils.ErrorCode;
import com.dralavan.rdservice.models.SecurityConfigurationInfo;
import com.dralavan.rdservice.utilities.Utils;

import org.simpleframework.xml.core.Persister;

import java.io.InputStream;

/**
 * Reads the security configuration that ships with the app (res/raw/security_config.xml) on a
 * worker thread and answers on the main thread.
 */
public class SecurityInfoFetcher {

    private final Activity activity;

    public SecurityInfoFetcher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the configuration and fills the tenant keys and API key of Utils.
     */
    public static SecurityConfigurationInfo load(Context context) throws Exception {
        try (InputStream inputStream = context.getResources().openRawResource(R.raw.security_config)) {
            // Persister throws on malformed XML before any Utils field is assigned, so a failed
            // read leaves the fields as an earlier load set them. try-with-resources closes the
            // stream on both paths.
            SecurityConfigurationInfo info = new Persister().read(SecurityConfigurationInfo.class, inputStream);
            // The fields are static, so every reader in the process sees the values of the last
            // successful load.
            Utils.tenantPublicKey = info.getTenantPublicKey();
            Utils.tenantPublicKeyId = info.getTenantPublicKeyId();
            Utils.tenantPublicKey1 = info.getTenantPublicKey1();
            Utils.tenantPublicKeyId1 = info.getTenantPublicKeyId1();
            Utils.tenantLK = info.getTenantLK();
            Utils.tenantLKHash = info.getTenantLKHash();
            Utils.API_KEY = info.getApiKey();
            return info;
        }
    }

    public void fetch(final SecurityInfoCallback callback) {
        // The raw resource is read and parsed off the main thread; only the callback runs on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SecurityConfigurationInfo info = load(activity);
                    // The callback is posted to the main thread, so it may touch views.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(info);
                        }
                    });
                } catch (final Exception e) {
                    // Resources.NotFoundException and parser errors both land here, because
                    // catching Exception also catches runtime exceptions.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the exception has no message, string concatenation turns the
                            // null into the text "null" after the colon.
                            callback.onFailure(ErrorCode.Internal_error, "Security configuration could not be read: " + e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
