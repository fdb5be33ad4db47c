/*
 * Receives byte-array callbacks, logs them, and passes them on to the VPN service, to
 * VPNOnOffActivity's status handler or to a DroidProxyActivity flag. The constructor stores the
 * service in a static field that the address callbacks read, so an instance must be created before
 * those callbacks arrive.
 */
package com.mirera.android.vhdvideo;

import android.util.Log;

import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * This class is used for jni methods call .All callback method are implemented in this class.
 */
public class JNIHandler {
    public static DroidProxyService vpnService;
    public static VPNOnOffActivity vpnOnOffActivity;


    public JNIHandler(DroidProxyService vpnService) {
        JNIHandler.vpnService = vpnService;
    }



    public static void display(byte[] data) {
        Log.w("ATP JNI HANDLER REV", "length in JNI Handler = " + data.length);
    }

    public static void printHeader(byte[] data) throws UnknownHostException {
        // Parses the bytes as a packet and logs its IPv4 header.
        Log.w("ATP JNI HANDLER REV", new Packet(ByteBuffer.wrap(data)).ip4Header.toString());
    }

    public static int vpnAddAddress(byte[] data) throws Exception {
        // The bytes are decoded with the platform default charset, and whatever configureVpnApi
        // returns is passed back unchanged.
        String vpn_ip_addr = new String(data);
        Log.w("ATP JNI HANDLER REV", vpn_ip_addr);
        return vpnService.configureVpnApi(vpn_ip_addr);
    }

    public static int nonvpnAddAddress(byte[] data) throws Exception {
        String nonvpn_ip_addr = new String(data);
        Log.w("ATP JNI HANDLER REV", nonvpn_ip_addr);
        // Sends the address to the same configureVpnApi call that vpnAddAddress uses.
        return vpnService.configureVpnApi(nonvpn_ip_addr);
    }

    public static int proxyStatus(byte[] str) throws Exception {
        String newstr = new String(str);
        Log.w("JNIHandler","proxy status: " + newstr);
        // Each known status is posted to VPNOnOffActivity's handler as an empty message whose what
        // is a string resource id. Unknown strings are ignored, and 1 is returned in every case.
        switch (newstr) {
            case "INITIALIZED":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.initialized);
                break;
            case "ESTABLISHED":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.established);
                break;
            case "PEER_CON_RESET":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.peer_con_reset);
                break;
            case "HELLO_SENT":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.hello_sent);
                break;
            case "PEER_FOUND":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.peer_found);
                break;

            case "MANY_PEERS_FOUND":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.many_peers_found);
                break;
            case "NO_PEER_FOUND":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.no_peer_found);
                break;
            case "PEER_CONF_ERROR":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.peer_conf_error);
                break;
            case "PEER_CONF_ERR":
                VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.peer_conf_err);
                break;
        }
        return 1;
    }
    public static int ovsdbStatus(byte[] str) throws Exception {
        String newstr = new String(str);
        // Only the exact string OVSDB_STARTED sets the flag, and nothing here sets it back to
        // false.
        if (newstr.equals("OVSDB_STARTED") == true) {
            DroidProxyActivity.isOvsdbStarted = true;
            Log.w("Constraints"," ovsdb started is true");
        }
        return 1;
    }

}
