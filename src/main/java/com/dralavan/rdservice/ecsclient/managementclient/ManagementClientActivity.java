/*
 * Runs registration, key rotation and telemetry reporting for a USB fingerprint sensor attached to
 * the phone, driven by the launch intent and by server callbacks. gettingIntent picks the mode:
 * telemetry goes through telemetryCalling and telemetryProcess, while registration obtains an
 * authentication code, then the phone-state permission, then the USB permission, then
 * startDeviceRegistration, attestation and continueAfterSafetyNet. A new registration runs
 * registrationProcess and then rotationProcess, and it completes in onKeyRotationUpdateResponse.
 * Server and attestation callbacks may arrive off the UI thread, so UI work is posted with
 * runOnUiThread. The steps share serialNumber, modelID, otp, cryptoService, the mode flags and the
 * static SecuredParam holder of aliases, key pairs and device code.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dralavan.rdservice.R;
import com.dralavan.rdservice.ecsclient.cryptoservice.CryptoService;
import com.dralavan.rdservice.ecsclient.cryptoservice.CryptoServiceCallback;
import com.dralavan.rdservice.ecsclient.cryptoservice.DeviceDataManager;
import com.dralavan.rdservice.ecsclient.cryptoservice.DeviceIntegrityCallback;
import com.dralavan.rdservice.ecsclient.cryptoservice.DeviceIntegrityCheck;
import com.dralavan.rdservice.ecsclient.fpmorpho.MSODevice;
import com.dralavan.rdservice.ecsclient.fpmorpho.MorphoSmartErrors;
import com.dralavan.rdservice.ecsclient.fpmorpho.MorphoSmartLiteCallback;
import com.dralavan.rdservice.ecsclient.utils.SessionManager;
import com.dralavan.rdservice.ecsclient.utils.Utility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ManagementClientActivity extends Activity implements View.OnClickListener, ServerCallbacks, MorphoSmartLiteCallback, CryptoServiceCallback, DeviceIntegrityCallback, SafetyNetCallback {

    /**
     * USB actions for broadcastReceiver. Filled once in onCreate and used each time
     * registerReceiver() attaches that receiver.
     */
    private IntentFilter mFilter = new IntentFilter();
    private TextView textView;
    private Button buttonUnregister;
    private Button buttonKeyRotation;
    private String rotationURL;
    private String serialNumber;
    /**
     * Tracks whether broadcastReceiver is attached, so the paired register and unregister helpers
     * can be called repeatedly from onResume, onPause, onStop and onDestroy. Android throws
     * IllegalArgumentException when a receiver that is not registered is unregistered.
     */
    private boolean isRegistered = false;
    private TelephonyManager telephonyManager;
    private UsbManager usbManager;
    private SafetyNetExecutor safetyNet = new SafetyNetExecutor();
    /**
     * Built during field initialisation, before onCreate runs, with this activity as argument.
     * Only continueAfterSafetyNet uses it, for the rooted-device check.
     */
    private DeviceIntegrityCheck mDeviceIntegrityCheckInstance = DeviceIntegrityCheck.getInstance(this);
    /**
     * Sensor chosen by obtainPermission: the first device with an accepted vendor ID, or null when
     * the scan ends on a non-matching device. The USB permission broadcast opens this device.
     */
    private UsbDevice device;
    /**
     * Action of the PendingIntent given to UsbManager.requestPermission. The answer comes back to
     * broadcastReceiver with EXTRA_PERMISSION_GRANTED, but only while that receiver is registered.
     */
    private final String ACTION_USB_PERMISSION = "in.gov.uidai.USB_PERMISSION";
    /**
     * Handled by mOTPReceiver. That receiver stays registered from onCreate to onDestroy, unlike
     * the USB receiver, which follows onResume and onPause.
     */
    private final String ACTION_OTP_RECEIVER = "android.intent.action.OTP_BROADCAST";
    private String modelID;
    /**
     * Every failure dialog that is shown is appended here, so closeDialogs can dismiss any still
     * on screen before a new registration or rotation starts.
     */
    private Vector<AlertDialog> dialogs = new Vector();
    /**
     * Authentication code used for registration. An empty value from the launch extras opens the
     * entry dialog. It is also set by the dialog, by the OTP broadcast, and by the fixed code used
     * for direct launches.
     */
    private String otp = "";

    /**
     * True when the launch asked for a telemetry refresh instead of registration. It changes how
     * attestation results, telemetry answers and a finished registration end the activity.
     */
    private boolean isTelemetry = false;
    /**
     * When true, outcomes go back to the caller through setResultBack instead of a toast.
     */
    private boolean isSetResult = false;
    private String telemetryURL;
    private String registrationURL;
    private ProgressDialog progressDialog;
    private SessionManager sessionManager;
    private Button buttonRegister;
    private TextView rdServiceStatusTv;
    private CryptoService cryptoService;
    /**
     * True only when the activity was started by the USB attach intent. In that case a rejected
     * code reopens the entry dialog, and cancelling ends silently.
     */
    private boolean isDirect = false;

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 11;
    /**
     * Set in onCreate and onResume and cleared in onDestroy. Dialogs and the progress spinner are
     * shown only while it is non-null, so callbacks that arrive after destruction do not try to
     * show windows.
     */
    private Activity context = null;

    /**
     * Must run after setContentView, otherwise every lookup returns null and the listener setup
     * that follows throws.
     */
    private void initUI() {
        textView = findViewById(R.id.textView);
        rdServiceStatusTv = findViewById(R.id.rd_service_status_tv);
        buttonRegister = findViewById(R.id.buttonRegister);
        buttonUnregister = findViewById(R.id.buttonUnregister);
        buttonKeyRotation = findViewById(R.id.buttonKeyRotation);
    }

    /**
     * Depends on initUI having filled the button and text view fields.
     */
    private void addListeners() {
        buttonRegister.setOnClickListener(this);
        buttonUnregister.setOnClickListener(this);
        buttonKeyRotation.setOnClickListener(this);
        // Lets the status text view scroll when its content is longer than the view.
        textView.setMovementMethod(new ScrollingMovementMethod());
    }

    private void disableUI() {
        buttonRegister.setEnabled(false);
        buttonUnregister.setEnabled(false);
        buttonKeyRotation.setEnabled(false);
    }

    private void enableUI() {
        buttonRegister.setEnabled(true);
        buttonUnregister.setEnabled(true);
        buttonKeyRotation.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps run in this order because gettingIntent, run last, needs sessionManager,
        // telephonyManager and the views to exist already.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_management_client);
        context = this;
        sessionManager = new SessionManager(this);
        // Marks the activity as running in the shared session; onDestroy clears the flag.
        sessionManager.setActivityActive(true);
        initUI();
        addListeners();
        Window window = getWindow();
        // Keeps the screen on, wakes it and shows the activity over the keyguard, so the flow can
        // run while the phone is locked.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        AlarmReceiver.startServiceIfStopped(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The filter is only filled here; broadcastReceiver is attached to it later, in onResume
        // or by registerReceiver().
        mFilter.addAction(ACTION_USB_PERMISSION);
        mFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_OTP_RECEIVER);
        // The OTP receiver is registered for the activity's whole lifetime and released in
        // onDestroy.
        registerReceiver(mOTPReceiver, intentFilter);
        registerForContextMenu(textView);

        gettingIntent(getIntent());

    }

    /**
     * Routes the launch intent. A USB attach action uses the fixed direct code and goes straight
     * to the permission chain. The OTP receiver action, or an intent with no action, is handled by
     * getBundle. Any other action, such as a launcher start, does nothing further.
     */
    private void gettingIntent(Intent intent) {
        // Reset on every launch so a previous direct launch does not change how cancel and errors
        // behave now.
        isDirect = false;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    // Launched directly by attaching the sensor: use the fixed authentication code
                    isDirect = true;
                    otp = "<DIRECT_AUTH_CODE>";
                    // Stored in the session as well, so code that reads the session sees the same
                    // value.
                    sessionManager.setOtpData(otp);
                    // The sensor must be present before any permission is requested; if it is
                    // missing, the error dialog's retry (code 3) checks again.
                    if (deviceAttachedOrNot(context)) {
                        checkedPermission();
                    } else {
                        showInternetConnectionError("Error", "Device not connected, Please connect fingerprint sensor", 3);
                    }
                } else if (intent.getAction().equalsIgnoreCase("android.intent.action.SCL_RD_SERVICE_OTP_RECEIVER")) {
                    getBundle(bundle);
                }
            } else {
                getBundle(bundle);
            }
        }
    }

    /**
     * Reads the OTP, Telemetry and isSetResult extras. Telemetry true starts the refresh and
     * ignores the code. Otherwise a null code does nothing, an empty code opens the entry dialog,
     * and any other code goes on to the sensor and permission checks. For example, extras of OTP
     * "" and Telemetry false lead to enterOtpDialog. A null bundle does nothing.
     */
    private void getBundle(Bundle bundle) {
        if (bundle != null) {
            otp = bundle.getString("OTP", null);
            sessionManager.setOtpData(otp);
            isTelemetry = bundle.getBoolean("Telemetry", false);
            isSetResult = bundle.getBoolean("isSetResult", false);
            if (isTelemetry) {
                // The phone identifier is stored in SecuredParam before any telemetry request is
                // sent.
                SecuredParam.setHostId(telephonyManager.getDeviceId());
                telemetryCalling(true);
            } else {
                if (otp != null) {
                    if (otp.isEmpty()) {
                        enterOtpDialog();
                    } else {
                        if (deviceAttachedOrNot(context)) {
                            checkedPermission();
                        } else {
                            showInternetConnectionError("Error", "Device not connected, Please connect fingerprint sensor", 3);
                        }
                    }
                }
            }
        }
    }


    /**
     * Shows a non-cancellable code entry dialog. OK accepts only a trimmed code of exactly 18
     * characters; " abc " trims to "abc", which has length 3 and is rejected in the field. An
     * accepted code is saved and starts the permission chain. Cancel reports the cancellation
     * unless the launch was direct, and then finishes.
     */
    private void enterOtpDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.custom_dialog, null);
        final EditText otp_et = dialogView.findViewById(R.id.et_input);
        Button cancel_btn = dialogView.findViewById(R.id.cancel_btn);
        Button ok_btn = dialogView.findViewById(R.id.ok_btn);
        LinearLayout msg_container_ll = dialogView.findViewById(R.id.msg_container_ll);
        // The extra message block is shown only for direct launches.
        if (isDirect) {
            msg_container_ll.setVisibility(View.VISIBLE);
        } else {
            msg_container_ll.setVisibility(View.GONE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ManagementClientActivity.this);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        // Both flags stop Back and outside taps, so the dialog closes only through its own
        // buttons.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Written to the shared otp field, so later retries through callAfterOtp reuse the
                // last code typed.
                otp = otp_et.getText().toString().trim();
                if (otp.isEmpty()) {
                    otp_et.setError("Invalid authentication code");
                    otp_et.requestFocus();
                } else if (otp.length() != 18) {
                    otp_et.setError("Invalid authentication code");
                    otp_et.requestFocus();
                } else {
                    if (alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    // The spinner is shown before the permission chain. The one that
                    // startDeviceRegistration shows later does nothing, because showProgress skips
                    // when a dialog is already showing.
                    showProgress("Registering Device", "Please wait...");
                    sessionManager.setOtpData(otp);
                    if (deviceAttachedOrNot(context)) {
                        checkedPermission();
                    } else {
                        showInternetConnectionError("Error", "Device not connected, Please connect fingerprint sensor", 3);
                    }
                }
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Direct launches end without a toast or result. Other launches either return
                // "failed" to the caller or toast the message.
                if (!isDirect) {
                    if (isSetResult) {
                        setResultBack("failed", "Invalied Authentication code. Cancelled by user");
                    } else {
                        Toast.makeText(ManagementClientActivity.this, "Invalied Authentication code. Cancelled by user", Toast.LENGTH_LONG).show();
                    }
                }
                isDirect = false;
                finish();
            }
        });
    }

    /**
     * Below Android M, permissions are granted at install, so the phone-state step is marked done
     * and the chain jumps to the USB permission check.
     */
    private void checkedPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPhoneReadStatePermission();
        } else {
            sessionManager.setAllPermissionGranted(true);
            if (deviceAttachedOrNot(context)) {
                hasPermission(this);
            } else {
                showInternetConnectionError("Error", "Device not connected, Please connect fingerprint sensor", 3);
            }
        }
    }

    /**
     * If READ_PHONE_STATE is missing, a request is made and the chain continues in
     * onRequestPermissionsResult. If it is already granted, the chain continues here at once. Both
     * paths end in hasPermission, and only after the sensor is seen again.
     */
    private void checkPhoneReadStatePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
        } else {
            sessionManager.setAllPermissionGranted(true);
            if (deviceAttachedOrNot(context)) {
                hasPermission(this);
            } else {
                showInternetConnectionError("Error", "Device not connected, Please connect fingerprint sensor", 3);
            }
        }
    }


    /**
     * All three buttons share this handler. It disables and then re-enables them, and starts no
     * other work.
     */
    @Override
    public void onClick(View view) {
        disableUI();
        enableUI();
    }

    /**
     * Runs when telemetry answers with a rotate-key message. It loads the last key pair for the
     * device's alias as the temporary key pair and copies the device code and alias into
     * SecuredParam. If either value is missing it falls back to a full registration.
     */
    private void certificateRotation() {
        closeDialogs();
        String alias = DeviceDataManager.getAlias(this, serialNumber);
        if (alias != null) {
            // cryptoService may still be null here when telemetry is the first flow of this
            // activity instance.
            if (cryptoService == null) cryptoService = CryptoService.getInstance(this, this);
            SecuredParam.setTempKeyPair(cryptoService.getLastKeyPairForConnectedDevice(alias, serialNumber));
        } else {
            startDeviceRegistration();
            return;
        }
        String deviceCode = DeviceDataManager.getDeviceCode(this, serialNumber);
        alias = DeviceDataManager.getAlias(this, serialNumber);
        // rotationProcess requires the temporary key pair, device code and temporary alias to be
        // set, and all three are set just before it runs.
        if (deviceCode != null && alias != null) {
            SecuredParam.setDeviceCode(deviceCode);
            SecuredParam.setTempAlias(alias);
            showProgress("Registering Device", "Please wait...");
            rotationProcess();
        } else {
            startDeviceRegistration();
        }
    }


    /**
     * A successful registration goes straight into key rotation. Rotation creates the stored key
     * pair that later replaces the temporary key made in registrationProcess.
     */
    @Override
    public void onRegistrationResponse() {
        rotationProcess();
    }

    /**
     * Marks the reported device as done and scans the saved serial numbers for the first one still
     * needing telemetry. That device gets its own telemetryProcess call, and its answer comes back
     * here again. For example, with devices {A, B}, A's answer marks A done and the scan picks B;
     * B's answer leaves nothing pending, so the activity finishes. Iteration order follows the set
     * returned by the session.
     */
    @Override
    public void onTelemetryResponseOk(String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sessionManager.setDeviceTelemetryStatus(serialNumber, true);
                dismissProgress();
                if (isTelemetry) {
                    Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                }
                final Set<String> devices = sessionManager.getAllDeviceSerialNumber();
                boolean isTelemetryRequired = false;
                if (devices != null) {
                    for (String aDevice : devices) {
                        // serialNumber and modelID are reassigned by the scan, so later callbacks
                        // act on the device chosen here.
                        serialNumber = aDevice;
                        modelID = sessionManager.getDeviceModelId(serialNumber);
                        isTelemetryRequired = !sessionManager.getDeviceTelemetryStatus(serialNumber);
                        if (isTelemetryRequired)
                            break;
                    }
                    if (isTelemetryRequired) {
                        String devCode = DeviceDataManager.getDeviceCode(ManagementClientActivity.this, serialNumber);
                        String alias = DeviceDataManager.getAlias(ManagementClientActivity.this, serialNumber);
                        // A pending device without a stored device code and alias cannot report,
                        // so the activity stops with a not-registered message.
                        if (devCode != null && alias != null) {
                            if (isTelemetry) {
                                showProgress("Refresh Device", "Please wait...");
                            }
                            telemetryProcess();
                        } else {
                            Toast.makeText(ManagementClientActivity.this, "Finger print device not registered", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    Toast.makeText(ManagementClientActivity.this, "Finger print device not registered", Toast.LENGTH_LONG).show();
                    finish();
                }
            }

        });

    }

    /**
     * An upgrade message posts a notification that carries the service URL. Any other host message
     * means the device is ready. Both paths finish the activity.
     */
    @Override
    public void onTelemetryResponseHost(String message, final String RDServiceURL) {
        if (message.equalsIgnoreCase("_RDM_RDServiceUpgrade")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    Utility.showNotification(ManagementClientActivity.this, 4, "RD Service update available", "New version is available of RD Service please update it.", RDServiceURL);
                    finish();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    rdServiceStatusTv.setText(" Your device is ready for use");
                    Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    }

    /**
     * Handles the device-level answer. A re-register message deletes the device's key and stored
     * code, posts a notification, marks the device done and moves to the next pending device. A
     * rotate-key message starts certificateRotation. Any other message means the device is ready.
     */
    @Override
    public void onTelemetryResponseDevice(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message.equalsIgnoreCase("_RDM_Reregister")) {
                    dismissProgress();
                    if (cryptoService == null)
                        cryptoService = CryptoService.getInstance(ManagementClientActivity.this, ManagementClientActivity.this);
                    Utility.showNotification(ManagementClientActivity.this, 6, "Device Registration Required", "Fingerprint device not registered.Please register", "");
                    // The alias is read before deleteDeviceCodeAlias removes it; in the reverse
                    // order the keystore lookup would get null.
                    cryptoService.deleteKeystoreEntry(DeviceDataManager.getAlias(ManagementClientActivity.this, serialNumber));
                    DeviceDataManager.deleteDeviceCodeAlias(ManagementClientActivity.this, serialNumber);
                    // Marking the deleted device as done keeps the following scan from picking it
                    // again.
                    sessionManager.setDeviceTelemetryStatus(serialNumber, true);
                    final Set<String> devices = sessionManager.getAllDeviceSerialNumber();
                    boolean isTelemetryRequired = false;
                    if (devices != null) {
                        for (String aDevice : devices) {
                            serialNumber = aDevice;
                            modelID = sessionManager.getDeviceModelId(serialNumber);
                            isTelemetryRequired = !sessionManager.getDeviceTelemetryStatus(serialNumber);
                            if (isTelemetryRequired)
                                break;
                        }
                        if (isTelemetryRequired) {
                            String devCode = DeviceDataManager.getDeviceCode(ManagementClientActivity.this, serialNumber);
                            String alias = DeviceDataManager.getAlias(ManagementClientActivity.this, serialNumber);
                            if (devCode != null && alias != null) {
                                if (isTelemetry) {
                                    showProgress("Refresh Device", "Please wait...");
                                }
                                telemetryProcess();
                            } else {
                                Toast.makeText(ManagementClientActivity.this, "Finger print device not registered", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } else {
                            finish();
                        }
                    } else {
                        Toast.makeText(ManagementClientActivity.this, "Finger print device not registered", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else if (message.equalsIgnoreCase("_RDM_RotateKey")) {
                    // Runs on the UI thread because certificateRotation closes dialogs and may
                    // show progress.
                    certificateRotation();
                } else {
                    dismissProgress();
                    Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    /**
     * Shows the server error and offers a retry. The retry calls telemetryProcess again for the
     * current serialNumber.
     */
    @Override
    public void onTelemetryFailResponse(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ManagementClientActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                dismissProgress();
                showAlertTelemetryFail("Error from server", "Do you want to retry again?");
            }
        });
    }


    /**
     * The sensor library callbacks are required by the interface, but this activity does not act
     * on them; serial number and model are read through MSODevice calls that return values
     * directly.
     */
    @Override
    public void onResponse(byte[] data) {

    }

    @Override
    public void onQualityResponse(int quality) {

    }

    @Override
    public void onPermissionRequired(MorphoSmartErrors.Errors errors) {

    }

    @Override
    public void onPermissionGranted(MorphoSmartErrors.Response response) {

    }

    @Override
    public void onPermissionDenied(MorphoSmartErrors.Errors errors) {

    }

    @Override
    public void onMessages(MorphoSmartErrors.Messages messages) {

    }

    @Override
    public void onRegistered(MorphoSmartErrors.Response response) {

    }

    @Override
    public void onLocked(MorphoSmartErrors.Response response) {

    }

    @Override
    public void onUnlocked(MorphoSmartErrors.Response response) {

    }

    @Override
    public void onCancelled(MorphoSmartErrors.Errors errors) {

    }

    @Override
    public void onFailure(MorphoSmartErrors.Errors errors) {

    }


    /**
     * Scans the attached USB devices for an accepted vendor ID. The first matching device that
     * already has USB permission clears old keys if the server URL changed, attaches the USB
     * receiver and starts registration, then returns. A matching device without permission
     * triggers obtainPermission and the scan goes on. With no matching device nothing happens.
     */
    private void hasPermission(Context mContext) {
        UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                UsbDevice device = entry.getValue();
                int vendorId = device.getVendorId();
                if (vendorId == 8797 || vendorId == 1947) {
                    if (mUsbManager.hasPermission(device)) {
                        // The flag stays set until a registration completes in
                        // onKeyRotationUpdateResponse, which clears it. Until then, every pass
                        // through here wipes all keystore entries and aliases.
                        if (sessionManager.isUrlChanged()) {
                            if (cryptoService == null)
                                cryptoService = CryptoService.getInstance(this, this);
                            cryptoService.deleteAllKeystore();
                            DeviceDataManager.clearAllAlias(this);
                        }
                        // Attached before registration so that a detach during the flow closes the
                        // activity.
                        registerReceiver();
                        startDeviceRegistration();
                        return;
                    } else {
                        obtainPermission(ManagementClientActivity.this);
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as any attached USB device has vendor ID 8797 or 1947. An empty device
     * list returns false.
     */
    private boolean deviceAttachedOrNot(Context mContext) {
        boolean isDeviceReady = false;
        UsbManager mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                UsbDevice device = entry.getValue();
                int vendorId = device.getVendorId();
                // only the supported fingerprint sensor vendors count
                if (vendorId == 8797 || vendorId == 1947) {
                    isDeviceReady = true;
                    break;
                }
            }
        }
        return isDeviceReady;
    }

    /**
     * Requests USB permission for the first device with an accepted vendor ID and stops scanning
     * there. The device is kept in the field so the permission broadcast can open it. An empty
     * device list leaves the field unchanged and sends no request.
     */
    private void obtainPermission(Context mContext) {
        usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (!deviceList.isEmpty()) {
            boolean pending = true;
            Iterator iterator = deviceList.entrySet().iterator();
            while (iterator.hasNext() && pending) {
                Map.Entry pairs = (Map.Entry) iterator.next();
                device = (UsbDevice) pairs.getValue();
                int vendorId = device.getVendorId();
                if (vendorId == 8797 || vendorId == 1947) {
                    // The broadcast uses ACTION_USB_PERMISSION, which mFilter contains, so the
                    // grant or denial reaches broadcastReceiver.
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, mPermissionIntent);
                    pending = false;
                } else {
                    device = null;
                }
            }
        }
    }

    /**
     * The three actions are tested with separate ifs, and each branch uses the shared activity
     * fields.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A sensor attached while the activity is open restarts the permission chain. On older
            // Android versions it also attaches the receiver and asks for USB permission directly.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPhoneReadStatePermission();
                } else {
                    sessionManager.setAllPermissionGranted(true);
                    registerReceiver();
                    obtainPermission(ManagementClientActivity.this);
                }
            }
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                // A denial asks again through obtainPermission, so the request repeats until the
                // user grants it or the sensor is removed.
                boolean granted = intent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (granted) {
                    // The USB grant continues only once the phone-state step is done. Otherwise
                    // that step runs first and leads back through hasPermission.
                    if (sessionManager.isAllPermissionGranted()) {
                        if (sessionManager.isUrlChanged()) {
                            if (cryptoService == null)
                                cryptoService = CryptoService.getInstance(ManagementClientActivity.this, ManagementClientActivity.this);
                            cryptoService.deleteAllKeystore();
                            DeviceDataManager.clearAllAlias(ManagementClientActivity.this);
                        }
                        // Opens the device that obtainPermission recorded before registration
                        // reads its serial number and model.
                        usbManager.openDevice(device);
                        startDeviceRegistration();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkPhoneReadStatePermission();
                        } else {
                            sessionManager.setAllPermissionGranted(true);
                            if (sessionManager.isUrlChanged()) {
                                if (cryptoService == null)
                                    cryptoService = CryptoService.getInstance(ManagementClientActivity.this, ManagementClientActivity.this);
                                cryptoService.deleteAllKeystore();
                                DeviceDataManager.clearAllAlias(ManagementClientActivity.this);
                            }
                            usbManager.openDevice(device);
                            startDeviceRegistration();
                        }
                    }
                } else {
                    obtainPermission(ManagementClientActivity.this);
                }
            }
            // Removing the sensor closes all dialogs and the spinner and ends the activity,
            // whatever step was in progress.
            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                closeDialogs();
                dismissProgress();
                Toast.makeText(ManagementClientActivity.this, "Finger Device Removed", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    /**
     * Unregisters only if registered, so repeated calls from onPause, onStop and onDestroy do not
     * throw.
     */
    private void unregisterReceiver() {
        if (isRegistered)
            unregisterReceiver(broadcastReceiver);
        isRegistered = false;
    }

    /**
     * Registers only once, so onResume and the permission path can both call it.
     */
    private void registerReceiver() {
        if (!isRegistered)
            registerReceiver(broadcastReceiver, mFilter);
        isRegistered = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, USB attach, detach and permission broadcasts are missed; onResume
        // registers the receiver again.
        unregisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        context = this;
        registerReceiver();
    }

    @SuppressLint("HardwareIds")
    void startDeviceRegistration() {
        if (com.dralavan.rdservice.utilities.Utils.isNetworkAvailable(this)) {
            closeDialogs();
            cryptoService = CryptoService.getInstance(this, this);
            // serialNumber is null when reading it fails with an IOException. getMsoModelId
            // returns an empty string rather than null, so the check that follows tests null only
            // on the serial.
            serialNumber = getMsoSerialNumber();
            modelID = getMsoModelId();
            // Reading the device ID needs READ_PHONE_STATE, which the permission chain requested
            // before this point.
            SecuredParam.setHostId(telephonyManager.getDeviceId());
            if (serialNumber != null && !modelID.isEmpty()) {
                cryptoService.deleteGarbageKeystores(this, serialNumber);
                // For these two Build.MODEL values, attestation is skipped and treated as passed.
                if (Build.MODEL.equalsIgnoreCase("MorphoBT E110") || Build.MODEL.equalsIgnoreCase("MPH-MB001A")) {
                    showProgress("Registering Device", "Please wait...");
                    continueAfterSafetyNet(true);
                } else {
                    showProgress("Registering Device", "Please wait...");
                    if (sessionManager.isSafetyNetAttestationPass())
                        continueAfterSafetyNet(true);
                    else
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                safetyNet.startAttestation(ManagementClientActivity.this, ManagementClientActivity.this);
                            }
                        }).start();
                }
            } else {
                showAlertRegistrationFail("Registration Failed", "Sensor Not connected, Please connect it," + "Do you want to retry again?");
            }
        } else {
            showInternetConnectionError("Connectivity Error", "Please check your connection!!", 1);
        }
    }

    /**
     * Deletes the temporary key from the failed registration, then decides on the UI thread. In a
     * direct launch, an invalid code reopens the entry dialog and any other error reruns the
     * permission chain with the same code. Other launches report the failure, clear the stored
     * code and finish.
     */
    @Override
    public void onRegisterFailResponse(final String errorMessage) {
        cryptoService.deleteKeystoreEntry(SecuredParam.getTempAlias());
        runOnUiThread(new Runnable() {
            public void run() {
                dismissProgress();
                if (isDirect) {
                    // The match is case-insensitive, so any casing of this server message reopens
                    // the entry dialog.
                    if (errorMessage.equalsIgnoreCase("Invalid Authentication Code")) {
                        enterOtpDialog();
                    } else {
                        Toast.makeText(ManagementClientActivity.this, "Registration Failed:\n" + errorMessage, Toast.LENGTH_LONG).show();
                        showProgress("Registering Device", "Please wait...");
                        sessionManager.setOtpData(otp);
                        if (deviceAttachedOrNot(context)) {
                            checkedPermission();
                        } else {
                            showInternetConnectionError("Error", "Device not connected, Please connect fingerprint sensor", 3);
                        }
                    }
                } else {
                    if (isSetResult) {
                        setResultBack("failed", "Registration Failed:\n" + errorMessage);
                    } else {
                        Toast.makeText(ManagementClientActivity.this, "Registration Failed:\n" + errorMessage, Toast.LENGTH_LONG).show();
                    }
                    sessionManager.setOtpData("");
                    finish();
                }
            }
        });

    }

    /**
     * Uses RESULT_OK even for failures, and the "status" extra tells the caller "success" or
     * "failed". The result reaches the caller only when the activity finishes, and every call site
     * calls finish() right after.
     */
    private void setResultBack(String status, String msg) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("status", status);
        resultIntent.putExtra("message", msg);
        setResult(RESULT_OK, resultIntent);

    }

    /**
     * Confirming the rotation failed. It deletes the new stored key and this device's code and
     * alias mapping, then offers a full registration retry.
     */
    @Override
    public void onKeyRotationUpdateFailResponse(final String errorMessage) {
        if (cryptoService == null)
            cryptoService = CryptoService.getInstance(this, this);
        cryptoService.deleteKeystoreEntry(SecuredParam.getStoredAlias());
        DeviceDataManager.deleteDeviceCodeAlias(this, serialNumber);
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ManagementClientActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                dismissProgress();
                showAlertRegistrationFail("Registration Failed", "Do you want to retry again?");
            }
        });
    }

    /**
     * Final step of a successful registration. It adds the serial to the saved device set and
     * saves telemetry status, model, device code and certificate, marks registration done and
     * clears the URL-changed flag. Exceptions are only printed, so the UI still proceeds. In
     * telemetry mode it then carries on with the next pending device; otherwise it reports
     * success.
     */
    @Override
    public void onKeyRotationUpdateResponse(String keyRotationResponseData) {
        runOnUiThread(new Runnable() {
            public void run() {
                String devCode = DeviceDataManager.getDeviceCode(ManagementClientActivity.this, serialNumber);
                try {
                    Set<String> serials = sessionManager.getAllDeviceSerialNumber();
                    // The saved set is null before the first registration, so a new set is created
                    // here.
                    if (serials == null)
                        serials = new HashSet<>();
                    serials.add(serialNumber);
                    sessionManager.setAllDeviceSerialNumber(serials);
                    // A newly registered device counts as already reported, so the telemetry scan
                    // that follows skips it.
                    sessionManager.setDeviceTelemetryStatus(serialNumber, true);
                    sessionManager.setDeviceModelId(serialNumber, modelID);
                    sessionManager.setDeviceSerialNumber(serialNumber);
                    sessionManager.setDc(devCode);
                    sessionManager.setUIDAICertificate(SecuredParam.getUidaiCert());
                    sessionManager.setRegistrationDone(true);
                    sessionManager.setUrlChanged(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissProgress();
                if (isTelemetry) {
                    final Set<String> devices = sessionManager.getAllDeviceSerialNumber();
                    boolean isTelemetryRequired = false;
                    if (devices != null) {
                        for (String aDevice : devices) {
                            serialNumber = aDevice;
                            modelID = sessionManager.getDeviceModelId(serialNumber);
                            isTelemetryRequired = !sessionManager.getDeviceTelemetryStatus(serialNumber);
                            if (isTelemetryRequired)
                                break;
                        }
                        if (isTelemetryRequired) {
                            String devCode1 = DeviceDataManager.getDeviceCode(ManagementClientActivity.this, serialNumber);
                            String alias = DeviceDataManager.getAlias(ManagementClientActivity.this, serialNumber);
                            if (devCode1 != null && alias != null) {
                                if (isTelemetry) {
                                    showProgress("Refresh Device", "Please wait...");
                                }
                                telemetryProcess();
                            } else {
                                Toast.makeText(ManagementClientActivity.this, "Finger print device not registered", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(ManagementClientActivity.this, "Finger print device not registered", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    if (isSetResult) {
                        setResultBack("success", "Your device is ready for use");
                    } else {
                        Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                    }
                    finish();
                }
            }
        });

    }

    /**
     * Handles the rotation answer. The signed device certificate is decoded from Base64 (NO_WRAP),
     * parsed as X.509 and placed under the stored alias together with the device code. After that,
     * the temporary key is deleted, the code and alias mapping is saved and read back, and the
     * rotation is confirmed with the server. Any failure shows the rotation retry dialog.
     */
    @Override
    public void onKeyRotationResponse(String responseData) {
        boolean isCertificateReplaced;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            byte[] decode = Base64.decode(SecuredParam.getSignedDeviceCertificate(), Base64.NO_WRAP);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decode);
            Certificate deviceCertificate = certificateFactory.generateCertificate(byteArrayInputStream);
            // cryptoService is not null-checked here; it was created earlier, when registration or
            // rotation started.
            isCertificateReplaced = cryptoService.replaceCertificates(this, deviceCertificate, SecuredParam.getDeviceCode(), SecuredParam.getStoredAlias());
        } catch (CertificateException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                public void run() {
                    dismissProgress();
                    showAlertRotationFail("Rotation Failed", "Do you want to retry again?");
                }
            });
            return;
        } catch (Throwable e) {
            // show the failure to the user, then let the error propagate
            runOnUiThread(new Runnable() {
                public void run() {
                    dismissProgress();
                    showAlertRotationFail("Rotation Failed", "Do you want to retry again?");
                }
            });
            throw e;
        }

        if (isCertificateReplaced) {
            // The temporary key is deleted only after the certificate is in place under the stored
            // alias.
            cryptoService.deleteKeystoreEntry(SecuredParam.getTempAlias());
            boolean isPutDeviceCodeDone = DeviceDataManager.setDeviceCodeAlias(this, serialNumber, SecuredParam.getDeviceCode(), SecuredParam.getStoredAlias());

            if (isPutDeviceCodeDone) {
                String alias = DeviceDataManager.getAlias(this, serialNumber);
                String devCode = DeviceDataManager.getDeviceCode(this, serialNumber);

                // The mapping is read back to confirm it was stored before the server is asked to
                // confirm.
                if (alias != null && devCode != null) {
                    rotationURL = sessionManager.getDefaultBaseUrlForManagementClient() + sessionManager.getRotationPath();

                    ServerKeyRotation serverKeyRotation = new ServerKeyRotation();
                    // The outcome arrives in onKeyRotationUpdateResponse or
                    // onKeyRotationUpdateFailResponse.
                    serverKeyRotation.confirmKeyRotation(rotationURL, responseData, modelID, sessionManager.isClientAuthenticationOn(), this, cryptoService);
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dismissProgress();
                            showAlertRotationFail("Rotation Failed", "Do you want to retry again?");
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgress();
                        showAlertRotationFail("Rotation Failed", "Do you want to retry again?");
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    dismissProgress();
                    showAlertRotationFail("Rotation Failed", "Do you want to retry again?");
                }
            });
        }
    }

    /**
     * Deletes the stored key made by initRotation and offers a retry. The retry reruns
     * rotationProcess with the temporary key.
     */
    @Override
    public void onKeyRotationFailResponse(final String errorMessage) {
        if (cryptoService == null)
            cryptoService = CryptoService.getInstance(this, this);
        cryptoService.deleteKeystoreEntry(SecuredParam.getStoredAlias());
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ManagementClientActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                dismissProgress();
                showAlertRotationFail("Registration Failed", "Do you want to retry again?");
            }
        });
    }


    /**
     * Requires a temporary key pair, device code and temporary alias in SecuredParam. It then
     * names the stored alias as the serial number followed by Utils.getAliasSuffix(), creates its
     * key pair through initRotation and sends the rotation request. The answer arrives in
     * onKeyRotationResponse or onKeyRotationFailResponse. If any of the three values is missing,
     * registration starts over.
     */
    private void rotationProcess() {
        rotationURL = sessionManager.getDefaultBaseUrlForManagementClient() + sessionManager.getRotationPath();

        if (SecuredParam.getTempKeyPair() != null && SecuredParam.getDeviceCode() != null && SecuredParam.getTempAlias() != null) {
            SecuredParam.setStoredAlias(serialNumber + Utils.getAliasSuffix());
            SecuredParam.setStoredKeyPair(cryptoService.initRotation(this, SecuredParam.getStoredAlias(), this));

            ServerKeyRotation serverKeyRotation = new ServerKeyRotation();
            serverKeyRotation.requestKeyRotation(rotationURL, this, modelID, sessionManager.isClientAuthenticationOn(), cryptoService);
        } else {
            restartApplication();
        }
    }

    /**
     * Only restarts the registration flow; the activity itself keeps running.
     */
    private void restartApplication() {
        startDeviceRegistration();
    }

    /**
     * Names the temporary alias, creates its key pair, stores the Base64 SHA-256 hash of the
     * serial and sends the registration request with the code. The outcome comes back through
     * onRegistrationResponse or onRegisterFailResponse.
     */
    private void registrationProcess(String otp) {
        registrationURL = sessionManager.getDefaultBaseUrlForManagementClient() + sessionManager.getRegistrationPath();
        SecuredParam.setTempAlias(serialNumber + Utils.getAliasSuffix());
        if (cryptoService == null) cryptoService = CryptoService.getInstance(this, this);
        SecuredParam.setTempKeyPair(cryptoService.initRegistration(this, SecuredParam.getTempAlias(), this));
        SecuredParam.setIdHash(Base64.encodeToString(getIdHash(serialNumber), Base64.NO_WRAP));
        ServerRegistration serverRegistration = new ServerRegistration();
        serverRegistration.registerDevice(registrationURL, otp, serialNumber, modelID, sessionManager.isClientAuthenticationOn(), this);
    }

    /**
     * SHA-256 yields 32 bytes, which become 44 characters once Base64 encoded with NO_WRAP. The
     * serial is converted with the platform default charset. The method returns null only if the
     * algorithm is unavailable.
     */
    private byte[] getIdHash(String serialNumber) {
        byte[] idHash = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(serialNumber.getBytes());
            idHash = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return idHash;
    }

    /**
     * Returns null when the sensor read throws IOException, and startDeviceRegistration then
     * treats the sensor as not connected.
     */
    private String getMsoSerialNumber() {
        String serialNumber = null;
        MSODevice msoDevice = MSODevice.getInstance();
        try {
            serialNumber = msoDevice.getDeviceSerialNumber(this, this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return serialNumber;
    }

    protected void onDestroy() {
        // context is cleared first, so dialogs or progress requested by late callbacks are not
        // shown on the destroyed activity.
        context = null;
        isDirect = false;
        sessionManager.setActivityActive(false);
        sessionManager.setActivityInOtpMode(false);
        // The stored code is cleared so a later launch does not reuse it.
        sessionManager.setOtpData("");
        super.onDestroy();
        dismissProgress();
        // Matches the registration made in onCreate. The USB receiver goes through its guarded
        // helper because it may already be detached.
        unregisterReceiver(mOTPReceiver);
        unregisterReceiver();
    }

    /**
     * Accepts an OTP broadcast only while the session reports OTP mode. It starts registration
     * with the received code and then relaunches this activity in a fresh task with the same
     * extras. A missing OTP extra is read as an empty string.
     */
    private final BroadcastReceiver mOTPReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    otp = bundle.getString("OTP", "");
                    if (sessionManager.isActivityInOtpMode()) {
                        callAfterOtp(otp);
                        Intent readyIntent = new Intent(context, ManagementClientActivity.class);
                        readyIntent.putExtras(bundle);
                        // CLEAR_TASK together with NEW_TASK clears the existing task before the
                        // new instance starts.
                        readyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(readyIntent);
                    }
                }
            }
        }
    };

    /**
     * Starts registration when a network connection is available. Otherwise it shows a retry
     * dialog (code 2), which calls this method again with the current otp field.
     */
    private void callAfterOtp(String otp) {
        if (com.dralavan.rdservice.utilities.Utils.isNetworkAvailable(this)) {
            showProgress("Registering Device", "Please wait...");
            registrationProcess(otp);
        } else {
            showInternetConnectionError("Connectivity Error", "Please check your connection!!", 2);
        }
    }

    /**
     * Works out the model ID from the configured environment. PP and P ask the sensor for its
     * model name and map it to one of three model IDs, where each branch accepts two alternative
     * names, and set version 1.1.1. S uses a fixed ID and version 1.1. An unknown name, an IO
     * error or another environment leaves the empty string.
     */
    private String getMsoModelId() {
        MSODevice msoDevice = MSODevice.getInstance();
        // Reset first so a value from an earlier device does not survive a failed read.
        modelID = "";
        try {
            if (sessionManager.getRdServiceEnvironment().equalsIgnoreCase("PP") || sessionManager.getRdServiceEnvironment().equalsIgnoreCase("P")) {
                String device_model = msoDevice.getDeviceModel(this, this);
                sessionManager.setRdsVer("1.1.1");
                if (device_model != null) {
                    if (device_model.equalsIgnoreCase("CBM-E3") || device_model.equalsIgnoreCase("MSO1300-E3")) {
                        sessionManager.setMi("MSO1300E3L0SW");
                        modelID = "MSO1300E3L0SW";
                    } else if (device_model.equalsIgnoreCase("CBM-E2") || device_model.equalsIgnoreCase("MSO1300-E2")) {
                        sessionManager.setMi("MSO1300E2L0SW");
                        modelID = "MSO1300E2L0SW";
                    } else if (device_model.equalsIgnoreCase("CBM-E") || device_model.equalsIgnoreCase("MSO1300-E")) {
                        sessionManager.setMi("MSO1300EL0SW");
                        modelID = "MSO1300EL0SW";
                    }
                } else {
                    modelID = "";
                }
            } else if (sessionManager.getRdServiceEnvironment().equalsIgnoreCase("S")) {
                sessionManager.setRdsVer("1.1");
                sessionManager.setMi("MORPHOPOCMI");
                modelID = "MORPHOPOCMI";
            }
        } catch (IOException e) {
            e.printStackTrace();
            modelID = "";
        }
        return modelID;
    }

    /**
     * Posts to the UI thread, so server callbacks on any thread can call it. A new spinner is
     * created only when none is showing, so a second call while one is visible keeps the first
     * title and message.
     */
    private void showProgress(final String title, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = new ProgressDialog(ManagementClientActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle(title);
                    progressDialog.setMessage(message);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    // Showing a dialog needs a live activity window; context is null after
                    // onDestroy.
                    if (context != null) {
                        progressDialog.show();
                    }
                }
            }
        });
    }

    /**
     * An empty result array, which a cancelled request produces, counts as a denial and ends the
     * activity. When permission is granted, the chain continues with the sensor check and USB
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (deviceAttachedOrNot(context)) {
                        hasPermission(this);
                    } else {
                        showInternetConnectionError("Error", "Device not connected, Please connect fingerprint sensor", 3);
                    }
                } else {
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Does nothing when no spinner exists or it is already hidden, so it can be called at any exit
     * point.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Retry restarts the whole registration flow from startDeviceRegistration. Cancel returns
     * "failed" with this message when a result is expected, and finishes.
     */
    private void showAlertRegistrationFail(String title, final String message) {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.custom_failed_dialog, null);
        TextView title_tv = dialogView.findViewById(R.id.title_tv);
        TextView msg_tv = dialogView.findViewById(R.id.msg_tv);
        Button cancel_btn = dialogView.findViewById(R.id.cancel_btn);
        Button ok_btn = dialogView.findViewById(R.id.ok_btn);
        title_tv.setText(title);
        msg_tv.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(ManagementClientActivity.this);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        if (context != null) {
            alertDialog.show();
            dialogs.add(alertDialog);
        }

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                showProgress("Please wait...", "Registering device");
                startDeviceRegistration();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
                if (isSetResult) {
                    setResultBack("failed", message);
                }
                finish();
            }
        });
    }

    /**
     * Retry reloads the temporary key pair by the temporary alias, because rotationProcess needs
     * it, and then requests rotation again. Cancel reports failure if a result is expected and
     * finishes.
     */
    private void showAlertRotationFail(String title, final String message) {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.custom_failed_dialog, null);
        TextView title_tv = dialogView.findViewById(R.id.title_tv);
        TextView msg_tv = dialogView.findViewById(R.id.msg_tv);
        Button cancel_btn = dialogView.findViewById(R.id.cancel_btn);
        Button ok_btn = dialogView.findViewById(R.id.ok_btn);
        title_tv.setText(title);
        msg_tv.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(ManagementClientActivity.this);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        if (context != null) {
            alertDialog.show();
            dialogs.add(alertDialog);
        }

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                showProgress("Please wait...", "Registering device");
                SecuredParam.setTempKeyPair(cryptoService.getAliasKeyPair(ManagementClientActivity.this, SecuredParam.getTempAlias()));
                rotationProcess();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
                if (isSetResult) {
                    setResultBack("failed", message);
                }
                finish();
            }
        });
    }

    /**
     * Despite its name, it only toasts the message and finishes; the title is not shown. It is
     * used when attestation or the root check fails.
     */
    private void showAlertSuccess(String title, final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Retry sends telemetry again for the current serialNumber; cancel finishes without setting a
     * result.
     */
    private void showAlertTelemetryFail(String title, String message) {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.custom_failed_dialog, null);
        TextView title_tv = dialogView.findViewById(R.id.title_tv);
        TextView msg_tv = dialogView.findViewById(R.id.msg_tv);
        Button cancel_btn = dialogView.findViewById(R.id.cancel_btn);
        Button ok_btn = dialogView.findViewById(R.id.ok_btn);

        title_tv.setText(title);
        msg_tv.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(ManagementClientActivity.this);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        if (context != null) {
            alertDialog.show();
            dialogs.add(alertDialog);
        }


        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                showProgress("Please wait...", "Registering device");
                telemetryProcess();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
                finish();
            }
        });
    }

    /**
     * The OK button retries by callBack code: 1 restarts registration, 2 resends the current code,
     * 3 checks the sensor again and asks for USB permission (skipping the phone-state step), and 4
     * restarts telemetry with a reset. Any other code only closes the dialog. Cancel finishes.
     */
    private void showInternetConnectionError(String title, String message, int callBack) {
        LayoutInflater factory = LayoutInflater.from(this);
        View dialogView = factory.inflate(R.layout.custom_failed_dialog, null);
        TextView title_tv = dialogView.findViewById(R.id.title_tv);
        TextView msg_tv = dialogView.findViewById(R.id.msg_tv);
        Button cancel_btn = dialogView.findViewById(R.id.cancel_btn);
        Button ok_btn = dialogView.findViewById(R.id.ok_btn);
        title_tv.setText(title);
        msg_tv.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(ManagementClientActivity.this);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        if (context != null) {
            alertDialog.show();
            dialogs.add(alertDialog);
        }
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                if (callBack == 1) {
                    startDeviceRegistration();
                } else if (callBack == 2) {
                    callAfterOtp(otp);
                } else if (callBack == 3) {
                    if (deviceAttachedOrNot(context)) {
                        hasPermission(ManagementClientActivity.this);
                    } else {
                        // While the sensor is still missing, each retry opens a new copy of this
                        // dialog.
                        showInternetConnectionError("Error", "Device not connected, Please connect fingerprint sensor", 3);
                    }
                } else if (callBack == 4) {
                    telemetryCalling(true);
                }
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
                finish();
            }
        });
    }

    // Builds (without showing) a dialog with a clickable update link
    private AlertDialog showUpdateUrl(String url, String title, String message) {
        // Linkify makes the URL text clickable, and LinkMovementMethod is needed so taps on the
        // link open it. The dialog is built and recorded in dialogs but not shown; the caller must
        // show it.
        TextView urlTextView = new TextView(this);
        SpannableString spannableUrl = new SpannableString(url);
        Linkify.addLinks(spannableUrl, Linkify.WEB_URLS);
        urlTextView.setText(spannableUrl);
        urlTextView.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setView(urlTextView)
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        dialogs.add(alertDialog);
        return alertDialog;
    }


    /**
     * With isReset, it first calls setRequiredTelemetryAllDevice and then looks for the first
     * device still needing telemetry. A registered device gets attestation, or telemetry directly
     * if a pass is cached. An unregistered device is marked done and the method calls itself with
     * isReset false, so the reset is not repeated. Each call marks one device, so the recursion
     * ends. For example, if A is unregistered and B is registered, A is marked and the next call
     * reports B.
     */
    private void telemetryCalling(boolean isReset) {
        if (com.dralavan.rdservice.utilities.Utils.isNetworkAvailable(this)) {
            final Set<String> devices = sessionManager.getAllDeviceSerialNumber();
            boolean isTelemetryRequired = false;
            if (devices != null) {
                if (isReset)
                    sessionManager.setRequiredTelemetryAllDevice();
                for (String aDevice : devices) {
                    serialNumber = aDevice;
                    modelID = sessionManager.getDeviceModelId(serialNumber);
                    isTelemetryRequired = !sessionManager.getDeviceTelemetryStatus(serialNumber);
                    if (isTelemetryRequired)
                        break;
                }

                if (isTelemetryRequired) {
                    String devCode = DeviceDataManager.getDeviceCode(this, serialNumber);
                    String alias = DeviceDataManager.getAlias(this, serialNumber);
                    if (devCode != null && alias != null) {
                        showProgress("Refreshing Device", "Please wait...");
                        // After attestation, onSafetyNetResponse stores the result and, in
                        // telemetry mode, calls this method again with isReset true.
                        if (sessionManager.isSafetyNetAttestationPass())
                            telemetryProcess();
                        else
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    safetyNet.startAttestation(ManagementClientActivity.this, ManagementClientActivity.this);
                                }
                            }).start();
                    } else {
                        rdServiceStatusTv.setText(" Fingerprint device not registered");
                        sessionManager.setDeviceTelemetryStatus(serialNumber, true);
                        telemetryCalling(false);
                    }
                } else {
                    // No device is left pending, so the activity ends without a message.
                    finish();
                }
            } else {
                rdServiceStatusTv.setText("Fingerprint device not registered");
                Toast.makeText(context, "No single device registered yet", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            showInternetConnectionError("Connectivity Error", "Please check your connection!!", 4);
        }
    }

    /**
     * Builds the telemetry URL from the session settings and reports the current device with its
     * stored code, model and service version. The answer arrives in onTelemetryResponseOk,
     * onTelemetryResponseHost, onTelemetryResponseDevice or onTelemetryFailResponse.
     */
    private void telemetryProcess() {
        telemetryURL = sessionManager.getDefaultBaseUrlForManagementClient() + sessionManager.getTelemetryPath();
        ServerTelemetry serverTelemetry = new ServerTelemetry();
        serverTelemetry.reportDeviceConnected(telemetryURL, DeviceDataManager.getDeviceCode(this, serialNumber), modelID, sessionManager.isClientAuthenticationOn(), this, this, sessionManager.getRdsVer(), serialNumber);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also done in onPause; the guarded helper makes the second call harmless.
        unregisterReceiver();
    }

    /**
     * Dismisses only the dialogs still showing. Dialogs that were never shown, because context was
     * null, stay in the list untouched.
     */
    public void closeDialogs() {
        for (AlertDialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * In telemetry mode the error is shown as a toast and a notification, and the activity ends.
     * During registration a retry dialog restarts the whole flow.
     */
    @Override
    public void onSafetyNetError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (isTelemetry) {
                    Toast.makeText(ManagementClientActivity.this, message, Toast.LENGTH_LONG).show();
                    Utility.showNotification(ManagementClientActivity.this, 8, "Device Integrity Status", message, "");
                    finish();
                } else {
                    showAlertRegistrationFail("Registration Failed", message + "\nDo you want to retry again?");
                }
            }
        });
    }

    /**
     * The stored result becomes the cached pass that startDeviceRegistration and telemetryCalling
     * check before running attestation again.
     */
    @Override
    public void onSafetyNetResponse(boolean status) {
        sessionManager.setSafetyNetAttestationPass(status);
        if (isTelemetry) {
            telemetryCalling(true);
        } else {
            continueAfterSafetyNet(status);
        }
    }

    /**
     * Continues only if attestation passed and the phone is not rooted; otherwise it shows a
     * message and finishes. For a device that already has a code and alias, a valid certificate
     * either sends telemetry, when rotation is flagged as required, or reports ready. An invalid
     * certificate deletes the old key and mapping and registers again. A device with no stored
     * code or alias is registered with the current code.
     */
    private void continueAfterSafetyNet(boolean status) {
        if (status && !mDeviceIntegrityCheckInstance.isDeviceRooted()) {
            String devCode = DeviceDataManager.getDeviceCode(this, serialNumber);
            String alias = DeviceDataManager.getAlias(this, serialNumber);
            if (devCode != null && alias != null) {
                boolean isTempTableValid = cryptoService.checkAlreadyRegisteredDeviceCertificate(this);
                if (isTempTableValid) {
                    // The flag is stored as text and compared with "true" without regard to case;
                    // any other value, such as "false", counts as not required.
                    if (AlarmReceiver.getIsRotationRequired(context, serialNumber).equalsIgnoreCase(String.valueOf(true))) {
                        telemetryProcess();
                    } else {
                        dismissProgress();
                        if (isSetResult) {
                            setResultBack("success", "Your device is ready for use");
                        } else {
                            Toast.makeText(ManagementClientActivity.this, "Your device is ready for use", Toast.LENGTH_LONG).show();
                        }
                        finish();
                    }
                } else {
                    // The alias is read before deleteDeviceCodeAlias removes it, so the keystore
                    // entry can still be found.
                    cryptoService.deleteKeystoreEntry(DeviceDataManager.getAlias(ManagementClientActivity.this, serialNumber));
                    DeviceDataManager.deleteDeviceCodeAlias(ManagementClientActivity.this, serialNumber);
                    callAfterOtp(otp);
                }
            } else {
                callAfterOtp(otp);
            }
        } else {
            dismissProgress();
            showAlertSuccess("Failed", "Your Smart phone does not meet minimum security requirement of UIDAI. Please try some other handset.");
        }
    }

    /**
     * Any crypto failure is shown as a toast, followed by a retry dialog that restarts
     * registration from the beginning.
     */
    @Override
    public void onCryptoServiceError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ManagementClientActivity.this, message, Toast.LENGTH_LONG).show();
                dismissProgress();
                showAlertRegistrationFail("Registration Failed", "Do you want to retry again?");
            }
        });
    }
}
