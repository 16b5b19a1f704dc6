/*
 * Drives the app end to end on a Robolectric-simulated phone. It starts a MockWebServer on port
 * 8095 with ManagementServer as dispatcher, grants permissions, attaches a sensor whose serial and
 * model come from system properties, and launches the dashboard. If the dashboard starts
 * ManagementClientActivity, start types the code property into the input dialog and waits for the
 * activity to finish or for a failure dialog. It then relaunches the dashboard and taps Refresh to
 * follow the telemetry run. show prints each screen through print and captures it through save,
 * which numbers the PNG files from the screens counter in capture order.
 */
package com.dralavan.rdservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavan.rdservice.ecsclient.managementclient.ManagementClientActivity;
import com.dralavan.rdservice.ecsclient.utils.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import managementserver.ManagementServer;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The start command (README): opens the app as a phone's launcher does, with a permitted sensor
 * attached, prints what each screen shows and saves it under target/screens. Not a test: run only
 * by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Counts the images saved across the whole run. save pre-increments it, so the first file is
     * 1-name.png, the second 2-name.png, and so on.
     */
    private int screens = 0;

    @Test
    public void start() throws Exception {
        // serial, model and code can each be overridden with a -D system property. code is handed
        // to ManagementServer and also typed into the dialog, so both sides see the same value.
        String serial = System.getProperty("serial", "SN1234567");
        String model = System.getProperty("model", "MSO1300-E3");
        String code = System.getProperty("code", "");
        // Runs before every setup step below, so that whatever it resets cannot undo them.
        Phone.reset();
        MockWebServer web = new MockWebServer();
        web.setDispatcher(new ManagementServer(code));
        // The address the shipped security configuration names
        web.start(8095);
        Phone.grantPermissions();
        Phone.attachSensor(serial, model, true);
        // Google Play services is not on the simulated phone: an earlier attestation pass is stored
        new SessionManager(Phone.app()).setSafetyNetAttestationPass(true);
        System.out.println("Sensor attached: " + model + ", serial number " + serial);

        DashboardActivity dashboard = Phone.launch();
        show(dashboard);
        // Robolectric records the dashboard's startActivity intent without launching it. A null
        // here means the dashboard opened nothing, and the run ends after the first screen.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        if (next == null) {
            return;
        }
        System.out.println("Opens " + next.getComponent().getShortClassName() + " (" + next.getAction() + ")");
        // Because the recorded intent is not started by itself, the activity is built from it
        // explicitly.
        final ManagementClientActivity management = Phone.start(ManagementClientActivity.class, next);
        // Either outcome ends the wait, so a run where no input dialog appears still goes on to
        // the Refresh step.
        Phone.waitUntil(() -> input() != null || management.isFinishing());
        show(management);
        EditText input = input();
        if (input != null) {
            System.out.println("Enters the authentication code " + code);
            // The ok button is found through the input's parent view, because input() returns only
            // the EditText and not its dialog.
            input.setText(code);
            ((View) input.getParent()).findViewById(R.id.ok_btn).performClick();
            // A rejected code sets an error on the field and leaves the activity open. The run
            // shows that error and stops, instead of waiting for a finish or a failure dialog.
            if (input.getError() != null) {
                show(management);
                return;
            }
            // Success finishes the activity. Failure shows a dialog containing title_tv, which is
            // what failedDialog looks for.
            Phone.waitUntil(() -> management.isFinishing() || failedDialog() != null);
            show(management);
        }
        System.out.println("Opens the app again and taps Refresh");
        dashboard = Phone.launch();
        // Intents recorded by the earlier launches are dropped, so the one read after the click is
        // the intent Refresh produced.
        shadowOf(Phone.app()).clearNextStartedActivities();
        shadowOf(dashboard).clickMenuItem(R.id.refresh);
        next = shadowOf(Phone.app()).getNextStartedActivity();
        // When Refresh starts no activity, the dashboard's latest toast is printed instead.
        if (next != null) {
            System.out.println("Opens " + next.getComponent().getShortClassName() + " (Telemetry)");
            final ManagementClientActivity telemetry = Phone.start(ManagementClientActivity.class, next);
            Phone.waitUntil(() -> telemetry.isFinishing() || failedDialog() != null);
            show(telemetry);
        } else {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        web.shutdown();
    }

    /**
     * Returns the et_input field of the first currently showing dialog that has one, or null.
     * Dismissed dialogs remain in ShadowDialog's list, hence the isShowing check.
     */
    private static EditText input() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            EditText input = dialog.isShowing() ? dialog.findViewById(R.id.et_input) : null;
            if (input != null) {
                return input;
            }
        }
        return null;
    }

    /**
     * Returns the first showing dialog that contains a title_tv view, or null. That view is what
     * this run treats as the mark of a failure dialog.
     */
    private static Dialog failedDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.title_tv) != null) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Prints the texts of the screen and of its open dialogs, the latest toast, and saves a PNG.
     */
    private void show(Activity activity) throws Exception {
        // The closing mark flags an activity that has already called finish; its views are still
        // printed and saved.
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closing)" : ""));
        print(activity.getWindow().getDecorView());
        save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("   dialog:");
                print(dialog.getWindow().getDecorView());
                save(dialog.getWindow().getDecorView(), "dialog");
            }
        }
        // getTextOfLatestToast keeps the last toast of the run, so the same text can be printed
        // again under later screens.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Walks the view tree depth-first and prints non-empty texts in layout order, with any field
     * error in brackets. A view that is not VISIBLE hides its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            System.out.println("   " + text.getText() + (text.getError() != null ? "  [" + text.getError() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void save(View view, String name) throws Exception {
        // A view that was never laid out has width zero, and Bitmap.createBitmap rejects a zero
        // size, so such a view is skipped and no file is written.
        if (view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, a dialog that is the third capture goes to target/screens/3-dialog.png,
        // relative to the working directory.
        File file = new File("target/screens/" + (++screens) + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }
}
