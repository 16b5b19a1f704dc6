/*
 * Holds key pairs, their aliases, identifiers and certificate strings in static fields so that
 * classes in this package share one copy. Each value lives only as long as the process, starts as
 * null and is replaced outright by its setter. Nothing here synchronizes access.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import java.security.KeyPair;

class SecuredParam {

    /**
     * Kept apart from storedKeyPair; setting one leaves the other untouched.
     */
    private static KeyPair tempKeyPair;
    static KeyPair getTempKeyPair() {
        return tempKeyPair;
    }
    static void setTempKeyPair(KeyPair keyPair) {
        tempKeyPair = keyPair;
    }

    /**
     * Aliases are stored separately from the key pairs, so setting a pair does not update its
     * alias.
     */
    private static String tempAlias;
    static void setTempAlias(String alias) { tempAlias = alias; }
    static String getTempAlias() {
        return tempAlias;
    }

    private static KeyPair storedKeyPair;
    static void setStoredKeyPair(KeyPair keyPair) {
        storedKeyPair = keyPair;
    }
    static KeyPair getStoredKeyPair() { return storedKeyPair; }

    private static String storedAlias;
    static void setStoredAlias(String alias) {
        storedAlias = alias;
    }
    static String getStoredAlias() {

        return storedAlias;
    }
    private static String hostId;
    static void setHostId(String id) {
        hostId = id;
    }
    static String getHostId() {
        return hostId;
    }

    private static String deviceCode;
    static void setDeviceCode(String code) {
        deviceCode = code;
    }
    static String getDeviceCode() {
        return deviceCode;
    }

    private static String signedDeviceCertificate;
    static void setSignedDeviceCertificate(String cert) {
        signedDeviceCertificate = cert;
    }
    static String getSignedDeviceCertificate() {
        return signedDeviceCertificate;
    }

    private static String uidaiCert;
    static void setUidaiCert(String cert) {
        uidaiCert = cert;
    }
    static String getUidaiCert() {
        return uidaiCert;
    }

    private static String idHash;
    static void setIdHash(String id) {
        idHash = id;
    }
    static String getIdHash() {
        return idHash;
    }

}
