/*
 * Robolectric tests that drive DashboardActivity through the Phone helper. Before each test,
 * Phone.reset drops the app's singletons. Each test then grants permissions, attaches sensors with
 * or without USB permission, or stores registration records, and then launches the dashboard. The
 * checks cover stored settings in the "ecsClientSessionPreference" preferences, dialogs, toasts,
 * broadcasts and the next started activity. A hand-over means the next started activity is
 * ManagementClientActivity with the USB attach action.
 */
package com.dralavan.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.TextView;

import com.dralavan.rdservice.a.UsbMonitor;
import com.dralavan.rdservice.ecsclient.b.ClientRegistry;
import com.dralavan.rdservice.ecsclient.c.DeviceEvent;
import com.dralavan.rdservice.ecsclient.c.DeviceEventListener;
import com.dralavan.rdservice.ecsclient.cryptoservice.DeviceDataManager;
import com.dralavan.rdservice.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.ecsclient.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * This must match exactly the action of the broadcast PendingIntent that the dashboard
     * creates, because the lookup with FLAG_NO_CREATE finds only an existing match.
     */
    private static final String USB_PERMISSION = "scl.rdservice.nsandroid.capture.USB_PERMISSION";

    @Before
    public void setUp() {
        // Without the reset, a UsbMonitor receiver or ClientRegistry listeners from an earlier
        // test would still receive this test's broadcasts.
        Phone.reset();
    }

    @Test
    public void launchStoresServerSettingsAndHandsPermittedSensorToManagement() {
        // Permissions are granted first so that no permission request interrupts the launch. The
        // sensor is permitted, so the hand-over happens right away.
        Phone.grantPermissions();
        Phone.attachSensor("SN1001", "MSO1300-E3", true);
        DashboardActivity dashboard = Phone.launch();

        SessionManager session = new SessionManager(dashboard);
        assertEquals("http://127.0.0.1:8095/", session.getDefaultBaseUrlForManagementClient());
        assertEquals("P", session.getRdServiceEnvironment());
        assertEquals("rdm-device-app/registration", session.getRegistrationPath());
        assertEquals("rdm-key-management-app/keyRotation", session.getRotationPath());
        assertEquals("rdm-telemetry-app/telemetry", session.getTelemetryPath());
        assertEquals("rdm-key-management-app/v3/keyRotation", session.getRotationV3Path());
        assertHandsOver(dashboard);
    }

    @Test
    public void laterLaunchesKeepStoredSettingsButRenewTheIntegrityPath() {
        // The first launch writes the defaults; the settings are then changed directly to see
        // which ones a second launch keeps.
        Phone.launch().finish();
        SessionManager session = new SessionManager(Phone.app());
        session.setDefaultBaseUrlForManagementClient("http://127.0.0.1:9000/");
        session.setRotationV3Path("rotation/v4");
        session.setDeviceIntegrityPath("old/integrity");

        Phone.launch();
        assertEquals("http://127.0.0.1:9000/", session.getDefaultBaseUrlForManagementClient());
        assertEquals("rotation/v4", session.getRotationV3Path());
        // Read as the raw preference, this shows that deviceIntegrityPath is rewritten on every
        // launch, while the base URL and rotation path keep their stored values.
        assertEquals("rdm-device-app/deviceIntegrity", preferences().getString("deviceIntegrityPath", null));
    }

    @Test
    public void rootedPhoneShowsFailedDialogWhoseOkClosesTheDashboard() {
        // Adding "test-keys" to Build.TAGS is the condition under which the assertions below
        // expect the root failure.
        ShadowBuild.setTags("test-keys");
        Phone.attachSensor("SN1001", "MSO1300-E3", true);
        // The activity is built directly, without Phone.launch's wait for the configuration to be
        // initialized.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Failed", text(dialog, R.id.title_tv));
        assertEquals(dashboard.getString(R.string.msg_root_device), text(dialog, R.id.msg_tv));
        assertTrue(preferences().getBoolean("isSecurityFailed", false));
        dialog.findViewById(R.id.ok_btn).performClick();
        assertTrue(dashboard.isFinishing());
        // Even with a permitted sensor attached, the failed check starts no activity.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    /**
     * Makes every openRawResource call throw, so SecurityInfoFetcher.load fails and its onFailure
     * path runs.
     */
    @Implements(Resources.class)
    public static class UnreadableConfiguration extends ShadowResources {
        @Implementation
        protected InputStream openRawResource(int id) {
            throw new Resources.NotFoundException("security_config");
        }
    }

    @Test
    @Config(shadows = UnreadableConfiguration.class)
    public void unreadableConfigurationShowsErrorDialog() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The failure is posted from a worker thread to the main thread, so the main looper is run
        // until the dialog exists.
        Phone.waitUntil(() -> ShadowDialog.getLatestDialog() != null);

        assertEquals("Error", text(ShadowDialog.getLatestDialog(), R.id.title_tv));
        assertTrue(preferences().getBoolean("isSecurityFailed", false));
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void remoteConfigFallsBackToTheShippedDefaults() {
        Phone.launch();
        // 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
        assertEquals(86400000L, new SessionManager(Phone.app()).getAlarmTime());
        assertEquals("http://127.0.0.1:8095/rdm-time-app/time", preferences().getString("baseTimeEndPoint", null));
    }

    @Test
    public void usbAttachLaunchForwardsToManagementAndCloses() {
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // No sensor is attached: an attach action in the launching intent is enough for the
        // hand-over.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, attach).setup().get();
        // The dashboard finishes asynchronously, so the looper is run until isFinishing turns
        // true.
        Phone.waitUntil(dashboard::isFinishing);
        assertHandsOver(dashboard);
    }

    @Test
    public void missingPermissionsAreRequestedAndTheirGrantHandsTheSensorOver() {
        Phone.attachSensor("SN1001", "MSO1300-E3", true);
        DashboardActivity dashboard = Phone.launch();
        String[] requested = shadowOf(dashboard).getLastRequestedPermission().requestedPermissions;
        // The three permissions are the ones Phone.grantPermissions grants.
        assertEquals(3, requested.length);

        Phone.grantPermissions();
        // 11 is the request code the dashboard is expected to use. new int[3] is all zeros, and 0
        // equals PackageManager.PERMISSION_GRANTED, so this reports every permission as granted.
        dashboard.onRequestPermissionsResult(11, requested, new int[3]);
        assertHandsOver(dashboard);
    }

    @Test
    public void sensorWithoutUsbPermissionIsHandedOverWhenGranted() throws Exception {
        Phone.grantPermissions();
        UsbDevice device = Phone.attachSensor("SN1001", "MSO1300-E3", false);
        DashboardActivity dashboard = Phone.launch();
        Intent request = new Intent(USB_PERMISSION).setPackage(dashboard.getPackageName());
        // FLAG_NO_CREATE returns an existing matching PendingIntent or null, so a non-null result
        // proves the dashboard created the USB permission request.
        PendingIntent permission = PendingIntent.getBroadcast(dashboard, 0, request, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(permission);
        // Without USB permission the dashboard must wait and start nothing.
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // USB permission is granted in UsbManager before the broadcast, so any permission check
        // the receiver makes succeeds.
        shadowOf((UsbManager) dashboard.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // The fill-in intent adds EXTRA_PERMISSION_GRANTED=true to the broadcast, as a user's
        // grant would.
        permission.send(dashboard, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // A condition that is already true makes this run the main looper once, which delivers the
        // pending broadcast.
        Phone.waitUntil(() -> true);
        assertHandsOver(dashboard);
    }

    @Test
    public void detachClosesTheDashboard() {
        DashboardActivity dashboard = Phone.launch();
        // The broadcast carries no EXTRA_DEVICE, so closing must not depend on which device left.
        dashboard.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        Phone.waitUntil(dashboard::isFinishing);
    }

    @Test
    public void refreshWithRegisteredSensorOpensTelemetry() {
        // Registration records must exist before launch for the refresh to count the sensor as
        // registered.
        register("SN1001");
        Phone.attachSensor("SN1001", "MSO1300-E3", true);
        DashboardActivity dashboard = Phone.launch();
        shadowOf(dashboard).clickMenuItem(R.id.refresh);

        Intent next = lastStarted();
        assertEquals(ManagementClientActivity.class.getName(), next.getComponent().getClassName());
        // The Telemetry extra is what separates this start from a plain hand-over.
        assertTrue(next.getBooleanExtra("Telemetry", false));
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void refreshWithoutRegisteredOrAttachedSensorOnlyToasts() {
        DashboardActivity dashboard = Phone.launch();
        shadowOf(dashboard).clickMenuItem(R.id.refresh);
        // With neither a sensor nor registration, the dashboard only toasts and stays open.
        assertEquals("Please connect biometric device", ShadowToast.getTextOfLatestToast());

        Phone.attachSensor("SN1001", "MSO1300-E3", true);
        // A fresh dashboard is launched so that the attached but unregistered sensor is seen from
        // the start.
        dashboard = Phone.launch();
        shadowOf(dashboard).clickMenuItem(R.id.refresh);
        assertEquals("Biometric device is not registered. Please disconnect and connect it again.", ShadowToast.getTextOfLatestToast());
        // Unlike the case with no sensor, an unregistered attached sensor also closes the
        // dashboard.
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void aboutShowsRegisteredSensorAndCopiesIt() {
        register("SN1001");
        Phone.attachSensor("SN1001", "MSO1300-E3", true);
        DashboardActivity dashboard = Phone.launch();
        shadowOf(dashboard).clickMenuItem(R.id.about);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The model shown is the stored mi value "MSO1300E3L0SW", not the USB product name
        // "MSO1300-E3".
        assertEquals("MSO1300E3L0SW", text(dialog, R.id.value1));
        assertEquals("SN1001", text(dialog, R.id.value2));
        dialog.findViewById(R.id.copy_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) dashboard.getSystemService(ClipboardManager.class);
        // The copied text joins the two labelled values with one newline.
        assertEquals("Device Model: MSO1300E3L0SW\nDevice Serial No: SN1001", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fingerTapHandsSensorOverOrAsksForIt() {
        DashboardActivity dashboard = Phone.launch();
        // With no sensor this toasts with the same text as ScanController.onFingerClick.
        dashboard.findViewById(R.id.finger_iv).performClick();
        assertEquals("Please connect biometric device", ShadowToast.getTextOfLatestToast());
        dashboard.findViewById(R.id.logo_iv).performClick();
        assertEquals("Version 1.2.0.77-release", ShadowToast.getTextOfLatestToast());

        // The sensor lacks USB permission, yet the tap hands it over, because ScanController
        // checks only the vendor ID.
        Phone.attachSensor("SN1001", "MSO1300-E3", false);
        dashboard.findViewById(R.id.finger_iv).performClick();
        assertHandsOver(dashboard);
    }

    @Test
    public void usbMonitorHandsAttachAndDetachToRegisteredListeners() {
        final List<String> calls = new ArrayList<>();
        // A dynamic proxy implements every listener method with one handler that records the
        // method name and the event's serial. Any other method, or an argument other than a
        // DeviceStatusEvent, would fail the cast.
        DeviceEventListener listener = (DeviceEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceEventListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + ((DeviceEvent.DeviceStatusEvent) args[0]).getUsbDevice().getSerialNumber());
                    return null;
                });
        // The listener is registered before UsbMonitor exists, showing that dispatch reads the
        // registry's current list on each broadcast.
        ClientRegistry.getInstance(Phone.app(), listener);
        // Creating the monitor registers its receiver on the application context; without this
        // call no listener would be called.
        UsbMonitor.getInstance(Phone.app());
        UsbDevice device = Phone.attachSensor("SN1001", "MSO1300-E3", true);

        Phone.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Phone.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Broadcasts are delivered on the main looper, so the looper is run until both calls are
        // recorded, which also fixes their order.
        Phone.waitUntil(() -> calls.size() == 2);
        assertEquals("onDeviceAttached SN1001", calls.get(0));
        assertEquals("onDeviceDetached SN1001", calls.get(1));
    }

    /**
     * Writes the records the registration check reads: the serial set, the current serial and
     * model, and a device code alias for the serial. It then grants the runtime permissions.
     */
    private static void register(String serial) {
        SessionManager session = new SessionManager(Phone.app());
        session.setAllDeviceSerialNumber(Collections.singleton(serial));
        session.setDeviceSerialNumber(serial);
        session.setMi("MSO1300E3L0SW");
        DeviceDataManager.setDeviceCodeAlias(Phone.app(), serial, "device-code", serial + "_alias");
        Phone.grantPermissions();
    }

    private static void assertHandsOver(DashboardActivity dashboard) {
        Intent next = lastStarted();
        assertEquals(ManagementClientActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, next.getAction());
    }

    private static Intent lastStarted() {
        // getNextStartedActivity removes the intent it returns, so a second call yields the next
        // start or null.
        Intent next = shadowOf(Phone.app()).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE; the name must match the file that SessionManager writes.
        return Phone.app().getSharedPreferences("ecsClientSessionPreference", 0);
    }
}
