package com.mirera.android.vhdvideo;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's service starts and stops in the order it made them (true for a stop), which AppHost
 * delivers as the system does; Robolectric keeps starts and stops apart.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceRequests extends ShadowContextImpl {
    static final Queue<Map.Entry<Boolean, Intent>> requests = new ConcurrentLinkedQueue<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        requests.add(Map.entry(false, service));
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        boolean stopped = super.stopService(service);
        requests.add(Map.entry(true, service));
        return stopped;
    }
}
