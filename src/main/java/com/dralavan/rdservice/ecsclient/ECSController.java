/*
 * Drives a USB fingerprint reader through MSODevice and turns the captured templates into an
 * encrypted PID block with PidAuthenticator, reporting the outcome through a PidResponseCallBack.
 * The capture entry points first check that a reader is attached and that its serial number maps
 * to a registered device code. They then call the private captureFinger, which validates fCount
 * and timeout and starts one asynchronous capture. The device answers through the
 * MorphoSmartLiteCallback methods: onResponse stores each template, counts fCounter down and
 * starts the next capture until every finger is taken, then builds the PID. Demo and OTP blocks
 * skip capture, and each new request overwrites the per-request fields.
 */
package com.dralavan.rdservice.ecsclient;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.ImageView;

import com.dralavan.rdservice.FingerCaptureActivity;
import com.dralavan.rdservice.ecsclient.callbackinterface.DeviceInfoCallBack;
import com.dralavan.rdservice.ecsclient.callbackinterface.PidResponseCallBack;
import com.dralavan.rdservice.ecsclient.cryptoservice.CryptoService;
import com.dralavan.rdservice.ecsclient.cryptoservice.CryptoServiceCallback;
import com.dralavan.rdservice.ecsclient.cryptoservice.DeviceDataManager;
import com.dralavan.rdservice.ecsclient.fpmorpho.MSODevice;
import com.dralavan.rdservice.ecsclient.fpmorpho.MorphoSmartErrors;
import com.dralavan.rdservice.ecsclient.fpmorpho.MorphoSmartLiteCallback;
import com.dralavan.rdservice.ecsclient.generator.PidAuthenticator;
import com.dralavan.rdservice.ecsclient.models.EncryptedDataContainer;
import com.dralavan.rdservice.ecsclient.utils.ErrorCode;
import com.dralavan.rdservice.ecsclient.utils.SessionManager;
import com.dralavan.rdservice.models.PidOptions;
import com.dralavan.rdservice.utilities.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both callback interfaces so that CryptoService and MSODevice report back to this same
 * instance, which holds the state of the current request.
 */
public class ECSController implements CryptoServiceCallback, MorphoSmartLiteCallback {

    private Activity context;
    private ImageView fingerImgContainer;
    private PidResponseCallBack responseCallBack;
    private InputStream uidaiPublicKey;
    private PidOptions pidOptions;
    private SessionManager sessionManager;
    private MSODevice msoDevice;
    /**
     * Raw template bytes for the current run, keyed by finger position name or by the
     * remaining-count index as text; a fresh map is created before the first capture of each run.
     */
    private HashMap<String,byte[]> captureFingerDataList;
    private String fCount="";
    private String timeout="";
    /**
     * Captures still to take in this run; captureFinger sets it from fCount, and onResponse lowers
     * it by one for each non-null template.
     */
    private int fCounter=0;
    /**
     * Finger position names, one per finger; they are used for prompts and map keys only when the
     * list size equals fCount.
     */
    private List<String> poshValueList;
    private CryptoService cryptoService;
    /**
     * Chooses how the finished run is packaged: true leads to generateBioPidWithFusion without
     * options, false to generatePidWithFusion with pidOptions.
     */
    private boolean isOnlyCapture=true;
    /**
     * Comma-terminated per-finger lists passed to PID generation, for example "10,12," for two
     * fingers; qScore is filled from quality reports, minutiae from templates.
     */
    private String minutiae = "";
    private String qScore = "";

    /**
     * Leaves context, msoDevice, cryptoService and sessionManager null, so the request methods
     * depend on the other constructor.
     */
    public ECSController(){

    }

    /**
     * Registers this instance as the CryptoService callback, and picks the MSODevice instance
     * variant by whether a fusion key is given.
     */
    public ECSController(Activity context, InputStream uidaiPublicKey, byte[] fusionKey){
        this.context=context;
        this.uidaiPublicKey=uidaiPublicKey;
        this.sessionManager=new SessionManager(context);
        cryptoService = CryptoService.getInstance(this, context);
        if(fusionKey != null) {
            this.msoDevice = MSODevice.getInstance(fusionKey);
        } else {
            this.msoDevice = MSODevice.getInstance();
        }
    }

    /**
     * Capture-only request: there are no PidOptions, poshValueList is not reset and keeps the
     * value from the last createPidDataBlock call, and the finished run is packaged by
     * generateBioPidWithFusion.
     */
    public void captureFinger(ImageView imageView, String fCount, String timeout, PidResponseCallBack responseCallBack){
        try {
            this.responseCallBack=responseCallBack;
            this.fingerImgContainer=imageView;
            this.fCount=fCount;
            this.timeout=timeout;
            this.isOnlyCapture=true;
            // Gate shared with createPidDataBlock and getDeviceINFO: no matching USB reader gives
            // DNC, and a null or empty device code for the reader's serial gives DNR.
            if(deviceAttachedOrNot(context)){
                String deviceSerialNo = msoDevice.getDeviceSerialNumber(ECSController.this, context);
                String deviceCode = DeviceDataManager.getDeviceCode(context, deviceSerialNo);
                if (deviceCode != null && !deviceCode.isEmpty()) {
                    String deviceName = msoDevice.getDeviceModel(ECSController.this, context);
                    // Stores the reader model in metadata for the current environment before
                    // capture starts.
                    Utils.setMetaDetaValue(context, sessionManager.getRdServiceEnvironment(), deviceName);
                    captureFinger();
                } else {
                    this.responseCallBack.onFailure("DNR", "Device not registered");
                }
            }else{
                this.responseCallBack.onFailure("DNC","Device not connected");
            }
        } catch (Exception exception){
            exception.printStackTrace();
            responseCallBack.onFailure(ErrorCode.Capture_Failed, "Problem in finger capture");
        }
    }

    /**
     * Asks the device to stop live acquisition; an IOException is only printed, and this method
     * fires no callback itself.
     */
    public void cancelCapture() {
        try {
            msoDevice.cancelLiveAcquisition(this,context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a demo PID without capture, so a reader is optional: with none attached the serial
     * stays "" and false is passed to generateDemoPid. A null container is reported as
     * Internal_error.
     */
    public void createDemoPidDataBlock(PidOptions pidOptions, PidResponseCallBack responseCallBack){
        try {
            boolean isDeviceAvailable = deviceAttachedOrNot(context);
            String deviceSerialNo = "";
            if(isDeviceAvailable)
                deviceSerialNo = msoDevice.getDeviceSerialNumber(ECSController.this, context);
            this.pidOptions = pidOptions;
            this.responseCallBack = responseCallBack;
            PidAuthenticator pidAuthenticator = new PidAuthenticator(context, uidaiPublicKey);
            EncryptedDataContainer encryptedDataContainer = pidAuthenticator.generateDemoPid(deviceSerialNo, pidOptions, cryptoService, isDeviceAvailable);
            if (encryptedDataContainer != null) {
                if (responseCallBack != null) {
                    responseCallBack.onSuccess("Pid created successfully",encryptedDataContainer);
                }
            } else {
                if(responseCallBack != null) {
                    responseCallBack.onFailure(ErrorCode.Internal_error,"Problem occur in pid generation");
                }
            }
        } catch (Exception exception){
            exception.printStackTrace();
            responseCallBack.onFailure(ErrorCode.Capture_Failed, "Problem in finger capture");
        }
    }

    /**
     * Same flow as the demo block, but calls generateOtpPid; a missing reader still leaves the
     * serial empty and the availability flag false.
     */
    public void createOtpPidDataBlock(PidOptions pidOptions, PidResponseCallBack responseCallBack){
        try {
            boolean isDeviceAvailable = deviceAttachedOrNot(context);
            String deviceSerialNo = "";
            if(isDeviceAvailable)
                deviceSerialNo = msoDevice.getDeviceSerialNumber(ECSController.this, context);
            this.pidOptions = pidOptions;
            this.responseCallBack=responseCallBack;
            PidAuthenticator pidAuthenticator = new PidAuthenticator(context, uidaiPublicKey);
            EncryptedDataContainer encryptedDataContainer = pidAuthenticator.generateOtpPid(deviceSerialNo, pidOptions, cryptoService, isDeviceAvailable);
            if (encryptedDataContainer != null) {
                if (responseCallBack != null) {
                    responseCallBack.onSuccess("Pid created successfully", encryptedDataContainer);
                }
            } else {
                if(responseCallBack != null) {
                    responseCallBack.onFailure(ErrorCode.Internal_error,"Problem occur in pid generation");
                }
            }
        } catch (Exception exception){
            exception.printStackTrace();
            responseCallBack.onFailure(ErrorCode.Capture_Failed, "Problem in finger capture");
        }
    }

    /**
     * Full capture request: fCount and timeout come from the options' PidOption, and isOnlyCapture
     * is set to false so the finished run is packaged together with pidOptions.
     */
    public void createPidDataBlock(PidOptions pidOptions, List<String> poshValueList, PidResponseCallBack responseCallBack){
        try {
            this.pidOptions = pidOptions;
            this.responseCallBack = responseCallBack;
            this.fCount = pidOptions.getPidOption().getfCount();
            this.timeout = pidOptions.getPidOption().getTimeout();
            this.poshValueList = poshValueList;
            this.isOnlyCapture = false;
            if(deviceAttachedOrNot(context)){
                String deviceSerialNo = msoDevice.getDeviceSerialNumber(ECSController.this, context);
                String deviceCode = DeviceDataManager.getDeviceCode(context, deviceSerialNo);
                if (deviceCode != null && !deviceCode.isEmpty()) {
                    String deviceName = msoDevice.getDeviceModel(ECSController.this, context);
                    Utils.setMetaDetaValue(context, sessionManager.getRdServiceEnvironment(), deviceName);
                    captureFinger();
                } else{
                    this.responseCallBack.onFailure("DNR", "Device not registered");
                }
            }else{
                this.responseCallBack.onFailure("DNC","Device not connected");
            }
        } catch (Exception exception){
            exception.printStackTrace();
            responseCallBack.onFailure(ErrorCode.Capture_Failed, "Problem in finger capture");
        }
    }

    /**
     * Passes the device info built for the registered reader, with the availability flag fixed to
     * true; an exception is reported as Internal_error with its message.
     */
    public void getDeviceINFO(DeviceInfoCallBack deviceInfoCallBack) {
        try {
            if (deviceAttachedOrNot(context)) {
                String deviceSerialNo = msoDevice.getDeviceSerialNumber(ECSController.this, context);
                String deviceCode = DeviceDataManager.getDeviceCode(context, deviceSerialNo);
                if (deviceCode != null && !deviceCode.isEmpty()) {
                    String deviceName = msoDevice.getDeviceModel(ECSController.this, context);
                    Utils.setMetaDetaValue(context, sessionManager.getRdServiceEnvironment(), deviceName);
                    PidAuthenticator pidAuthenticator = new PidAuthenticator(context, uidaiPublicKey);
                    deviceInfoCallBack.onSuccess(pidAuthenticator.getDeviceInfo(deviceSerialNo, cryptoService, true));
                } else {
                    deviceInfoCallBack.onFailure("DNR", "Device not registered");
                }
            } else {
                deviceInfoCallBack.onFailure("DNC", "Device not connected");
            }
        } catch (Exception e){
            e.printStackTrace();
            deviceInfoCallBack.onFailure(ErrorCode.Internal_error, e.getMessage());
        }
    }

    /**
     * Validates the request before touching the device: fCount must parse to 1 through 10 (for
     * example "0" or "11" fails), and timeout must be non-blank and not 0. Non-numeric text throws
     * NumberFormatException, which is reported as Internal_error.
     */
    private void captureFinger(){
            try {
                if(!fCount.trim().isEmpty()) {
                    fCounter = Integer.parseInt(fCount);
                    if (fCounter <= 0 || fCounter >= 11) {
                        responseCallBack.onFailure(ErrorCode.Invalid_value_for_fCount,"Invalid value for fCount");
                    } else {
                        if (!timeout.trim().isEmpty()) {
                            int timeoutData = Integer.parseInt(timeout);
                            if (timeoutData == 0) {
                                responseCallBack.onFailure(ErrorCode.Invalid_value_for_timeout,"Invalid value for timeout");
                            } else {
                                // The result map and the score lists are created fresh for each
                                // request. The busy flag is set before the first capture, and the
                                // success and failure paths in onResponse clear it.
                                captureFingerDataList = new HashMap<>();
                                // Clearing both score strings here keeps counts from an earlier
                                // run out of this run's PID.
                                minutiae = "";
                                qScore = "";
                                sessionManager.setIsFingerDeviceBusy(true);
                                // Prompts for the last listed position first, because fCounter
                                // still equals fCount. For example, with list [LEFT_INDEX,
                                // RIGHT_INDEX] and fCount "2" the user sees "RIGHT INDEX" in bold.
                                // The context must be a FingerCaptureActivity for these casts.
                                if (poshValueList != null && poshValueList.size() == Integer.parseInt(fCount)) {
                                    String fPos = poshValueList.get(fCounter - 1);
                                    if (fPos.equalsIgnoreCase("UNKNOWN")) {
                                        ((FingerCaptureActivity) context).updateMsg("Please put your finger");
                                    } else {
                                        ((FingerCaptureActivity) context).updateMsg("Please put your <b>" + fPos.replace("_", " ") + "</b> finger");
                                    }
                                } else {
                                    ((FingerCaptureActivity) context).updateMsg("Please put your finger");
                                }
                                // Returns before the finger is read; the result arrives later in
                                // onResponse, onFailure or another device callback.
                                msoDevice.capture(timeoutData, this, context);
                            }
                        } else {
                            responseCallBack.onFailure(ErrorCode.Invalid_value_for_timeout,"Invalid value for timeout");
                        }
                    }
                }else{
                    responseCallBack.onFailure(ErrorCode.Invalid_value_for_fCount,"Invalid value for fCount");
                }
            }catch (IOException e){
                e.printStackTrace();
                responseCallBack.onFailure(ErrorCode.Internal_error, e.getMessage());
            } catch (NumberFormatException exception) {
                exception.printStackTrace();
                responseCallBack.onFailure(ErrorCode.Internal_error, exception.getMessage());
            }
    }

    /**
     * Treats the first 30 bytes as fixed and every further 6 bytes as one point, with integer
     * division: a 95-byte template gives (95-30)/6 = 10 and appends "10,". A template shorter than
     * 30 bytes yields a negative count.
     */
    private void countMinutiaPoint(byte[] data) {
        int countPoint = (data.length - 30) / 6;
        minutiae += countPoint + ",";
    }

    /**
     * Scales a 0–255 quality to a percentage with integer division, so 200 gives 20000/255 = 78.
     * Zero or negative values are appended unchanged, and each quality report from the device adds
     * one entry.
     */
    private void countQScore(int quality) {
        if(quality > 0){
            int scoreQ = ((quality*100)/255);
            qScore += scoreQ+",";
        } else {
            qScore += quality+",";
        }
    }

    /**
     * Scans every attached USB device and returns true at the first one with either of the two
     * accepted vendor IDs. USB permission is not checked here.
     */
    private boolean deviceAttachedOrNot(Context context){
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        boolean flag = false;
        if (!deviceList.isEmpty()){
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                UsbDevice usbDevice = entry.getValue();
                // An empty device list skips the loop and leaves the result false.
                if(usbDevice.getVendorId() == 8797 || usbDevice.getVendorId() == 1947){
                    flag=true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Maps device errors to response codes: permission and communication errors become
     * Device_not_ready, a timeout becomes Capture_timed_out, and anything else becomes
     * Internal_error. The busy flag is left as it is here.
     */
    private void failureCallBack(MorphoSmartErrors.Errors errors){
        if(responseCallBack != null) {
            if (errors.equals(MorphoSmartErrors.Errors.USB_PERMISSION_REQUIRED))
                responseCallBack.onFailure(ErrorCode.Device_not_ready, "Give permission to take fingerprint");
            else if (errors.equals(MorphoSmartErrors.Errors.COMMUNICATION_ERROR))
                responseCallBack.onFailure(ErrorCode.Device_not_ready, "Please replugged the fingerprint and try again");
            else if (errors.equals(MorphoSmartErrors.Errors.REQUEST_TIMED_OUT))
                responseCallBack.onFailure(ErrorCode.Capture_timed_out, "Capture Timeout");
            else
                responseCallBack.onFailure(ErrorCode.Internal_error, "Internal Error");
        }
    }

    /**
     * Device progress messages are ignored.
     */
    @Override
    public void onMessages(MorphoSmartErrors.Messages files){}

    /**
     * Handles one capture result. A null template repeats the same finger, and a real one is
     * stored before either the next finger is requested or the PID is built.
     */
    @Override
    public void onResponse(byte[] response){
        // Stays "UNKNOWN" unless a next position is found below, so the generic "another finger"
        // prompt is the default.
        String fPos="UNKNOWN";
        ((FingerCaptureActivity) context).updateMsg("Finger capture successfully");
        // A null template does not lower fCounter, so the same finger is captured again. fPos is
        // still "UNKNOWN" on this path, so the generic prompt is shown.
        if(response==null) {
            // No template received: retry the capture
            try {
                // Blocks the calling thread for 600 ms before the next capture is started.
                Thread.sleep(600);
                int timeoutData=Integer.parseInt(timeout);
                if(fPos.equalsIgnoreCase("UNKNOWN")){
                    ((FingerCaptureActivity) context).updateMsg("Please put your another finger");
                } else {
                    ((FingerCaptureActivity) context).updateMsg("Please put your <b>" + fPos.replace("_", " ") + "</b> finger");
                }
                msoDevice.capture(timeoutData,this, context);
            } catch (IOException e){
                sessionManager.setIsFingerDeviceBusy(false);
                e.printStackTrace();
                responseCallBack.onFailure(ErrorCode.Capture_Failed, "Problem in finger capture");
            } catch (InterruptedException e) {
                e.printStackTrace();
                sessionManager.setIsFingerDeviceBusy(false);
                e.printStackTrace();
                responseCallBack.onFailure(ErrorCode.Capture_Failed, "Problem in finger capture");
            }
        } else {
            // Decrementing first turns fCounter into the zero-based index of the finger just
            // taken. With fCount 3 the templates are stored under indexes 2, 1 and then 0.
            fCounter-=1;
            countMinutiaPoint(response);
            // With a matching position list, the key is the position at that index and the next
            // prompt uses the entry before it. Otherwise the key is the index as text, such as
            // "1".
            if(poshValueList !=null && poshValueList.size()==Integer.parseInt(fCount)){
                captureFingerDataList.put(poshValueList.get(fCounter),response);
                if(fCounter>0){
                    fPos=poshValueList.get(fCounter-1);
                }
            } else {
                if (poshValueList != null && poshValueList.size() == 1) {
                    captureFingerDataList.put("" + fCounter, response);
                } else {
                    captureFingerDataList.put("" + fCounter, response);
                }
            }
            // A positive counter means fingers remain, so another capture is started with the same
            // timeout.
            if(fCounter>0) {
                try {
                    Thread.sleep(600);
                    int timeoutData=Integer.parseInt(timeout);
                    if(fPos.equalsIgnoreCase("UNKNOWN")){
                        ((FingerCaptureActivity) context).updateMsg("Please put your another finger");
                    } else {
                        ((FingerCaptureActivity) context).updateMsg("Please put your <b>" + fPos.replace("_", " ") + "</b> finger");
                    }
                    msoDevice.capture(timeoutData,this, context);
                } catch (IOException e){
                    sessionManager.setIsFingerDeviceBusy(false);
                    e.printStackTrace();
                    responseCallBack.onFailure(ErrorCode.Capture_Failed, "Problem in finger capture");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    sessionManager.setIsFingerDeviceBusy(false);
                    e.printStackTrace();
                    responseCallBack.onFailure(ErrorCode.Capture_Failed, "Problem in finger capture");
                }
            } else {
                // All fingers are captured. An error code of "0" from the container means success,
                // and any other code is forwarded with its error info.
                if (isOnlyCapture){
                    try {
                        // The serial number is read again here and passed to PID generation
                        // together with the collected templates, minutiae and quality scores.
                        String deviceSerialNo = msoDevice.getDeviceSerialNumber(ECSController.this, context);
                        PidAuthenticator pidAuthenticator = new PidAuthenticator(context, uidaiPublicKey);
                        EncryptedDataContainer encryptedDataContainer = pidAuthenticator.generateBioPidWithFusion(captureFingerDataList, deviceSerialNo, cryptoService, null, minutiae, qScore);
                        if (encryptedDataContainer != null) {
                            if (encryptedDataContainer.getErrorCode().equalsIgnoreCase("0")) {
                                if (responseCallBack != null) {
                                    sessionManager.setIsFingerDeviceBusy(false);
                                    responseCallBack.onSuccess("Pid created successfully", encryptedDataContainer);
                                }
                            } else {
                                if (responseCallBack != null) {
                                    sessionManager.setIsFingerDeviceBusy(false);
                                    responseCallBack.onFailure(encryptedDataContainer.getErrorCode(), encryptedDataContainer.getErrorInfo());
                                }
                            }
                        } else {
                            if(responseCallBack != null) {
                                sessionManager.setIsFingerDeviceBusy(false);
                                responseCallBack.onFailure(ErrorCode.Internal_error, "Problem occurred in pid generation");
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (responseCallBack != null) {
                            sessionManager.setIsFingerDeviceBusy(false);
                            responseCallBack.onFailure(ErrorCode.Internal_error, e.getMessage());
                        }
                    }
                } else {
                    // Same packaging steps, but generatePidWithFusion also receives the pidOptions
                    // stored by createPidDataBlock.
                    try {
                        String deviceSerialNo = msoDevice.getDeviceSerialNumber(ECSController.this, context);
                        PidAuthenticator pidAuthenticator = new PidAuthenticator(context, uidaiPublicKey);
                        EncryptedDataContainer encryptedDataContainer = pidAuthenticator.generatePidWithFusion(captureFingerDataList, deviceSerialNo, cryptoService, pidOptions, minutiae, qScore);
                        if (encryptedDataContainer != null) {
                            if (encryptedDataContainer.getErrorCode().equalsIgnoreCase("0")) {
                                if (responseCallBack != null) {
                                    sessionManager.setIsFingerDeviceBusy(false);
                                    responseCallBack.onSuccess("Pid created successfully", encryptedDataContainer);
                                }
                            } else {
                                if (responseCallBack != null) {
                                    sessionManager.setIsFingerDeviceBusy(false);
                                    responseCallBack.onFailure(encryptedDataContainer.getErrorCode(), encryptedDataContainer.getErrorInfo());
                                }
                            }
                        } else {
                            if(responseCallBack != null) {
                                sessionManager.setIsFingerDeviceBusy(false);
                                responseCallBack.onFailure(ErrorCode.Internal_error,"Problem occurred in pid generation");
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (responseCallBack != null) {
                            sessionManager.setIsFingerDeviceBusy(false);
                            responseCallBack.onFailure(ErrorCode.Internal_error, e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Device failures go through the shared error mapping.
     */
    @Override
    public void onFailure(MorphoSmartErrors.Errors errors){
        failureCallBack(errors);
    }

    /**
     * Adds one entry to qScore for each quality value the device reports.
     */
    @Override
    public void onQualityResponse(int quality){
        countQScore(quality);
    }

    /**
     * Only NOT_REGISTERED is reported, as DNR; other response codes are ignored.
     */
    @Override
    public void onRegistered(MorphoSmartErrors.Response code){
        if(code.equals(MorphoSmartErrors.Response.NOT_REGISTERED)) {
            if(responseCallBack != null)
                responseCallBack.onFailure("DNR", "Device Not Registered");
        }
    }

    /**
     * Cancellation errors use the same mapping as other failures.
     */
    @Override
    public void onCancelled(MorphoSmartErrors.Errors errors){
        failureCallBack(errors);
    }

    /**
     * Lock and unlock events trigger no action.
     */
    @Override
    public void onLocked(MorphoSmartErrors.Response code){

    }

    @Override
    public void onUnlocked(MorphoSmartErrors.Response code){

    }

    /**
     * Reaches the USB_PERMISSION_REQUIRED branch of the mapping when that is the error value
     * given.
     */
    @Override
    public void onPermissionRequired(MorphoSmartErrors.Errors errors){
        failureCallBack(errors);
    }

    /**
     * A granted permission does not restart capture; only a NOT_REGISTERED code produces a DNR
     * failure.
     */
    @Override
    public void onPermissionGranted(MorphoSmartErrors.Response code){
        if(code.equals(MorphoSmartErrors.Response.NOT_REGISTERED)) {
            if(responseCallBack != null)
                responseCallBack.onFailure("DNR", "Device Not Registered");
        }
    }

    @Override
    public void onPermissionDenied(MorphoSmartErrors.Errors errors){
        failureCallBack(errors);
    }

    /**
     * Crypto service errors are not forwarded to the response callback.
     */
    @Override
    public void onCryptoServiceError(String response){

    }
}
