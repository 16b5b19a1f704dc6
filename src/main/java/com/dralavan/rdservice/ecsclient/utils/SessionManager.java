/*
 * Wraps one private SharedPreferences file that stores device strings, management endpoint paths,
 * certificate and key state, OTP data and many flags. Each getter reads one key and falls back to
 * a default, most often an empty string or false, without writing that default. Each setter puts
 * one value on the shared editor and commits it at once. Some entries are keyed per device serial
 * number, such as model ids and telemetry flags. clearAllSession wipes the file but first reads
 * the endpoint paths, the environment and two status flags, then rewrites them so they survive.
 */
package com.dralavan.rdservice.ecsclient.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Set;

public class SessionManager {

    /**
     * Each string value here is the key actually stored in the file; changing a value orphans data
     * already saved under the old one.
     */
    private final String PREFERENCE_NAME = "ecsClientSessionPreference";
    private final String IS_CERTIFICATE_GENERATED = "isCertificateGenerated";
    private final String IS_CERTIFICATE_REPLACE = "isCertificateReplaced";
    private String dpId = "dpId";
    private String rdsIf = "rdsIf";
    private String rdsVer = "rdsVer";
    private String dc = "dc";
    private String mi = "mi";
    private String mc = "mc";
    private String deviceSerialNumber = "deviceSerialNumber";
    private String IS_REGISTRATION_DONE = "isRegistrationDone";
    private String DEVICE_PRIVATE_KEY = "devicePrivateKey";
    private String DEFAULT_URL_FOR_MANAGEMENT_CLIENT = "defaultUrlForMangementClient";
    private String MANAGEMENT_REGISTRATION_PATH = "registrationPath";
    private String MANAGEMENT_ROTATION_PATH = "rotationPath";
    private String MANAGEMENT_TELEMETRY_PATH = "telemetryPath";
    private String IS_FINGER_DEVICE_BUSY = "isFingerDeviceBusy";
    private String RD_SERVICE_ENVIRONMENT = "rdServiceEnvironmentValue";
    private String UIDAI_CERTIFICATE = "uidaiCertificate";
    private String IS_ALL_PERMISSION_GRANTED = "isAllPermissionGranted";
    /**
     * The stored key is this literal exactly as written, so the same caution applies.
     */
    private String IS_URL_CHANGED = "isUrlChangedg";
    private String CURRENT_DEVICE_SN = "currentDeviceSerialNumber";
    private String IS_ACTIVITY_ACTIVE = "isActivityActive";
    private String IS_ACTIVITY_IN_OTP_MODE = "isActivityInOtpMode";
    private String OTP_DATA = "otpData";
    private String IS_CLIENT_AUTHENTICATION_ON = "isClientAuthenticationOn";
    private String IS_SAFETY_NET_ATTESTATION_PASS = "isSafetyNetAttestationPass";
    private String GET_ALL_DEVICE_SERIAL_NUMBER = "getAllDeviceSerialNumber";
    private String IS_SECURITY_FAILED = "isSecurityFailed";
    private String IS_LOGGING_ENABLED = "isLoggingEnabled";
    private String IS_CONFIG_INITIALIZED = "isConfigInitialized";
    private String DEVICE_INTEGRITY_PATH = "deviceIntegrityPath";
    private String ROTATION_V3_PATH = "rotationV3Path";
    private String BASE_TIME_END_POINT = "baseTimeEndPoint";
    private String ALARM_TIME = "alarmTime";


    //preference & editor
    private SharedPreferences preferences;
    /**
     * One editor serves every setter of this instance; because each setter commits right away, no
     * edits are left pending between calls.
     */
    private SharedPreferences.Editor editor;


    /**
     * MODE_PRIVATE with a fixed name means every instance, built from any context of the app,
     * reads and writes the same file.
     */
    public SessionManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Order matters: the values to keep are read before the clear, because afterwards the getters
     * would return only their defaults. An unset value comes back as its default and is then
     * written, so it becomes stored explicitly. For example, if no registration path was ever
     * saved, rdm-device-app/registration is stored afterwards. Everything else is removed,
     * including serial numbers, the private key, per-device entries and the security-failed flag.
     */
    public void clearAllSession() {
        String defaultBaseUrlForManagementClient = getDefaultBaseUrlForManagementClient();
        String registrationPath = getRegistrationPath();
        String rotationPath = getRotationPath();
        String telemetryPath = getTelemetryPath();
        String rdsEnv = getRdServiceEnvironment();

        boolean isClientAuthOn = isClientAuthenticationOn();
        boolean isSafetyNetPass = isSafetyNetAttestationPass();

        editor.clear();
        editor.commit();

        // Each restore commits separately, so seven more writes follow the clear.
        setDefaultBaseUrlForManagementClient(defaultBaseUrlForManagementClient);
        setRegistrationPath(registrationPath);
        setRotationPath(rotationPath);
        setTelemetryPath(telemetryPath);
        setRDServiceEnvironment(rdsEnv);

        setClientAuthenticationOn(isClientAuthOn);
        setSafetyNetAttestationPass(isSafetyNetPass);
    }

    /**
     * Returns zero when no time has been stored.
     */
    public long getAlarmTime() {
        return preferences.getLong(ALARM_TIME, 0);
    }

    /**
     * Returns null, not an empty set, when nothing was ever stored; callers must check, as
     * setRequiredTelemetryAllDevice does.
     */
    public Set<String> getAllDeviceSerialNumber() {
        return preferences.getStringSet(GET_ALL_DEVICE_SERIAL_NUMBER, null);
    }

    public String getCurrentDeviceSN() {
        return preferences.getString(CURRENT_DEVICE_SN, "");
    }

    public String getDc() {
        return preferences.getString(dc, "");
    }

    /**
     * The default is returned but not written; it becomes stored only through clearAllSession or
     * the setter.
     */
    public String getDefaultBaseUrlForManagementClient() {
        return preferences.getString(DEFAULT_URL_FOR_MANAGEMENT_CLIENT, "https://rdm.vendor.example/");
    }

    /**
     * Per-device key built as MI_ plus the serial: serial ABC123 gives the key MI_ABC123. It is
     * kept apart from the single mi entry.
     */
    public String getDeviceModelId(String deviceSerialNumber) {
        return preferences.getString("MI_" + deviceSerialNumber, "");
    }

    /**
     * Reverses setDevicePrivateKey by decoding the NO_WRAP Base64 string and rebuilding an RSA key
     * from its PKCS#8 bytes. Returns null when nothing is stored or when the algorithm or the key
     * bytes are rejected; in that case the stack trace is printed.
     */
    public PrivateKey getDevicePrivateKey() {
        PrivateKey privateKey = null;
        String base64PrivateKey = preferences.getString(DEVICE_PRIVATE_KEY, "");
        if (!base64PrivateKey.isEmpty()) {
            try {
                byte[] privateKeyBytes = Base64.decode(base64PrivateKey, Base64.NO_WRAP);
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                privateKey = keyFactory.generatePrivate(keySpec);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }
        }
        return privateKey;
    }

    public String getDeviceSerialNumber() {
        return preferences.getString(deviceSerialNumber, "");
    }

    /**
     * The key is the serial number itself with no prefix, unlike model ids; returns false when
     * never set.
     */
    public boolean getDeviceTelemetryStatus(String deviceSerialNumber) {
        return preferences.getBoolean(deviceSerialNumber, false);
    }

    public String getDpId() {
        return preferences.getString(dpId, "");
    }

    public String getMc() {
        return preferences.getString(mc, "");
    }

    public String getMi() {
        return preferences.getString(mi, "");
    }

    /**
     * Returns an empty string when no OTP is stored.
     */
    public String getOtpData() {
        return preferences.getString(OTP_DATA, "");
    }

    /**
     * Returns P when no environment has been stored.
     */
    public String getRdServiceEnvironment() {
        return preferences.getString(RD_SERVICE_ENVIRONMENT, "P");
    }

    public String getRdsIf() {
        return preferences.getString(rdsIf, "");
    }

    /**
     * Returns 1.1.1 when no version has been stored.
     */
    public String getRdsVer() {
        return preferences.getString(rdsVer, "1.1.1");
    }

    /**
     * The path defaults here and in the rotation and telemetry getters are relative strings,
     * returned without being stored.
     */
    public String getRegistrationPath() {
        return preferences.getString(MANAGEMENT_REGISTRATION_PATH, "rdm-device-app/registration");
    }

    public String getRotationPath() {
        return preferences.getString(MANAGEMENT_ROTATION_PATH, "rdm-key-management-app/keyRotation");
    }

    /**
     * Unlike the other paths, this one defaults to an empty string.
     */
    public String getRotationV3Path() {
        return preferences.getString(ROTATION_V3_PATH, "");
    }

    public String getTelemetryPath() {
        return preferences.getString(MANAGEMENT_TELEMETRY_PATH, "rdm-telemetry-app/telemetry");
    }

    public String getUIDAICertificate() {
        return preferences.getString(UIDAI_CERTIFICATE, "");
    }

    /**
     * This getter and the other is-getters return false for keys that were never written.
     */
    public boolean isActivityActive() {
        return preferences.getBoolean(IS_ACTIVITY_ACTIVE, false);
    }

    public boolean isActivityInOtpMode() {
        return preferences.getBoolean(IS_ACTIVITY_IN_OTP_MODE, false);
    }

    public boolean isAllPermissionGranted() {
        return preferences.getBoolean(IS_ALL_PERMISSION_GRANTED, false);
    }

    public boolean isCertificateGenerated() {
        return preferences.getBoolean(IS_CERTIFICATE_GENERATED, false);
    }

    public boolean isCertificateReplaced() {
        return preferences.getBoolean(IS_CERTIFICATE_REPLACE, false);
    }

    public boolean isClientAuthenticationOn() {
        return preferences.getBoolean(IS_CLIENT_AUTHENTICATION_ON, false);
    }

    public boolean isConfigInitialized() {
        return preferences.getBoolean(IS_CONFIG_INITIALIZED, false);
    }

    public boolean isFingerDeviceBusy() {
        return preferences.getBoolean(IS_FINGER_DEVICE_BUSY, false);
    }

    public boolean isLoggingEnabled() {
        return preferences.getBoolean(IS_LOGGING_ENABLED, false);
    }

    public boolean isRegistrationDone() {
        return preferences.getBoolean(IS_REGISTRATION_DONE, false);
    }

    public boolean isSafetyNetAttestationPass() {
        return preferences.getBoolean(IS_SAFETY_NET_ATTESTATION_PASS, false);
    }

    public boolean isUrlChanged() {
        return preferences.getBoolean(IS_URL_CHANGED, false);
    }

    /**
     * Only ever sets the flag to true; clearAllSession removes it and does not restore it.
     */
    public void markSecurityFailed() {
        editor.putBoolean(IS_SECURITY_FAILED, true);
        editor.commit();
    }

    public void setActivityActive(boolean status) {
        editor.putBoolean(IS_ACTIVITY_ACTIVE, status);
        editor.commit();
    }

    /**
     * The OTP broadcast receiver sets this to false right after saving an OTP.
     */
    public void setActivityInOtpMode(boolean status) {
        editor.putBoolean(IS_ACTIVITY_IN_OTP_MODE, status);
        editor.commit();
    }

    public void setAlarmTime(long value) {
        editor.putLong(ALARM_TIME, value);
        editor.commit();
    }

    /**
     * Replaces the whole stored set; setRequiredTelemetryAllDevice later walks these serials.
     */
    public void setAllDeviceSerialNumber(Set<String> value) {
        editor.putStringSet(GET_ALL_DEVICE_SERIAL_NUMBER, value);
        editor.commit();
    }

    public void setAllPermissionGranted(boolean value) {
        editor.putBoolean(IS_ALL_PERMISSION_GRANTED, value);
        editor.commit();
    }

    public void setBaseTimeEndPoint(String value) {
        editor.putString(BASE_TIME_END_POINT, value);
        editor.commit();
    }

    public void setCertificateGenerated(boolean value) {
        editor.putBoolean(IS_CERTIFICATE_GENERATED, value);
        editor.commit();
    }

    public void setCertificateReplaced(boolean value) {
        editor.putBoolean(IS_CERTIFICATE_REPLACE, value);
        editor.commit();
    }

    public void setClientAuthenticationOn(boolean value) {
        editor.putBoolean(IS_CLIENT_AUTHENTICATION_ON, value);
        editor.commit();
    }

    public void setConfigInitialized(boolean value) {
        editor.putBoolean(IS_CONFIG_INITIALIZED, value);
        editor.commit();
    }

    public void setCurrentDeviceSN(String value) {
        editor.putString(CURRENT_DEVICE_SN, value);
        editor.commit();
    }

    public void setDc(String value) {
        editor.putString(dc, value);
        editor.commit();
    }

    public void setDefaultBaseUrlForManagementClient(String value) {
        editor.putString(DEFAULT_URL_FOR_MANAGEMENT_CLIENT, value);
        editor.commit();
    }

    public void setDeviceIntegrityPath(String value) {
        editor.putString(DEVICE_INTEGRITY_PATH, value);
        editor.commit();
    }

    /**
     * Writes the MI_ prefixed key that getDeviceModelId reads.
     */
    public void setDeviceModelId(String deviceSerialNumber, String modelID) {
        editor.putString("MI_" + deviceSerialNumber, modelID);
        editor.commit();
    }

    /**
     * privateKey must not be null. Its getEncoded bytes, PKCS#8 for RSA keys, are stored as
     * NO_WRAP Base64 to match the decode flag in getDevicePrivateKey.
     */
    public void setDevicePrivateKey(PrivateKey privateKey) {
        byte[] privateKeyBytes = privateKey.getEncoded();
        String base64PrivateKey = Base64.encodeToString(privateKeyBytes, Base64.NO_WRAP);
        editor.putString(DEVICE_PRIVATE_KEY, base64PrivateKey);
        editor.commit();
    }

    public void setDeviceSerialNumber(String value) {
        editor.putString(deviceSerialNumber, value);
        editor.commit();
    }

    /**
     * Writes a boolean under the raw serial number as the key.
     */
    public void setDeviceTelemetryStatus(String deviceSerialNumber, boolean status) {
        editor.putBoolean(deviceSerialNumber, status);
        editor.commit();
    }

    public void setDpId(String value) {
        editor.putString(dpId, value);
        editor.commit();
    }

    /**
     * Takes a boxed Boolean, so a null argument fails on unboxing with a NullPointerException.
     */
    public void setIsFingerDeviceBusy(Boolean status) {
        editor.putBoolean(IS_FINGER_DEVICE_BUSY, status);
        editor.commit();
    }

    public void setMc(String value) {
        editor.putString(mc, value);
        editor.commit();
    }

    public void setMi(String value) {
        editor.putString(mi, value);
        editor.commit();
    }

    /**
     * The OTP broadcast receiver stores here before it starts the management screen.
     */
    public void setOtpData(String value) {
        editor.putString(OTP_DATA, value);
        editor.commit();
    }

    public void setRDServiceEnvironment(String value) {
        editor.putString(RD_SERVICE_ENVIRONMENT, value);
        editor.commit();
    }

    public void setRdsIf(String value) {
        editor.putString(rdsIf, value);
        editor.commit();
    }

    public void setRdsVer(String value) {
        editor.putString(rdsVer, value);
        editor.commit();
    }

    public void setRegistrationDone(boolean value) {
        editor.putBoolean(IS_REGISTRATION_DONE, value);
        editor.commit();
    }

    public void setRegistrationPath(String api) {
        editor.putString(MANAGEMENT_REGISTRATION_PATH, api);
        editor.commit();
    }

    /**
     * Sets the telemetry flag to false for every stored serial, with one commit per serial; for
     * example, stored serials A and B set keys A and B to false. Returns at once when no set is
     * stored.
     */
    public void setRequiredTelemetryAllDevice() {
        Set<String> allDeviceSerialNumbers = getAllDeviceSerialNumber();
        if (allDeviceSerialNumbers == null) {
            return;
        }
        for (String deviceSerialNumber : allDeviceSerialNumbers) {
            setDeviceTelemetryStatus(deviceSerialNumber, false);
        }
    }

    public void setRotationPath(String api) {
        editor.putString(MANAGEMENT_ROTATION_PATH, api);
        editor.commit();
    }

    public void setRotationV3Path(String api) {
        editor.putString(ROTATION_V3_PATH, api);
        editor.commit();
    }

    public void setSafetyNetAttestationPass(boolean status) {
        editor.putBoolean(IS_SAFETY_NET_ATTESTATION_PASS, status);
        editor.commit();
    }

    public void setTelemetryPath(String value) {
        editor.putString(MANAGEMENT_TELEMETRY_PATH, value);
        editor.commit();
    }

    public void setUIDAICertificate(String value) {
        editor.putString(UIDAI_CERTIFICATE, value);
        editor.commit();
    }

    public void setUrlChanged(boolean value) {
        editor.putBoolean(IS_URL_CHANGED, value);
        editor.commit();
    }
}
