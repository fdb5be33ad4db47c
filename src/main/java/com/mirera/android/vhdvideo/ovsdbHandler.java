/*
 * Runs the native OVSDB server start call on whatever thread executes this Runnable, after logging
 * a warning.
 */
package com.mirera.android.vhdvideo;

import android.util.Log;

public class ovsdbHandler implements Runnable {

    private static final String TAG = "ovsdbHandler";

    @Override
    public void run() {
        Log.w(TAG, "Starting ovsdb");
        //call c-land
        DroidProxyJNILib.startOVSDBServer();

    }
}
