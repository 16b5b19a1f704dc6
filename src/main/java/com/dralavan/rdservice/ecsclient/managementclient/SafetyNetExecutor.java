/*
 * Runs a SafetyNet attestation for an activity and checks the signed answer against this app.
 * startAttestation stores the activity, callback and package name, plus SHA-256 digests of the
 * signing certificates and the APK file. sendSafetyNetRequest then sends a fresh nonce and records
 * the send time. The success listener passes the JWS to SafetyNetResponseVerify for signature and
 * certificate checks, then decodes the payload and compares nonce, package, timing and digests
 * with the stored values. Results and errors go to SafetyNetCallback, and every listener path sets
 * mResult back to null.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class SafetyNetExecutor {
    private final SecureRandom secureRandom = new SecureRandom();
    private Activity context;
    private SafetyNetCallback callback;
    /**
     * Nonce sent with the current request; replies are checked against its Base64 NO_WRAP form.
     */
    private byte[] requestNonce;
    /**
     * Send time in milliseconds; a response timestamp more than 120,000 ms after it is rejected.
     */
    private long requestTimestamp;
    private String packageName;
    /**
     * Base64 SHA-256 of each signing certificate, in PackageManager order, matched in that same
     * order against the response.
     */
    private List<String> apkCertificateDigests;
    private String apkDigest;
    /**
     * JWS from the latest success response, kept only while the checks run.
     */
    private String mResult;

    // Builds the nonce from 32 random bytes
    private byte[] generateOneTimeRequestNonce() {
        byte[] requestNonce = new byte[32];
        secureRandom.nextBytes(requestNonce);
        // The nonce sent is not the random bytes themselves. It is the bytes, in the platform
        // default charset, of the string that Utils.bytesToString makes from them.
        return Utils.bytesToString(requestNonce).getBytes();
    }

    /**
     * Hashes each signing certificate's encoded bytes with SHA-256 and Base64-encodes the result
     * without line breaks. One certificate gives one 44-character entry, since 32 bytes encode to
     * 44 Base64 characters. An unknown package name yields an empty list, and a missing algorithm
     * skips that certificate.
     */
    private static List<String> calcApkCertificateDigests(final Context context, final String packageName) {
        List<String> certs = new ArrayList<String>();
        try {
            final PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo =
                    packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            for (final Signature signature : signatures) {
                try {
                    final MessageDigest md = MessageDigest.getInstance("SHA-256");
                    md.update(signature.toByteArray());
                    final byte[] digest = md.digest();
                    certs.add(Base64.encodeToString(digest, Base64.NO_WRAP));
                } catch (NoSuchAlgorithmException e) {
                    e.getCause();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return certs;
    }

    private static String calcApkDigest(final Context context) {
        // Hashes the installed APK file found at getPackageCodePath, then Base64-encodes the
        // 32-byte digest without line breaks for comparison with the response.
        byte[] bytes = getApkFileDigest(context);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] getApkFileDigest(Context context) {
        // Stays null if opening or hashing the file throws anything, since every Throwable is
        // caught below.
        byte[] bytes = null;
        try {
            final String apkFilePath = context.getPackageCodePath();

            InputStream is = new FileInputStream(apkFilePath);

            bytes = getDigest(is, "SHA-256");
        } catch (Throwable e) {
            e.getCause();
        }
        return bytes;
    }

    private static final int BUFFER_SIZE = 2048;

    /**
     * Reads the stream to its end through a DigestInputStream, 2,048 bytes at a time, so every
     * byte updates md and the loop needs no body. The finally block closes the given stream even
     * when reading throws.
     */
    private static byte[] getDigest(InputStream stream, String hashAlgorithm) throws IOException,
            NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            DigestInputStream dis = new DigestInputStream(stream, md);
            while (dis.read(buffer) != -1) ;
            dis.close();
            return md.digest();
        } finally {
            stream.close();
        }
    }

    @Nullable
    private SafetyNetResponse parseJsonWebSignature(String jwsResult) {
        if (jwsResult == null) {
            return null;
        }
        // A compact JWS is header.payload.signature, so only a three-part split is decoded. The
        // middle part is URL-safe Base64 JSON handed to SafetyNetResponse.parse. Example: "h.p.s"
        // decodes "p", while "h.p" returns null.
        final String[] jwtParts = jwsResult.split("\\.");
        if (jwtParts.length == 3) {
            String payload = jwtParts[1];
            return SafetyNetResponse.parse(new String(Base64.decode(payload, Base64.URL_SAFE)));
        }
        return null;
    }

    private void sendSafetyNetRequest() {
        // A new nonce and timestamp on each request, so a reply is matched against the request
        // just sent.
        requestNonce = generateOneTimeRequestNonce();
        requestTimestamp = System.currentTimeMillis();

        SafetyNet.getClient(context).attest(requestNonce, com.dralavan.rdservice.utilities.Utils.API_KEY)
                .addOnSuccessListener(context, new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse response) {
                        // Indicates communication with the service was successful.

                        mResult = response.getJwsResult();
                        // A null or empty JWS ends the check before any parsing.
                        if (mResult == null || mResult.isEmpty()) {
                            callback.onSafetyNetError("ERROR! Data not available");
                            mResult = null;
                            return;
                        }
                        SafetyNetResponseVerify verify = new SafetyNetResponseVerify();
                        // process returns a code and a message, plus the parsed
                        // AttestationStatement at index 2 on success.
                        List<Object> resultInfo = verify.process(mResult);
                        if (resultInfo == null) {
                            callback.onSafetyNetError("Your Smart phone does not meet minimum security requirement of UIDAI. Please try some other handset.");
                            mResult = null;
                            return;
                        }
                        // Any code other than "00" means the parsing, signature or hostname check
                        // failed, and index 1 holds the reason.
                        if (!resultInfo.get(0).toString().equalsIgnoreCase("00")) {
                            // Verification failed; report its message
                            callback.onSafetyNetError(resultInfo.get(1).toString());
                            mResult = null;
                            return;
                        }
                        // Code when Attestation Metadata verify is success.
                        try {
                            // Decodes the payload again into SafetyNetResponse for the
                            // app-specific checks.
                            SafetyNetResponse safetyNetResponse = parseJsonWebSignature(mResult);
                            // The nonce is compared again after validation; NO_WRAP keeps the
                            // encoding free of line breaks.
                            if (!validateSafetyNetResponsePayload(safetyNetResponse) ||
                                    !safetyNetResponse.isCtsProfileMatch() ||
                                    !safetyNetResponse.getNonce().equals(Base64.encodeToString(requestNonce, Base64.NO_WRAP).trim())) {
                                // Reached when the payload checks fail, the CTS profile flag is
                                // false or the nonce comparison fails.
                                callback.onSafetyNetError("Your Smart phone does not meet minimum security requirement of UIDAI. Please try some other handset.");
                                mResult = null;
                            } else {
                                // Success is reported only when the payload checks pass, the CTS
                                // profile matches and the nonce agrees.
                                callback.onSafetyNetResponse(true);
                                mResult = null;
                            }
                        } catch (Exception e) {
                            // Exceptions from decoding or reading the payload end here with the
                            // general message, for example an IllegalArgumentException from
                            // Base64.decode on a malformed part.
                            callback.onSafetyNetError("Your Smart phone does not meet minimum security requirement of UIDAI. Please try some other handset.");
                            mResult = null;
                        }
                    }
                })
                .addOnFailureListener(context, new OnFailureListener() {
                    // INTERNAL_ERROR, ERROR and all unlisted codes share the same generic message.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // An error occurred while communicating with the service.
                        if (e instanceof ApiException) {
                            // An error with the Google Play Services API contains some
                            // additional details.
                            ApiException apiException = (ApiException) e;
                            String errorMessage = "";
                            // Only ApiException carries a status code. NETWORK_ERROR,
                            // API_NOT_CONNECTED and TIMEOUT get their own messages.
                            switch (apiException.getStatusCode()) {
                                case CommonStatusCodes.NETWORK_ERROR:
                                    errorMessage = "Network Error. Please check your connectivity";
                                    break;

                                case CommonStatusCodes.INTERNAL_ERROR:
                                    errorMessage = "Internal Error Occur. Please check your connectivity";
                                    break;

                                case CommonStatusCodes.API_NOT_CONNECTED:
                                    errorMessage = "Server not connected.";
                                    break;

                                case CommonStatusCodes.TIMEOUT:
                                    errorMessage = "Connection Timeout. Please check your connectivity";
                                    break;

                                case CommonStatusCodes.ERROR:
                                    errorMessage = "Internal Error Occur. Please check your connectivity";
                                    break;

                                default:
                                    errorMessage = "Internal Error Occur. Please check your connectivity";
                                    break;
                            }

                            callback.onSafetyNetError(errorMessage);
                            mResult = null;
                        } else {
                            // A different, unknown type of error occurred.
                            Log.d("SafetyNet: ", "Error: " + e.getMessage());
                            // Other exception types are logged with their message and reported as
                            // an unknown error.
                            callback.onSafetyNetError("Unknown Error");
                            mResult = null;
                        }
                    }
                });
    }

    /**
     * Runs its checks in order: null payload, nonce, package name ignoring case, timing,
     * certificate digests, then APK digest. The first failure reports its own message and returns
     * false; true means every check passed. Example: a request sent at 1,000,000 ms and a response
     * stamped 1,125,000 ms give 125,000 ms, which is above 120,000 and fails.
     */
    private boolean validateSafetyNetResponsePayload(final SafetyNetResponse safetyNetResponsePayload) {
        boolean result = false;
        if (safetyNetResponsePayload == null) {
            callback.onSafetyNetError("SafetyNetResponse is null.");
        } else if (!(Base64.encodeToString(requestNonce, Base64.NO_WRAP).trim()).equals(safetyNetResponsePayload.getNonce())) {
            callback.onSafetyNetError("invalid nonce");
        } else if (!packageName.equalsIgnoreCase(safetyNetResponsePayload.getApkPackageName())) {
            callback.onSafetyNetError("invalid packageName");
        } else {
            final long durationMsec = (safetyNetResponsePayload.getTimestampMs() - requestTimestamp);
            if (durationMsec > 120000) {
                callback.onSafetyNetError("Duration calculated from the timestamp of response \"" +
                        (durationMsec) + " \" exceeds maximum permitted duration");
            } else if (!Arrays.equals(apkCertificateDigests.toArray(), safetyNetResponsePayload.getApkCertificateDigestSha256())) {
                callback.onSafetyNetError("invalid apkCertificateDigest");
            } else if (!apkDigest.equals(safetyNetResponsePayload.getApkDigestSha256())) {
                callback.onSafetyNetError("invalid ApkDigest");
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Needs an Activity because the listeners are bound to it. The package lookup and the
     * whole-APK hash run on the calling thread before the request is sent. The fields set here are
     * read later by the listeners.
     */
    void startAttestation(@NonNull final Activity context, SafetyNetCallback callback) {
        this.context = context;
        this.packageName = context.getPackageName();
        this.callback = callback;
        this.apkCertificateDigests = calcApkCertificateDigests(context, packageName);
        this.apkDigest = calcApkDigest(context);
        sendSafetyNetRequest();
    }
}
