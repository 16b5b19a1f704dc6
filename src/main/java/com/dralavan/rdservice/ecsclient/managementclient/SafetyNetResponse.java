/*
 * Turns the JSON payload of an attestation JWS into a read-only value. parse reads each field with
 * org.json opt getters, so absent fields become defaults: "" for strings, 0 for the timestamp,
 * false for the CTS flag and an empty array for the digests. Only text that fails to parse as a
 * JSON object, or a digest element that cannot be read, makes parse return null.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The attestation result read from the JWS payload.
 */
class SafetyNetResponse {

    private String nonce;
    private long timestampMs;
    private String apkPackageName;
    private String[] apkCertificateDigestSha256;
    private String apkDigestSha256;
    private boolean ctsProfileMatch;

    /**
     * Null when the text is not a JSON object.
     */
    static SafetyNetResponse parse(String json) {
        try {
            JSONObject root = new JSONObject(json);
            SafetyNetResponse response = new SafetyNetResponse();
            // optString yields "" rather than null for a missing key, so the string getters return
            // "" for absent fields.
            response.nonce = root.optString("nonce");
            response.timestampMs = root.optLong("timestampMs");
            response.apkPackageName = root.optString("apkPackageName");
            response.apkDigestSha256 = root.optString("apkDigestSha256");
            response.ctsProfileMatch = root.optBoolean("ctsProfileMatch");
            JSONArray digests = root.optJSONArray("apkCertificateDigestSha256");
            // A missing or non-array digest field gives a zero-length array. For example,
            // {"nonce":"n"} leaves apkCertificateDigestSha256 at length 0, and the loop below
            // never touches digests.
            response.apkCertificateDigestSha256 = new String[digests == null ? 0 : digests.length()];
            for (int i = 0; i < response.apkCertificateDigestSha256.length; i++) {
                // digests is non-null whenever this runs, since the array length is non-zero only
                // when digests exists.
                response.apkCertificateDigestSha256[i] = digests.getString(i);
            }
            return response;
        } catch (JSONException e) {
            return null;
        }
    }

    String getNonce() {
        return nonce;
    }

    long getTimestampMs() {
        return timestampMs;
    }

    String getApkPackageName() {
        return apkPackageName;
    }

    String[] getApkCertificateDigestSha256() {
        // Returns the held array itself, not a copy.
        return apkCertificateDigestSha256;
    }

    String getApkDigestSha256() {
        return apkDigestSha256;
    }

    boolean isCtsProfileMatch() {
        return ctsProfileMatch;
    }
}
