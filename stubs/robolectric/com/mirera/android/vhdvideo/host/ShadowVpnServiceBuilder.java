/*
 * Stand-in for the host's VPN device, which Robolectric lacks: a shadow of VpnService.Builder that
 * records the session, address, routes and allowed apps and gives the tunnel from establish().
 * The tunnel is one file-backed ParcelFileDescriptor: the apps' side appends packets to the file
 * and reads what the service writes back after them. As on a device, the established tunnel is a
 * VPN network in ConnectivityManager until its descriptor is closed.
 */
package com.mirera.android.vhdvideo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /**
     * What the last established tunnel was built with, and its file.
     */
    public static String session;
    public static String address;
    public static int prefixLength;
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> allowedApplications = new ArrayList<>();
    public static File tunnel;
    private static int lastNetId = 100;

    @RealObject
    private VpnService.Builder realBuilder;

    private String builderSession;
    private String builderAddress;
    private int builderPrefixLength;
    private final List<String> builderRoutes = new ArrayList<>();
    private final List<String> builderAllowed = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        builderSession = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        builderAddress = address;
        builderPrefixLength = prefixLength;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        builderRoutes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    /**
     * As on a device, a package that isn't installed is refused.
     */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws android.content.pm.PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        builderAllowed.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File file = File.createTempFile("tun", ".dev");
            file.deleteOnExit();
            session = builderSession;
            address = builderAddress;
            prefixLength = builderPrefixLength;
            routes.clear();
            routes.addAll(builderRoutes);
            allowedApplications.clear();
            allowedApplications.addAll(builderAllowed);
            tunnel = file;
            ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            Network network = ShadowNetwork.newInstance(++lastNetId);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE,
                    new Handler(Looper.getMainLooper()), closed -> shadowOf(connectivity).removeNetwork(network));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
