/*
 * Drives the app's provisioning flows under Robolectric against a local ProvisioningServer, which
 * is started before each test and stopped after it. The checks cover the leases the server holds
 * per device and the table rows read back through DroidProxyJNILib. Each test stores a fixed
 * secure Android ID and installs two apps, then builds activities and idles the main looper so
 * that posted work has run before anything is asserted. Static flags on VPNOnOffActivity,
 * DroidProxyActivity, DroidProxyService and SettingsActivity are read and set directly, so they
 * carry state between steps. The started list keeps activity starts drained by waitForStart that
 * did not match yet, so a later wait can still find them.
 */
package com.mirera.android.vhdvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.preference.SwitchPreference;

import com.mirera.android.vhdvideo.host.ProvisioningServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Provisioning: at the start, from Settings, on regained connectivity, on leaving, and in the test
 * mode hand-off.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
    /**
     * Stored as the secure ANDROID_ID; the tests look up the server's normal leases by this key.
     */
    private static final String DEVICE = "device-1";
    @Rule
    public final AppHost host = new AppHost();
    /**
     * A fresh server per test, so lease maps start empty.
     */
    private ProvisioningServer server;
    /**
     * Holds starts drained from the application shadow that a waitForStart call did not match, in
     * the order they were started.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ProvisioningServer.start();
        // The provisioning request carries this id; setting it before any launch gives each test a
        // known lease key.
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // The browser is the app expected in the normal selection and Network Tools the one
        // expected in test mode.
        AppHost.installApp("com.example.browser", "Browser", 10101, true, true);
        AppHost.installApp("com.adara.networktools", "Network Tools", 10150, true, true);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Starts the app from its launcher and returns the intent of the screen it opens.
     */
    private Intent launch() {
        DroidProxyActivity launcher = Robolectric.buildActivity(DroidProxyActivity.class).setup().get();
        // Runs the work the launcher posted, so the screen it starts has been recorded before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void launcherProvisionsAndOpensTheMainScreen() throws Exception {
        Intent next = launch();

        // A successful logon leads to the main screen with Entry Type "Logon".
        assertEquals(VPNOnOffActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Logon", next.getStringExtra("Entry Type"));
        String vpnIp = server.leases(false).get(DEVICE);
        assertNotNull(vpnIp);
        // The leased address is copied into the mobile_proxy row's vpnip column, so both must
        // match.
        assertEquals(vpnIp, DroidProxyJNILib.select("adaraWan", "mobile_proxy").getJSONObject(0).getString("vpnip"));
        assertEquals("127.0.0.1", DroidProxyJNILib.select("vWan", "peer_opts").getJSONObject(0).getString("peerd"));
        // Row counts that provisioning is expected to write into the vWan tables.
        assertEquals(2, DroidProxyJNILib.select("vWan", "tcp_quickstart").length());
        assertEquals(2, DroidProxyJNILib.select("vWan", "dedup_opts").length());
        assertEquals(1, DroidProxyJNILib.select("vWan", "proxyopts").length());
        assertEquals(1, DroidProxyJNILib.select("vWan", "p_anchor_gen_reply").length());
        VPNOnOffActivity main = Robolectric.buildActivity(VPNOnOffActivity.class, next).setup().get();
        // The on/off switch is enabled only once provisioning has succeeded.
        assertTrue(((Switch) main.findViewById(R.id.onOffSwitch)).isEnabled());
    }

    @Test
    public void provisioningErrorsShowTheirToastsAndLeaveTheSwitchOff() throws Exception {
        // a request without a device id is refused
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // Set before launching so the test can check that the failing path still counted it down
        // to zero.
        SettingsActivity.latch = new CountDownLatch(1);
        Intent next = launch();
        assertTrue(ShadowToast.showedToast("HTTP Error :400"));
        assertTrue(ShadowToast.showedToast("Provisioning failed"));
        assertEquals(0, SettingsActivity.latch.getCount());
        assertFalse(VPNOnOffActivity.isProvisioned);
        VPNOnOffActivity main = Robolectric.buildActivity(VPNOnOffActivity.class, next).setup().get();
        // After a failed provisioning, the main screen keeps the switch disabled.
        assertFalse(((Switch) main.findViewById(R.id.onOffSwitch)).isEnabled());

        // the server's name doesn't resolve
        File hosts = new File(System.getProperty("jdk.net.hosts.file"));
        File away = new File(hosts.getPath() + ".away");
        // With the hosts file the JVM resolves names from moved away, looking up the server name
        // fails.
        assertTrue(hosts.renameTo(away));
        try {
            Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
            launch();
        } finally {
            // Done in finally so the hosts file is back for later tests even if launch throws.
            assertTrue(away.renameTo(hosts));
        }
        assertTrue(ShadowToast.showedToast(AppHost.app().getString(R.string.unknownHostExceptionToast)));
        assertFalse(VPNOnOffActivity.isProvisioned);
        // The failed lookup must leave no lease behind on the server.
        assertTrue(server.leases(false).isEmpty());
    }

    @Test
    public void settingsSaveStoresTheVpnIpOnlyWhileTheServiceIsOff() throws Exception {
        launch();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the "VPN IP" preference among the recycler rows by its title and clicks it to open
        // its edit dialog.
        for (View row : AppHost.rows(settings.findViewById(R.id.recycler_view))) {
            TextView title = row.findViewById(android.R.id.title);
            if (title != null && "VPN IP".equals(title.getText().toString())) {
                row.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("10.8.0.99");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the preference change posted by the dialog's OK button before Save is pressed.
        shadowOf(Looper.getMainLooper()).idle();

        // With a service status of 0, Save refuses the new address and shows the stop-first toast.
        DroidProxyActivity.service_status = 0;
        settings.findViewById(R.id.buttonSave).performClick();
        assertEquals("To change the VPN IP, please stop the service -> input the VPNIP -> restart the service",
                ShadowToast.getTextOfLatestToast());
        assertEquals(server.leases(false).get(DEVICE), DroidProxyJNILib.select("adaraWan", "mobile_proxy").getJSONObject(0).getString("vpnip"));

        // At -1, Save writes the typed address and then opens the main screen.
        DroidProxyActivity.service_status = -1;
        settings.findViewById(R.id.buttonSave).performClick();
        assertEquals("10.8.0.99", DroidProxyJNILib.select("adaraWan", "mobile_proxy").getJSONObject(0).getString("vpnip"));
        assertEquals(VPNOnOffActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    private SwitchPreference testModeSwitch(SettingsActivity settings) {
        // Idles first so the fragment has been attached and its preferences inflated before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        return fragment.findPreference("testMode");
    }

    /**
     * The first activity start that matches, of those the app asked for in this test.
     */
    private Intent waitForStart(String what, java.util.function.Predicate<Intent> wanted) throws Exception {
        // A one-element array lets the polling lambda hand its match back to this method.
        Intent[] found = new Intent[1];
        host.waitFor(what, 15000, () -> {
            // Drains every start recorded since the last call, so none is lost while polling.
            for (Intent next; (next = shadowOf(AppHost.app()).getNextStartedActivity()) != null; ) {
                started.add(next);
            }
            found[0] = started.stream().filter(wanted).findFirst().orElse(null);
            // Removing the match both consumes it and ends the wait; with no match, remove(null)
            // finds nothing and returns false, so polling continues.
            return started.remove(found[0]);
        });
        return found[0];
    }

    private static List<String> selection() {
        List<String> packages = new ArrayList<>();
        // Package names of DroidProxyActivity.selected_app_list, in list order.
        for (InstalledAppsAdapter.AppInfo app : DroidProxyActivity.selected_app_list) {
            packages.add(app.getAppPackage());
        }
        return packages;
    }

    /**
     * Turns test mode on in Settings and plays the host until the session is established.
     */
    private SettingsActivity testModeOn() throws Exception {
        Robolectric.buildActivity(VPNOnOffActivity.class, launch()).setup();
        // Before test mode the selection must hold the browser alone, so the switch to Network
        // Tools later is visible.
        host.waitFor("the selection", 5000, () -> selection().equals(List.of("com.example.browser")));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        testModeSwitch(settings).performClick();

        // Turning test mode on moves the device from a normal lease to a test lease, which
        // leases(true) reports.
        assertTrue(server.leases(false).isEmpty());
        assertEquals(1, server.leases(true).size());
        assertEquals(List.of("com.adara.networktools"), selection());
        assertTrue(VPNOnOffActivity.isSendingIntent);
        assertEquals("127.0.0.1", VPNOnOffActivity.iPerfAddress);
        // Turning test mode on restarts the main screen; it is built from that intent so the
        // session can come up.
        Intent main = waitForStart("the main screen after the start",
                intent -> VPNOnOffActivity.class.getName().equals(intent.getComponent().getClassName()));
        Robolectric.buildActivity(VPNOnOffActivity.class, main).setup();
        // Polls until isEstablished reads 0, which is the value this wait treats as established.
        host.waitFor("Established", 15000, () -> VPNOnOffActivity.isEstablished == 0);
        return settings;
    }

    @Test
    public void testModeOnReprovisionsForTheTestAppAndHandsItTheIperfAddress() throws Exception {
        testModeOn();
        Intent sent = waitForStart("the hand-off", intent -> Intent.ACTION_SEND.equals(intent.getAction()));
        assertEquals("com.adara.networktools", sent.getComponent().getPackageName());
        // The ACTION_SEND hand-off targets Network Tools and passes the iperf address as its text.
        assertEquals("127.0.0.1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void testModeOffRestoresTheSelectionAndStopsTheService() throws Exception {
        SettingsActivity settings = testModeOn();

        // A second click reverses everything: the test lease returns to the normal pool and the
        // browser selection comes back.
        testModeSwitch(settings).performClick();
        assertTrue(server.leases(true).isEmpty());
        assertEquals(1, server.leases(false).size());
        assertEquals(List.of("com.example.browser"), selection());
        // Waits for the status to read -1 and for no DroidProxyService to be running.
        host.waitFor("the service to stop", 15000, () -> DroidProxyActivity.service_status == -1
                && host.service(DroidProxyService.class) == null);
    }

    @Test
    public void testModeCantChangeWithoutConnectivity() {
        // also after the screen was paused and resumed
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().pause().resume().get();
        SwitchPreference testMode = testModeSwitch(settings);
        DroidProxyService.vpn_no_connectivity = true;
        testMode.performClick();
        // Without connectivity the click is refused, so the switch stays unchecked.
        assertFalse(testMode.isChecked());
        assertEquals("Please check your internet connectivity, TestMode configuration can't be changed",
                ShadowToast.getTextOfLatestToast());
        // The flag is static, so it is cleared here before the next test runs.
        DroidProxyService.vpn_no_connectivity = false;
    }

    @Test
    public void losingBothNetworksAndGettingOneBackReprovisions() throws Exception {
        Robolectric.buildActivity(VPNOnOffActivity.class).setup();
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks());
        // Building the main screen registers two network callbacks, one per network type.
        assertEquals(2, callbacks.size());

        // Wi-Fi and cellular both up, then lost in either order: only the second loss says so, once
        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        // Baseline toast count, so that exactly one "lost" toast can be checked across both
        // losses.
        int toasts = ShadowToast.shownToastCount();
        callbacks.get(0).onLost(connectivity.getActiveNetwork());
        assertFalse(DroidProxyService.vpn_no_connectivity);
        callbacks.get(1).onLost(connectivity.getActiveNetwork());
        assertTrue(DroidProxyService.vpn_no_connectivity);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Internet Connectivity Lost", ShadowToast.getTextOfLatestToast());

        // Any one network coming back clears the flag and triggers a fresh provisioning, which
        // creates a new lease.
        callbacks.get(0).onAvailable(connectivity.getActiveNetwork());
        assertFalse(DroidProxyService.vpn_no_connectivity);
        assertTrue(VPNOnOffActivity.isProvisioned);
        assertNotNull(server.leases(false).get(DEVICE));
        assertEquals("Connected to the Network", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Saved state as left by a main screen whose service was running: the "crash" flag with a
     * DPService status of 0.
     */
    private static Bundle savedWhileRunning() {
        Bundle saved = new Bundle();
        saved.putBoolean("crash", true);
        saved.putInt("DPService", 0);
        return saved;
    }

    @Test
    public void aMainScreenRebuiltWhileRunningReprovisionsAndRestartsTheService() throws Exception {
        // Re-creating from that state provisions again and restarts the service without any user
        // action.
        Robolectric.buildActivity(VPNOnOffActivity.class).setup(savedWhileRunning());
        assertTrue(VPNOnOffActivity.isProvisioned);
        assertNotNull(server.leases(false).get(DEVICE));
        host.waitFor("the service to run again", 15000, () -> host.service(DroidProxyService.class) != null
                && DroidProxyActivity.service_status == 0);
    }

    @Test
    public void aMainScreenRebuiltWithoutConnectivitySaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network, re-creation shows a dialog instead of provisioning.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(VPNOnOffActivity.class).setup(savedWhileRunning());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Can't log on since you currently have no network connectivity.",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(VPNOnOffActivity.isProvisioned);
        assertTrue(server.leases(false).isEmpty());
    }

    private static int rows() {
        // Sums the rows of both tables, which is 2 while provisioned and 0 after deprovisioning.
        try {
            return DroidProxyJNILib.select("adaraWan", "mobile_proxy").length() + DroidProxyJNILib.select("vWan", "peer_opts").length();
        } catch (JSONException e) {
            // Wraps the checked JSONException so callers and waitFor conditions need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void leavingTheMainScreenDeprovisionsOnlyWithoutAVpn() throws Exception {
        Intent next = launch();
        ActivityController<VPNOnOffActivity> first = Robolectric.buildActivity(VPNOnOffActivity.class, next).setup();
        // Turns the service on so the tunnel is up when the main screen is left.
        VPNOnOffActivity accelerating = ServiceTest.switchOn(host, first.get());

        // the tunnel is up: leaving keeps the lease and the rows
        first.pause().stop().destroy();
        // The check is that nothing is removed, so this test waits a fixed time instead of polling
        // for a change.
        Thread.sleep(1000);
        assertEquals(1, server.leases(false).size());
        assertEquals(2, rows());

        // acceleration off: the tunnel goes, and leaving gives the address back
        new StopServiceAsyncTask(accelerating, false).execute();
        host.waitFor("the tunnel to close", 15000, () -> DroidProxyActivity.service_status == -1
                && !DroidProxyService.isAnyVpnActive(AppHost.app()));
        // Leaving a fresh main screen while no VPN is active releases the lease and removes both
        // rows.
        Robolectric.buildActivity(VPNOnOffActivity.class).setup().pause().stop().destroy();
        host.waitFor("the address to go back", 5000, () -> server.leases(false).isEmpty());
        host.waitFor("the rows to go", 5000, () -> rows() == 0);
    }
}
