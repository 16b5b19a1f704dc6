/*
 * Runs a two-step device key rotation against a server over OkHttp. requestKeyRotation advertises
 * the stored key pair's public modulus and exponent in a body signed with the temporary key pair,
 * and POSTs it; a verified reply yields a txnId. confirmKeyRotation then PUTs a status signed with
 * the stored key pair to a URL ending in that txnId. Each reply is checked with SHA256withRSA
 * against one of two tenant public keys from Utils. The keyRevoked flag picks that key and the
 * tenantPublicKeyId sent, and adds authorization headers. Results reach the caller asynchronously
 * through the ServerCallbacks field, which each entry call overwrites before sending.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import android.util.Base64;

import com.dralavan.rdservice.ecsclient.cryptoservice.CryptoService;
import com.dralavan.rdservice.ecsclient.httpservice.AuthorizeHeaderComputers;
import com.dralavan.rdservice.utilities.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

class ServerKeyRotation {

    /**
     * Assigned by requestKeyRotation or confirmKeyRotation before the request goes out, and read
     * later inside the OkHttp callbacks, which run on OkHttp's dispatcher thread rather than the
     * caller's.
     */
    private ServerCallbacks serverCallbacks;
    /**
     * Replaced with a new instance on every revoked-key request; nothing else reads it.
     */
    private AuthorizeHeaderComputers headerComputers;
    
    /**
     * One client serves both the POST and the PUT of this instance: 30-second connect timeout, and
     * OkHttp retries the connection itself before onFailure is reached.
     */
    private OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
    private final MediaType JSON = MediaType.parse("application/json");
    private final String[] HEADER_ACCEPT = {"Accept","application/json"};
    private final String[] HEADER_CONTENT_TYPE = {"Content-Type","application/json"};

    /**
     * BigInteger.toByteArray gives big-endian two's-complement bytes, so a modulus with its top
     * bit set gains a leading zero byte (a 2048-bit modulus encodes as 257 bytes). NO_WRAP keeps
     * the Base64 on one line for embedding in JSON.
     */
    private String getBase64Encoded(BigInteger uidaiBigInteger){
        return Base64.encodeToString(uidaiBigInteger.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * true selects Utils.tenantPublicKey1 and false Utils.tenantPublicKey; the string is read as
     * plain Base64 of an X.509 SubjectPublicKeyInfo. On a key-spec or algorithm error the
     * exception is only printed and null is returned.
     */
    private RSAPublicKey getTenantPublicKey(boolean firstTenantKey){
        RSAPublicKey publicKey = null;
        if(firstTenantKey){
            String publicKeyPem = Utils.tenantPublicKey1;
            try {
                KeyFactory fac = KeyFactory.getInstance("RSA");
                EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKeyPem, Base64.NO_WRAP));
                publicKey = (RSAPublicKey) fac.generatePublic(keySpec);
            } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } else{
            String publicKeyPem = Utils.tenantPublicKey;
            try {
                KeyFactory fac = KeyFactory.getInstance("RSA");
                EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKeyPem, Base64.NO_WRAP));
                publicKey = (RSAPublicKey) fac.generatePublic(keySpec);
            } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return publicKey;
    }

    /**
     * The body string passed in is both sent and fed into the authorization header, so it must not
     * be rebuilt between the two uses. On a verified reply the signed device cert and UIDAI cert
     * are saved and the txnId is handed to onKeyRotationResponse.
     */
    private void postToServerRotation(String url,String json,boolean isRevoked){
        RequestBody body = RequestBody.create(JSON, json);
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(url)
                .post(body)
                .addHeader(HEADER_ACCEPT[0],HEADER_ACCEPT[1])
                .addHeader(HEADER_CONTENT_TYPE[0],HEADER_CONTENT_TYPE[1]);

        // Revoked-key requests carry AuthorizationInformation and Service-Date headers, computed
        // over this exact body, URL and method "POST" with the tenant LK and its hash.
        if(isRevoked){
            headerComputers = new AuthorizeHeaderComputers();
            String[] headers = headerComputers.getAuthorizationInformationHeader(json,url, Utils.tenantLK,Utils.tenantLKHash,"POST");
            requestBuilder.addHeader("AuthorizationInformation",headers[0])
                    .addHeader("Service-Date",headers[1]);
        }

        Request request = requestBuilder.build();

        // enqueue returns at once; every outcome is reported later through serverCallbacks.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers transport failures such as DNS, connect or timeout; the IOException
                // detail is not passed on.
                serverCallbacks.onKeyRotationFailResponse("Server could not be reached. Please check your internet connectivity");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx reply is expected to carry JSON with errorMessage; if the body is not
                // JSON or lacks that key, the JSONException message is reported instead.
                if(!response.isSuccessful()){
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        String errorMessage = jsonObject.getString("errorMessage");

                        serverCallbacks.onKeyRotationFailResponse(errorMessage);
                    } catch (Exception e) {
                        e.getCause();
                        serverCallbacks.onKeyRotationFailResponse(e.getMessage());
                    }
                }else{
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // Every listed field must be present: getString throws JSONException on a
                        // missing key, which lands in the catch below and becomes
                        // onKeyRotationFailResponse with that message.
                        JSONObject data = jsonObject.getJSONObject("deviceKeyData");
                        String txnId = data.getString("txnId");
                        String status = data.getString("status");
                        String uidaiKeyModulas = data.getString("uidaiKeyModulas");
                        String uidaiKeyPublicExponent = data.getString("uidaiKeyPublicExponent");
                        String uidaiCI = data.getString("uidaiCI");
                        String signedDeviceCert = data.getString("signedDeviceCert");
                        String signature = data.getString("signature");
                        String uidaiCert = data.getString("uidaiCert");

                        // The field order of the concatenation must match what the server signed.
                        // Any reordering makes every verification fail.
                        String payload = txnId+status+uidaiKeyModulas+uidaiKeyPublicExponent+uidaiCI+signedDeviceCert;
                        //verify signature
                        byte[] signatureBytes = Base64.decode(signature, Base64.NO_WRAP);
                        // The same isRevoked flag that chose the tenantPublicKeyId in the request
                        // body picks the verifying key here.
                        if(verifyTenantSignature(payload,isRevoked,signatureBytes)){
                            // The signed device cert and the UIDAI cert are stored only once the
                            // signature is verified.
                            SecuredParam.setSignedDeviceCertificate(signedDeviceCert);
                            SecuredParam.setUidaiCert(uidaiCert);
                            // The caller needs this txnId for confirmKeyRotation, which appends it
                            // to the update URL.
                            serverCallbacks.onKeyRotationResponse(txnId);
                        } else {
                            // Thrown into the catch below, so the caller receives "Signature
                            // validation failed" through onKeyRotationFailResponse.
                            throw new Exception("Signature validation failed");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        serverCallbacks.onKeyRotationFailResponse(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * The request URL is the base plus "/" plus txnId; for example ".../rotation" and "T1" give
     * ".../rotation/T1". The same joined string goes into the authorization header so the URL the
     * headers were computed over matches the one requested.
     */
    private void putToServerRotation(String rotationInitiationUrl, String txnId,String json,boolean isRevoked){
        RequestBody body = RequestBody.create(JSON, json);
        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(rotationInitiationUrl + "/"+ txnId )
                .put(body)
                .addHeader(HEADER_ACCEPT[0],HEADER_ACCEPT[1])
                .addHeader(HEADER_CONTENT_TYPE[0],HEADER_CONTENT_TYPE[1]);

        if(isRevoked){
            headerComputers = new AuthorizeHeaderComputers();
            String[] headers = headerComputers.getAuthorizationInformationHeader(json,rotationInitiationUrl + "/"+ txnId, Utils.tenantLK,Utils.tenantLKHash,"PUT");
            requestBuilder.addHeader("AuthorizationInformation",headers[0])
                    .addHeader("Service-Date",headers[1]);
        }

        Request request = requestBuilder.build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                serverCallbacks.onKeyRotationUpdateFailResponse("Server could not be reached. Please check your internet connectivity");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(!response.isSuccessful()){
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        String errorMessage = jsonObject.getString("errorMessage");

                        serverCallbacks.onKeyRotationUpdateFailResponse(errorMessage);
                    } catch (Exception e) {
                        e.getCause();
                        serverCallbacks.onKeyRotationUpdateFailResponse(e.getMessage());
                    }
                }else{
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());


                        JSONObject data = jsonObject.getJSONObject("deviceKeyData");
                        String modelIdNew = data.getString("modelId");
                        String deviceCodeNew = data.getString("deviceCode");
                        String timestampNew = data.getString("timestamp");
                        String statusNew = data.getString("status");
                        String signatureNew = data.getString("signature");
                        String txnIdNew = data.getString("txnId");

                        // A status other than "success" (case-insensitive) is rejected before any
                        // signature check.
                        if(statusNew.equalsIgnoreCase("success")){
                            //verify signature
                            String payload = modelIdNew + SecuredParam.getDeviceCode() + timestampNew + statusNew + txnIdNew;
                            byte[] signatureBytes = Base64.decode(signatureNew,Base64.NO_WRAP);
                            if(verifyTenantSignature(payload,isRevoked,signatureBytes)){
                                // The device code echoed by the server must also match the stored
                                // one; this and the other two rejections report the same message,
                                // so callers cannot tell them apart.
                                if(deviceCodeNew.equalsIgnoreCase(SecuredParam.getDeviceCode())){
                                    serverCallbacks.onKeyRotationUpdateResponse("All ok. Status: " + statusNew);
                                } else {
                                    serverCallbacks.onKeyRotationUpdateFailResponse("Device rotation update failed");
                                }
                            } else {
                                serverCallbacks.onKeyRotationUpdateFailResponse("Device rotation update failed");
                            }
                        } else {
                            serverCallbacks.onKeyRotationUpdateFailResponse("Device rotation update failed");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        serverCallbacks.onKeyRotationUpdateFailResponse(e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * addProvider does nothing and returns -1 when a provider named "BC" is already installed, so
     * repeated calls do not stack providers. The payload is hashed as UTF-8. A mismatch returns
     * false, while key or provider problems throw to the caller's catch.
     */
    private boolean verifyTenantSignature(String payload,boolean keyRevoked, byte[] signatureBytes) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException {
        Security.addProvider(new BouncyCastleProvider());
        
        RSAPublicKey rsaPublicKey = getTenantPublicKey(keyRevoked);
        Signature rsaForVerify = Signature.getInstance("SHA256withRSA","BC");
        rsaForVerify.initVerify(rsaPublicKey);
        byte[] payloadBytes = payload.getBytes("UTF-8");
        
        rsaForVerify.update(payloadBytes);
        return rsaForVerify.verify(signatureBytes);
    }


    /**
     * Signs with the temporary key pair, the one whose public parts ServerRegistration sends at
     * registration, while advertising the stored key pair as the new device key. On success,
     * onKeyRotationResponse supplies the txnId needed by confirmKeyRotation.
     */
    void requestKeyRotation(String rotationIntiateUrl, ServerCallbacks callbacks,String modelId,boolean keyRevoked,CryptoService cryptoService){
        this.serverCallbacks = callbacks;


        // One millisecond value serves as both the signed timestamp and the timestamp field in the
        // body.
        Long timestamp = System.currentTimeMillis();
        KeyPair keyPair = SecuredParam.getStoredKeyPair();
        RSAPublicKey pubKey = (RSAPublicKey) keyPair.getPublic();
        String uidaiKeyModulas = getBase64Encoded(pubKey != null ? pubKey.getModulus() : null);
    	String uidaiKeyPublicExponent = getBase64Encoded(pubKey != null ? pubKey.getPublicExponent() : null);
        //Generate the signature
        Map<String,String> dataToBeSigned = new HashMap<>();
        dataToBeSigned.put("modelId",modelId);
        dataToBeSigned.put("deviceCode", SecuredParam.getDeviceCode());
        dataToBeSigned.put("timestamp",timestamp.toString());
        dataToBeSigned.put("newDeviceKeyModulas",uidaiKeyModulas);
        dataToBeSigned.put("newDeviceKeyPublicExponent",uidaiKeyPublicExponent);
        // For example modelId "M1", deviceCode "D9" and timestamp 1700 give a payload starting
        // "M1D91700", followed directly by the Base64 modulus and exponent.
        String payload = dataToBeSigned.get("modelId")+dataToBeSigned.get("deviceCode")+dataToBeSigned.get("timestamp")+dataToBeSigned.get("newDeviceKeyModulas")+dataToBeSigned.get("newDeviceKeyPublicExponent");
        byte[] signatureBytes = cryptoService.signDataWithPrivateKey(payload, SecuredParam.getTempKeyPair());
        String signature = Base64.encodeToString(signatureBytes,Base64.NO_WRAP);
        // Added only after the payload is built, so the signature is not part of what it signs.
        dataToBeSigned.put("signature",signature);

        Map<String,Object> dataToBeSent = new HashMap<>();
        dataToBeSent.put("deviceKeyData",dataToBeSigned);
        dataToBeSent.put("keyGenType","clientSide");
        // tenantPublicKeyId1 pairs with tenantPublicKey1, the key getTenantPublicKey uses to
        // verify the reply when the same flag is true.
        if(keyRevoked) {
            dataToBeSent.put("tenantPublicKeyId", Utils.tenantPublicKeyId1);
        } else{
            dataToBeSent.put("tenantPublicKeyId", Utils.tenantPublicKeyId);
        }
        dataToBeSent.put("complianceLevel", "L0");
        dataToBeSent.put("hostId", SecuredParam.getHostId());

        //call initiate rotation
        String json = new JSONObject(dataToBeSent).toString();
        postToServerRotation(rotationIntiateUrl,json,keyRevoked);

    }

    /**
     * txnId must be the value returned through onKeyRotationResponse. This step is signed with the
     * stored key pair, the one advertised as new in requestKeyRotation.
     */
    void confirmKeyRotation(String rotationUpdateUrl, String txnId, String modelId,boolean keyRevoked,ServerCallbacks callbacks, CryptoService cryptoService) {
        this.serverCallbacks = callbacks;

        Long timestamp = System.currentTimeMillis();
        Map<String,String> dataToBeSigned = new HashMap<>();
        dataToBeSigned.put("modelId",modelId);
        dataToBeSigned.put("deviceCode", SecuredParam.getDeviceCode());
        dataToBeSigned.put("timestamp",timestamp.toString());
        dataToBeSigned.put("txnId", txnId);
        dataToBeSigned.put("status", "success");
        dataToBeSigned.put("errorMessage", "");

        // Order is modelId, deviceCode, timestamp, txnId, status, errorMessage, joined without
        // separators; the fixed "success" status is part of what is signed.
        String payload = dataToBeSigned.get("modelId")+dataToBeSigned.get("deviceCode")+dataToBeSigned.get("timestamp")+dataToBeSigned.get("txnId")+dataToBeSigned.get("status")+dataToBeSigned.get("errorMessage");
        byte[] signatureBytes = cryptoService.signDataWithPrivateKey(payload, SecuredParam.getStoredKeyPair());
        String signature = Base64.encodeToString(signatureBytes,Base64.NO_WRAP);
        dataToBeSigned.put("signature",signature);

        Map<String,Object> dataToBeSent = new HashMap<>();
        dataToBeSent.put("deviceKeyData",dataToBeSigned);
        dataToBeSent.put("keyGenType","clientSide");
        if(keyRevoked) {
            dataToBeSent.put("tenantPublicKeyId", Utils.tenantPublicKeyId1);
        } else{
            dataToBeSent.put("tenantPublicKeyId", Utils.tenantPublicKeyId);
        }
        dataToBeSent.put("complianceLevel", "L0");
        dataToBeSent.put("hostId", SecuredParam.getHostId());

        //call update rotation
        String json = new JSONObject(dataToBeSent).toString();
        // The txnId is passed separately because putToServerRotation appends it to the URL.
        putToServerRotation(rotationUpdateUrl,txnId,json,keyRevoked);
    }
}
