/*
 * Turns acceleration on and off from the main screen under Robolectric and checks what each step
 * leaves behind. setUp installs two apps, writes a provisioned VPN address into OVSDB, builds the
 * main screen and waits for both apps in the tray. switchOn then clicks the switch, opens the main
 * screen that the start asks for and waits for "Established". Tests read results from static
 * state: the VpnService builder shadow's address, prefix, allowed apps and tunnel file,
 * DroidProxyActivity.service_status, the servicestatus column in OVSDB, and the latest dialog and
 * toast. Packets are appended to the tunnel file as apps send them, and replies are read from just
 * past them.
 */
package com.mirera.android.vhdvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mirera.android.vhdvideo.host.ShadowVpnServiceBuilder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Turning acceleration on and off from the main screen, traffic through the tunnel, and recovery.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * The tunnel address: setUp provisions it, the builder must receive it, and relayed replies
     * must be addressed to it.
     */
    private static final String VPN_IP = "10.8.0.7";
    @Rule
    public final AppHost host = new AppHost();
    /**
     * The screen built in setUp, before any switching.
     */
    private VPNOnOffActivity screen;

    @Before
    public void setUp() throws Exception {
        // The tray wait below expects exactly these two packages.
        AppHost.installApp("com.example.browser", "Browser", 10101, true, true);
        AppHost.installApp("com.example.chat", "Chat", 10102, true, true);
        // what a successful provisioning leaves
        transact.provisionOVSDB(VPN_IP, "192.0.2.10");
        VPNOnOffActivity.isProvisioned = true;
        screen = Robolectric.buildActivity(VPNOnOffActivity.class).setup().get();
        // Polls for up to 5000 ms until both installed apps are in the selection list.
        host.waitFor("the app tray", 5000, () -> DroidProxyActivity.selected_app_list.size() == 2);
    }

    private Switch onOff(VPNOnOffActivity activity) {
        return activity.findViewById(R.id.onOffSwitch);
    }

    private VPNOnOffActivity switchOn() throws Exception {
        return switchOn(host, screen);
    }

    /**
     * Switches the service on as the user does and returns the main screen that the start opens,
     * once it shows "Established".
     */
    static VPNOnOffActivity switchOn(AppHost host, VPNOnOffActivity screen) throws Exception {
        ((Switch) screen.findViewById(R.id.onOffSwitch)).performClick();
        // A one-element array lets the polling lambda keep the intent it found; the start is read
        // from the application's shadow, not the screen's.
        Intent[] next = new Intent[1];
        host.waitFor("the main screen after the start", 15000,
                () -> (next[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null);
        // The caller gets this fresh main screen, built from that intent, not the screen that was
        // clicked.
        VPNOnOffActivity main = Robolectric.buildActivity(VPNOnOffActivity.class, next[0]).setup().get();
        TextView status = main.findViewById(R.id.sessionStatus);
        // Waits up to 15000 ms for the new screen's status text to read exactly "Established".
        host.waitFor("Established", 15000, () -> "Established".equals(status.getText().toString()));
        return main;
    }

    private static long servicestatus() throws Exception {
        // Reads the first mobile_proxy row of the adaraWan database; an empty table makes
        // getJSONObject(0) throw. The tests expect 1 after a start and 2 after a stop.
        return DroidProxyJNILib.select("adaraWan", "mobile_proxy").getJSONObject(0).getLong("servicestatus");
    }

    @Test
    public void switchOnEstablishesTheTunnelForTheSelectedApps() throws Exception {
        VPNOnOffActivity main = switchOn();

        assertTrue(onOff(main).isChecked());
        // 0 is service_status while running; -1 is read after a stop or a failed start.
        assertEquals(0, DroidProxyActivity.service_status);
        assertEquals(VPN_IP, ShadowVpnServiceBuilder.address);
        // A 32-bit prefix routes only the one address.
        assertEquals(32, ShadowVpnServiceBuilder.prefixLength);
        // Sorted so the check doesn't depend on the order the apps were added to the builder.
        assertEquals(Arrays.asList("com.example.browser", "com.example.chat"),
                ShadowVpnServiceBuilder.allowedApplications.stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertNotNull(shadowOf(host.service(ForegroundService.class)).getLastForegroundNotification());
        assertEquals(1, servicestatus());
    }

    @Test
    public void withoutAnAddressInOvsdbTheTunnelTakesTheOneFromSettings() throws Exception {
        // An empty where clause matches every row, so the table holds no address afterwards.
        DroidProxyJNILib.execOVSDBClient("[\"adaraWan\",{\"op\":\"delete\", \"table\":\"mobile_proxy\", \"where\":[]}]");
        // commit() writes synchronously, so the setting is in place before the switch is clicked.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putString("vpnip", "10.8.0.50").commit();
        switchOn();
        assertEquals("10.8.0.50", ShadowVpnServiceBuilder.address);
    }

    @Test
    public void udpDatagramsAreRelayedAndTcpGoesToTheEngine() throws Exception {
        switchOn();
        File tunnel = ShadowVpnServiceBuilder.tunnel;
        // The echo socket takes a free loopback port; the tunnel file is opened read-write so the
        // test can both append packets and read replies.
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             RandomAccessFile apps = new RandomAccessFile(tunnel, "rw")) {
            // The server echoes exactly two datagrams, one per payload size below, back to their
            // sender.
            Thread server = new Thread(() -> {
                byte[] buffer = new byte[2048];
                try {
                    for (int i = 0; i < 2; i++) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        echo.receive(packet);
                        echo.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                    }
                } catch (Exception ignored) {
                }
            });
            // Without the timeout, receive() would block the thread for good if a datagram never
            // arrived.
            echo.setSoTimeout(10000);
            server.start();

            for (int size : new int[]{5, 300}) {
                byte[] payload = new byte[size];
                // Each payload is one repeated letter: size 5 gives 'a' + 5 = 'f', size 300 gives
                // 'a' + 14 = 'o', so the two replies can't be confused.
                Arrays.fill(payload, (byte) ('a' + size % 26));
                byte[] reply = exchange(apps, Packets.udp(VPN_IP, 40000, "127.0.0.1", echo.getLocalPort(), payload));
                ByteBuffer b = ByteBuffer.wrap(reply);
                // Total length is the 20-byte IPv4 header plus the 8-byte UDP header plus the
                // payload: 33 for 5 bytes, 328 for 300.
                assertEquals(28 + size, b.getShort(2) & 0xFFFF);
                // Byte 9 is the IPv4 protocol field; 17 is UDP.
                assertEquals(17, b.get(9));
                assertEquals("127.0.0.1", InetAddress.getByAddress(Arrays.copyOfRange(reply, 12, 16)).getHostAddress());
                assertEquals(VPN_IP, InetAddress.getByAddress(Arrays.copyOfRange(reply, 16, 20)).getHostAddress());
                // Ports come back swapped: the echo port as source and 40000 as destination.
                assertEquals(echo.getLocalPort(), b.getShort(20) & 0xFFFF);
                assertEquals(40000, b.getShort(22) & 0xFFFF);
                // The UDP length counts its own 8-byte header: 13 for a 5-byte payload.
                assertEquals(8 + size, b.getShort(24) & 0xFFFF);
                assertTrue("IPv4 checksum", Packets.ipChecksumValid(reply));
                assertTrue("UDP checksum", Packets.udpChecksumValid(reply));
                assertArrayEquals(payload, Arrays.copyOfRange(reply, 28, reply.length));
            }

            // a datagram to a closed port brings nothing back into the tunnel
            int closedPort;
            // Opening and closing a socket yields a loopback port that nothing listens on any
            // more.
            try (DatagramSocket closed = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                closedPort = closed.getLocalPort();
            }
            apps.seek(apps.length());
            apps.write(Packets.udp(VPN_IP, 40002, "127.0.0.1", closedPort, new byte[]{1}));
            // The file length after the write is the mark; a second later nothing may have been
            // appended past it.
            long written = apps.length();
            Thread.sleep(1000);
            assertEquals(written, apps.length());

            // one that can't be connected (port 0) gives its buffer back: the pool has all but the
            // one that the tunnel reader holds
            apps.write(Packets.udp(VPN_IP, 40003, "127.0.0.1", 0, new byte[]{1}));
            Thread.sleep(1000);
            // waitFor polls for up to 1000 ms more, after the fixed second of sleep.
            host.waitFor("the pool", 1000, () -> DroidProxyService.freeBufList.size() >= DroidProxyService.PACKET_BUFFER_POOL_SIZE - 1);

            // A TCP SYN goes to the engine, not to a socket relay; the counter shows it was taken
            // exactly once.
            apps.write(Packets.tcpSyn(VPN_IP, 40001, "127.0.0.1", 9));
            host.waitFor("the engine to take the TCP packet", 5000, () -> DroidProxyJNILib.tcpPacketsTaken == 1);
        }
    }

    /**
     * Writes a packet into the tunnel as an app does and reads back the packet that comes out.
     */
    private byte[] exchange(RandomAccessFile apps, byte[] packet) throws Exception {
        // Written at the current end, so the reply is expected right after this packet.
        long start = apps.length();
        apps.seek(start);
        apps.write(packet);
        long replyAt = start + packet.length;
        host.waitFor("a reply in the tunnel", 5000, () -> {
            try {
                // Four bytes are needed before the IPv4 total length at offset 2 can be read.
                if (apps.length() < replyAt + 4) {
                    return false;
                }
                apps.seek(replyAt + 2);
                // Ready once the file holds the whole reply as its own length field gives it: a
                // 33-byte packet written at S puts the reply at S + 33, complete at S + 66 for a
                // 5-byte echo.
                return apps.length() >= replyAt + apps.readUnsignedShort();
            } catch (Exception e) {
                // The lambda can't throw checked exceptions, so I/O failures end the test as
                // assertion errors.
                throw new AssertionError(e);
            }
        });
        apps.seek(replyAt + 2);
        byte[] reply = new byte[apps.readUnsignedShort()];
        // Seeks back to the reply's start, since reading the length moved the file pointer past
        // it.
        apps.seek(replyAt);
        apps.readFully(reply);
        return reply;
    }

    @Test
    public void switchOffStopsEverythingAndCancelLeavesItRunning() throws Exception {
        VPNOnOffActivity main = switchOn();

        onOff(main).performClick();
        host.waitFor("the confirmation", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling must leave the switch checked and the service running.
        host.waitFor("the switch held on", 3000, () -> onOff(main).isChecked());
        assertEquals(0, DroidProxyActivity.service_status);

        onOff(main).performClick();
        // The cancelled dialog can still be the latest one, so it must also be showing before its
        // button is used.
        host.waitFor("the confirmation", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming makes the shutdown dialog the latest one in place of the confirmation.
        host.waitFor("the shutdown dialog", 3000, () -> !(ShadowDialog.getLatestDialog() instanceof AlertDialog));
        Dialog shutdown = ShadowDialog.getLatestDialog();
        ProgressBar progress = shutdown.findViewById(R.id.progress_horizontal);
        int[] highest = new int[1];
        // The highest progress is kept while polling, since the dialog may close before a poll
        // sees its last value; a peak of 100 shows the bar reached the end.
        host.waitFor("the shutdown dialog to close", 15000, () -> {
            highest[0] = Math.max(highest[0], progress.getProgress());
            return !shutdown.isShowing();
        });
        assertEquals(100, highest[0]);
        assertEquals(-1, DroidProxyActivity.service_status);
        // Both services must be gone after a confirmed stop.
        assertEquals(null, host.service(DroidProxyService.class));
        assertEquals(null, host.service(ForegroundService.class));
        assertEquals(2, servicestatus());
    }

    @Test
    public void switchGuardsShowTheirToasts() {
        // The selection is copied so it can be put back after the empty-list case.
        java.util.List<InstalledAppsAdapter.AppInfo> selection = new java.util.ArrayList<>(DroidProxyActivity.selected_app_list);
        DroidProxyActivity.selected_app_list.clear();
        onOff(screen).performClick();
        // With no apps selected the click is refused and the switch stays off.
        assertFalse(onOff(screen).isChecked());
        assertEquals("No application is selected. Please select any application to accelerate. ",
                ShadowToast.getTextOfLatestToast());

        DroidProxyActivity.selected_app_list.addAll(selection);
        // Forcing status 0 with an unchecked switch reproduces a start that has not finished.
        DroidProxyActivity.service_status = 0;
        screen.updateOnOffView(false);
        onOff(screen).performClick();
        assertEquals("Still Initializing, Please wait!", ShadowToast.getTextOfLatestToast());
        // Neither refused click may send a start or a stop to a service.
        assertTrue(ShadowServiceRequests.requests.isEmpty());
        // Left at -1, the value a stopped service leaves.
        DroidProxyActivity.service_status = -1;
    }

    @Test
    public void aSessionThatHaltsIsStartedAgain() throws Exception {
        switchOn();
        // Kept to tell the first session's tunnel from the one the restart creates.
        File first = ShadowVpnServiceBuilder.tunnel;

        // the tunnel's descriptor goes away under the running session
        DroidProxyService.in.close();
        // With the tunnel's input closed under the running session, the session fails, as this
        // toast shows.
        host.waitFor("the error toast", 10000,
                () -> ShadowToast.showedToast("Error in Acceleration Service. Please restart the service"));
        // A restart shows as a new tunnel file together with a running status and isEstablished of
        // 0.
        host.waitFor("a new session", 15000, () -> ShadowVpnServiceBuilder.tunnel != first
                && DroidProxyActivity.service_status == 0 && VPNOnOffActivity.isEstablished == 0);
        assertNotSame(first, ShadowVpnServiceBuilder.tunnel);
    }

    @Test
    public void aStartWithoutAVpnIpIsToldOfAndItsDialogCloses() throws Exception {
        // With no row in mobile_proxy and no vpnip set in the settings, a start has no address to
        // use.
        DroidProxyJNILib.execOVSDBClient("[\"adaraWan\",{\"op\":\"delete\", \"table\":\"mobile_proxy\", \"where\":[]}]");
        onOff(screen).performClick();
        host.waitFor("the start dialog", 5000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog starting = ShadowDialog.getLatestDialog();
        // The start dialog must close even though the start fails.
        host.waitFor("the start dialog to close", 15000, () -> !starting.isShowing());
        assertTrue(ShadowToast.showedToast("No VPN IP is set. Please enter it in Settings."));
        // A failed start leaves status at -1.
        assertEquals(-1, DroidProxyActivity.service_status);
    }
}
