/*
 * Checks the Authorization header from AuthorizeHeaderComputers by rebuilding it independently.
 * header[1] is the signing time, and header[0] holds, separated by colons, the scheme, the key
 * hash and a Base64 blob. The blob is decrypted with AES/CBC under the tenant key, taking its
 * first 16 bytes as the IV. It must equal the iterated SHA-512 hex of the request state string.
 */
package com.dralavan.rdservice.ecsclient.httpservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AuthorizeHeaderComputersTest {

    private static final String TENANT_LK = "bKCpet7Ohxtcu75tL5txOw==";

    @Test
    public void encryptedPartHoldsTheHashOfTheSignedStateAndTime() throws Exception {
        String body = "{\"hostId\": \"host\"}";
        String[] header = new AuthorizeHeaderComputers().getAuthorizationInformationHeader(body,
                "http://127.0.0.1:8095/rdm-telemetry-app/telemetry", TENANT_LK, "lk-hash", "POST");

        long signedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(header[1]).getTime();
        // Allows up to a minute between signing and this check.
        assertTrue(Math.abs(System.currentTimeMillis() - signedAt) < 60000);
        String[] parts = header[0].split(":");
        assertEquals("auth rdm", parts[0]);
        assertEquals("lk-hash", parts[1]);
        byte[] encrypted = Base64.decode(parts[2]);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(TENANT_LK), "AES"), new IvParameterSpec(encrypted, 0, 16));
        String state = "POST\n" + body.length() + "\n" + hash("SHA-256", body) + "\napplication/json; charset=utf-8\n"
                + header[1] + "\nrdm/lk-hash/rdm-telemetry-app/telemetry/";
        assertEquals(hash("SHA-512", state), new String(cipher.doFinal(Arrays.copyOfRange(encrypted, 16, encrypted.length))));
    }

    private static String hash(String algorithm, String message) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] value = digest.digest(message.getBytes());
        // The digest is applied 1024 times in all: once to the message, then 1023 more times to
        // the previous digest.
        for (int i = 1; i < 1024; i++) {
            value = digest.digest(value);
        }
        // Signum 1 keeps the value non-negative. toString(16) drops leading zero digits, so the
        // hex can be shorter than twice the digest length, and the header side must produce the
        // same form for the comparison to pass.
        return new BigInteger(1, value).toString(16);
    }
}
