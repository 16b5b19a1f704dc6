/*
 * Holds the telemetry, registration and key rotation endpoints as package-visible static strings
 * for the classes in this package.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

//Server URLs

class ManagementClientSettings {

    static String telemetryUrl = "https://rdm.example/rdm-telemetry-app/telemetry";
    static String registrationUrl = "https://rdm.example/rdm-device-app/registration";
    static String keyRotationUrl = "https://rdm.example/rdm-key-management-app/keyRotation";

    private static final String IS_SERVICE_STARTED = "isServiceStarted";
}
