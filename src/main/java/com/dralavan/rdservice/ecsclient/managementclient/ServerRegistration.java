/*
 * Registers a device with a server using a hybrid scheme. A JSON record holding serial number,
 * idHash, model, one-time token, the temporary key pair's public modulus and exponent, timestamp
 * and hostId is encrypted with a fresh 256-bit AES-GCM session key. The session key is wrapped
 * with RSA PKCS#1 under a tenant public key chosen by keyRevoked. The GCM IV and AAD are cut from
 * a second-resolution date string made from the same millisecond timestamp. That date string and
 * the session key travel through postToServerRegistration into the response handler, which
 * decrypts registerDeviceData with them and stores the returned deviceCode in SecuredParam.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import android.util.Base64;

import com.dralavan.rdservice.ecsclient.httpservice.AuthorizeHeaderComputers;
import com.dralavan.rdservice.utilities.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.json.JSONObject;

class ServerRegistration {

    /**
     * Set by registerDevice and read by the OkHttp callbacks on the dispatcher thread.
     */
    private ServerCallbacks serverCallbacks;
    
    private OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
    private final MediaType JSON = MediaType.parse("application/json");
    private final String[] HEADER_ACCEPT = {"Accept","application/json"};
    private final String[] HEADER_CONTENT_TYPE = {"Content-Type","application/json"};

    /**
     * Rebuilds the IV and AAD from the date string used for the request, so decryption succeeds
     * only if the reply was sealed with the same session key, IV and AAD.
     */
    private byte[] decrypt(byte[] message, byte[] aesKeyBytes, String currentIsoDateTime) throws UnsupportedEncodingException {
        byte[] initializationVector = generateIv(currentIsoDateTime);
        byte[] aad = generateAad(currentIsoDateTime);
        return encryptDecryptUsingSessionKey(false, aesKeyBytes, initializationVector, aad, message);
    }

    /**
     * With addTimestampToEncBlob set, the UTF-8 date string (19 bytes in this class's format) is
     * put in front of the ciphertext and tag.
     */
    private byte[] encrypt(byte[] message, byte[] aesKeyBytes,String currentIsoDateTime, boolean addTimestampToEncBlob) throws UnsupportedEncodingException {
        // optionally prepend the timestamp to the encrypted blob [timestamp+Z(encinput)]
        byte[] initializationVector = generateIv(currentIsoDateTime);
        byte[] aad = generateAad(currentIsoDateTime);
        byte[] encrypted =  encryptDecryptUsingSessionKey(true, aesKeyBytes, initializationVector, aad, message);
        if(addTimestampToEncBlob){
            byte[] timestampBytes = currentIsoDateTime.getBytes("UTF-8");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(timestampBytes,0, timestampBytes.length);
            bos.write(encrypted,0,encrypted.length);
            return bos.toByteArray();
        } else{
            return encrypted;
        }
    }

    /**
     * GCM output is the message plus a 16-byte tag when encrypting, or minus 16 bytes when
     * decrypting; getOutputSize sizes the buffer for either case.
     */
    private byte[] encryptDecryptUsingSessionKey(boolean forEncryption, byte[] aesKeyBytes, byte[] initializationVector, byte[] aad, byte[] message)  {
        //AES-GCM with a 128-bit tag, using the session key
        AEADParameters aeadParams = new AEADParameters(new KeyParameter(aesKeyBytes), 128, initializationVector, aad);
        GCMBlockCipher gcmBlockCipher = new GCMBlockCipher(new AESEngine());
        gcmBlockCipher.init(forEncryption, aeadParams);
        byte[] output = new byte[gcmBlockCipher.getOutputSize(message.length)];
        int len = gcmBlockCipher.processBytes(message, 0, message.length, output, 0);
        // doFinal writes or checks the tag; a tag mismatch on decryption surfaces as an unchecked
        // IllegalStateException, which callers catch as a generic Exception.
        try {
            gcmBlockCipher.doFinal(output, len);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return output;
    }

    /**
     * The session key arrives as Base64 and is decoded to raw bytes before wrapping. A key-spec or
     * algorithm error is only printed and yields null.
     */
    private byte[] encryptSessionKeyWithTenantPublicKey(String sessionKey, boolean tenantKeyRevoked){
        byte[] encryptedSessionKey = null;
        byte[] sessionKeyBytes = Base64.decode(sessionKey,Base64.NO_WRAP);
        String publicKeyPem;
        RSAPublicKey publicKey;
        if(tenantKeyRevoked) {
            publicKeyPem = Utils.tenantPublicKey1;
        } else {
            publicKeyPem = Utils.tenantPublicKey;
        }
        try {
            //import public key
            KeyFactory fac = KeyFactory.getInstance("RSA");
            EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKeyPem,Base64.NO_WRAP));
            publicKey = (RSAPublicKey) fac.generatePublic(keySpec);
            encryptedSessionKey = encryptWithPublicKey(sessionKeyBytes,publicKey);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encryptedSessionKey;
    }

    private byte[] encryptWithPublicKey(byte[] encryptData, RSAPublicKey publicKey)  {
        Cipher cipher;
        byte[] cipherData = null;
        try {
            // PKCS#1 v1.5 accepts at most the modulus length minus 11 bytes, for example 245 for a
            // 2048-bit key; the 32-byte session key fits well within that.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            cipherData = cipher.doFinal(encryptData);
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
            e.printStackTrace();
        }

        return cipherData;
    }

    /**
     * keysize 256 yields 32 key bytes; null is returned only when no AES KeyGenerator is
     * available.
     */
    private byte[] generateAESKey(int keysize) {
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        SecretKey key = null;
        byte[] keyBytes = null;
        if(keyGenerator != null) {
            keyGenerator.init(keysize);
            key = keyGenerator.generateKey();
            keyBytes = key.getEncoded();
        }
        return keyBytes;

    }

    /**
     * With the 19-character "yyyy-MM-dd'T'HH:mm:ss" form this is "y-MM-ddTHH:mm:ss", that is, the
     * string minus its first three characters.
     */
    private byte[] generateAad(String currentIsoDateTime) throws UnsupportedEncodingException {
        // get last 16 bytes (char) of the iso string (this is AAD)
        return getLastBits(currentIsoDateTime,16);
    }

    /**
     * With the same 19-character form this is "-ddTHH:mm:ss", which supplies the 12-byte IV GCM
     * expects.
     */
    private byte[] generateIv(String currentIsoDateTime) throws UnsupportedEncodingException {
        // get last 12 bytes (char) of the iso string (this is the IV)
        return getLastBits(currentIsoDateTime,12);
    }

    private String getBase64Encoded(BigInteger uidaiBigInteger){
        return Base64.encodeToString(uidaiBigInteger.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The zone is fixed to Asia/Calcutta and the output has no offset or milliseconds, so it is
     * always 19 ASCII characters with second resolution.
     */
    private String getCurrentISODateTime(Long timestamp) {
        TimeZone tz = TimeZone.getTimeZone("Asia/Calcutta");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(tz);
        Date date = new Date(timestamp);
        return dateFormat.format(date);

    }

    /**
     * The string must be at least len bytes long; a shorter one makes the start index negative and
     * copyOfRange throws.
     */
    private byte[] getLastBits(String currentIsoDateTime, int len) throws UnsupportedEncodingException {
        byte[] bytes = currentIsoDateTime.getBytes("UTF-8");
        return Arrays.copyOfRange(bytes, bytes.length - len, bytes.length);
    }

    private void postToServerRegistration(String registrationUrl, String encrypteddata, String timestamp,String encryptedSessionKey, String tenantPublicKeyId, String aesSessionKey, String currentIsoDateTime,boolean keyRevoked){
        // Built by string concatenation: timestamp goes in unquoted as a JSON number. The Base64
        // values contain no quotes or backslashes, so they embed directly; tenantPublicKeyId is
        // inserted as is.
        String jsonRegistrationData = "{\"registerDeviceData\" : \""+ encrypteddata +"\", \"timestamp\": "+ timestamp +", \"encSessionKey\" : \""+ encryptedSessionKey +"\", \"keyGenType\": \"clientSide\", \"tenantPublicKeyId\": \"" + tenantPublicKeyId + "\"}";

        RequestBody body = RequestBody.create(JSON, jsonRegistrationData);

        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(registrationUrl)
                .post(body)
                .addHeader(HEADER_ACCEPT[0],HEADER_ACCEPT[1])
                .addHeader(HEADER_CONTENT_TYPE[0],HEADER_CONTENT_TYPE[1]);

        // Headers are computed over this exact body string, URL and method "POST", as in the
        // key-rotation requests.
        if(keyRevoked){
            String[] headers = new AuthorizeHeaderComputers().getAuthorizationInformationHeader(jsonRegistrationData,registrationUrl, Utils.tenantLK,Utils.tenantLKHash,"POST");
            requestBuilder.addHeader("AuthorizationInformation",headers[0])
                    .addHeader("Service-Date",headers[1]);
        }

        Request request = requestBuilder.build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                serverCallbacks.onRegisterFailResponse("Server could not be reached. Please check your internet connectivity");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(!response.isSuccessful()){
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        String errorMessage = jsonObject.getString("errorMessage");
                        String errorCode = jsonObject.getString("errorCode");

                        // When errorCode is "1105" a fixed message replaces the server's. Because
                        // errorCode is read with getString, a reply lacking it reports the
                        // JSONException message instead of errorMessage.
                        if(errorCode.equalsIgnoreCase("1105")) {
                            serverCallbacks.onRegisterFailResponse("Invalid Authentication Code");
                        } else{
                            serverCallbacks.onRegisterFailResponse(errorMessage);
                        }
                    } catch (Exception e) {
                        serverCallbacks.onRegisterFailResponse(e.getMessage());
                    }
                }else{
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        String encryptedData = jsonObject.getString("registerDeviceData");
                        if(encryptedData!=null) {
                            byte[] encryptedBytes = Base64.decode(encryptedData,Base64.NO_WRAP);
                            //AES key used for encryption at request cipher time.
                            byte[] sessionKeyBytes = Base64.decode(aesSessionKey,Base64.NO_WRAP);
                            //decrypt the data
                            String decryptedData = new String(decrypt(encryptedBytes,sessionKeyBytes,currentIsoDateTime));
                            //convert to json
                            JSONObject json = new JSONObject(decryptedData);
                            String deviceCode = json.getString("deviceCode");
                            //set device code in the Secured params, if deviceCode is not null
                            if(deviceCode!=null){
                                // This device code is later read by ServerKeyRotation for its
                                // signed payloads and for the check on the update reply.
                                SecuredParam.setDeviceCode(deviceCode);
                                serverCallbacks.onRegistrationResponse();
                            } else{
                                serverCallbacks.onRegisterFailResponse("Error in getting response from server");
                            }
                        } else {
                            serverCallbacks.onRegisterFailResponse("Error in getting response from server");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        serverCallbacks.onRegisterFailResponse(e.getMessage());
                    }
                }
            }
        });
    }


    /**
     * Must run before any key rotation, since it stores the device code that rotation depends on.
     * The outcome arrives asynchronously through callbacks.
     */
    void registerDevice(String registrationUrl,
                        String otpTokenString, String deviceSrNo,
                        String modelId, boolean keyRevoked, ServerCallbacks callbacks) {

        this.serverCallbacks = callbacks;

        String aesSessionKey = Base64.encodeToString(generateAESKey(256),Base64.NO_WRAP);
        String tenantPublicKeyId;
        if(keyRevoked){
            tenantPublicKeyId = Utils.tenantPublicKeyId1;
        } else{
            tenantPublicKeyId = Utils.tenantPublicKeyId;
        }
        // The temporary key pair's public parts become the registered device key;
        // ServerKeyRotation.requestKeyRotation later signs with this same pair.
        KeyPair keyPair = SecuredParam.getTempKeyPair();
        RSAPublicKey pubKey = (RSAPublicKey) keyPair.getPublic();
        String uidaiKeyModulas = getBase64Encoded(pubKey != null ? pubKey.getModulus() : null);
        
        // One millisecond value feeds the inner timestamp field, the date string behind the IV and
        // AAD, and the outer body's timestamp.
        Long timestamp = System.currentTimeMillis();
        String uidaiKeyPublicExponent = getBase64Encoded(pubKey != null ? pubKey.getPublicExponent() : null);
        
        // Values are inserted without escaping, so none of them may contain a double quote or
        // backslash; timestamp is a bare JSON number.
        String input = "{\"serialNo\": \"" + deviceSrNo + "\", \"idHash\": \"" + SecuredParam.getIdHash() + "\", " +
        					"\"modelId\": \"" + modelId + "\", \"oneTimeToken\": \"" + otpTokenString + "\", " +
        					"\"deviceKeyModulas\": \"" + uidaiKeyModulas +"\", " +
        					"\"deviceKeyPublicExponent\": \"" + uidaiKeyPublicExponent + "\", " +
        					"\"timestamp\": " + timestamp + ", \"complianceLevel\": \"L0\", " +
        					"\"hostId\": \"" +SecuredParam.getHostId()+ "\"}";

        byte [] encryptedData = new byte[0];
        String currentIsoDateTime = getCurrentISODateTime(timestamp);
        //encrypt the input with aes session key. timestamp will be added when posting to server

        try{
            // false leaves the date string off the ciphertext; the server gets the time instead
            // through the outer timestamp field.
            encryptedData = encrypt(input.getBytes("UTF-8"),Base64.decode(aesSessionKey,Base64.NO_WRAP),currentIsoDateTime,false);
        } catch (Exception e){
            e.printStackTrace();
            serverCallbacks.onRegisterFailResponse(e.getMessage());
        }
        String encdata = Base64.encodeToString(encryptedData,Base64.NO_WRAP);
        //encrypt aes session key with tenant public key ---- encryptedsessionKey
        String encryptedSessionKey = Base64.encodeToString(encryptSessionKeyWithTenantPublicKey(aesSessionKey,keyRevoked),Base64.NO_WRAP);
        // The plain session key and date string are passed along only so the response handler can
        // decrypt the reply; they are not sent.
        postToServerRegistration(registrationUrl,encdata,timestamp.toString(),encryptedSessionKey,tenantPublicKeyId,aesSessionKey,currentIsoDateTime,keyRevoked);
    }
}
