/*
 * Runs the start screen for a USB fingerprint reader. It stops rooted devices, loads the security
 * configuration into the stored session settings, checks runtime permissions, and then hands a
 * reader with a supported vendor ID to ManagementClientActivity. The steps chain asynchronously:
 * onCreate calls checkSecurity, whose success callback calls continueStartup. That leads to
 * connectAttachedDevice, either directly or through the permission result callback. USB permission
 * answers and detach events return through a receiver that onCreate registers and onDestroy
 * removes. The options menu starts a telemetry run or shows device details.
 */
package com.dralavan.rdservice;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.dralavan.rdservice.a.SecurityInfoFetcher;
import com.dralavan.rdservice.a.UsbMonitor;
import com.dralavan.rdservice.b.ScanController;
import com.dralavan.rdservice.ecsclient.a.SecurityInfoCallback;
import com.dralavan.rdservice.ecsclient.b.ClientRegistry;
import com.dralavan.rdservice.ecsclient.c.DeviceEvent;
import com.dralavan.rdservice.ecsclient.c.DeviceEventListener;
import com.dralavan.rdservice.ecsclient.c.DeviceResponse;
import com.dralavan.rdservice.ecsclient.h.AppLog;
import com.dralavan.rdservice.ecsclient.cryptoservice.DeviceIntegrityCheck;
import com.dralavan.rdservice.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.ecsclient.utils.SessionManager;
import com.dralavan.rdservice.models.SecurityConfigurationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passed as both arguments to ClientRegistry.getInstance. Every DeviceEventListener callback below
 * is empty, so device events reaching this screen change nothing here.
 */
public class DashboardActivity extends AppCompatActivity implements DeviceEventListener {
    /**
     * Matched in onRequestPermissionsResult. Because it is final with a constant initializer, it
     * can serve as a switch case label.
     */
    private final int permissionRequestCode = 11;
    private ImageView fingerImage;
    private ImageView logoImage;
    private UsbMonitor usbMonitor;
    /**
     * The PendingIntent sent with a USB permission request carries this action, and usbReceiver's
     * filter listens for it, so both places must use the same string.
     */
    private final String usbPermissionAction = "scl.rdservice.nsandroid.capture.USB_PERMISSION";
    /**
     * Guards register and unregister so each happens once per pairing; unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    private SessionManager settings;
    private Activity activity;
    private ScanController scanController;
    private FirebaseRemoteConfig remoteConfig;
    private String intentAction;
    /**
     * Used only by checkSecurity to decide whether startup stops at the failure dialog.
     */
    private DeviceIntegrityCheck rootDetector = DeviceIntegrityCheck.getInstance(this);
    /**
     * The runtime permissions that hasAllPermissions checks; any missing ones are requested
     * together under permissionRequestCode.
     */
    String[] permissionsToCheck = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    private static String[] requiredPermissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Created lazily in checkSecurity. The refresh menu item calls it, relying on onCreate having
     * run checkSecurity first.
     */
    private ClientRegistry clientRegistry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        activity = this;
        settings = new SessionManager(this);
        usbMonitor = UsbMonitor.getInstance(activity);
        // Registered before checkSecurity starts the flow, so a permission answer or detach
        // broadcast arriving during startup reaches usbReceiver.
        registerUsbReceiver(activity);
        // Must come before bindClickListeners, which dereferences the two image views found here.
        bindViews();

        AppLog.init(DashboardActivity.this);
        scanController = new ScanController(activity);
        // With developer mode off and XML defaults set, the getLong and getString calls in
        // fetchRemoteConfig return the bundled defaults until a fetched set is activated.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        bindClickListeners();

        // Captured here because continueStartup, reached only from the asynchronous security
        // callback, branches on how the activity was launched.
        intentAction = getIntent().getAction();
        checkSecurity();
        // Started whatever the security result is; the two requests do not wait for each other.
        fetchRemoteConfig();
    }


    /**
     * Shows model and serial in a dialog that back or an outside touch can dismiss. The copy
     * button puts both values, each on its own labelled line, into the clipboard, using the same
     * text as the clip label, then closes the dialog.
     */
    private void showDeviceInfo(String serialNo, String deviceModel) {
        LayoutInflater li = LayoutInflater.from(DashboardActivity.this);
        View promptsView = li.inflate(R.layout.device_details_dialog, null);
        TextView title = promptsView.findViewById(R.id.value1);
        TextView message = promptsView.findViewById(R.id.value2);
        TextView app_version = promptsView.findViewById(R.id.app_version);

        // A fixed label written into the dialog, not read from package info.
        app_version.setText("Version 1.2.0.77-release");
        Button copy_btn = promptsView.findViewById(R.id.copy_btn);
        title.setText(deviceModel);
        message.setText(serialNo);
        final String info = "Device Model: " + deviceModel + "\n" + "Device Serial No: " + serialNo;
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(DashboardActivity.this);
        aBuilder.setView(promptsView);

        final AlertDialog dialog = aBuilder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        copy_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(info, info);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show();
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Returns true as soon as any attached USB device has a supported vendor ID, whether or not
     * USB permission is granted. With nothing attached the loop is skipped and the result is
     * false.
     */
    private boolean hasBiometricDevice(Context context) {
        boolean isConnected = false;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                UsbDevice device = entry.getValue();
                int deviceVID = device.getVendorId();

                // vendor IDs of the supported biometric devices
                if (deviceVID == 8797 || deviceVID == 1947) {
                    isConnected = true;
                    break;
                }
            }
        }
        return isConnected;
    }

    /**
     * Blocking error dialog: the cancel button is hidden, and back or outside touches cannot
     * dismiss it, so OK is the only way out, and OK finishes the activity. Rooted devices and
     * configuration failures therefore end startup here.
     */
    private void showFailedDialog(String title, String message) {
        LayoutInflater li = LayoutInflater.from(DashboardActivity.this);
        View promptsView = li.inflate(R.layout.custom_failed_dialog, null);
        TextView title_tv = promptsView.findViewById(R.id.title_tv);
        TextView msg_tv = promptsView.findViewById(R.id.msg_tv);
        Button cancel = promptsView.findViewById(R.id.cancel_btn);
        Button ok = promptsView.findViewById(R.id.ok_btn);

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        cancel.setVisibility(View.INVISIBLE);
        title_tv.setText(title);
        msg_tv.setText(message);

        AlertDialog.Builder aBuilder = new AlertDialog.Builder(DashboardActivity.this);
        aBuilder.setView(promptsView);

        final AlertDialog dialog = aBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                finish();
            }
        });
    }

    /**
     * Acts only on the first attached device with a supported vendor ID. Without permission, it
     * asks for it, and the answer arrives in usbReceiver. With permission, it starts
     * ManagementClientActivity with the attach action, as the system would on plug-in. Returns
     * whether such a device was found, whatever its permission state; callers here ignore the
     * value.
     */
    private boolean connectAttachedDevice(Context context) {
        boolean isConnected = false;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                UsbDevice device = entry.getValue();
                int deviceVID = device.getVendorId();

                if (deviceVID == 8797 || deviceVID == 1947) {
                    isConnected = true;
                    boolean permission = manager.hasPermission(device);
                    if (!permission) {
                        // requestUsbPermission scans the list again and sends a request for every
                        // matching device, not only this one.
                        requestUsbPermission(context);
                    } else {
                        Intent intent = new Intent(DashboardActivity.this, ManagementClientActivity.class);
                        intent.setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                        startActivity(intent);
                    }
                    break;
                }
            }
        }
        return isConnected;
    }

    /**
     * The broadcast intent is limited to this package, so the answer comes back to this app's
     * receiver. From Android 12 (API 31) a mutability flag is required; MUTABLE lets the system
     * add the device and EXTRA_PERMISSION_GRANTED extras. Older versions pass no flags.
     */
    private void requestUsbPermission(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        if (!deviceList.isEmpty()) {
            for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                UsbDevice device = entry.getValue();
                int deviceVID = device.getVendorId();

                if (deviceVID == 8797 || deviceVID == 1947) {
                    PendingIntent pi;
                    Intent permissionIntent = new Intent(usbPermissionAction);
                    permissionIntent.setPackage(context.getPackageName());
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        pi = PendingIntent.getBroadcast(context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
                    } else {
                        pi = PendingIntent.getBroadcast(context, 0, permissionIntent, 0);
                    }
                    manager.requestPermission(device, pi);
                }
            }
        }
    }

    /**
     * Like hasBiometricDevice, but the device must also hold USB permission. Used after a grant
     * broadcast to confirm that a permitted supported reader is still attached before launching.
     */
    private boolean hasPermittedBiometricDevice(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : manager.getDeviceList().values()) {
            int deviceVID = device.getVendorId();
            if ((deviceVID == 8797 || deviceVID == 1947) && manager.hasPermission(device)) {
                return true;
            }
        }
        return false;
    }

    private void unregisterUsbReceiver(Context context) {
        if (receiverRegistered) {
            context.unregisterReceiver(usbReceiver);
        }
        // Reset even when nothing was registered, so a later registerUsbReceiver registers again.
        receiverRegistered = false;
    }

    /**
     * Listens for the permission answer and for any USB detach; a set flag skips a second
     * registration of the same receiver.
     */
    private void registerUsbReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(usbPermissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (!receiverRegistered) {

            context.registerReceiver(usbReceiver, filter);
        }
        receiverRegistered = true;
    }

    /**
     * On a permission answer, ManagementClientActivity starts only when the grant extra is true
     * and a permitted supported reader is found. A denial does nothing and leaves the dashboard
     * open. A detach of any USB device, supported or not, closes the dashboard.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(usbPermissionAction)) {
                Bundle bundle = intent.getExtras();
                boolean permission = bundle.getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                if (permission && hasPermittedBiometricDevice(context)) {
                    Intent intent1 = new Intent(DashboardActivity.this, ManagementClientActivity.class);
                    intent1.setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                    startActivity(intent1);
                }
            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                finish();
            }
        }
    };

    /**
     * Three cases. Launched by a USB attach (action compared case-insensitively): hand straight to
     * ManagementClientActivity and close. Android 6.0 (API 23) and above: go through the runtime
     * permission check. Older versions grant permissions at install, so they are marked granted
     * and the reader is connected at once.
     */
    private void continueStartup() {
        if (intentAction != null && intentAction.equalsIgnoreCase(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            Intent intent = new Intent(DashboardActivity.this, ManagementClientActivity.class);
            intent.setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            startActivity(intent);
            finish();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            requestPermissionsIfNeeded();
        } else {
            settings.setAllPermissionGranted(true);
            connectAttachedDevice(activity);
        }
    }

    private void bindViews() {
        this.fingerImage = findViewById(R.id.finger_iv);
        this.logoImage = findViewById(R.id.logo_iv);
    }

    /**
     * Taps on the fingerprint and logo images are forwarded to ScanController.
     */
    private void bindClickListeners() {
        this.fingerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanController.onFingerClick();
            }
        });
        this.logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanController.onLogoClick();
            }
        });
    }

    /**
     * A rooted device marks a security failure, shows the closing dialog and stops, so no
     * configuration is fetched and startup never continues. Otherwise onSuccess drives the rest of
     * startup. A null result ends the flow silently, with neither a dialog nor continuation.
     */
    private void checkSecurity() {
        if (clientRegistry == null)
            clientRegistry = ClientRegistry.getInstance(DashboardActivity.this, DashboardActivity.this);
        boolean isRootDevice = rootDetector.isDeviceRooted();
        if (isRootDevice) {
            settings.markSecurityFailed();
            showFailedDialog("Failed", getString(R.string.msg_root_device));
            if (settings.isLoggingEnabled()) {
                AppLog.log("DashboardActivity:checkSecurity: " + getString(R.string.msg_root_device));
            }
        } else {
            SecurityInfoFetcher securityInfoFetcher = new SecurityInfoFetcher(activity);
            securityInfoFetcher.fetch(new SecurityInfoCallback() {
                @Override
                public void onSuccess(SecurityConfigurationInfo securityConfigurationInfo) {
                    if (securityConfigurationInfo != null) {

                        // Base URL, RD mode and the registration, rotation and telemetry paths are
                        // written only on the first successful fetch; later fetches keep the
                        // stored values.
                        if (!settings.isConfigInitialized()) {
                            settings.setDefaultBaseUrlForManagementClient(securityConfigurationInfo.getDefaultBaseUrl());
                            settings.setRDServiceEnvironment(securityConfigurationInfo.getDefaultRDMode());
                            settings.setRegistrationPath(securityConfigurationInfo.getRegistrationPath());
                            settings.setRotationPath(securityConfigurationInfo.getRotationPath());
                            settings.setTelemetryPath(securityConfigurationInfo.getTelemetryPath());
                            settings.setConfigInitialized(true);
                        }
                        // Overwritten on every successful fetch, unlike the values above.
                        settings.setDeviceIntegrityPath(securityConfigurationInfo.getDeviceIntegrityPath());
                        // Filled only while empty, so a stored rotation V3 path survives later
                        // fetches.
                        if (settings.getRotationV3Path().isEmpty()) {
                            settings.setRotationV3Path(securityConfigurationInfo.getRotationV3Path());
                        }
                        continueStartup();
                    }
                }

                @Override
                public void onFailure(String code, String message) {
                    // The code and message are logged only when logging is enabled. The message is
                    // shown, and dismissing the dialog closes the activity.
                    settings.markSecurityFailed();
                    if (settings.isLoggingEnabled()) {
                        AppLog.log("DashboardActivity:isRDServiceCorrect:onFailure:Error :code " + code + "msg: " + message);
                    }
                    showFailedDialog("Error", message);
                }
            });
        }
    }

    /**
     * When permissions are missing, nothing more happens here; the flow resumes in
     * onRequestPermissionsResult after the user answers.
     */
    private void requestPermissionsIfNeeded() {
        boolean result = hasAllPermissions();
        if (result) {
            settings.setAllPermissionGranted(true);
            connectAttachedDevice(activity);
        }
    }

    /**
     * Not a pure check. It requests every missing permission from permissionsToCheck in one
     * request and returns false, or returns true when all are already granted. Example: with
     * storage granted but phone state denied, only READ_PHONE_STATE is requested.
     */
    private boolean hasAllPermissions() {
        List<String> permissionsRequests = new ArrayList<>();
        for (String request : permissionsToCheck) {
            int status = ContextCompat.checkSelfPermission(getApplicationContext(), request);
            if (status != PackageManager.PERMISSION_GRANTED) {
                permissionsRequests.add(request);
            }
        }

        if (!permissionsRequests.isEmpty()) {
            ActivityCompat.requestPermissions(DashboardActivity.this, permissionsRequests
                    .toArray(new String[permissionsRequests.size()]), permissionRequestCode);
            return false;
        } else {
            return true;
        }
    }

    private void fetchRemoteConfig() {
        // Called from onCreate, which already runs on the UI thread, so runOnUiThread runs the
        // block immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cache lifetime in seconds: 3600 (one hour) normally, or 0 in developer mode so
                // every fetch reaches the server.
                long cacheExpiration = 3600;
                if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
                    cacheExpiration = 0;
                }
                remoteConfig.fetch(cacheExpiration)
                        .addOnCompleteListener(DashboardActivity.this, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    remoteConfig.activateFetched();
                                }
                                // Read even when the fetch failed; the previously activated or
                                // default values then apply.
                                long alarmTime = remoteConfig.getLong("alarm_time");
                                String baseTimeEndPoint = remoteConfig.getString("l0h_rds_link");
                                settings.setBaseTimeEndPoint(baseTimeEndPoint);
                                // Stores the fetched alarm time when it differs from the stored
                                // one, and always rewrites a stored 0. Example: stored 0 and
                                // fetched 60 stores 60; stored 60 and fetched 60 leaves it
                                // unchanged.
                                if (settings.getAlarmTime() == 0 || alarmTime != settings.getAlarmTime()) {
                                    settings.setAlarmTime(alarmTime);
                                }
                            }
                        });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver cannot fire into a destroyed
        // activity.
        unregisterUsbReceiver(activity);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh needs a reader that is not busy and a supported device attached. A registered
        // device gets ManagementClientActivity with the Telemetry extra; otherwise a toast
        // explains why. The dashboard then closes in every refresh case, failures included.
        if (id == R.id.refresh) {
            String msg;
            if (!settings.isFingerDeviceBusy() && hasBiometricDevice(activity)) {
                // clientRegistry was set by checkSecurity, which onCreate always runs first.
                boolean isDeviceRegister = clientRegistry.isDeviceRegistered(DashboardActivity.this);
                if (isDeviceRegister) {
                    Intent intent = new Intent(DashboardActivity.this, ManagementClientActivity.class);
                    intent.putExtra("Telemetry", true);
                    startActivity(intent);
                } else {
                    msg = "Biometric device is not registered. Please disconnect and connect it again.";
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            } else {
                msg = "Please connect biometric device";
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
            finish();
            return true;
        }
        // About shows the details dialog only when the reader is not busy and a supported device
        // is attached; otherwise it does nothing.
        if (id == R.id.about) {
            if (!settings.isFingerDeviceBusy()) {
                boolean isDeviceConnected = hasBiometricDevice(activity);
                if (isDeviceConnected) {
                    // Shows whatever AppLog currently holds in its static model and serial fields.
                    showDeviceInfo(AppLog.deviceSerialNo, AppLog.deviceModel);
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        // Returning true keeps the menu shown without changes.
        return true;
    }

    /**
     * Empty: no device callback below changes this screen.
     */
    @Override
    public void onResponse(DeviceResponse response) {

    }

    @Override
    public void onDeviceStatus(DeviceEvent.DeviceStatusEvent deviceStatusEvent) {

    }

    @Override
    public void onBytesReceived(byte[] bytes) {

    }

    @Override
    public void onBytesReceived(byte[] bytes, DeviceResponse response) {

    }

    @Override
    public void onDeviceDetached(DeviceEvent.DeviceStatusEvent deviceStatusEvent) {
    }

    @Override
    public void onDeviceError(DeviceEvent.DeviceErrorEvent deviceErrorEvent) {
    }

    @Override
    public void onDeviceData(DeviceEvent.DeviceDataEvent dataEvent) {
    }

    @Override
    public void onDeviceAttached(DeviceEvent.DeviceStatusEvent deviceStatusEvent) {

    }

    @Override
    public void onProgress(int percentProgress) {
    }

    @Override
    public void onDeviceReady(DeviceEvent.DeviceStatusEvent deviceStatusEvent) {
    }

    /**
     * Only the first entry of grantResults is checked. If it is granted, all permissions are
     * marked granted and the reader connection starts. Otherwise, including an empty result from
     * an interrupted request, the dashboard closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case permissionRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    settings.setAllPermissionGranted(true);
                    connectAttachedDevice(activity);
                } else finish();
            }

            break;

        }
    }
}
