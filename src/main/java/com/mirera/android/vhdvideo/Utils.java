/*
 * Small device-info helpers: a local non-loopback address, the Android ID, the public address as
 * reported by a web service, and a VPN address saved in default preferences.
 */
package com.mirera.android.vhdvideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class Utils {

    Context context;

    public Utils() {
    }

    /**
     * Returns the first non-loopback address of the wanted family, in interface order. Returns an
     * empty string when none exists or enumeration throws.
     */
    public String getIPAddress(boolean useIPv4) {

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // IPv4 is told from IPv6 only by the absence of a colon in the text form.
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For IPv6 the zone suffix is cut and the rest uppercased; for
                                // example, fe80::1%wlan0 gives FE80::1.
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // for now eat exceptions
        return "";
    }

    public String getDeviceId(Context context) {
        this.context = context;

        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDevicePublicIp() {

        String ip = null;
        // The \A delimiter makes next() return the whole response body as one token. This is a
        // blocking network read, so it has to run off the main thread. On IOException the method
        // returns null.
        try (Scanner s = new Scanner(new URL("https://api.ipify.org").openStream(), "UTF-8").useDelimiter("\\A")) {
            ip = s.next();
            Log.w("Utils", "public ip " + ip);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

        return ip;
    }

    public String getVpnIp(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no vpnip value has been saved.
        return prefs.getString("vpnip", null);
    }

}
