/*
 * Builds the authentication payload ("Pid") for a fingerprint device session, as XML or as a
 * protobuf message, then passes its bytes to PidDataEncryptGenerator with the key stream and
 * returns the encrypted result together with device details. The public generate methods check the
 * device, set the shared timestamp, deviceId and deviceCode fields, pick a builder by the format
 * option ("0" for XML, "1" for protobuf) and then encrypt. The private builders read those fields,
 * so this order of calls matters. Each fingerprint is hashed with SHA-256, joined with the
 * timestamp and device code, and signed through CryptoService; the Bios element carries a dih
 * value derived from the session's registration details. Caught failures are reported through the
 * error code and error info on the returned container.
 */
package com.dralavan.rdservice.ecsclient.generator;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.dralavan.rdservice.ecsclient.cryptoservice.CryptoService;
import com.dralavan.rdservice.ecsclient.cryptoservice.DeviceDataManager;
import com.dralavan.rdservice.ecsclient.models.BioDataContainer;
import com.dralavan.rdservice.ecsclient.models.BiosDataContainer;
import com.dralavan.rdservice.ecsclient.models.DeviceInfo;
import com.dralavan.rdservice.ecsclient.models.EncryptedDataContainer;
import com.dralavan.rdservice.ecsclient.models.OtpDataContainer;
import com.dralavan.rdservice.ecsclient.models.PidDataContainer;
import com.dralavan.rdservice.ecsclient.utils.SessionManager;
import com.dralavan.rdservice.models.PaDemoOptionInfo;
import com.dralavan.rdservice.models.PfaDemoOptionInfo;
import com.dralavan.rdservice.models.PiDemoOptionInfo;
import com.dralavan.rdservice.models.PidDemoOptionInfo;
import com.dralavan.rdservice.models.PidOptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * <p>
 * Provides all methods for generate Final Pid as per requirement.
 * </p>
 */
public class PidAuthenticator {

    /**
     * Activity used to build the SessionManager and passed to DeviceDataManager and CryptoService
     * for lookups, signing and the device certificate.
     */
    private Activity context;

    /**
     * Key stream passed unchanged to every encryption call made by the generate methods.
     */
    private InputStream uidaiPublicKey;//required


    /**
     * Timestamp of the Pid being built. Each generate method resets it before building, so the ts
     * attribute, every signed bio block and the encryption call all use one value. It is empty
     * until a generate method has run.
     */
    private String timestamp = "";//reusable for all

    /**
     * Supplies dpId, rdsIf, rdsVer and mi, which feed both the dih hash and the DeviceInfo
     * attached to results.
     */
    private SessionManager sessionManager;

    /**
     * Base64 signature of the most recently signed bio record. Signing loops overwrite it once per
     * finger, and the single-finger string builder writes whatever value it holds at that moment.
     */
    private String bioSignature;

    /**
     * Code returned by DeviceDataManager for the current deviceId. It is appended to every signed
     * bio block and to the dih input, so it must be set before any bio builder runs; the fusion
     * methods treat an empty code as an unregistered device.
     */
    private String deviceCode = "";

    /**
     * Device id set by the fusion methods and by getDeviceInfo; its SHA-256 digest is part of the
     * dih input.
     */
    private String deviceId = "";

    public PidAuthenticator(Activity context, InputStream uidaiPublicKey) {

        this.context = context;
        this.uidaiPublicKey = uidaiPublicKey;

        sessionManager = new SessionManager(context);
    }

    /**
     * Returns the 32-byte SHA-256 digest of the id's bytes in the default charset, which is UTF-8
     * on Android. Null is returned only if SHA-256 is unavailable, and every Java platform is
     * required to provide it.
     */
    private byte[] getIdHash(String deviceId) {

        byte[] hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(deviceId.getBytes());
            hash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash;
    }


    /**
     * @return -Return PID Data TimeStamp
     */
    private String getPIDTimeStamp() {

        // The pattern has no time zone and no fraction of a second, so the result is 19 characters
        // in the device's default time zone. Each generate method calls this once and stores the
        // result in timestamp.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);

    }


    /**
     * @param biometricData bio matric data byte
     * @return SHA-256 digest of the data
     */
    private byte[] getSha256Bio(byte[] biometricData) {

        // Stays null if hashing fails. Callers then fail on .length, and their own catch blocks
        // turn that into an empty or null result.
        byte[] bioHash = null;
        /*SHA-256 Hash Digest*/
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(biometricData);
            bioHash = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            if (e != null) {
                System.out.println("Exception at the time of hashing." + e.getMessage() + ":" + e.getClass().getSimpleName());
                e.printStackTrace();
            }
        }
        return bioHash;
    }

    /**
     * @return return sha256 Dih Value
     */
    private String getSha256DihValue(CryptoService cryptoService) {


        // Builds the dih value. It joins dpId, rdsIf, rdsVer, deviceCode, mi and the Base64 of
        // SHA-256(deviceId) with no separators, hashes the UTF-8 bytes of that string with
        // SHA-256, and Base64-encodes the 32-byte digest into a 44-character string. The deviceId
        // and deviceCode fields are read, so the caller must set both first. An empty string is
        // returned when an exception is caught.
        String sha256DihValue = "";
        try {

            byte[] deviceIdHash = getIdHash(deviceId);

            // The order of the parts fixes the hash, so reordering them changes dih for every
            // request. The 32-byte id digest contributes a 44-character Base64 segment.
            String encodeToString = sessionManager.getDpId() +
                    sessionManager.getRdsIf() + sessionManager.getRdsVer() + deviceCode + sessionManager.getMi() +
                    Base64.encodeToString(deviceIdHash, Base64.NO_WRAP);
            byte[] pidDemoDihData = getSha256Bio(encodeToString.getBytes("UTF-8"));
            // NO_WRAP keeps the 44 characters on one line so the value can go into an attribute.
            sha256DihValue = new String(Base64.encode(pidDemoDihData, Base64.NO_WRAP));
            return sha256DihValue;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sha256DihValue;
    }


    /**
     * Builds the XML Pid for the demo flow in format "0". A wadh equal to "null" in any case
     * becomes absent, and an OTP container is made only when otp is neither null nor "null". Demo
     * info is passed as is, and no bios are included. The container is serialized with the Simple
     * XML Persister, the declaration is prepended and line breaks are removed. An empty string is
     * returned on any caught exception, which callers report as error 1003.
     */
    private String prepareDemoPidDataWithLibrary(PidOptions pidoption) {

        String result = "";
        try {

            String finalWadhPID;
            // getWadh must not return null here: a null throws inside the try, and the method then
            // returns an empty string.
            finalWadhPID = pidoption.getPidOption().getWadh().equalsIgnoreCase("null") ? null : pidoption.getPidOption().getWadh();
            PidDemoOptionInfo pidDemoOptionInfo = pidoption.getPidDemoOption();
            OtpDataContainer otpDataContainer = null;
            String finalOTPData = pidoption.getPidOption().getOtp();
            if (finalOTPData != null && !finalOTPData.equalsIgnoreCase("null")) {
                otpDataContainer = new OtpDataContainer(finalOTPData, null);
            }

            // The null bios argument means this payload carries no biometric records; the ts is
            // the shared timestamp field.
            PidDataContainer pidDataContainer = new PidDataContainer(timestamp,
                    "2.0", finalWadhPID, otpDataContainer, null, pidDemoOptionInfo);

            Serializer serializer = new Persister();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            serializer.write(pidDataContainer, outputStream);
            // The Persister output is read back through readFile, which drops line breaks, and the
            // declaration is added by hand so the bytes start with it.
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                    + readFile(new ByteArrayInputStream(outputStream.toByteArray()));

        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }


    /**
     * Builds a minimal OTP-only Pid by string concatenation: a Pid element with ts and version
     * 2.0, holding one Pv element with an otp attribute. otpData is inserted verbatim, so it must
     * not contain characters that need escaping in an XML attribute.
     */
    private String prepareOTPPID(String otpData) {
        String finalOTPPID = "";
        finalOTPPID = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Pid ts=\"" + timestamp + "\" ver=\"2.0\">";

        finalOTPPID += "<Pv otp=\"" + otpData + "\"/>";
        /*End Pid Tag*/

        finalOTPPID += "</Pid>";
        return finalOTPPID;
    }


    /**
     * Follows the same steps as prepareDemoPidDataWithLibrary, so for the same options it yields
     * the same XML, with demo info included when present. generateOtpPid uses it for format "0".
     */
    private String prepareOTPPidWithLibrary(PidOptions pidoption) {

        String result = "";
        try {

            String finalWadhPID;
            finalWadhPID = pidoption.getPidOption().getWadh().equalsIgnoreCase("null") ? null : pidoption.getPidOption().getWadh();
            PidDemoOptionInfo pidDemoOptionInfo = pidoption.getPidDemoOption();
            OtpDataContainer otpDataContainer = null;
            String finalOTPData = pidoption.getPidOption().getOtp();
            if (finalOTPData != null && !finalOTPData.equalsIgnoreCase("null")) {
                otpDataContainer = new OtpDataContainer(finalOTPData, null);
            }

            PidDataContainer pidDataContainer = new PidDataContainer(timestamp,
                    "2.0", finalWadhPID, otpDataContainer, null, pidDemoOptionInfo);

            Serializer serializer = new Persister();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            serializer.write(pidDataContainer, outputStream);
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                    + readFile(new ByteArrayInputStream(outputStream.toByteArray()));

        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the protobuf Pid for format "1" from an optional OTP, demo info and wadh. An unknown
     * enum name for lang, ms or gender makes valueOf throw IllegalArgumentException. That
     * exception is caught below, and the method returns null, which callers report as error 1003.
     */
    private Auth.Pid prepareOtpDemoProtoPid(OtpDataContainer otpData, PidDemoOptionInfo demoOption, String wadhPID) {
        Auth.Pid pid = null;


        Auth.Pid.Builder pidBuilder = Auth.Pid.newBuilder();

        Auth.Pv.Builder otpPinBuilder = null;

        Auth.Demo.Builder builder = null;


        try {


            if (otpData != null) {
                // Pv is only created when the caller made an OTP container, that is, when otp was
                // present and not "null".
                otpPinBuilder = Auth.Pv.newBuilder();
                otpPinBuilder.setOtp(otpData.getOtp());
            }

            if (demoOption != null) {
                // The Demo element is created only when at least one of Pa, Pi or Pfa is present.
                // Demo info that carries only lang therefore sends no Demo at all.
                if (demoOption.getPaDemoOptionInfo() != null || demoOption.getPfaDemoOptionInfo() != null ||
                        demoOption.getPiDemoOptionInfo() != null) {
                    builder = Auth.Demo.newBuilder();

                    if (demoOption.getLang() != null) {
                        // valueOf needs the exact constant name, including its case.
                        builder.setLang(Auth.LangCode.valueOf(demoOption.getLang()));
                    }


                    // Each Pa field is copied only when it is non-null, so missing fields keep
                    // their protobuf defaults.
                    Auth.Pa.Builder builderPA = null;

                    if (demoOption.getPaDemoOptionInfo() != null) {
                        //set demo paOption
                        PaDemoOptionInfo paDemoOptionInfo = demoOption.getPaDemoOptionInfo();
                        builderPA = Auth.Pa.newBuilder();

                        if (paDemoOptionInfo.getCo() != null) {
                            builderPA.setCo(paDemoOptionInfo.getCo());
                        }

                        if (paDemoOptionInfo.getCountry() != null) {
                            builderPA.setCountry(paDemoOptionInfo.getCountry());
                        }

                        if (paDemoOptionInfo.getDist() != null) {
                            builderPA.setDist(paDemoOptionInfo.getDist());
                        }

                        if (paDemoOptionInfo.getHouse() != null) {
                            builderPA.setHouse(paDemoOptionInfo.getHouse());
                        }

                        if (paDemoOptionInfo.getLm() != null) {
                            builderPA.setLm(paDemoOptionInfo.getLm());
                        }

                        if (paDemoOptionInfo.getLoc() != null) {
                            builderPA.setLoc(paDemoOptionInfo.getLoc());
                        }

                        if (paDemoOptionInfo.getMs() != null) {
                            // The marital-style ms text must match an Ms constant exactly, or the
                            // whole Pid fails and null is returned.
                            builderPA.setMs(Auth.Ms.valueOf(paDemoOptionInfo.getMs()));
                        }

                        if (paDemoOptionInfo.getPc() != null) {
                            builderPA.setPc(paDemoOptionInfo.getPc());
                        }

                        if (paDemoOptionInfo.getPo() != null) {
                            builderPA.setPo(paDemoOptionInfo.getPo());
                        }

                        if (paDemoOptionInfo.getState() != null) {
                            builderPA.setState(paDemoOptionInfo.getState());
                        }

                        if (paDemoOptionInfo.getStreet() != null) {
                            builderPA.setStreet(paDemoOptionInfo.getStreet());
                        }

                        if (paDemoOptionInfo.getSubdist() != null) {
                            builderPA.setSubdist(paDemoOptionInfo.getSubdist());
                        }

                        if (paDemoOptionInfo.getVtc() != null) {
                            builderPA.setVtc(paDemoOptionInfo.getVtc());
                        }
                    }


                    Auth.Pi.Builder builderPI = null;

                    if (demoOption.getPiDemoOptionInfo() != null) {
                        //set demo piOption
                        PiDemoOptionInfo piDemoOptionInfo = demoOption.getPiDemoOptionInfo();
                        builderPI = Auth.Pi.newBuilder();


                        if (piDemoOptionInfo.getMs() != null) {
                            builderPI.setMs(Auth.Ms.valueOf(piDemoOptionInfo.getMs()));
                        }


                        try {
                            // parseInt throws NumberFormatException for null as well as for
                            // non-numeric or out-of-range text. An age of "42" sets 42, while a
                            // missing age, "" or "forty" leaves the field unset without failing
                            // the Pid.
                            builderPI.setAge(Integer.parseInt(piDemoOptionInfo.getAge()));
                        } catch (NumberFormatException e) {

                        }


                        if (piDemoOptionInfo.getDob() != null) {
                            // The dob string's bytes are parsed as a serialized Dob message, not
                            // as date text. Bytes that do not form a valid message throw
                            // InvalidProtocolBufferException, which the outer catch handles, so
                            // null is returned.
                            builderPI.setDob(Auth.Dob.parseFrom(ByteString.copyFrom(piDemoOptionInfo.getDob().getBytes())));
                        }

                        if (piDemoOptionInfo.getEmail() != null) {
                            builderPI.setEmail(piDemoOptionInfo.getEmail());
                        }

                        if (piDemoOptionInfo.getGender() != null) {
                            // The gender text must equal a Pi.Gender constant name exactly.
                            builderPI.setGender(Auth.Pi.Gender.valueOf(piDemoOptionInfo.getGender()));
                        }


                        try {
                            // Uses the same parse rule as age: a missing or non-numeric lmv is
                            // skipped.
                            builderPI.setLmv(Integer.parseInt(piDemoOptionInfo.getLmv()));
                        } catch (NumberFormatException e) {

                        }

                        if (piDemoOptionInfo.getLname() != null) {
                            builderPI.setLname(piDemoOptionInfo.getLname());
                        }

                        try {
                            // Uses the same parse rule: a missing or non-numeric mv is skipped.
                            builderPI.setMv(Integer.parseInt(piDemoOptionInfo.getMv()));
                        } catch (NumberFormatException e) {

                        }

                        if (piDemoOptionInfo.getName() != null) {
                            builderPI.setName(piDemoOptionInfo.getName());
                        }


                        if (piDemoOptionInfo.getPhone() != null) {
                            builderPI.setPhone(piDemoOptionInfo.getPhone());
                        }


                    }


                    Auth.Pfa.Builder builderPFA = null;

                    if (demoOption.getPfaDemoOptionInfo() != null) {
                        //set demo pfa
                        PfaDemoOptionInfo pfaDemoOptionInfo = demoOption.getPfaDemoOptionInfo();
                        builderPFA = Auth.Pfa.newBuilder();

                        try {
                            // mv and lmv for Pfa follow the same rule, and each is skipped
                            // independently when it does not parse.
                            builderPFA.setMv(Integer.parseInt(pfaDemoOptionInfo.getMv()));
                        } catch (NumberFormatException e) {

                        }

                        try {
                            builderPFA.setLmv(Integer.parseInt(pfaDemoOptionInfo.getLmv()));
                        } catch (NumberFormatException e) {

                        }

                        if (pfaDemoOptionInfo.getAv() != null) {
                            builderPFA.setAv(pfaDemoOptionInfo.getAv());
                        }


                        if (pfaDemoOptionInfo.getLav() != null) {
                            builderPFA.setLav(pfaDemoOptionInfo.getLav());
                        }


                        if (pfaDemoOptionInfo.getMs() != null) {
                            // An unknown ms name here also turns the whole result into null.
                            builderPFA.setMs(Auth.Ms.valueOf(pfaDemoOptionInfo.getMs()));
                        }

                    }


                    // The sub-builders are attached after all their fields are set. A non-null
                    // sub-builder implies its part was present, so the Demo builder was created
                    // above and is not null here.
                    if (builderPA != null) {
                        builder.setPa(builderPA);
                    }

                    if (builderPI != null) {
                        builder.setPi(builderPI);
                    }

                    if (builderPFA != null) {
                        builder.setPfa(builderPFA);
                    }

                }
            }

            // The shared timestamp must already be set by the caller, or ts would be empty.
            pidBuilder.setTs(timestamp);
            pidBuilder.setVer("2.0");

            // An empty wadh is omitted here as well as a null one, whereas the XML builders pass
            // an empty string through to the container.
            if (wadhPID != null && !wadhPID.isEmpty()) {
                pidBuilder.setWadh(wadhPID);
            }

            if (otpPinBuilder != null) {
                pidBuilder.setPv(otpPinBuilder);
            }
            if (builder != null) {
                pidBuilder.setDemo(builder);
            }

            // Building happens inside the try, so any failure above leaves pid null for the caller
            // to check.
            pid = pidBuilder.build();

        } catch (Exception e) {

            e.printStackTrace();
        }

        return pid;
    }

    /**
     * Builds the XML Pid with bios plus optional demo info, OTP and wadh. For each map entry it
     * Base64-encodes the image, signs the hash of the raw bytes joined with the timestamp and
     * deviceCode, and adds a BioDataContainer of type FMR. The entries follow HashMap iteration
     * order, not capture order. It then adds dih and serializes the result. An empty string is
     * returned on any caught exception.
     */
    private String preparePidDataWithAllElement(HashMap<String, byte[]> bioDataMap, CryptoService cryptoService, PidDemoOptionInfo
            pidDemoOptionInfo, OtpDataContainer otpData, String wadhPID) {

        String result = "";

        try {

            List<BioDataContainer> listBioContainer = new ArrayList<>();

            /*sign every finger record and collect it*/
            for (String fingerAuthLocation : bioDataMap.keySet()) {
                byte[] imageBytes = bioDataMap.get(fingerAuthLocation);

                // The Base64 text becomes the Bio element content, while the hash below is taken
                // over the raw image bytes.
                String capturedData = Base64.encodeToString(imageBytes, Base64.NO_WRAP);

                byte[] bioSha256Data = getSha256Bio(imageBytes);


                byte[] piDataDateByte = timestamp.getBytes("UTF-8");
                byte[] piDataDeviceCodeByte = deviceCode.getBytes("UTF-8");

                /*add bio Sha256+timeStamp+DeviceCode for create pidDemo sun sha256 signature Value*/
                byte[] bioShaWithDateCode = new byte[bioSha256Data.length + piDataDateByte.length + piDataDeviceCodeByte.length];
                // The digest, timestamp bytes and device code bytes are laid end to end. Example:
                // a 32-byte digest goes at 0..31, a 19-byte ASCII timestamp at 32..50 and a
                // 10-byte device code at 51..60, for 61 bytes in total.
                System.arraycopy(bioSha256Data, 0, bioShaWithDateCode, 0, bioSha256Data.length);
                System.arraycopy(piDataDateByte, 0, bioShaWithDateCode, bioSha256Data.length, piDataDateByte.length);
                System.arraycopy(piDataDeviceCodeByte, 0, bioShaWithDateCode, bioSha256Data.length +
                        piDataDateByte.length, piDataDeviceCodeByte.length);

                // Signs the joined bytes through CryptoService. The Base64 result is kept in
                // bioSignature and written to this record's signature.
                byte[] signature = cryptoService.getSignature(bioShaWithDateCode, context);
                bioSignature = Base64.encodeToString(signature, Base64.NO_WRAP);


                // String.matches must match the whole key, so keys such as "3" or "10" are sent as
                // UNKNOWN, while any key with a non-digit character is written as the position
                // unchanged. An empty key does not match "\\d+".
                if (fingerAuthLocation.matches(digitsRegex)) {

                    BioDataContainer bioDataContainer = new BioDataContainer("FMR", "UNKNOWN",
                            bioSignature, capturedData);
                    listBioContainer.add(bioDataContainer);

                } else {
                    BioDataContainer bioDataContainer = new BioDataContainer("FMR", fingerAuthLocation,
                            bioSignature, capturedData);
                    listBioContainer.add(bioDataContainer);
                }
            }

            // dih is computed once, after all records are signed, from the deviceId and deviceCode
            // fields.
            String dihValue = getSha256DihValue(cryptoService);
            BiosDataContainer biosDataContainer = new BiosDataContainer(dihValue, listBioContainer);
            // Here, unlike the bio-only builder, the wadh, OTP and demo info given by the caller
            // are included.
            PidDataContainer pidDataContainer = new PidDataContainer(timestamp, "2.0",
                    wadhPID, otpData, biosDataContainer, pidDemoOptionInfo);
            Serializer serializer = new Persister();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            serializer.write(pidDataContainer, outputStream);
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                    + readFile(new ByteArrayInputStream(outputStream.toByteArray()));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * One or more digits over the whole string. It is used by the bio builders to decide when a
     * map key is not a position name.
     */
    String digitsRegex = "\\d+";

    /**
     * Builds the protobuf form of the full Pid. It differs from the XML builder in several ways:
     * the Bio content is the raw image bytes rather than Base64, and the position comes from
     * Position.valueOf, so a non-digit key that names no constant throws and yields null. A Demo
     * element is created whenever demo info is non-null. Bios is set even when the map is empty,
     * carrying only dih.
     */
    private Auth.Pid prepareProtoPidDataWithAllElement(HashMap<String, byte[]> bioDataMap, CryptoService cryptoService,
                                                       PidDemoOptionInfo pidDemoOptionInfo, OtpDataContainer otpData, String finalWadhPID) {
        Auth.Pid pid = null;

        Auth.Bios.Builder biosBuilder = null;

        Auth.Demo.Builder builder = null;

        Auth.Pid.Builder pidBuilder = Auth.Pid.newBuilder();

        Auth.Pv.Builder otpPinBuilder = null;

        try {


            biosBuilder = Auth.Bios.newBuilder();


            String dihValue = getSha256DihValue(cryptoService);
            // dih is set before any record is added; it depends only on the session fields, not on
            // the fingers.
            biosBuilder.setDih(dihValue);


            for (String fingerAuthLocation : bioDataMap.keySet()) {
                byte[] imageBytes = bioDataMap.get(fingerAuthLocation);

                String capturedData = Base64.encodeToString(imageBytes, Base64.NO_WRAP);

                byte[] bioSha256Data = getSha256Bio(imageBytes);


                byte[] piDataDateByte = timestamp.getBytes("UTF-8");
                byte[] piDataDeviceCodeByte = deviceCode.getBytes("UTF-8");

                byte[] bioShaWithDateCode = new byte[bioSha256Data.length + piDataDateByte.length + piDataDeviceCodeByte.length];
                System.arraycopy(bioSha256Data, 0, bioShaWithDateCode, 0, bioSha256Data.length);
                System.arraycopy(piDataDateByte, 0, bioShaWithDateCode, bioSha256Data.length, piDataDateByte.length);
                System.arraycopy(piDataDeviceCodeByte, 0, bioShaWithDateCode, bioSha256Data.length +
                        piDataDateByte.length, piDataDeviceCodeByte.length);

                byte[] signature = cryptoService.getSignature(bioShaWithDateCode, context);
                bioSignature = Base64.encodeToString(signature, Base64.NO_WRAP);

                Auth.Bio.Builder bioBuilder = Auth.Bio.newBuilder();
                bioBuilder.setType(Auth.BioType.FMR);
                // Raw bytes are copied into a ByteString, while the signature below covers their
                // SHA-256 together with the timestamp and device code.
                bioBuilder.setContent(ByteString.copyFrom(imageBytes));
                bioBuilder.setBs(bioSignature);


                if (fingerAuthLocation.matches(digitsRegex)) {
                    // Digit-only keys map to the UNKNOWN position, matching the XML builders.
                    bioBuilder.setPosh(Auth.Position.valueOf("UNKNOWN"));

                } else {
                    // The key must equal a Position constant name exactly; otherwise valueOf
                    // throws IllegalArgumentException and the method returns null.
                    bioBuilder.setPosh(Auth.Position.valueOf(fingerAuthLocation));
                }


                // Records are appended in HashMap iteration order.
                biosBuilder.addBio(bioBuilder);


            }


            // The caller has already excluded a null, "null" or empty OTP before making the
            // container.
            if (otpData != null) {
                otpPinBuilder = Auth.Pv.newBuilder();
                otpPinBuilder.setOtp(otpData.getOtp());

            }


            // Callers pass null when none of Pi, Pa or Pfa is set, so an empty Demo element
            // carrying only lang is not sent.
            if (pidDemoOptionInfo != null) {

                builder = Auth.Demo.newBuilder();

                if (pidDemoOptionInfo.getLang() != null) {
                    builder.setLang(Auth.LangCode.valueOf(pidDemoOptionInfo.getLang()));
                }


                Auth.Pa.Builder builderPA = null;

                if (pidDemoOptionInfo.getPaDemoOptionInfo() != null) {
                    //set demo paOption
                    PaDemoOptionInfo paDemoOptionInfo = pidDemoOptionInfo.getPaDemoOptionInfo();
                    builderPA = Auth.Pa.newBuilder();

                    if (paDemoOptionInfo.getCo() != null) {
                        builderPA.setCo(paDemoOptionInfo.getCo());
                    }

                    if (paDemoOptionInfo.getCountry() != null) {
                        builderPA.setCountry(paDemoOptionInfo.getCountry());
                    }

                    if (paDemoOptionInfo.getDist() != null) {
                        builderPA.setDist(paDemoOptionInfo.getDist());
                    }

                    if (paDemoOptionInfo.getHouse() != null) {
                        builderPA.setHouse(paDemoOptionInfo.getHouse());
                    }

                    if (paDemoOptionInfo.getLm() != null) {
                        builderPA.setLm(paDemoOptionInfo.getLm());
                    }

                    if (paDemoOptionInfo.getLoc() != null) {
                        builderPA.setLoc(paDemoOptionInfo.getLoc());
                    }

                    if (paDemoOptionInfo.getMs() != null) {
                        builderPA.setMs(Auth.Ms.valueOf(paDemoOptionInfo.getMs()));
                    }

                    if (paDemoOptionInfo.getPc() != null) {
                        builderPA.setPc(paDemoOptionInfo.getPc());
                    }

                    if (paDemoOptionInfo.getPo() != null) {
                        builderPA.setPo(paDemoOptionInfo.getPo());
                    }

                    if (paDemoOptionInfo.getState() != null) {
                        builderPA.setState(paDemoOptionInfo.getState());
                    }

                    if (paDemoOptionInfo.getStreet() != null) {
                        builderPA.setStreet(paDemoOptionInfo.getStreet());
                    }

                    if (paDemoOptionInfo.getSubdist() != null) {
                        builderPA.setSubdist(paDemoOptionInfo.getSubdist());
                    }

                    if (paDemoOptionInfo.getVtc() != null) {
                        builderPA.setVtc(paDemoOptionInfo.getVtc());
                    }
                }


                Auth.Pi.Builder builderPI = null;

                if (pidDemoOptionInfo.getPiDemoOptionInfo() != null) {
                    //set demo piOption
                    PiDemoOptionInfo piDemoOptionInfo = pidDemoOptionInfo.getPiDemoOptionInfo();
                    builderPI = Auth.Pi.newBuilder();


                    if (piDemoOptionInfo.getMs() != null) {
                        builderPI.setMs(Auth.Ms.valueOf(piDemoOptionInfo.getMs()));
                    }


                    try {
                        // A missing or non-numeric age leaves the field unset, because parseInt
                        // throws NumberFormatException for both cases.
                        builderPI.setAge(Integer.parseInt(piDemoOptionInfo.getAge()));
                    } catch (NumberFormatException e) {

                    }


                    if (piDemoOptionInfo.getDob() != null) {
                        // The string's bytes must form a serialized Dob message, or the parse
                        // exception makes the whole method return null.
                        builderPI.setDob(Auth.Dob.parseFrom(ByteString.copyFrom(piDemoOptionInfo.getDob().getBytes())));
                    }

                    if (piDemoOptionInfo.getEmail() != null) {
                        builderPI.setEmail(piDemoOptionInfo.getEmail());
                    }

                    if (piDemoOptionInfo.getGender() != null) {
                        builderPI.setGender(Auth.Pi.Gender.valueOf(piDemoOptionInfo.getGender()));
                    }


                    try {
                        builderPI.setLmv(Integer.parseInt(piDemoOptionInfo.getLmv()));
                    } catch (NumberFormatException e) {

                    }

                    if (piDemoOptionInfo.getLname() != null) {
                        builderPI.setLname(piDemoOptionInfo.getLname());
                    }

                    try {
                        builderPI.setMv(Integer.parseInt(piDemoOptionInfo.getMv()));
                    } catch (NumberFormatException e) {

                    }

                    if (piDemoOptionInfo.getName() != null) {
                        builderPI.setName(piDemoOptionInfo.getName());
                    }


                    if (piDemoOptionInfo.getPhone() != null) {
                        builderPI.setPhone(piDemoOptionInfo.getPhone());
                    }


                }


                Auth.Pfa.Builder builderPFA = null;

                if (pidDemoOptionInfo.getPfaDemoOptionInfo() != null) {
                    //set demo pfa
                    PfaDemoOptionInfo pfaDemoOptionInfo = pidDemoOptionInfo.getPfaDemoOptionInfo();
                    builderPFA = Auth.Pfa.newBuilder();

                    try {
                        builderPFA.setMv(Integer.parseInt(pfaDemoOptionInfo.getMv()));
                    } catch (NumberFormatException e) {

                    }

                    try {
                        builderPFA.setLmv(Integer.parseInt(pfaDemoOptionInfo.getLmv()));
                    } catch (NumberFormatException e) {

                    }

                    if (pfaDemoOptionInfo.getAv() != null) {
                        builderPFA.setAv(pfaDemoOptionInfo.getAv());
                    }


                    if (pfaDemoOptionInfo.getLav() != null) {
                        builderPFA.setLav(pfaDemoOptionInfo.getLav());
                    }


                    if (pfaDemoOptionInfo.getMs() != null) {
                        builderPFA.setMs(Auth.Ms.valueOf(pfaDemoOptionInfo.getMs()));
                    }

                }


                // The sub-builders are attached last, after all their optional fields are filled.
                if (builderPA != null) {
                    builder.setPa(builderPA);
                }

                if (builderPI != null) {
                    builder.setPi(builderPI);
                }

                if (builderPFA != null) {
                    builder.setPfa(builderPFA);
                }
            }

            // ts and version use the same values as the XML builders, so both formats describe the
            // same moment.
            pidBuilder.setTs(timestamp);
            pidBuilder.setVer("2.0");

            // wadh is omitted when it is null or empty.
            if (finalWadhPID != null && !finalWadhPID.isEmpty()) {
                pidBuilder.setWadh(finalWadhPID);
            }


            // Bios is attached unconditionally, because the fusion flow requires biometric
            // records.
            pidBuilder.setBios(biosBuilder);


            if (otpPinBuilder != null) {
                pidBuilder.setPv(otpPinBuilder);
            }

            if (builder != null) {
                pidBuilder.setDemo(builder);
            }

            // Any exception before this point leaves pid null, and the caller reports that as
            // error 1003.
            pid = pidBuilder.build();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return pid;
    }


    /**
     * Builds a single-finger Pid by string concatenation, with fingerData inserted as the Bio
     * content and the position set to UNKNOWN. The bs attribute comes from the bioSignature field
     * as it stands; nothing in this method signs fingerData. fingerData must already be text fit
     * for XML content, such as Base64.
     */
    private String preparedBioPidData(String fingerData, CryptoService cryptoService) {
        String finalPidXML = "";
        /*Start Pid Tag*/
        finalPidXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Pid ts=\"" + timestamp + "\" ver=\"2.0\">";

        // dih reads the deviceId and deviceCode fields, which must be set before this call.
        String dihValue = getSha256DihValue(cryptoService);
        /*Start Bios Tag*/
        finalPidXML += "<Bios dih=\"" + dihValue + "\">";//pass dihValue

        /*                    Start Bio                  */
        finalPidXML += "<Bio type=\"FMR\" posh=\"UNKNOWN\" bs=\"" +
                bioSignature + "\">"
                + fingerData +
                "</Bio>";

        finalPidXML += "</Bios>";

        /*End Bios Tag*/

        /*End Pid Tag*/

        finalPidXML += "</Pid>";
        return finalPidXML;
    }

    /**
     * Builds a multi-finger Pid by string concatenation, giving every record the UNKNOWN position
     * whatever its key. If an exception stops the loop, the catch lets the closing Bios and Pid
     * tags still be appended. The result then holds only the records completed before the failure.
     */
    private String preparedBioPidData(HashMap<String, byte[]> finalFingers, CryptoService cryptoService) {
        String finalPidXML = "";
        /*Start Pid Tag*/
        finalPidXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><Pid ts=\"" + timestamp + "\" ver=\"2.0\">";

        try {
            String dihValue = getSha256DihValue(cryptoService);
            /*Start Bios Tag*/
            finalPidXML += "<Bios dih=\"" + dihValue + "\">";

            for (String fingerAuthLocation : finalFingers.keySet()) {
                byte[] imageBytes = finalFingers.get(fingerAuthLocation);

                String capturedData = Base64.encodeToString(imageBytes, Base64.NO_WRAP);

                byte[] bioSha256Data = getSha256Bio(imageBytes);


                byte[] piDataDateByte = timestamp.getBytes("UTF-8");
                byte[] piDataDeviceCodeByte = deviceCode.getBytes("UTF-8");

                byte[] bioShaWithDateCode = new byte[bioSha256Data.length + piDataDateByte.length + piDataDeviceCodeByte.length];
                System.arraycopy(bioSha256Data, 0, bioShaWithDateCode, 0, bioSha256Data.length);
                System.arraycopy(piDataDateByte, 0, bioShaWithDateCode, bioSha256Data.length, piDataDateByte.length);
                System.arraycopy(piDataDeviceCodeByte, 0, bioShaWithDateCode, bioSha256Data.length +
                        piDataDateByte.length, piDataDeviceCodeByte.length);

                byte[] signature = cryptoService.getSignature(bioShaWithDateCode, context);
                bioSignature = Base64.encodeToString(signature, Base64.NO_WRAP);

                // The signature and Base64 content come from this iteration, so each Bio carries
                // its own signature.
                finalPidXML += "<Bio type=\"FMR\" posh=\"UNKNOWN\" bs=\"" +
                        bioSignature + "\">"
                        + capturedData +
                        "</Bio>";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        /*End Bios Tag*/
        finalPidXML += "</Bios>";

        /*End Pid Tag*/

        finalPidXML += "</Pid>";
        return finalPidXML;
    }

    /**
     * Builds the bio-only XML Pid with no wadh, OTP or demo info; this is the builder used by
     * generateBioPidWithFusion. Signing and position handling match preparePidDataWithAllElement.
     */
    private String preparedBioPidWithLibrary(HashMap<String, byte[]> bioDataMap, CryptoService cryptoService) {

        String result = "";
        try {

            List<BioDataContainer> listBioContainer = new ArrayList<>();

            /*sign every bio record and collect it*/
            for (String fingerAuthLocation : bioDataMap.keySet()) {
                byte[] imageBytes = bioDataMap.get(fingerAuthLocation);

                String capturedData = Base64.encodeToString(imageBytes, Base64.NO_WRAP);

                byte[] bioSha256Data = getSha256Bio(imageBytes);


                byte[] piDataDateByte = timestamp.getBytes("UTF-8");
                byte[] piDataDeviceCodeByte = deviceCode.getBytes("UTF-8");

                /*add bio Sha256+timeStamp+DeviceCode for create pidDemo sun sha256 signature Value*/
                byte[] bioShaWithDateCode = new byte[bioSha256Data.length + piDataDateByte.length + piDataDeviceCodeByte.length];
                System.arraycopy(bioSha256Data, 0, bioShaWithDateCode, 0, bioSha256Data.length);
                System.arraycopy(piDataDateByte, 0, bioShaWithDateCode, bioSha256Data.length, piDataDateByte.length);
                System.arraycopy(piDataDeviceCodeByte, 0, bioShaWithDateCode, bioSha256Data.length +
                        piDataDateByte.length, piDataDeviceCodeByte.length);

                byte[] signature = cryptoService.getSignature(bioShaWithDateCode, context);
                bioSignature = Base64.encodeToString(signature, Base64.NO_WRAP);

                if (fingerAuthLocation.matches(digitsRegex)) {

                    BioDataContainer bioDataContainer = new BioDataContainer("FMR", "UNKNOWN",
                            bioSignature, capturedData);
                    listBioContainer.add(bioDataContainer);

                } else {
                    BioDataContainer bioDataContainer = new BioDataContainer("FMR", fingerAuthLocation,
                            bioSignature, capturedData);
                    listBioContainer.add(bioDataContainer);
                }
            }

            String dihValue = getSha256DihValue(cryptoService);
            BiosDataContainer biosDataContainer = new BiosDataContainer(dihValue, listBioContainer);
            // The null wadh, OTP and demo arguments leave only ts, version and Bios in the output.
            PidDataContainer pidDataContainer = new PidDataContainer(timestamp, "2.0",
                    null, null, biosDataContainer, null);
            Serializer serializer = new Persister();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            serializer.write(pidDataContainer, outputStream);
            result = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
                    + readFile(new ByteArrayInputStream(outputStream.toByteArray()));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /*
     * Reads the stream line by line and joins the lines without separators.
     * */
    private String readFile(InputStream pidXMLInputStream) {

        // Decodes with the default charset, which is UTF-8 on Android, matching the UTF-8 bytes
        // the builders produce. readLine strips \n, \r and \r\n alike. If an IOException occurs,
        // the text read so far is returned.
        StringBuilder content = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(pidXMLInputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content.toString();
    }




    /**
     * This method is used for generate pid data with all biometric records captured by device.
     *
     * @param finalFingers all finger auth records captured by device.
     *                     key is finger position and value is finger data;
     *                     keys made of digits only are sent as UNKNOWN position.
     * @param deviceId     device Id
     * @param cryptoService cryptoService used for all crypto operation.
     */

    public EncryptedDataContainer generateBioPidWithFusion(HashMap<String, byte[]> finalFingers, String deviceId,
                                                           CryptoService cryptoService, String errorInfo, String errorCode, String pidData) {

        // The checks run in order: an empty id gives DNC, an empty device code gives DNR, and
        // otherwise the timestamp is set, the bio-only XML is built and encrypted, and success is
        // marked. Only IOException is caught here, which includes UnsupportedEncodingException
        // from getBytes.
        EncryptedDataContainer encryptedDataContainer = new EncryptedDataContainer();

        try {
            // Stored in the field because getSha256DihValue reads it while the Pid is built.
            this.deviceId = deviceId;

            if (this.deviceId.isEmpty()) {
                encryptedDataContainer.setErrorCode("DNC");
                encryptedDataContainer.setErrorInfo("Device not connected");


            } else {
                // device registered or not
                deviceCode = DeviceDataManager.getDeviceCode(context, deviceId);
                // Stored in the field so the signing loops and dih use this code.
                if (deviceCode.isEmpty()) {
                    encryptedDataContainer.setErrorCode("DNR");
                    encryptedDataContainer.setErrorInfo("Device not registered");
                } else {

                    /*generate time stamp format*/
                    timestamp = getPIDTimeStamp();//generate at pid start

                    /*Generate Pid*/
                    String pidXML = preparedBioPidWithLibrary(finalFingers, cryptoService);

                    // An empty string is the builder's failure signal, so no encryption is
                    // attempted.
                    if (pidXML.isEmpty()) {
                        encryptedDataContainer.setErrorCode("1003");
                        encryptedDataContainer.setErrorInfo("Error in pid generation");
                        return encryptedDataContainer;
                    }

                    PidDataEncryptGenerator pidGenerator = new PidDataEncryptGenerator();
                    // The timestamp passed here is the same value embedded in the Pid and in every
                    // signed block.
                    encryptedDataContainer = pidGenerator.getBioEncryptedXmlData(pidXML.getBytes("UTF-8"), this.uidaiPublicKey, timestamp);

                    // Success is marked only after encryption has returned without throwing.
                    encryptedDataContainer.setErrorCode("0");
                    encryptedDataContainer.setErrorInfo("");


                    // Attaches real device details. getDeviceInfo also looks up deviceCode again
                    // for this id.
                    DeviceInfo deviceInfo = getDeviceInfo(deviceId, cryptoService, true);
                    encryptedDataContainer.setDeviceInfo(deviceInfo);

                }

            }

        } catch (IOException e) {
            // Reports error 1003 with the exception's message as the error info.
            e.printStackTrace();
            encryptedDataContainer.setErrorCode("1003");
            encryptedDataContainer.setErrorInfo(e.getMessage());
        }

        return encryptedDataContainer;
    }


    /**
     * This method is used for generate pid data with demo option
     *
     * @param deviceId         device Id
     * @param pidoption        pid options holding format, wadh, otp and demo data
     * @param cryptoService    cryptoService used for all crypto operation.
     * @param isSendDeviceInfo whether real device info is attached
     * @return encrypted pid data
     */
    public EncryptedDataContainer generateDemoPid(String deviceId, PidOptions pidoption, CryptoService cryptoService, boolean isSendDeviceInfo) {
        String otpData;
        OtpDataContainer otpDataContainer;
        String wadhPID;
        byte[] pidDemoData = null;
        String format = "";
        EncryptedDataContainer encryptedDXmlData = new EncryptedDataContainer();


        try {
            // Set before any builder runs, because the builders read the timestamp field for ts.
            // This flow neither signs nor computes dih, so deviceId and deviceCode are not needed.
            timestamp = getPIDTimeStamp();
            // A literal "null" in any case means no wadh. A null value throws and is reported as
            // 999.
            wadhPID = pidoption.getPidOption().getWadh().equalsIgnoreCase("null") ? null : pidoption.getPidOption().getWadh();
            format = pidoption.getPidOption().getFormat();

            otpData = pidoption.getPidOption().getOtp();
            otpDataContainer = null;
            // The OTP container is only used by the protobuf branch; the XML builder rebuilds its
            // own from pidoption.
            if (otpData != null && !otpData.equalsIgnoreCase("null")) {
                otpDataContainer = new OtpDataContainer(otpData, null);
            }


            PidDemoOptionInfo pidDemoOptionInfo = pidoption.getPidDemoOption();

            // "0" selects XML and "1" selects protobuf, compared ignoring case; a null format
            // throws and becomes 999.
            if (format.equalsIgnoreCase("0")) {
                String finalPid = "";

                // This builder reads wadh, OTP and demo info from pidoption itself rather than
                // from the locals above.
                finalPid = prepareDemoPidDataWithLibrary(pidoption);


                if (finalPid.isEmpty()) {
                    encryptedDXmlData.setErrorCode("1003");
                    encryptedDXmlData.setErrorInfo("Error in pid generation");
                    return encryptedDXmlData;
                }

                pidDemoData = finalPid.getBytes("UTF-8");


            } else if (format.equalsIgnoreCase("1")) {
                // Returns null on any build error, which is checked just below.
                Auth.Pid pid = prepareOtpDemoProtoPid(otpDataContainer, pidDemoOptionInfo, wadhPID);

                if (pid == null) {
                    encryptedDXmlData.setErrorCode("1003");
                    encryptedDXmlData.setErrorInfo("Error in pid generation");
                    return encryptedDXmlData;
                }
                pidDemoData = pid.toByteArray();

            }


            PidDataEncryptGenerator pidDataGenerator = new PidDataEncryptGenerator();
            // Encrypts the chosen bytes, either UTF-8 XML or serialized protobuf, with the key
            // stream and the same timestamp.
            encryptedDXmlData = pidDataGenerator.getBioEncryptedXmlData(pidDemoData, this.uidaiPublicKey, timestamp);


            // When isSendDeviceInfo is false, every DeviceInfo field is an empty string.
            DeviceInfo deviceInfo = getDeviceInfo(deviceId, cryptoService, isSendDeviceInfo);
            encryptedDXmlData.setDeviceInfo(deviceInfo);


        } catch (Exception exp) {

            // Any exception, including ones from encryption or device lookup, replaces the result
            // with code 999 and the text "Internal error".
            encryptedDXmlData.setErrorCode("999");
            encryptedDXmlData.setErrorInfo("Internal error");


        }


        return encryptedDXmlData;
    }

    /**
     * Follows the same flow as generateDemoPid: set the timestamp, read the options, build by
     * format, encrypt and attach device info. Format "0" uses prepareOTPPidWithLibrary and format
     * "1" uses the same protobuf builder as the demo flow, so demo info present in the options is
     * sent here too.
     */
    public EncryptedDataContainer generateOtpPid(String deviceId, PidOptions pidoption, CryptoService cryptoService, boolean isSendDeviceInfo) {

        String otpData;
        OtpDataContainer otpDataContainer;
        String wadhPID;
        byte[] pidOTPData = null;
        String format = "";
        EncryptedDataContainer encryptedDXmlData = new EncryptedDataContainer();


        try {
            // The timestamp must be fresh before building, since the builders and the encryption
            // call read it.
            timestamp = getPIDTimeStamp();
            wadhPID = pidoption.getPidOption().getWadh().equalsIgnoreCase("null") ? null : pidoption.getPidOption().getWadh();
            format = pidoption.getPidOption().getFormat();

            otpData = pidoption.getPidOption().getOtp();

            otpDataContainer = null;
            if (otpData != null && !otpData.equalsIgnoreCase("null")) {
                otpDataContainer = new OtpDataContainer(otpData, null);
            }


            PidDemoOptionInfo pidDemoOptionInfo = pidoption.getPidDemoOption();
            // Format "0" yields UTF-8 XML bytes; format "1" yields serialized protobuf bytes.
            if (format.equalsIgnoreCase("0")) {
                String finalOTPPID = prepareOTPPidWithLibrary(pidoption);

                if (finalOTPPID.isEmpty()) {
                    encryptedDXmlData.setErrorCode("1003");
                    encryptedDXmlData.setErrorInfo("Error in pid generation");
                    return encryptedDXmlData;
                }


                pidOTPData = finalOTPPID.getBytes("UTF-8");

            } else if (format.equalsIgnoreCase("1")) {
                Auth.Pid pid = prepareOtpDemoProtoPid(otpDataContainer, pidDemoOptionInfo, wadhPID);

                if (pid == null) {
                    encryptedDXmlData.setErrorCode("1003");
                    encryptedDXmlData.setErrorInfo("Error in pid generation");
                    return encryptedDXmlData;
                }

                pidOTPData = pid.toByteArray();
            }


            PidDataEncryptGenerator pidDataGenerator = new PidDataEncryptGenerator();
            // Receives the same timestamp that was embedded as ts in the Pid.
            encryptedDXmlData = pidDataGenerator.getBioEncryptedXmlData(pidOTPData, this.uidaiPublicKey, timestamp);

            DeviceInfo deviceInfo = getDeviceInfo(deviceId, cryptoService, isSendDeviceInfo);
            encryptedDXmlData.setDeviceInfo(deviceInfo);

        } catch (Exception exp) {
            // Every exception is folded into code 999, so the cause is not passed on to the
            // caller.
            encryptedDXmlData.setErrorCode("999");
            encryptedDXmlData.setErrorInfo("Internal error");
        }

        return encryptedDXmlData;
    }


    /*generates the encrypted pid from captured fingers, with optional otp and demo data*/
    public EncryptedDataContainer generatePidWithFusion(HashMap<String, byte[]> finalFingers, String deviceId,
                                                        CryptoService cryptoService, PidOptions pidOptions, String errorInfo, String errorCode) {

        // Stays null unless format is "0" or "1".
        byte[] dataToEncrypt = null;
        EncryptedDataContainer encryptedXmlData = new EncryptedDataContainer();
        try {
            this.deviceId = deviceId;
            // An empty id ends the flow with DNC and "Device not connected", and nothing is built.
            if (this.deviceId.isEmpty()) {
                encryptedXmlData.setErrorCode("DNC");
                encryptedXmlData.setErrorInfo("Device not connected");
            } else {
// device registered or not
                deviceCode = DeviceDataManager.getDeviceCode(context, deviceId);
                // A null or empty code is treated as an unregistered device.
                if (deviceCode == null || deviceCode.isEmpty()) {
                    encryptedXmlData.setErrorCode("DNR");
                    encryptedXmlData.setErrorInfo("Device not registered");
                } else {
                    /*generate time stamp format*/
                    timestamp = getPIDTimeStamp();//generate at pid start


                    /*Generate Pid*/

                    String format = pidOptions.getPidOption().getFormat();
                    String finalWadhPID;
                    // A literal "null" in any case becomes an absent wadh.
                    finalWadhPID = pidOptions.getPidOption().getWadh().equalsIgnoreCase("null") ? null : pidOptions.getPidOption().getWadh();

                    OtpDataContainer otpDataContainer = null;
                    String finalOTPData = pidOptions.getPidOption().getOtp();
                    // Unlike the demo and OTP flows, an empty OTP is also excluded here, so ""
                    // produces no Pv element.
                    if (finalOTPData != null && !finalOTPData.equalsIgnoreCase("null") && !finalOTPData.isEmpty()) {
                        otpDataContainer = new OtpDataContainer(finalOTPData, null);
                    }

                    PidDemoOptionInfo pidDemoOptionInfo = pidOptions.getPidDemoOption();


                    // "0" builds XML with bios; "1" builds the protobuf form.
                    if (format.equalsIgnoreCase("0")) {

                        String finalPid = "";

                        if (pidDemoOptionInfo != null) {
                            // Demo info with none of Pi, Pa or Pfa is replaced by null, so no Demo
                            // element is written for lang alone.
                            if (pidDemoOptionInfo.getPiDemoOptionInfo() == null && pidDemoOptionInfo.getPaDemoOptionInfo() == null && pidDemoOptionInfo.getPfaDemoOptionInfo() == null) {
                                finalPid = preparePidDataWithAllElement(finalFingers, cryptoService, null, otpDataContainer, finalWadhPID);
                            } else {
                                finalPid = preparePidDataWithAllElement(finalFingers, cryptoService, pidDemoOptionInfo, otpDataContainer, finalWadhPID);
                            }
                        } else {
                            finalPid = preparePidDataWithAllElement(finalFingers, cryptoService, null, otpDataContainer, finalWadhPID);
                        }

                        if (finalPid.isEmpty()) {
                            encryptedXmlData.setErrorCode("1003");
                            encryptedXmlData.setErrorInfo("Error in pid generation");
                            return encryptedXmlData;
                        }

                        dataToEncrypt = finalPid.getBytes("UTF-8");


                    } else if (format.equalsIgnoreCase("1")) {
                        // Assigned in every branch below, then checked for null.
                        Auth.Pid pid;

                        if (pidDemoOptionInfo != null) {
                            if (pidDemoOptionInfo.getPiDemoOptionInfo() == null && pidDemoOptionInfo.getPaDemoOptionInfo() == null && pidDemoOptionInfo.getPfaDemoOptionInfo() == null) {
                                // The same null substitution as the XML branch, so both formats
                                // omit an empty Demo.
                                pid = prepareProtoPidDataWithAllElement(finalFingers, cryptoService, null, otpDataContainer, finalWadhPID);
                            } else {
                                pid = prepareProtoPidDataWithAllElement(finalFingers, cryptoService, pidDemoOptionInfo, otpDataContainer, finalWadhPID);
                            }
                        } else {
                            pid = prepareProtoPidDataWithAllElement(finalFingers, cryptoService, null, otpDataContainer, finalWadhPID);
                        }


                        // A null result covers any failure in the protobuf builder, such as an
                        // unknown position, enum name or dob bytes.
                        if (pid == null) {
                            encryptedXmlData.setErrorCode("1003");
                            encryptedXmlData.setErrorInfo("Error in pid generation");
                            return encryptedXmlData;
                        }

                        dataToEncrypt = pid.toByteArray();
                    }


                    /*Start Encryption*/
                    PidDataEncryptGenerator pidDataGenerator = new PidDataEncryptGenerator();
                    // Encrypts with the same timestamp used for ts and for every bio signature.
                    encryptedXmlData = pidDataGenerator.getBioEncryptedXmlData(dataToEncrypt, this.uidaiPublicKey, timestamp);
                    /*End Encryption*/
                    /*Set initial Error*/
                    encryptedXmlData.setErrorCode("0");
                    encryptedXmlData.setErrorInfo("");
                    // Real device details are always attached on this path; getDeviceInfo also
                    // resets the deviceId and deviceCode fields.
                    DeviceInfo deviceInfo = getDeviceInfo(deviceId, cryptoService, true);
                    encryptedXmlData.setDeviceInfo(deviceInfo);

                    // Removes one trailing comma before storing. Example: "45,60," becomes
                    // "45,60", and "45,60" is kept as is.
                    errorInfo = errorInfo.endsWith(",") ? errorInfo.substring(0, errorInfo.lastIndexOf(",")) : errorInfo;
                    encryptedXmlData.setMinutiae(errorInfo);

                    // Applies the same trim: "12,30," is stored as "12,30".
                    errorCode = errorCode.endsWith(",") ? errorCode.substring(0, errorCode.lastIndexOf(",")) : errorCode;
                    encryptedXmlData.setqScore(errorCode);

                    // Logged at error level, even though this line marks success.
                    Log.e("Android:", "Pid create successfully");


                }


            }

        } catch (IOException e) {
            // Only IOException reaches here, and it is reported as 1003 with its message.
            Log.e("Android:", "Error in Pid creation " + e.getMessage());

            e.printStackTrace();
            encryptedXmlData.setErrorCode("1003");
            encryptedXmlData.setErrorInfo(e.getMessage());
        }

        return encryptedXmlData;

    }


    /**
     * Returns the device details attached to results. When the flag is true it fills real values,
     * after setting the deviceId and deviceCode fields for the given id. When the flag is false,
     * every field is an empty string. If the certificate cannot be encoded, null is returned.
     */
    public DeviceInfo getDeviceInfo(String deviceId, CryptoService cryptoService, boolean isSendDeviceInfo) {
        DeviceInfo deviceInfo = null;

        try {

            // The real-details path changes shared fields, so calling it alters the deviceId and
            // deviceCode that later builders read.
            if (isSendDeviceInfo) {
                this.deviceId = deviceId;
                deviceCode = DeviceDataManager.getDeviceCode(context, this.deviceId);

                // The device certificate's encoded bytes are Base64-encoded with NO_WRAP, so they
                // fit on a single line.
                deviceInfo = new DeviceInfo(sessionManager.getDpId(),
                        sessionManager.getRdsIf(),
                        sessionManager.getRdsVer(),
                        deviceCode,
                        sessionManager.getMi(),
                        Base64.encodeToString(cryptoService.getDeviceCertificate(context).getEncoded(), Base64.NO_WRAP),
                        this.deviceId);
            } else {
                // Each of the seven fields is an empty string when device details are not
                // requested.
                deviceInfo = new DeviceInfo("",
                        "",
                        "",
                        "",
                        "",
                        "",
                        "");
            }
        } catch (CertificateEncodingException e) {
            // deviceInfo stays null on this path, and callers then set a null DeviceInfo on their
            // result.
            e.printStackTrace();
        }
        return deviceInfo;
    }

}
