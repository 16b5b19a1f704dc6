/*
 * Wraps java.util.Base64's basic encoder and decoder: padded, with no line breaks.
 */
package com.dralavan.rdservice.ecsclient.httpservice;

/**
 * Standard Base64 for the authorization header.
 */
public class Base64 {

    public static byte[] decode(String text) {
        // Throws IllegalArgumentException on characters outside the basic alphabet.
        return java.util.Base64.getDecoder().decode(text);
    }

    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
