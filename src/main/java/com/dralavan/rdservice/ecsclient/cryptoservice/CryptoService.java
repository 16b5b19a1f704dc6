/*
 * Manages RSA signing keys in the Android Keystore for a connected fingerprint device, with one
 * keystore entry per device serial number. Most public methods first read the serial from
 * MSODevice into a shared field, map it to a keystore alias through DeviceDataManager preferences,
 * and then load, check, sign with or delete that entry. Registration and rotation generate a new
 * key pair under an alias the caller chooses, and replaceCertificates later installs a certificate
 * whose subject carries the device code. getInstance must be called first, because it supplies the
 * callback used when the serial read fails and the root check that getSignature consults.
 */
package com.dralavan.rdservice.ecsclient.cryptoservice;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.format.DateUtils;

import com.dralavan.rdservice.ecsclient.fpmorpho.MSODevice;
import com.dralavan.rdservice.ecsclient.fpmorpho.MorphoSmartErrors;
import com.dralavan.rdservice.ecsclient.fpmorpho.MorphoSmartLiteCallback;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * CryptoService: It is used for Any cryptographic functions
 */
public class CryptoService {
    /**
     * Set once by getInstance; setSerialNumber reports a communication error through it when the
     * device cannot be read.
     */
    private MorphoSmartLiteCallback morphoSmartLiteCallback;
    /**
     * Root check consulted by getSignature before anything is signed.
     */
    private DeviceIntegrityCheck mDeviceIntegrityCheckInstance;
    private final String ANDROID_KEYSTORE_INSTANCE = "AndroidKeyStore";
    /**
     * Serial of the connected device, used as the key for every alias lookup; it is refreshed by
     * setSerialNumber, overwritten by getLastKeyPairForConnectedDevice, and is null when the read
     * fails.
     */
    private String serialNumber = null;
    /**
     * Filled by setKeyPair when the instance is created, and only if a stored alias and
     * certificate already exist; otherwise it stays null.
     */
    private KeyPair keyPair;
    /**
     * Matches the SHA-256 digest and PKCS#1 padding that keys generated on API 23 and later are
     * restricted to.
     */
    private static final String DEFAULT_SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Shared instance; the arguments of the first getInstance call fix its callback and root
     * checker for every later caller.
     */
    private static CryptoService cryptoInstance;

    /**
     * Private Constructor
     */
    private CryptoService() {
    }


    /**
     * Generate Keystore
     */
    private KeyPair generateKeyStore(Context context,String alias) {
        // API 23 and later use KeyGenParameterSpec, which fixes the purpose, digest and padding in
        // the key itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                KeyPairGenerator keyPairGenerator =
                        KeyPairGenerator.getInstance("RSA", ANDROID_KEYSTORE_INSTANCE);
                // PURPOSE_SIGN limits the generated private key to signing.
                KeyGenParameterSpec.Builder builder =
                        new KeyGenParameterSpec.Builder(
                                alias,
                                KeyProperties.PURPOSE_SIGN);
                // The self-signed certificate is valid from now for one day.
                builder.setDigests(KeyProperties.DIGEST_SHA256)
                        .setKeySize(2048)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                        .setCertificateSerialNumber(BigInteger.valueOf(1337))
                        .setCertificateNotBefore(new Date(System.currentTimeMillis()))
                        .setCertificateNotAfter(new Date(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS));
                keyPairGenerator.initialize(builder.build());
                // The key pair is created inside the Android Keystore under alias, so later
                // lookups by that alias find it.
                return keyPairGenerator.generateKeyPair();
            }catch (NoSuchAlgorithmException | NoSuchProviderException
                    | InvalidAlgorithmParameterException exception){
                exception.getCause();
            }
            // Failure gives null; initRegistration and initRotation turn that null into a callback
            // error.
            return null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // API 18 to 22 use the older KeyPairGeneratorSpec, which needs a Context and an
            // explicit subject, here CN=rd_device.
            try {
                KeyPairGenerator keyPairGenerator
                        = KeyPairGenerator.getInstance("RSA", ANDROID_KEYSTORE_INSTANCE);
                KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context);
                builder.setAlias(alias)
                        .setSubject(new X500Principal("CN=rd_device"))
                        .setSerialNumber(BigInteger.valueOf(1337))
                        .setStartDate(new Date(System.currentTimeMillis()))
                        .setEndDate(new Date(System.currentTimeMillis()+DateUtils.DAY_IN_MILLIS));
                // The key size setter exists only from API 19; on API 18 the provider default size
                // applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    builder.setKeySize(2048);
                }
                keyPairGenerator.initialize(builder.build());
                return keyPairGenerator.generateKeyPair();
            }catch (NoSuchAlgorithmException | NoSuchProviderException
                    | InvalidAlgorithmParameterException ignored){
            }
        }
        // Below API 18 there is no Android Keystore provider, so no key is generated and null is
        // returned.
        return null;
    }

    /**
     * Get Device Certificate
     */
    private X509Certificate getDeviceCert(Context context,String alias){
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_INSTANCE);
            // The AndroidKeyStore must be loaded with a null parameter before any entry can be
            // read.
            keyStore.load(null);
            // The entry under alias is cast to a private key entry, so a different entry type
            // raises ClassCastException, which is not among the caught exceptions.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)
                    keyStore.getEntry(alias, null);
            if (entry != null) {
                Certificate certificate = entry.getCertificate();
                if (certificate != null) {
                    return (X509Certificate) certificate;
                }
            }
            return null;
        } catch (NoSuchAlgorithmException |KeyStoreException| CertificateException
                | IOException | UnrecoverableEntryException e) {
            e.getCause();
        }
        return null;
    }

    /**
     * The first call builds the instance, wires in the callback and root check, and loads any
     * existing key pair; later calls ignore their arguments and return the same instance. It is
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static final synchronized CryptoService getInstance(MorphoSmartLiteCallback morphoSmartLiteCallback,Activity activity) {
        if (cryptoInstance == null) {
            cryptoInstance = new CryptoService();
            cryptoInstance.morphoSmartLiteCallback = morphoSmartLiteCallback;
            cryptoInstance.mDeviceIntegrityCheckInstance = DeviceIntegrityCheck.getInstance(activity);
            // Runs after the callback is assigned, because reading the serial may report failure
            // through it.
            cryptoInstance.setKeyPair(activity);
            return cryptoInstance;
        } else {
            return cryptoInstance;
        }
    }

    /**
     * Device Setup
     */
    private void setKeyPair(Activity activity) {
        try {
            // If the serial read fails, serialNumber is null and no key pair is loaded.
            setSerialNumber(activity);
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_INSTANCE);
            keyStore.load(null);
            if(serialNumber != null) {
                // A null alias means this serial was never stored in DeviceDataManager, so there
                // is nothing to load.
                if (DeviceDataManager.getAlias(activity, serialNumber) != null) {
                    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(DeviceDataManager.getAlias(activity, serialNumber), null);
                    if (entry != null) {
                        Certificate certificate = entry.getCertificate();
                        if (certificate != null) {
                            keyPair = new KeyPair(certificate.getPublicKey(), entry.getPrivateKey());
                        }
                    }
                }
            }
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException e) {
            e.getCause();
        }
    }

    private void setSerialNumber(Context context) {
        try {
            // Cleared first so that a failed read leaves null rather than the previous device's
            // serial.
            serialNumber = null;
            serialNumber = MSODevice.getInstance().getDeviceSerialNumber(morphoSmartLiteCallback, context);
        } catch (IOException e) {
            // Only IOException is handled here; the caller sees the failure as a null
            // serialNumber.
            morphoSmartLiteCallback.onFailure(MorphoSmartErrors.Errors.COMMUNICATION_ERROR);
        }
    }

    /**
     * Sign Data
     */
    private byte[] signData(byte[] data,Context context) {
        // The alias comes from the current serialNumber field, so callers must refresh it first,
        // as getSignature does; returns null when there is no entry or signing fails.
        try {
            final KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_INSTANCE);
            keyStore.load(null);
            final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(DeviceDataManager.getAlias(context,serialNumber), null);
            if (privateKeyEntry != null) {
                final Signature sign = Signature.getInstance(DEFAULT_SIGNATURE_ALGORITHM);
                sign.initSign(privateKeyEntry.getPrivateKey());
                sign.update(data);
                return sign.sign();
            }
            else {
                return null;
            }

        } catch (IOException | NoSuchAlgorithmException
                | InvalidKeyException | SignatureException | CertificateException | UnrecoverableEntryException | KeyStoreException e) {
            e.getCause();
            return null;
        }
    }

    /**
     * Sign Data
     */
    private byte[] signDataD(byte[] data,Context context) {
        // Used by getSignature on API 18 to 22, and follows the same load, lookup and
        // SHA256withRSA signing steps as signData.
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_INSTANCE);
            keyStore.load(null);
            final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(DeviceDataManager.getAlias(context,serialNumber), null);
            if (privateKeyEntry != null) {
                Signature signature = Signature.getInstance(DEFAULT_SIGNATURE_ALGORITHM);
                signature.initSign(privateKeyEntry.getPrivateKey());
                signature.update(data);
                return signature.sign();
            } else {
                return null;
            }
        } catch (IOException | NoSuchAlgorithmException
                | InvalidKeyException | SignatureException | CertificateException | UnrecoverableEntryException | KeyStoreException e) {
            e.getCause();
        }
        return null;
    }

    /**
     * Check Device Certificate availability
     */
    public boolean checkAlreadyRegisteredDeviceCertificate(Context context){
        // Counts as registered only when the serial can be read, the stored alias has a keystore
        // entry with a certificate, a device code is stored, and the certificate subject contains
        // that code. For example, code D9 with subject CN=D9 returns true, while the self-signed
        // subject CN=rd_device from pre-23 generation returns false until the certificate is
        // replaced.
        try {
            setSerialNumber(context);
            if(serialNumber == null){
                return false;
            }else {
                KeyStore keyStore = KeyStore.getInstance( ANDROID_KEYSTORE_INSTANCE);
                keyStore.load(null);
                KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(DeviceDataManager.getAlias(context,serialNumber), null);
                if(entry != null){
                    Certificate certificate = entry.getCertificate();
                    if(certificate != null){
                        String deviceID = DeviceDataManager.getDeviceCode(context, serialNumber);
                        if(deviceID == null){
                            return false;
                        }else {
                            X500Principal x500Principal = ((X509Certificate) certificate).getSubjectX500Principal();
                            // This is a substring test, so a code D9 also matches a subject
                            // containing CN=D90.
                            if(x500Principal.getName().contains(deviceID)){
                                return true;
                            }
                        }
                    }
                    return false;
                }
                return false;
            }
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException
                | IOException | UnrecoverableEntryException e) {
            e.getCause();
            return false;
        }
    }

    /**
     * Check the certificate available in keystore is valid or not.
     */
    public boolean checkCertificateExpiry(Context context) {
        // Returns true only if the stored certificate exists and the current time lies inside its
        // validity window; a missing entry, an unreadable store, an expired certificate or one
        // that is not yet valid all give false. A freshly generated self-signed certificate reads
        // as valid for one day.
        try {
            setSerialNumber(context);
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_INSTANCE);
            keyStore.load(null);
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(DeviceDataManager.getAlias(context,serialNumber), null);
            if(entry != null){
                Certificate certificate = entry.getCertificate();
                if(certificate != null){
                    X509Certificate x509Certificate = (X509Certificate) certificate;
                    // checkValidity signals an invalid date by throwing rather than by returning a
                    // value, so the result is decided in the catch blocks.
                    x509Certificate.checkValidity(new Date(System.currentTimeMillis()));
                    return true;
                }
                return  false;
            }
            return false;
        } catch (CertificateExpiredException exp){
            return false;
        } catch (CertificateNotYetValidException exp){
            return false;
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException
                | IOException | UnrecoverableEntryException e) {
            return false;
        }
    }

    /**
     * Delete all the alias available in the keystore
     */
    public void deleteAllKeystore(){
        // Removes every alias this app holds in the AndroidKeyStore, not only device keys.
        // DeviceDataManager records are left as they are, so stored aliases may afterwards point
        // to no entry.
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_INSTANCE);
            keyStore.load(null);
            // Aliases are copied into a list first, so the enumeration is not walked while entries
            // are being deleted.
            ArrayList<String> aliasToDelete = Collections.list(keyStore.aliases());
            for(String alias : aliasToDelete){
                if (keyStore.containsAlias(alias)) {
                    keyStore.deleteEntry(alias);
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            e.getCause();
        }
    }

    /**
     * Delete none available alias in keystore
     */
    public void deleteGarbageKeystores(Context context, String serialNumber){
        // Deletes every keystore entry whose alias contains serialNumber, but only when no alias
        // is stored for that serial. For example, with serial S1 and aliases S1_a and S1_b, both
        // are deleted if there is no record, and neither is deleted if a record exists. The
        // parameter shadows the field, which is left unchanged.
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_INSTANCE);
            keyStore.load(null);
            ArrayList<String> aliasToDelete = Collections.list(keyStore.aliases());
            for(Object alias : aliasToDelete){
                // A null serialNumber makes contains throw NullPointerException, which this method
                // does not catch.
                if(alias.toString().contains(serialNumber)) {
                    if (DeviceDataManager.getAlias(context, serialNumber) == null) {
                        deleteKeystoreEntry(alias.toString());
                    }
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            e.getCause();
        }

    }

    /**
     * Delete alias in keystore
     */
    public boolean deleteKeystoreEntry(String certificateAlias) {
        // Returns true only for a non-null alias that held a private key entry and is gone after
        // deletion; a missing alias or any failure gives false.
        try {
            if(certificateAlias != null) {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_INSTANCE);
                keyStore.load(null);
                KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(certificateAlias, null);
                if (entry != null) {
                    keyStore.deleteEntry(certificateAlias);
                    // Reads the store again to confirm that the alias really disappeared.
                    if (!keyStore.containsAlias(certificateAlias)){
                        return true;
                    }else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return false;
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException
                | IOException | UnrecoverableEntryException | NullPointerException e) {
            e.getCause();
            return false;
        }
    }


    /**
     * Rebuilds the pair from the stored certificate's public key and the keystore private key;
     * returns null when the alias has no entry or certificate.
     */
    public KeyPair getAliasKeyPair(Context context,String alias){
        try{
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_INSTANCE);
            keyStore.load(null);
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            if (entry != null) {
                Certificate certificate = entry.getCertificate();
                if (certificate != null) {
                    return new KeyPair(certificate.getPublicKey(), entry.getPrivateKey());
                }
            }
            return null;
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException e) {
            e.getCause();
        }
        return null;
    }

    /**
     * Returns the stored certificate only when the registration check passes; the serial is read
     * here and again inside that check.
     */
    public X509Certificate getDeviceCertificate(Context context){
        setSerialNumber(context);
        if(serialNumber != null) {
            if (checkAlreadyRegisteredDeviceCertificate(context)) {
                try {
                    KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_INSTANCE);
                    keyStore.load(null);
                    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)
                            keyStore.getEntry(DeviceDataManager.getAlias(context,serialNumber), null);
                    if (entry != null) {
                        Certificate certificate = entry.getCertificate();
                        if (certificate != null) {
                            return (X509Certificate) certificate;
                        }
                    }
                } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException
                        | IOException | UnrecoverableEntryException e) {
                    e.getCause();
                }

            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Sets the shared serialNumber as a side effect, so later signing uses this serial's alias,
     * while the entry here is looked up by the alias argument directly. A null serial returns null
     * and leaves the field null.
     */
    public KeyPair getLastKeyPairForConnectedDevice(String alias,String serialNumber){
        try{
            this.serialNumber = serialNumber;
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_INSTANCE);
            keyStore.load(null);
            if(this.serialNumber != null) {
                KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                if (entry != null) {
                    Certificate certificate = entry.getCertificate();
                    if (certificate != null) {
                        return new KeyPair(certificate.getPublicKey(), entry.getPrivateKey());
                    }
                }
                return null;
            }
            return null;
        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | UnrecoverableEntryException e) {
            e.getCause();
        }
        return null;

    }

    /**
     * Steps run in order: refresh the serial, require a non-rooted device, require registration,
     * require a certificate under the stored alias, then sign by API level. It returns null when
     * the device is rooted, the serial is unreadable, the API is below 18 or signing fails, and it
     * throws when the device is not registered.
     */
    public final byte[] getSignature(byte[] pid, Context context){
        setSerialNumber(context);
        if (!mDeviceIntegrityCheckInstance.isDeviceRooted() && this.serialNumber != null) {
            if (!checkAlreadyRegisteredDeviceCertificate(context)) {
                // This is an unchecked exception, so it reaches the caller instead of a null
                // result.
                throw new SecurityException("Device not registered");
            } else {
                if (getDeviceCert(context,DeviceDataManager.getAlias(context,serialNumber)) != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        return signData(pid,context);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        return signDataD(pid,context);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Refreshes the serial and then generates a key under the given alias. The other methods find
     * that key only after the alias is stored with DeviceDataManager.setDeviceCodeAlias. On
     * failure the callback is told and null is returned.
     */
    public KeyPair initRegistration(Context context,String alias,CryptoServiceCallback callback){
        setSerialNumber(context);
        KeyPair keyPair = generateKeyStore(context,alias);
        if(keyPair == null) {
            callback.onCryptoServiceError("Error in Registration");
        }
        return keyPair;
    }

    /**
     * Unlike initRegistration, this does not reread the serial; a new key is generated under the
     * given alias, with the same null-and-callback failure path.
     */
    public KeyPair initRotation(Context context,String alias,CryptoServiceCallback callback){
        KeyPair keyPair = generateKeyStore(context,alias);
        if(keyPair == null){
            callback.onCryptoServiceError("Error in Rotation");
        }
        return keyPair;
    }

    /**
     * Installs certificate on the existing private key under currentAlias only if the certificate
     * subject contains oldDeviceID, then reads it back to confirm. For example, a subject CN=D9
     * with oldDeviceID D9 and an existing alias A1 returns true once the stored certificate equals
     * the one passed in.
     */
    public boolean replaceCertificates(Context context,Certificate certificate,String oldDeviceID,String currentAlias){
        try {
            X500Principal x500Principal = ((X509Certificate) certificate).getSubjectX500Principal();

            if(x500Principal.getName().contains(oldDeviceID)){
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_INSTANCE);
                keyStore.load(null);
                KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(currentAlias, null);
                if(entry != null){
                    PrivateKey privateKey = getAliasKeyPair(context,currentAlias).getPrivate();
                    // The private key is read back from the same alias, so the key material is
                    // unchanged and only the single-certificate chain is replaced; the password is
                    // null.
                    keyStore.setKeyEntry(currentAlias, privateKey, null, new Certificate[] {certificate});
                    final X509Certificate updatedCertificate = getDeviceCert(context,currentAlias);
                    // Certificate equality compares encoded forms, so this confirms that the
                    // stored bytes match the certificate passed in.
                    if(updatedCertificate.equals(certificate)){
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException
                | UnrecoverableEntryException e){
            e.getCause();
            return false;
        }
    }

    /**
     * Signs the string's bytes in the platform default charset with the given key, without using
     * the keystore; any signing failure returns null.
     */
    public byte[] signDataWithPrivateKey(String data,KeyPair keyPair){
        byte[] sign = null;
        try {
            final Signature signatureInstance = Signature.getInstance(DEFAULT_SIGNATURE_ALGORITHM);
            final PrivateKey privateKey = keyPair.getPrivate();
            signatureInstance.initSign(privateKey);
            signatureInstance.update(data.getBytes());
            sign = signatureInstance.sign();
        }
        catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            e.getCause();
        }
        return sign;
    }

}
