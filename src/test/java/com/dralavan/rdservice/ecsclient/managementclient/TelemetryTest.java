/*
 * Tests the telemetry path of ManagementClientActivity and what triggers it: a Telemetry extra,
 * the daily alarm that ManagementClientService schedules, boot and shutdown broadcasts, and a
 * broadcast OTP. registered stores sensors in SessionManager and DeviceDataManager and gives
 * ManagementServer a public key under each device code the app will send. server.telemetryEvents
 * then holds the JSON events received. As in the registration tests, setUp starts each test from a
 * reset phone with permissions and an attestation pass stored.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.dralavan.rdservice.Phone;
import com.dralavan.rdservice.R;
import com.dralavan.rdservice.ecsclient.cryptoservice.DeviceDataManager;
import com.dralavan.rdservice.ecsclient.utils.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.HashSet;

import managementserver.ManagementServer;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    private static final String CODE = "A1B2C3D4E5F6G7H8J9";
    private ManagementServer server;
    private MockWebServer web;
    /**
     * Kept from setUp so tests can add sensors and read back stored values through the same
     * session.
     */
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        server = new ManagementServer(CODE);
        Phone.grantPermissions();
        session = new SessionManager(Phone.app());
        session.setSafetyNetAttestationPass(true);
    }

    @After
    public void tearDown() throws Exception {
        if (web != null) {
            web.shutdown();
        }
    }

    /**
     * Sensors registered earlier, known to the server.
     */
    private void registered(String... serials) throws Exception {
        session.setAllDeviceSerialNumber(new HashSet<>(Arrays.asList(serials)));
        for (String serial : serials) {
            session.setDeviceModelId(serial, "MSO1300E3L0SW");
            // For serial SN1001 this stores device code code-SN1001 and alias SN1001_alias. The
            // server key below is put under that same code.
            DeviceDataManager.setDeviceCodeAlias(Phone.app(), serial, "code-" + serial, serial + "_alias");
            server.deviceKeys.put("code-" + serial, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
        }
    }

    private static ManagementClientActivity telemetry() {
        // The Telemetry extra alone selects the telemetry run rather than registration.
        return Phone.start(ManagementClientActivity.class, new Intent().putExtra("Telemetry", true));
    }

    @Test
    public void telemetryReportsEachRegisteredSensor() throws Exception {
        registered("SN1001", "SN1002");
        web = Phone.serve(server);
        ManagementClientActivity activity = telemetry();
        Phone.waitUntil(activity::isFinishing);

        // Two registered serials give two events. The differing device codes show that each event
        // belongs to a separate sensor.
        assertEquals(2, server.telemetryEvents.size());
        JSONObject event = server.telemetryEvents.get(0);
        assertEquals("_RDM_DeviceConnected", event.getString("eventType"));
        assertEquals("MSO1300E3L0SW", event.getString("modelId"));
        assertTrue(event.has("tenantPublicKeyId"));
        assertFalse(event.getString("deviceCode").equals(server.telemetryEvents.get(1).getString("deviceCode")));
        assertEquals("Your device is ready for use", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsErrorWhoseOkRetries() throws Exception {
        registered("SN1001");
        // Starting and then stopping a server yields a port number that nothing listens on, so the
        // first telemetry attempt cannot connect.
        web = new MockWebServer();
        web.start();
        int port = web.getPort();
        web.shutdown();
        // Points the management base URL at the closed port.
        session.setDefaultBaseUrlForManagementClient("http://127.0.0.1:" + port + "/");
        ManagementClientActivity activity = telemetry();
        Phone.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_tv) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Error from server", ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());

        web = new MockWebServer();
        web.setDispatcher(server);
        // The new server listens on the same port, so the retry started by Ok reaches it through
        // the URL already stored.
        web.start(port);
        dialog.findViewById(R.id.ok_btn).performClick();
        Phone.waitUntil(activity::isFinishing);
        // One event means the failed attempt recorded nothing and the retry sent exactly one.
        assertEquals(1, server.telemetryEvents.size());
    }

    @Test
    public void noRegisteredSensorEndsTelemetry() {
        ManagementClientActivity activity = telemetry();
        // With no serials stored, the activity toasts and finishes during start, so no wait is
        // needed.
        assertEquals("No single device registered yet", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serviceSchedulesDailyAlarmThatOpensTelemetryAndRestartsWhenDestroyed() {
        long start = System.currentTimeMillis();
        // startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<ManagementClientService> service = Robolectric.buildService(ManagementClientService.class).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Phone.app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(DateUtils.DAY_IN_MILLIS, alarm.interval);
        // The first trigger must be one day after the service started, bounded by the clock
        // readings before and after startCommand.
        assertTrue(alarm.triggerAtTime >= start + DateUtils.DAY_IN_MILLIS && alarm.triggerAtTime <= System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);

        // Destroying the service must request its own restart, which shows up as the next started
        // service.
        service.destroy();
        assertEquals(ManagementClientService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());

        alarms.fireAlarm(alarm);
        // An always-true condition is used after each alarm or broadcast, before reading what it
        // started.
        Phone.waitUntil(() -> true);
        assertOpensTelemetry();
    }

    @Test
    public void bootStartsServiceAndTelemetryWithoutAttestationPassAndShutdownClearsIt() {
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.waitUntil(() -> true);
        assertEquals(ManagementClientService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
        // With setUp's attestation pass stored, boot starts the service and no telemetry activity.
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());

        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        Phone.waitUntil(() -> true);
        // Shutdown clears the attestation pass, so the next boot opens telemetry.
        assertFalse(session.isSafetyNetAttestationPass());
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.waitUntil(() -> true);
        assertOpensTelemetry();
    }

    @Test
    public void broadcastCodeIsStoredAndRegistersTheAttachedSensor() throws Exception {
        Phone.attachSensor("SN1001", "MSO1300-E3", true);
        Phone.launch();
        shadowOf(Phone.app()).clearNextStartedActivities();
        web = Phone.serve(server);
        // setPackage limits the broadcast to this app's receivers.
        Phone.app().sendBroadcast(new Intent("android.intent.action.OTP_BROADCAST").setPackage(Phone.app().getPackageName()).putExtra("OTP", CODE));
        Phone.waitUntil(() -> true);
        // The receiver stores the code in the session, and the activity it opens registers with
        // that code without any typed input.
        assertEquals(CODE, session.getOtpData());

        Intent next = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(ManagementClientActivity.class.getName(), next.getComponent().getClassName());
        ManagementClientActivity activity = Phone.start(ManagementClientActivity.class, next);
        Phone.waitUntil(activity::isFinishing);
        assertEquals("Your device is ready for use", ShadowToast.getTextOfLatestToast());
        // setUp added no keys, so exactly one key shows the single attached sensor was registered.
        assertEquals(1, server.deviceKeys.size());
    }

    /**
     * Takes the next recorded started activity, so each call consumes one intent.
     */
    private static void assertOpensTelemetry() {
        Intent next = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(ManagementClientActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("Telemetry", false));
    }
}
