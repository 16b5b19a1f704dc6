package com.dralavan.rdservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.dralavan.rdservice.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.ecsclient.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Before
    public void setUp() {
        Phone.reset();
    }

    @Test
    public void launchStoresServerSettingsAndHandsPermittedSensorToManagement() {
        Phone.grantPermissions();
        Phone.attachSensor("SN1001", "MSO1300-E3", true);
        DashboardActivity dashboard = Phone.launch();

        SessionManager session = new SessionManager(dashboard);
        assertEquals("http://127.0.0.1:8095/", session.getDefaultBaseUrlForManagementClient());
        assertEquals("P", session.getRdServiceEnvironment());
        assertEquals("rdm-device-app/registration", session.getRegistrationPath());
        assertEquals("rdm-key-management-app/keyRotation", session.getRotationPath());
        assertEquals("rdm-telemetry-app/telemetry", session.getTelemetryPath());
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ManagementClientActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UsbManager.ACTION_USB_DEVICE_ATTACHED, next.getAction());
    }
}
