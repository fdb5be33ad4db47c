/*
 * Runs the whole app once under Robolectric as a user would, printing what the main screen shows
 * at each stage. The provisioning server is started first and stopped in the finally block
 * whatever happens. Between the two, the launcher is built, the main screen is built from the
 * intent the launcher starts, and MainScreenTest's tray wait runs before the first print and
 * picture. The optional stage reuses ServiceTest.switchOn, then confirms the switch-off and waits
 * for status, service and switch before printing again.
 */
package com.mirera.android.vhdvideo;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirera.android.vhdvideo.host.ProvisioningServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app as a user does, with Robolectric as its host. It starts the
 * provisioning stand-in, installs a few sample apps, launches the launcher, follows the screens
 * and services that the app asks for and prints the main screen (and a PNG of it under target/).
 * With -Daccelerate=true it also turns acceleration on, then off through the confirmation.
 * Not part of the test run: see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        ProvisioningServer server = ProvisioningServer.start();
        try {
            // A fixed ANDROID_ID gives the device a known id for the whole run.
            Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "sample-device");
            MainScreenTest.installSampleApps();

            DroidProxyActivity launcher = Robolectric.buildActivity(DroidProxyActivity.class).setup().get();
            // Lets the launcher's posted work run so the activity it starts is recorded.
            shadowOf(Looper.getMainLooper()).idle();
            VPNOnOffActivity main = Robolectric.buildActivity(VPNOnOffActivity.class,
                    shadowOf(launcher).getNextStartedActivity()).setup().get();
            MainScreenTest.waitForTray(host, main);
            print("Started", main);
            picture(main, "main-screen.png");

            // Boolean.getBoolean reads a system property and is true only for "true", ignoring
            // case; unset means no acceleration.
            if (Boolean.getBoolean("accelerate")) {
                VPNOnOffActivity running = ServiceTest.switchOn(host, main);
                print("Accelerating", running);
                picture(running, "main-screen-accelerating.png");

                ((Switch) running.findViewById(R.id.onOffSwitch)).performClick();
                host.waitFor("the confirmation", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Waits for both the status reaching -1 and the service being gone.
                host.waitFor("the service to stop", 15000, () -> DroidProxyActivity.service_status == -1
                        && host.service(DroidProxyService.class) == null);
                Switch onOff = running.findViewById(R.id.onOffSwitch);
                // The switch is read on the same screen the stop was started from.
                host.waitFor("the screen to show it", 5000, () -> !onOff.isChecked());
                print("Stopped", running);
            }
        } finally {
            server.stop();
        }
    }

    private static void print(String title, VPNOnOffActivity screen) {
        Switch onOff = screen.findViewById(R.id.onOffSwitch);
        System.out.println("== " + title + " ==");
        System.out.println("status: " + ((TextView) screen.findViewById(R.id.sessionStatus)).getText());
        System.out.println("switch: " + (onOff.isEnabled() ? "enabled" : "disabled") + ", " + (onOff.isChecked() ? "on" : "off"));
        System.out.println("app tray: " + MainScreenTest.trayNames(screen));
    }

    /**
     * Draws the decor view into a bitmap the size of its current layout; any failure only prints a
     * line, so the run goes on.
     */
    private static void picture(VPNOnOffActivity screen, String name) {
        View root = screen.getWindow().getDecorView();
        try {
            // A width or height of 0 makes createBitmap throw, which the catch below takes.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must exist; otherwise the FileOutputStream constructor throws
            // and no picture is written.
            File file = new File("target", name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + file.getPath());
        } catch (Exception | LinkageError e) {
            System.out.println("no picture: " + e);
        }
    }
}
