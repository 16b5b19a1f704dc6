/*
 * Exercises registration by ManagementClientActivity under Robolectric, against a MockWebServer
 * whose requests ManagementServer answers with CODE as the accepted code. setUp gives each test a
 * reset phone, granted permissions and a stored attestation pass. openApp then attaches a sensor,
 * launches the dashboard, starts the server and returns the intent the dashboard started, which a
 * test passes to Phone.start. Some tests wrap ManagementServer in their own Dispatcher to fail or
 * alter the keyRotation answer, then check the failure dialog and the toast. The last two tests
 * call ServerKeyRotation and SafetyNetResponseVerify directly.
 */
package com.dralavan.rdservice.ecsclient.managementclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavan.rdservice.DashboardActivity;
import com.dralavan.rdservice.Phone;
import com.dralavan.rdservice.R;
import com.dralavan.rdservice.ecsclient.cryptoservice.CryptoService;
import com.dralavan.rdservice.ecsclient.fpmorpho.MorphoSmartLiteCallback;
import com.dralavan.rdservice.ecsclient.utils.SessionManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import managementserver.ManagementServer;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ManagementClientActivityTest {

    /**
     * ManagementServer accepts this code. The dialog rejects the empty and six-character inputs
     * tried below and accepts this one.
     */
    private static final String CODE = "A1B2C3D4E5F6G7H8J9";
    private ManagementServer server;
    /**
     * Only tests that start a server set this, so tearDown checks it for null.
     */
    private MockWebServer web;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        server = new ManagementServer(CODE);
        Phone.grantPermissions();
        new SessionManager(Phone.app()).setSafetyNetAttestationPass(true);
    }

    @After
    public void tearDown() throws Exception {
        if (web != null) {
            web.shutdown();
        }
    }

    /**
     * The user opened the app, which read the configuration, and the server stand-in answers.
     */
    private Intent openApp(Dispatcher dispatcher) throws Exception {
        Phone.attachSensor("SN1001", "MSO1300-E3", true);
        DashboardActivity dashboard = Phone.launch();
        // Returns the dashboard's next started intent, or null if it started none. Tests that
        // build their own intent ignore the result.
        web = Phone.serve(dispatcher);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    @Test
    public void attachRegistersSensorWithIssuedCodeAndInstallsServerSignedCertificate() throws Exception {
        ManagementClientActivity activity = Phone.start(ManagementClientActivity.class, openApp(server));
        // Waits until the latest dialog is the code-entry one, recognised by its et_input view.
        Phone.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.et_input) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.msg_container_ll).getVisibility());
        EditText input = dialog.findViewById(R.id.et_input);
        // Both an empty code and a six-character prefix of CODE must produce the same field error.
        // The dialog has to stay usable, because the same input and ok button are used again next.
        for (String code : new String[]{"", "A1B2C3"}) {
            input.setText(code);
            dialog.findViewById(R.id.ok_btn).performClick();
            assertEquals("Invalid authentication code", input.getError());
        }
        input.setText(CODE);
        dialog.findViewById(R.id.ok_btn).performClick();
        // Registration is complete once the activity finishes; the checks below read what it
        // stored.
        Phone.waitUntil(activity::isFinishing);

        assertEquals("Your device is ready for use", ShadowToast.getTextOfLatestToast());
        // DEVICE_DB maps the serial to a colon-separated record. Field 0 is the certificate
        // subject and the key into server.deviceKeys, field 1 is the keystore alias, and field 2
        // must read false.
        String[] stored = Phone.app().getSharedPreferences("DEVICE_DB", 0).getString("SN1001", "").split(":");
        assertEquals("false", stored[2]);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // A count of one means the run left a single keystore entry: the one under the stored
        // alias.
        assertEquals(1, keyStore.size());
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(stored[1]);
        assertEquals("CN=" + stored[0], certificate.getSubjectX500Principal().getName());
        assertEquals("CN=Management Server", certificate.getIssuerX500Principal().getName());
        // The certificate carries the public key the server recorded for this device, which ties
        // the installed certificate to the key the app sent.
        assertEquals(server.deviceKeys.get(stored[0]), certificate.getPublicKey());
        SessionManager session = new SessionManager(Phone.app());
        assertEquals("SN1001", session.getDeviceSerialNumber());
        // The attached model MSO1300-E3 is stored as the model id MSO1300E3L0SW.
        assertEquals("MSO1300E3L0SW", session.getDeviceModelId("SN1001"));
        assertTrue(session.isRegistrationDone());
    }

    @Test
    public void otpExtrasFromAnotherAppRegisterAndSetTheResult() throws Exception {
        Phone.attachSensor("SN1001", "MSO1300-E3", true);
        web = Phone.serve(server);
        // The OTP extra supplies the code, so the test never touches the input dialog. isSetResult
        // makes the activity report its outcome as a result intent, which is read back below.
        Intent intent = new Intent().putExtra("OTP", CODE).putExtra("isSetResult", true);
        ManagementClientActivity activity = Phone.start(ManagementClientActivity.class, intent);
        Phone.waitUntil(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("success", result.getStringExtra("status"));
        assertEquals("Your device is ready for use", result.getStringExtra("message"));
    }

    @Test
    public void serverErrorShowsRegistrationFailedWhoseOkRetries() throws Exception {
        // A one-element array lets the anonymous dispatcher change the count. The post-decrement
        // fails only the first keyRotation request: 1 > 0 is true, then 0 > 0 is false.
        final int[] failures = {1};
        openApp(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().endsWith("keyRotation") && failures[0]-- > 0) {
                    return new MockResponse().setResponseCode(500).setBody("{\"errorMessage\": \"Internal server error\"}");
                }
                return server.dispatch(request);
            }
        });
        ManagementClientActivity activity = Phone.start(ManagementClientActivity.class, new Intent().putExtra("OTP", CODE));
        Dialog dialog = waitForFailedDialog();
        assertEquals("Registration Failed", text(dialog, R.id.title_tv));
        // The errorMessage from the 500 body is shown as a toast alongside the dialog.
        assertEquals("Internal server error", ShadowToast.getTextOfLatestToast());

        // Ok on the failure dialog retries. Because failures is now zero, the retry gets
        // ManagementServer's unchanged answer.
        dialog.findViewById(R.id.ok_btn).performClick();
        Phone.waitUntil(activity::isFinishing);
        assertEquals("Your device is ready for use", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationAnswerFailingItsSignatureKeepsNoneOfItsCertificates() throws Exception {
        openApp(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // ManagementServer's answer is built first, and only its two certificate fields
                // are replaced. Everything else in the answer stays as the server produced it.
                MockResponse response = server.dispatch(request);
                if (request.getPath().endsWith("keyRotation")) {
                    try {
                        JSONObject answer = new JSONObject(response.getBody().readUtf8());
                        answer.getJSONObject("deviceKeyData").put("signedDeviceCert", "Zm9yZ2Vk").put("uidaiCert", "Zm9yZ2Vk");
                        return response.setBody(answer.toString());
                    } catch (JSONException e) {
                        // dispatch declares no checked exception, so the JSONException is rethrown
                        // as an AssertionError.
                        throw new AssertionError(e);
                    }
                }
                return response;
            }
        });
        Phone.start(ManagementClientActivity.class, new Intent().putExtra("OTP", CODE));
        assertEquals("Registration Failed", text(waitForFailedDialog(), R.id.title_tv));
        assertEquals("Signature validation failed", ShadowToast.getTextOfLatestToast());
        // After the failure, SecuredParam must hold neither replaced value, so no certificate from
        // the rejected answer is kept.
        assertNotEquals("Zm9yZ2Vk", SecuredParam.getSignedDeviceCertificate());
        assertNotEquals("Zm9yZ2Vk", SecuredParam.getUidaiCert());
    }

    @Test
    public void unknownSensorModelShowsRegistrationFailed() {
        // Unlike MSO1300-E3, this model makes registration fail before the code can be used.
        Phone.attachSensor("SN1001", "MSO1300-X9", true);
        Phone.start(ManagementClientActivity.class, new Intent().putExtra("OTP", CODE));

        Dialog dialog = waitForFailedDialog();
        assertEquals("Registration Failed", text(dialog, R.id.title_tv));
        assertEquals("Sensor Not connected, Please connect it,Do you want to retry again?", text(dialog, R.id.msg_tv));
    }

    @Test
    public void noNetworkShowsConnectivityError() {
        Phone.attachSensor("SN1001", "MSO1300-E3", true);
        // Clearing the active network leaves the phone without a connection. No server is started
        // in this test.
        shadowOf((ConnectivityManager) Phone.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Phone.start(ManagementClientActivity.class, new Intent().putExtra("OTP", CODE));

        Dialog dialog = waitForFailedDialog();
        assertEquals("Connectivity Error", text(dialog, R.id.title_tv));
        assertEquals("Please check your connection!!", text(dialog, R.id.msg_tv));
    }

    @Test
    public void noSensorShowsDeviceNotConnected() {
        // No sensor is attached, and the intent carries only the USB attach action.
        Phone.start(ManagementClientActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));

        Dialog dialog = waitForFailedDialog();
        assertEquals("Error", text(dialog, R.id.title_tv));
        assertEquals("Device not connected, Please connect fingerprint sensor", text(dialog, R.id.msg_tv));
    }

    @Test
    public void serverRefusesKeyRotationSignedWithAnUnknownKey() throws Exception {
        web = Phone.serve(server);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The server knows device-1 by a public key from one pair, while the app holds two other
        // pairs. Whichever of them signs the request, it does not match the server's key.
        server.deviceKeys.put("device-1", generator.generateKeyPair().getPublic());
        SecuredParam.setDeviceCode("device-1");
        SecuredParam.setTempKeyPair(generator.generateKeyPair());
        SecuredParam.setStoredKeyPair(generator.generateKeyPair());
        // The callback writes to the list and the waitUntil condition reads it, possibly on
        // different threads, so a concurrent list is used.
        final List<String> calls = new CopyOnWriteArrayList<>();
        // One proxy implements both callback interfaces and records each call as the method name
        // plus its first argument, so a single list shows what either interface receives.
        Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ServerCallbacks.class, MorphoSmartLiteCallback.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[0]);
                    return null;
                });
        // A bare Activity built by Robolectric is passed as the second argument.
        CryptoService cryptoService = CryptoService.getInstance((MorphoSmartLiteCallback) recorder, Robolectric.buildActivity(Activity.class).get());

        new ServerKeyRotation().requestKeyRotation(web.url("/rdm-key-management-app/keyRotation").toString(),
                (ServerCallbacks) recorder, "MSO1300E3L0SW", false, cryptoService);
        // The test ends once the fail callback receives the server's refusal text.
        Phone.waitUntil(() -> calls.contains("onKeyRotationFailResponse Invalid device signature"));
    }

    @Test
    public void attestationVerifyRejectsEmptyMalformedAndUntrustedStatements() throws Exception {
        SafetyNetResponseVerify verify = new SafetyNetResponseVerify();
        // A 9999 at index 0 marks a rejection, and index 1 holds the message.
        assertEquals("9999", verify.process("").get(0));
        List<Object> malformed = verify.process("not-a-jws");
        assertEquals("9999", malformed.get(0));
        assertTrue(malformed.get(1).toString().endsWith("is not valid JWS format."));

        // Builds a JWS whose header carries a freshly made self-signed certificate in x5c and
        // whose payload claims ctsProfileMatch, signed with that certificate's own key. The
        // signature matches the embedded key, so the rejection expected below comes from the
        // certificate not being accepted.
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=attest.android.com");
        byte[] certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                name, key.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded();
        // JWS parts use URL-safe Base64 without padding, while x5c entries use standard Base64, as
        // in the header built next.
        Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();
        String signedPart = base64Url.encodeToString(("{\"alg\":\"RS256\",\"x5c\":[\"" + Base64.getEncoder().encodeToString(certificate) + "\"]}").getBytes(StandardCharsets.UTF_8))
                + "." + base64Url.encodeToString("{\"ctsProfileMatch\":true}".getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(signedPart.getBytes(StandardCharsets.UTF_8));
        List<Object> untrusted = verify.process(signedPart + "." + base64Url.encodeToString(signature.sign()));
        assertEquals("9999", untrusted.get(0));
        assertEquals("Failure: Signature verification failed.", untrusted.get(1));
    }

    /**
     * Waits for a showing dialog with a title_tv view. Only the latest dialog is checked, so a
     * failure dialog under a newer dialog is not found.
     */
    private static Dialog waitForFailedDialog() {
        Phone.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_tv) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The id must name a TextView inside that dialog; otherwise the cast or the lookup throws.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
