/*
 * Stand-in for the provisioning server, which can't be had here: a small HTTPS server on this
 * machine, port 8084, with the JVM's default key (javax.net.ssl.keyStore), written from the
 * requests httpthread sends. It gives each device a VPN address from a pool (the same one again
 * while the device holds it) and takes it back on /off; test mode and production keep their own
 * pools.
 */
package com.mirera.android.vhdvideo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class ProvisioningServer {
    public static final int PORT = 8084;
    private static final int POOL_SIZE = 250;

    /**
     * device_id -> VPN address, for production and for test mode
     */
    private final Map<String, String> prodLeases = new HashMap<>();
    private final Map<String, String> testLeases = new HashMap<>();
    private final HttpsServer server;

    private ProvisioningServer() throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/api/provision/mobile", this::handle);
    }

    public static ProvisioningServer start() throws IOException {
        ProvisioningServer provisioning = new ProvisioningServer();
        provisioning.server.start();
        return provisioning;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The addresses held now, by device.
     */
    public synchronized Map<String, String> leases(boolean testMode) {
        return new HashMap<>(testMode ? testLeases : prodLeases);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JSONObject answer = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String device = request.optString("device_id", "");
            boolean testMode = "on".equals(request.optString("testmode"));
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
            } else if (device.isEmpty()) {
                code = 400;
                answer.put("error", "device_id is missing");
            } else if (path.equals("/api/provision/mobile")) {
                String address = lease(testMode, device);
                code = address == null ? 503 : 200;
                if (address != null) {
                    answer.put("result", new JSONObject()
                            .put("vpn_ip", address)
                            .put("proxy_public_ip", server.getAddress().getAddress().getHostAddress()));
                }
            } else if (path.equals("/api/provision/mobile/off")) {
                code = release(testMode, device, request.optString("vpn_ip")) ? 200 : 404;
            } else {
                code = 404;
            }
        } catch (JSONException e) {
            code = 400;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String lease(boolean testMode, String device) {
        Map<String, String> leases = testMode ? testLeases : prodLeases;
        String address = leases.get(device);
        for (int host = 2; address == null && host < 2 + POOL_SIZE; host++) {
            String candidate = (testMode ? "10.9.0." : "10.8.0.") + host;
            if (!leases.containsValue(candidate)) {
                address = candidate;
                leases.put(device, address);
            }
        }
        return address;
    }

    private synchronized boolean release(boolean testMode, String device, String address) {
        return (testMode ? testLeases : prodLeases).remove(device, address);
    }
}
