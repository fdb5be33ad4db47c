/*
 * Runnable that logs DroidProxyService's tunnel descriptor, then calls the native startProxy on
 * whichever thread runs it.
 */
package com.mirera.android.vhdvideo;

import android.util.Log;

public class ProxyHandler implements Runnable
{
    private static final String TAG = "ProxyHandler";

    @Override
    public void run() {

        Log.w(TAG, "Starting Proxy" + DroidProxyService.tun_native_fd);

        DroidProxyJNILib.startProxy();
    }
}
