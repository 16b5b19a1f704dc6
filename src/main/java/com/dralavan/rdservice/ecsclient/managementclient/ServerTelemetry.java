/*
 * Reports a device-connected event to a telemetry server and acts on the signed commands the
 * server sends back. reportDeviceConnected stores the caller's callbacks and the send time in
 * fields, builds the JSON body and hands it to postToServerTelemetry, which posts it
 * asynchronously. On a successful reply, responseCommandHandling parses it, checks the first host
 * and device command against the embedded RSA public key and the stored send time, and then
 * invokes the callbacks. The HTTP callback reads those fields, so reportDeviceConnected must run
 * before any response is handled.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.dralavan.rdservice.ecsclient.httpservice.AuthorizeHeaderComputers;
import com.dralavan.rdservice.ecsclient.json.TelemetryResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServerTelemetry {
    private final MediaType JSON;
    private final String[] HEADER_ACCEPT = {"Accept", "application/json"};
    private final String[] HEADER_CONTENT_TYPE = {"Content-Type", "application/json"};
    /**
     * Built once per instance and reused for every post; connections time out after 30 seconds,
     * and OkHttp may retry a failed connection before onFailure is reached.
     */
    private OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
    /**
     * Send time in epoch milliseconds of the latest report; it is null until reportDeviceConnected
     * runs, and getTimeDifference unboxes it, so it must be set first.
     */
    private Long postTimestamp = null;
    /**
     * Replaced on each reportDeviceConnected call and read by the asynchronous response handling,
     * so a reply is reported to whichever callbacks were set last.
     */
    private ServerCallbacks serverCallbacks;

    ServerTelemetry() {
        this.JSON = MediaType.parse("application/json");
    }

    /**
     * Rebuilds the key from the embedded Base64 string on every call, once per signature check.
     */
    private RSAPublicKey getTenantPublicKey() {
        KeySpec keySpec;
        try {
            // The decoded bytes are an X.509 SubjectPublicKeyInfo for RSA; on a parse failure this
            // returns null, and initVerify then throws.
            keySpec = new X509EncodedKeySpec(Base64.decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsgtpjqLqpPVcoaaZ68e9+9mo0V0oPRghY1SSOCUx6+lWYEtvMq4bnJ53BsvTcQEmPfj67Rhssm7EpVQSBLO7v8XquDsAcEknr4iseNaeIkZFUCgmpR7iiZD4EA4vLmdqvBvAF7g3Mzd/9trqDiT+s+zJ5NSp/kHXIbig8pHIezmHppyQTshJia16N8kZnWHujfTiQAzC3PcFVMDNE8DYKrBRWdvpot/F2EUM+cw8JXld8qBJgRnl8GCQx2XUN9xBhOQcUqlLh55VXxbC0lzQOJj+6TeblD/JaAgCECsg2F/GsTPUdJ0vHrBZGnMUIwGgnrhf5oaSi+PIwef/58dAIQIDAQAB", Base64.NO_WRAP));
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gives the gap in milliseconds between a command timestamp and postTimestamp, with a negative
     * gap flipped, so a command stamped before or after the send counts alike. Example: sent at
     * 1,000,000 and stamped 400,000 gives 600,000, which passes the 600000 limit; a stamp of
     * 399,999 gives 600,001 and fails.
     */
    private long getTimeDifference(Long timestamp) {
        long timestampDifference = timestamp - this.postTimestamp;
        if (timestampDifference < 0) {
            return timestampDifference * (-1);
        }
        return timestampDifference;
    }

    /**
     * Sends the body asynchronously, so the callbacks run on an OkHttp thread and not on the
     * caller's. Only when useTenantKey is true does it add the AuthorizationInformation and
     * Service-Date headers, computed over this same body and URL.
     */
    private void postToServerTelemetry(String url, String json, final Context context, boolean useTenantKey, final String serialNumber) {
        RequestBody body = RequestBody.create(this.JSON, json);
        Request.Builder builder = new Request.Builder();
        builder.url(url).post(body).addHeader(this.HEADER_ACCEPT[0], this.HEADER_ACCEPT[1]).addHeader(this.HEADER_CONTENT_TYPE[0], this.HEADER_CONTENT_TYPE[1]);
        if (useTenantKey) {
            // Index 0 of the returned array becomes AuthorizationInformation and index 1 becomes
            // Service-Date; the HTTP method name is part of the input as well.
            String[] headers = new AuthorizeHeaderComputers().getAuthorizationInformationHeader(json, url, com.dralavan.rdservice.utilities.Utils.tenantLK, com.dralavan.rdservice.utilities.Utils.tenantLKHash, "POST");
            builder.addHeader("AuthorizationInformation", headers[0]).addHeader("Service-Date", headers[1]);
        }
        Request request = builder.build();
        this.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Reached on network errors such as no connectivity or a timeout; the command
                // handling is never run for these.
                ServerTelemetry.this.serverCallbacks.onTelemetryFailResponse("Server could not be reached. Please check your internet connectivity");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only 2xx replies are parsed for commands; any other status is reported as a
                // generic failure.
                if (response.isSuccessful()) {
                    ServerTelemetry.this.responseCommandHandling(response, context, serialNumber);
                } else {
                    ServerTelemetry.this.serverCallbacks.onTelemetryFailResponse("Error in getting response from server");
                }
                // Closing after handling releases the body and connection; Gson has already
                // consumed the body stream by this point.
                response.close();
            }
        });
    }

    /**
     * Three flags record which command ran: upgrade skips the device-command pass entirely, while
     * key and reRegister suppress the final All OK.
     */
    private void responseCommandHandling(Response response, Context context, String serialNumber) {
        boolean key = false;
        boolean reRegister = false;
        boolean upgrade = false;
        try {
            Gson gson = new Gson();
            // Parses straight from the body's character stream, so the body is read only once,
            // here.
            TelemetryResponse telemetryResponse = gson.fromJson(response.body().charStream(), TelemetryResponse.class);
            // Both command lists must be present, even if empty; a missing one fails the whole
            // response.
            if (telemetryResponse.getDeviceCommands() == null || telemetryResponse.getHostCommands() == null) {
                this.serverCallbacks.onTelemetryFailResponse("Error in Response");
            } else {
                // Only the first host command is examined; any further entries are ignored.
                if (telemetryResponse.getHostCommands().size() > 0 && telemetryResponse.getHostCommands().get(0) != null) {
                    String signature = telemetryResponse.getHostCommands().get(0).getSignature();
                    // The signed text is the plain concatenation of commandId, command,
                    // commandData, priority and timestamp with no separators, and must match the
                    // server's order exactly; a malformed Base64 signature or a verification
                    // exception falls through to the catch below.
                    boolean verificationStatus = verifyTenantSignature(telemetryResponse.getHostCommands().get(0).getCommandId() + telemetryResponse.getHostCommands().get(0).getCommand() + telemetryResponse.getHostCommands().get(0).getCommandData() + telemetryResponse.getHostCommands().get(0).getPriority() + telemetryResponse.getHostCommands().get(0).getTimestamp(), Base64.decode(signature, Base64.NO_WRAP));
                    // Commands are only trusted within ten minutes of the request time
                    if (getTimeDifference(telemetryResponse.getHostCommands().get(0).getTimestamp()) >= 0 && getTimeDifference(telemetryResponse.getHostCommands().get(0).getTimestamp()) <= 600000) {
                        // An unverified or different host command is skipped without a callback,
                        // and processing continues with the device commands.
                        if (verificationStatus && telemetryResponse.getHostCommands().get(0).getCommand().equalsIgnoreCase("_RDM_RDServiceUpgrade")) {
                            // The regex matches a single backslash, so every backslash is removed
                            // and escaped quotes become plain JSON; a missing downloadUrl throws
                            // JSONException, which is reported as Error in Response.
                            String upgradeData = telemetryResponse.getHostCommands().get(0).getCommandData().replaceAll("\\\\", "");
                            JSONObject upgradeObject = new JSONObject(upgradeData);
                            String downloadUrl = upgradeObject.getString("downloadUrl");
                            this.serverCallbacks.onTelemetryResponseHost("_RDM_RDServiceUpgrade", downloadUrl);
                            upgrade = true;
                        }
                    } else {
                        this.serverCallbacks.onTelemetryFailResponse("Please set \"Date and Time\" to automatic");
                    }
                }
                // Once an upgrade has been dispatched, nothing else is reported for this response.
                if (!upgrade) {
                    if (telemetryResponse.getDeviceCommands().size() > 0 && telemetryResponse.getDeviceCommands().get(0) != null) {
                        String signature2 = telemetryResponse.getDeviceCommands().get(0).getSignature();
                        // Device commands put modelId and deviceCode in front of the same field
                        // order used for host commands.
                        boolean verificationStatus2 = verifyTenantSignature(telemetryResponse.getDeviceCommands().get(0).getModelId() + telemetryResponse.getDeviceCommands().get(0).getDeviceCode() + telemetryResponse.getDeviceCommands().get(0).getCommandId() + telemetryResponse.getDeviceCommands().get(0).getCommand() + telemetryResponse.getDeviceCommands().get(0).getCommandData() + telemetryResponse.getDeviceCommands().get(0).getPriority() + telemetryResponse.getDeviceCommands().get(0).getTimestamp(), Base64.decode(signature2, Base64.NO_WRAP));
                        if (getTimeDifference(telemetryResponse.getDeviceCommands().get(0).getTimestamp()) >= 0 && getTimeDifference(telemetryResponse.getDeviceCommands().get(0).getTimestamp()) <= 600000) {
                            // Only _RDM_RotateKey and _RDM_Reregister are acted on; any other
                            // verified command leaves both flags false.
                            if (verificationStatus2) {
                                if (telemetryResponse.getDeviceCommands().get(0).getCommand().equalsIgnoreCase("_RDM_RotateKey")) {
                                    this.serverCallbacks.onTelemetryResponseDevice("_RDM_RotateKey");
                                    key = true;
                                }
                                if (telemetryResponse.getDeviceCommands().get(0).getCommand().equalsIgnoreCase("_RDM_Reregister")) {
                                    this.serverCallbacks.onTelemetryResponseDevice("_RDM_Reregister");
                                    reRegister = true;
                                }
                            }
                        } else {
                            this.serverCallbacks.onTelemetryFailResponse("Please set \"Date and Time\" to automatic");
                        }
                    }
                    // All OK is sent only when the stored rotation flag for this serial number
                    // reads false, compared without case, and no device command was dispatched.
                    if (AlarmReceiver.getIsRotationRequired(context, serialNumber).equalsIgnoreCase(String.valueOf(false)) && !key && !reRegister) {
                        this.serverCallbacks.onTelemetryResponseOk("All OK");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from parsing, decoding, JSON handling or signature checking ends here
            // with a single Error in Response.
            e.printStackTrace();
            this.serverCallbacks.onTelemetryFailResponse("Error in Response");
        }
    }

    /**
     * Registers Bouncy Castle on each call; Security.addProvider leaves an already installed
     * provider in place, so repeat calls add nothing. It then checks SHA256withRSA over the UTF-8
     * bytes of the concatenated text.
     */
    private boolean verifyTenantSignature(String json, byte[] signature) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        Security.addProvider(new BouncyCastleProvider());
        RSAPublicKey tenantPublicKey = getTenantPublicKey();
        Signature sig = Signature.getInstance("SHA256withRSA", "BC");
        sig.initVerify(tenantPublicKey);
        sig.update(json.getBytes("UTF-8"));
        return sig.verify(signature);
    }

    /**
     * Stores the callbacks and send time before posting, so the response checks compare against
     * this call's timestamp.
     */
    void reportDeviceConnected(String url, String deviceCode, String modelId, boolean useTenantKey, ServerCallbacks serverCallbacks, Context context, String rdServiceVersion, String serialNumber) {
        this.serverCallbacks = serverCallbacks;
        // One timestamp serves as eventTimestamp, timestamp and postTimestamp, anchoring the
        // freshness window to the moment the event was built.
        Long timeStamp = System.currentTimeMillis();
        JSONObject deviceEvent = new JSONObject();
        try {
            this.postTimestamp = timeStamp;
            deviceEvent.put("modelId", modelId);
            deviceEvent.put("deviceCode", deviceCode);
            deviceEvent.put("eventId", Utils.newEventId());
            deviceEvent.put("eventSouce", "RDService");
            deviceEvent.put("eventType", "_RDM_DeviceConnected");
            deviceEvent.put("eventData", "");
            deviceEvent.put("eventTimestamp", timeStamp);
            deviceEvent.put("geolocation", "");
            deviceEvent.put("signature", "");
            deviceEvent.put("timestamp", timeStamp);
            // useTenantKey picks tenantPublicKeyId1 here and at the top level, and it also decides
            // whether authorization headers are added when posting.
            if (useTenantKey) {
                deviceEvent.put("tenantPublicKeyId", com.dralavan.rdservice.utilities.Utils.tenantPublicKeyId1);
            } else {
                deviceEvent.put("tenantPublicKeyId", com.dralavan.rdservice.utilities.Utils.tenantPublicKeyId);
            }
            deviceEvent.put("rdServiceVersion", rdServiceVersion);
            deviceEvent.put("complianceLevel", "L0");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JSONArray deviceEvents = new JSONArray();
        deviceEvents.put(deviceEvent);
        JSONArray inProcessServerCommandIds = new JSONArray();
        // Sent as an array holding one empty string rather than as an empty array.
        inProcessServerCommandIds.put("");
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("hostId", SecuredParam.getHostId());
            postObject.put("rdServiceVersion", rdServiceVersion);
            if (useTenantKey) {
                postObject.put("tenantPublicKeyId", com.dralavan.rdservice.utilities.Utils.tenantPublicKeyId1);
            } else {
                postObject.put("tenantPublicKeyId", com.dralavan.rdservice.utilities.Utils.tenantPublicKeyId);
            }
            postObject.put("platform", "Android");
            postObject.put("platformVersion", Build.VERSION.RELEASE);
            postObject.put("deviceEvents", deviceEvents);
            postObject.put("inProcessServerCommandIds", inProcessServerCommandIds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The authorization headers are computed over this exact serialized string, so the body
        // must not change after this point.
        postToServerTelemetry(url, postObject.toString(), context, useTenantKey, serialNumber);
    }
}
