package com.mirera.android.vhdvideo;

import android.util.Log;

/**
 * Runnable so the native LWIp stack can be started on its own thread.
 */
public class lwipHandler implements Runnable{

    private static final String TAG = "lwipHandler";

    @Override
    public void run(){
        Log.w(TAG,"Starting LWIp");
        // call JNI entry into C land
        DroidProxyJNILib.startLWIp();
    }
}
