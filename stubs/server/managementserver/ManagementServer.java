/*
 * Stand-in for the management server (registration, key rotation and its confirmation,
 * telemetry), served on this machine by okhttp's MockWebServer. It does the protocol for real: it
 * unwraps the session key with the tenant key that pairs with tenantPublicKey in
 * res/raw/security_config.xml, checks the authentication code against the codes it was given,
 * issues device codes, verifies the device signatures, signs its answers with the tenant key and
 * issues the device certificate whose subject holds the device code. Telemetry answers carry no
 * commands: those are signed with a key of which no stand-in holds the private half. (README)
 */
package managementserver;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class ManagementServer extends Dispatcher {

    private static final String TENANT_PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCa3elrqGoUAwv2By+6mMkzBYR3uG7T08RWvD8bneWq0Ehfzf3PO87vFG4I4MnbJPm9EQu28ElmJggntjJb2ncLVooDFSjvEFXvBl5mc0NQw6y1WxCK3YdgA/HyIGHD+wbzZxDAtxoCE7iCL7ktPoMoK9U/vkuhLJwBniL1M++vHctJD5c2ln7+AsJLH+yx9dvFgtfA6ihyiUlWIRo8UWy869vWAIGuxyiLNpE5lC6WAILQw1Z+hKgSARomHlJ2wH4XFxkQUGBop16/a4o5cydBzLArOBubNB3GBCor9wRNEC6/mpVJ90m/vXOITAYHGccxA+b7wkYC1dZfbwx9guOTAgMBAAECggEAMeQVw7oQ2nuUyeDMzodUIhy/7TW8dn99fBfPGN2IVLwe5MZe4vk4lCr3u+J3BSNnVTJ9nKTScJcF/40hsheyTDPH6HBTrJiNpqBdnxG4+Pbg19gLf0EY0KTUuBUYieN//MASVJNoTIz/3ujy9hFyfWmJnKx4fub5J0hDqMzfhYFKPqBKR6Fw8Z4g130j7rbJ+QGzMq8vSv97yDXLYO/LR6Wb/LzcY6jtZ+SvjxWfx+JP4wdKna6lbbUj5xzivz+313CpEg/thr7KIaVwaKHHHDXo4MK7CqylMq/mFcz4RSEHCClh9bE6TP2QinmEh/rOKMbHGOaa6jc/2jwMoym2uQKBgQDRKljH6P7SKDPHskZzO0olHxezZaCKqKhLCZZ6UcN4cBml/5yHUGxgBBWp8z9aEXWRCuygfn5aaf6kd7WsE1lNlPSo4aFlyqVkdNSd5nuIkYO5w7C+c4b8r2AuunA5k1rKmkhORwF+bX15GPV9rEnRyz87WaGiz3qi9ZCD5XM1FQKBgQC9ixhViuB0uApKOmTo1efbwXlQXdRH4Q2LS33i05ZUiF6WqlRMbQKbmyVrr1652SOtNm5zTK1Z71LFEwCUrw8TB6z8rkb/e8AHslN7YG+mkfWmI65Dlw/84ONjRoSGDALSKvd7cK3X2ytugl+5NqBm2KS41Fd4U/WBdTIHiuawBwKBgHejjzCZltfCYwvAbweOTDS7eiUE5jUpj0mMbGP+zJ3hEOqgMHo9iB/LdlDFb+Emx2Z1JzAN6lvw8NRGHMYWMyhrIR5QIK9GoB+7q7m9kb9l7ECfLENjdTynW46e2X41SONGKEGN387e9bwEiLafi4HSjZJ3DDtCDdWUPFsVLTaZAoGAaoVkPJbaw922MrcUhOHJ9u+JXQgOSAMLmI/phHNC1ej5t5Sr4XOV9ps/cYBSLQICEdM4SWX7OkLMcmLWfbjQMPKsXikXT3ddmTW3wuuUc7kto5wD0Ipx+rzsLZuw2KChaTmqcd4GZPwQMX/lifJQPNxd3l2/dqlAnOufHSwLrzsCgYEAhnCIvx+78s6XZQEmdLki5BIuoEs71uQQ2PpnJBSntYGoFLaLZZsFg7EbRJLLvgtyOoP5jSDNNfdINjcovwKUyvQoR9kEVk73hihGknNMURpoKxmdvDis68LQmSZnuoGpxcC9ZK0tXYemMRrNHfB5hmOuJL7LIIC+0NWRnbkx5RM=";
    private static final long DAY = 86400000L;

    private final Set<String> authenticationCodes;
    private final PrivateKey tenantKey;
    private final X509Certificate tenantCertificate;
    /** The current public key of each registered device, by device code. */
    public final Map<String, PublicKey> deviceKeys = new ConcurrentHashMap<>();
    /** The new key of each rotation waiting for its confirmation, by device code and txnId. */
    private final Map<String, PublicKey> rotations = new ConcurrentHashMap<>();
    /** The device events received by telemetry. */
    public final List<JSONObject> telemetryEvents = new CopyOnWriteArrayList<>();

    public ManagementServer(String... authenticationCodes) throws Exception {
        this.authenticationCodes = new HashSet<>(Arrays.asList(authenticationCodes));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        tenantKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(TENANT_PRIVATE_KEY)));
        RSAPrivateCrtKeySpec spec = keyFactory.getKeySpec(tenantKey, RSAPrivateCrtKeySpec.class);
        PublicKey tenantPublicKey = keyFactory.generatePublic(new RSAPublicKeySpec(spec.getModulus(), spec.getPublicExponent()));
        tenantCertificate = certificate("CN=Management Server", tenantPublicKey);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        try {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            if (path.endsWith("/rdm-device-app/registration")) {
                return register(body);
            } else if (path.endsWith("/rdm-key-management-app/keyRotation")) {
                return rotate(body.getJSONObject("deviceKeyData"));
            } else if (path.contains("/rdm-key-management-app/keyRotation/")) {
                return confirm(path.substring(path.lastIndexOf('/') + 1), body.getJSONObject("deviceKeyData"));
            } else if (path.endsWith("/rdm-telemetry-app/telemetry")) {
                return telemetry(body);
            }
            return error(404, "1000", "Unknown path " + path);
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody("{\"errorCode\": \"1001\", \"errorMessage\": \"Bad request\"}");
        }
    }

    private MockResponse register(JSONObject body) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, tenantKey);
        byte[] sessionKey = rsa.doFinal(decode(body.getString("encSessionKey")));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        byte[] time = format.format(new Date(body.getLong("timestamp"))).getBytes(StandardCharsets.UTF_8);
        JSONObject data = new JSONObject(new String(gcm(Cipher.DECRYPT_MODE, sessionKey, time, decode(body.getString("registerDeviceData"))), StandardCharsets.UTF_8));
        if (!authenticationCodes.contains(data.getString("oneTimeToken"))) {
            return error(400, "1105", "Invalid authentication code");
        }
        String deviceCode = UUID.randomUUID().toString();
        deviceKeys.put(deviceCode, rsaKey(data.getString("deviceKeyModulas"), data.getString("deviceKeyPublicExponent")));
        byte[] answer = new JSONObject().put("deviceCode", deviceCode).toString().getBytes(StandardCharsets.UTF_8);
        return ok(new JSONObject().put("registerDeviceData", encode(gcm(Cipher.ENCRYPT_MODE, sessionKey, time, answer))));
    }

    private MockResponse rotate(JSONObject data) throws Exception {
        String deviceCode = data.getString("deviceCode");
        if (!deviceKeys.containsKey(deviceCode)) {
            return error(404, "1201", "Unknown device code");
        }
        String modulus = data.getString("newDeviceKeyModulas");
        String exponent = data.getString("newDeviceKeyPublicExponent");
        if (!verify(deviceKeys.get(deviceCode), data.getString("modelId") + deviceCode + data.getString("timestamp") + modulus + exponent, data.getString("signature"))) {
            return error(400, "1202", "Invalid device signature");
        }
        PublicKey newKey = rsaKey(modulus, exponent);
        String txnId = UUID.randomUUID().toString();
        rotations.put(deviceCode + "/" + txnId, newKey);
        RSAPublicKey uidaiKey = (RSAPublicKey) tenantCertificate.getPublicKey();
        String signedDeviceCert = encode(certificate("CN=" + deviceCode, newKey).getEncoded());
        String uidaiModulus = encode(uidaiKey.getModulus().toByteArray());
        String uidaiExponent = encode(uidaiKey.getPublicExponent().toByteArray());
        String uidaiCI = new SimpleDateFormat("yyyyMMdd").format(tenantCertificate.getNotAfter());
        return ok(new JSONObject().put("deviceKeyData", new JSONObject()
                .put("txnId", txnId).put("status", "success")
                .put("uidaiKeyModulas", uidaiModulus).put("uidaiKeyPublicExponent", uidaiExponent)
                .put("uidaiCI", uidaiCI).put("signedDeviceCert", signedDeviceCert)
                .put("uidaiCert", encode(tenantCertificate.getEncoded()))
                .put("signature", sign(txnId + "success" + uidaiModulus + uidaiExponent + uidaiCI + signedDeviceCert))));
    }

    private MockResponse confirm(String txnId, JSONObject data) throws Exception {
        String deviceCode = data.getString("deviceCode");
        PublicKey newKey = rotations.get(deviceCode + "/" + txnId);
        if (newKey == null) {
            return error(404, "1203", "Unknown key rotation");
        }
        String modelId = data.getString("modelId");
        if (!verify(newKey, modelId + deviceCode + data.getString("timestamp") + txnId + data.getString("status") + data.getString("errorMessage"), data.getString("signature"))) {
            return error(400, "1202", "Invalid device signature");
        }
        deviceKeys.put(deviceCode, rotations.remove(deviceCode + "/" + txnId));
        String timestamp = String.valueOf(System.currentTimeMillis());
        return ok(new JSONObject().put("deviceKeyData", new JSONObject()
                .put("modelId", modelId).put("deviceCode", deviceCode).put("timestamp", timestamp)
                .put("status", "success").put("txnId", txnId)
                .put("signature", sign(modelId + deviceCode + timestamp + "success" + txnId))));
    }

    private MockResponse telemetry(JSONObject body) throws Exception {
        JSONArray events = body.getJSONArray("deviceEvents");
        JSONArray received = new JSONArray();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (!deviceKeys.containsKey(event.getString("deviceCode"))) {
                return error(404, "1201", "Unknown device code");
            }
            telemetryEvents.add(event);
            received.put(event.getString("eventId"));
        }
        return ok(new JSONObject().put("deviceCommands", new JSONArray()).put("hostCommands", new JSONArray())
                .put("receivedEventIds", received).put("timestamp", System.currentTimeMillis()));
    }

    private static byte[] gcm(int mode, byte[] key, byte[] time, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(time, time.length - 12, time.length)));
        cipher.updateAAD(Arrays.copyOfRange(time, time.length - 16, time.length));
        return cipher.doFinal(input);
    }

    private X509Certificate certificate(String subject, PublicKey key) throws Exception {
        X500Name issuer = new X500Name("CN=Management Server");
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer,
                BigInteger.valueOf(now), new Date(now - DAY), new Date(now + 365 * DAY), new X500Name(subject), key)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(tenantKey)));
    }

    private static PublicKey rsaKey(String modulus, String exponent) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, decode(modulus)), new BigInteger(1, decode(exponent))));
    }

    private static boolean verify(PublicKey key, String payload, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(decode(signature));
    }

    private String sign(String payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(tenantKey);
        signer.update(payload.getBytes(StandardCharsets.UTF_8));
        return encode(signer.sign());
    }

    private static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }

    private static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static MockResponse ok(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse error(int status, String code, String message) throws Exception {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setBody(new JSONObject().put("errorCode", code).put("errorMessage", message).toString());
    }
}
