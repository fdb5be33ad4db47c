/*
 * Stand-in for the host's VPN device: Robolectric's VpnService shadow, with protect() of a
 * DatagramSocket answered as the device does for an open socket.
 */
package com.mirera.android.vhdvideo.host;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowTunnelVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return !socket.isClosed();
    }
}
