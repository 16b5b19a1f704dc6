package com.dralavan.rdservice.ecsclient.managementclient;

import java.util.UUID;

/**
 * Helpers of the management client.
 */
class Utils {

    static String bytesToString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte, negative bytes included: {0x0A, (byte) 0xFF}
            // gives "0aff". An empty array gives "".
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Differs on every call, so the registration and rotation aliases never collide.
     */
    static String getAliasSuffix() {
        // For example "_" followed by a 36-character UUID.
        return "_" + UUID.randomUUID();
    }

    static String newEventId() {
        return UUID.randomUUID().toString();
    }
}
