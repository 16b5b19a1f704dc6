package com.dralavan.rdservice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import com.dralavan.rdservice.a.UsbMonitor;
import com.dralavan.rdservice.ecsclient.b.ClientRegistry;
import com.dralavan.rdservice.ecsclient.cryptoservice.CryptoService;
import com.dralavan.rdservice.ecsclient.cryptoservice.DeviceIntegrityCheck;
import com.dralavan.rdservice.ecsclient.utils.SessionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The simulated phone of the tests and the start command: a sensor on its USB port, the user's
 * answers to permission requests, and the management server stand-in.
 */
public class Phone {

    /**
     * A new process: the app's singletons are dropped, the keystore is empty. The tenant keys are
     * those that the application's start of this test has read.
     */
    public static void reset() {
        // Sets to null every static field whose type is its own class, which means the singleton
        // instances.
        for (Class<?> type : new Class<?>[]{DeviceIntegrityCheck.class, CryptoService.class, UsbMonitor.class, ClientRegistry.class}) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    ReflectionHelpers.setStaticField(type, field.getName(), null);
                }
            }
        }
        AndroidKeyStoreProvider.install();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    public static UsbDevice attachSensor(final String serial, String model, boolean permitted) {
        // Vendor id 8797 is one of the two the app accepts. The serial reader returns the serial
        // for every package.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 8797, 1, 0, 0, 0, "Sensor maker", model, "1.0",
                new UsbConfiguration[0], serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }
        });
        // permitted decides what UsbManager.hasPermission answers for this device.
        shadowOf((UsbManager) app().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /**
     * Serves the stand-in and points the app's settings at it.
     */
    public static MockWebServer serve(Dispatcher server) throws Exception {
        MockWebServer web = new MockWebServer();
        web.setDispatcher(server);
        web.start();
        new SessionManager(app()).setDefaultBaseUrlForManagementClient(web.url("/").toString());
        return web;
    }

    /**
     * Opens the app as the launcher does and waits until the security configuration is read.
     */
    public static DashboardActivity launch() {
        // Uses the launcher intent, so the dashboard sees a normal start and not a USB attach.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        DashboardActivity dashboard = (DashboardActivity) Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        final SessionManager session = new SessionManager(app());
        waitUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Launch returns only once the worker thread has read the security configuration.
                return session.isConfigInitialized();
            }
        });
        return dashboard;
    }

    /**
     * Unlike launch, this does not wait for the configuration.
     */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper until the condition holds, for at most 30 seconds of real time.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs the work posted from worker threads. The condition is checked after each idle,
            // so a condition that already holds returns without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            try {
                // The sleep gives worker threads time between idle passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test.
                throw new AssertionError(e);
            }
        }
    }
}
