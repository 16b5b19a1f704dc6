/*
 * Checks a SafetyNet JWS before its claims are used. It parses the string into an
 * AttestationStatement payload, verifies the signature against the certificate chain in its
 * header, and checks the hostname of the leaf certificate. Results come back as a list: index 0
 * holds a code ("00" for success, "9999" for failure) and index 1 a message. On success, index 2
 * holds the parsed AttestationStatement. Each call builds a new list, which the resultInfo field
 * also keeps.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import android.os.Build;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

public class SafetyNetResponseVerify {
    /**
     * Latest result list; each call replaces it with a new list rather than appending to it.
     */
    private List<Object> resultInfo = new ArrayList<>();

    /////////////verifying Attestation Response Metadata
    private List<Object> parseAndVerify(String jwsString) {
        // A fresh list each call, since add(0, ...) and add(1, ...) need an empty list to place
        // code and message at positions 0 and 1.
        resultInfo = new ArrayList<>();
        // Parse the payload, header and signatures from jwsString.
        JsonWebSignature jws;
        try {
            // Parses header, payload and signature, with the payload bound to
            // AttestationStatement. Malformed input throws IOException or
            // IllegalArgumentException.
            jws = JsonWebSignature.parser(JacksonFactory.getDefaultInstance())
                    .setPayloadClass(AttestationStatement.class)
                    .parse(jwsString);
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Failure: " + jwsString + " is not valid JWS format.");
            resultInfo.add(0, "9999");
            resultInfo.add(1, "Failure: " + jwsString + " is not valid JWS format.");
            return resultInfo;
        }

        // Verify the certificate chain embedded in the header.
        X509Certificate leafCert = null;
        try {
            // verifySignature checks the signature using the certificate chain in the header. It
            // returns the leaf certificate, or null when the signature does not match.
            leafCert = jws.verifySignature();
            if (leafCert == null) {
                System.err.println("Failure: Signature verification failed.");
                resultInfo.add(0, "9999");
                resultInfo.add(1, "Failure: Signature verification failed.");
                return resultInfo;
            }
        } catch (GeneralSecurityException e) {
            // The certificate chain could not be verified.
            System.err.println("Failure: Error during cryptographic verification of the JWS signature.");
            resultInfo.add(0, "9999");
            resultInfo.add(1, "Failure: Error during cryptographic verification of the JWS signature.");
            return resultInfo;
        }

        // Check that the leaf certificate was issued for attest.android.com.
        if (!verifyHostname("attest.android.com", leafCert)) {
            System.err.println("Failure: Certificate isn't issued for the hostname attest.android.com.");
            resultInfo.add(0, "9999");
            resultInfo.add(1, "Failure: Certificate isn't issued for the hostname attest.android.com.");
            return resultInfo;
        }
        // Success Parse JWS String
        AttestationStatement as = (AttestationStatement) jws.getPayload();
        // The success list holds "00", "success" and the parsed AttestationStatement at index 2.
        resultInfo.add(0, "00");
        resultInfo.add(1, "success");
        resultInfo.add(2, as);
        return resultInfo;

    }

    private DefaultHostnameVerifier HOSTNAME_VERIFIER;
    /**
     * Above API level 19, DefaultHostnameVerifier.verify throws on a mismatch and the catch turns
     * that into false. At 19 or below, the subject distinguished name must contain the expected
     * common name and organization as plain text. Any exception gives false.
     */
    private boolean verifyHostname(String hostname, X509Certificate leafCert) {
        boolean iden = false;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                HOSTNAME_VERIFIER = new DefaultHostnameVerifier();
                HOSTNAME_VERIFIER.verify(hostname, leafCert);
                iden = true;
            }else{
                if (leafCert.getSubjectDN().getName().contains("CN=attest.android.com,O=Google Inc"))
                {
                    iden = true;
                }
            }
        } catch (Exception e) {
            iden = false;
        }
        return iden;
    }

    public List<Object> process(String attestationRes) {
        List<Object> resultInfo;
        // Null or empty input skips parsing and returns code "9999".
        if(attestationRes != null && !attestationRes.isEmpty() )
        resultInfo = parseAndVerify(attestationRes);
        else {
            // A fresh list, as in parseAndVerify, so a result already returned is left as it is.
            resultInfo = this.resultInfo = new ArrayList<>();
            resultInfo.add(0, "9999");
            resultInfo.add(1, "Singed Attestation Statement should not be empty");
            return resultInfo;
        }

        return resultInfo;
    }
}
