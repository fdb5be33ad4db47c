/*
 * Keeps every OVSDB table in one static map behind the class lock, which select also takes because
 * it goes through execOVSDBClient. startProxy reads vpnip at once but reads peer_opts only after
 * the half-second sleep, so the rows written before each read decide which address call it makes
 * and which status it reports. startProxy and startLWIp each block their calling thread on their
 * own lock until stopProxy or stopLWIp clears the flag and wakes it. jselect and jwrite work on
 * DroidProxyService's static in and out, so an absent or closed out makes jwrite return -1 rather
 * than throw.
 */
package com.mirera.android.vhdvideo;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the JNI bridge to the app's native engine (proxy, LWIP, OVSDB server and client),
 * which is not rebuilt here. It does what the Java side waits for through JNIHandler's callbacks:
 * OVSDB transacts on in-memory tables, the proxy's status reports and its request for the VPN
 * address, and the tunnel's select, intake and write. TCP acceleration itself is not rebuilt.
 */
public class DroidProxyJNILib {
    private static final String TAG = "DroidProxyJNILib";

    /**
     * database -> table -> rows
     */
    private static final Map<String, Map<String, List<JSONObject>>> databases = new HashMap<>();
    private static final Object proxyLock = new Object();
    private static final Object lwipLock = new Object();
    private static boolean proxyRunning;
    private static boolean lwipRunning;
    private static final long HELLO_ROUND_TRIP_MS = 500;
    /**
     * Whole IPv4 TCP packets taken in by sendByteArray.
     */
    public static volatile int tcpPacketsTaken;

    public static void startOVSDBServer() {
        try {
            JNIHandler.ovsdbStatus("OVSDB_STARTED".getBytes());
        } catch (Exception e) {
            Log.e(TAG, "ovsdbStatus", e);
        }
    }

    /**
     * Applies an OVSDB transact, ["db", op...], with insert, update, delete and select, "where"
     * taking "==" conditions; returns its results as OVSDB does.
     */
    public static synchronized String execOVSDBClient(String transact) {
        JSONArray results = new JSONArray();
        try {
            JSONArray request = new JSONArray(transact);
            Map<String, List<JSONObject>> tables = databases.get(request.getString(0));
            if (tables == null) {
                tables = new HashMap<>();
                databases.put(request.getString(0), tables);
            }
            for (int i = 1; i < request.length(); i++) {
                JSONObject op = request.getJSONObject(i);
                List<JSONObject> rows = tables.get(op.getString("table"));
                if (rows == null) {
                    rows = new ArrayList<>();
                    tables.put(op.getString("table"), rows);
                }
                JSONObject result = new JSONObject();
                String name = op.getString("op");
                if (name.equals("insert")) {
                    JSONObject row = new JSONObject(op.getJSONObject("row").toString());
                    String uuid = UUID.randomUUID().toString();
                    row.put("_uuid", uuid);
                    rows.add(row);
                    result.put("uuid", new JSONArray().put("uuid").put(uuid));
                } else {
                    JSONArray where = op.optJSONArray("where");
                    JSONArray selected = new JSONArray();
                    int count = 0;
                    for (Iterator<JSONObject> it = rows.iterator(); it.hasNext(); ) {
                        JSONObject row = it.next();
                        if (!matches(row, where)) {
                            continue;
                        }
                        count++;
                        if (name.equals("delete")) {
                            it.remove();
                        } else if (name.equals("update")) {
                            JSONObject update = op.getJSONObject("row");
                            for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                row.put(key, update.get(key));
                            }
                        } else if (name.equals("select")) {
                            selected.put(new JSONObject(row.toString()));
                        } else {
                            throw new JSONException("unknown op " + name);
                        }
                    }
                    if (name.equals("select")) {
                        result.put("rows", selected);
                    } else {
                        result.put("count", count);
                    }
                }
                results.put(result);
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad transact: " + transact, e);
            results.put(new JSONObject(Map.of("error", String.valueOf(e.getMessage()))));
        }
        return results.toString();
    }

    private static boolean matches(JSONObject row, JSONArray where) throws JSONException {
        for (int i = 0; where != null && i < where.length(); i++) {
            JSONArray condition = where.getJSONArray(i);
            if (!condition.getString(1).equals("==")) {
                throw new JSONException("unsupported condition " + condition);
            }
            Object value = row.opt(condition.getString(0));
            Object wanted = condition.get(2);
            boolean equal = (value instanceof Number && wanted instanceof Number)
                    ? ((Number) value).doubleValue() == ((Number) wanted).doubleValue()
                    : wanted.equals(value);
            if (!equal) {
                return false;
            }
        }
        return true;
    }

    /**
     * All rows of a table.
     */
    static JSONArray select(String database, String table) throws JSONException {
        String result = execOVSDBClient("[\"" + database + "\",{\"op\":\"select\", \"table\":\"" + table + "\", \"where\":[]}]");
        return new JSONArray(result).getJSONObject(0).getJSONArray("rows");
    }

    /**
     * Reports INITIALIZED, asks for the VPN address (adaraWan's mobile_proxy vpnip, or NO_VPN),
     * says hello and reports what vWan's peer_opts holds; then runs until stopProxy.
     */
    public static void startProxy() {
        synchronized (proxyLock) {
            proxyRunning = true;
        }
        try {
            JNIHandler.proxyStatus("INITIALIZED".getBytes());
            JSONArray proxies = select("adaraWan", "mobile_proxy");
            String vpnip = proxies.length() > 0 ? proxies.getJSONObject(0).optString("vpnip", "") : "";
            if (vpnip.isEmpty()) {
                JNIHandler.nonvpnAddAddress("NO_VPN".getBytes());
            } else {
                JNIHandler.vpnAddAddress(vpnip.getBytes());
            }
            JNIHandler.proxyStatus("HELLO_SENT".getBytes());
            // the peers' answers to the hello take a round trip
            Thread.sleep(HELLO_ROUND_TRIP_MS);
            int peers = select("vWan", "peer_opts").length();
            if (peers == 1) {
                JNIHandler.proxyStatus("PEER_FOUND".getBytes());
                JNIHandler.proxyStatus("ESTABLISHED".getBytes());
            } else if (peers == 0) {
                JNIHandler.proxyStatus("NO_PEER_FOUND".getBytes());
            } else {
                JNIHandler.proxyStatus("MANY_PEERS_FOUND".getBytes());
            }
            synchronized (proxyLock) {
                while (proxyRunning) {
                    proxyLock.wait();
                }
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "proxy thread interrupted");
        } catch (Exception e) {
            Log.e(TAG, "proxy failed", e);
        }
    }

    public static void stopProxy() {
        synchronized (proxyLock) {
            proxyRunning = false;
            proxyLock.notifyAll();
        }
    }

    public static void startLWIp() {
        try {
            synchronized (lwipLock) {
                lwipRunning = true;
                while (lwipRunning) {
                    lwipLock.wait();
                }
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "LWIp thread interrupted");
        }
    }

    /**
     * Returns 1 once LWIp is stopped.
     */
    public static long stopLWIp() {
        synchronized (lwipLock) {
            lwipRunning = false;
            lwipLock.notifyAll();
        }
        return 1;
    }

    /**
     * More than 0 when the tunnel has bytes to read, 0 after a short wait when it has none, less
     * than 0 once it is closed.
     */
    public static int jselect(int fd) {
        FileInputStream tunnel = DroidProxyService.in;
        if (fd < 0) {
            return -1;
        }
        try {
            if (tunnel != null) {
                FileChannel channel = tunnel.getChannel();
                long unread = channel.size() - channel.position();
                if (unread > 0) {
                    return (int) unread;
                }
            }
            Thread.sleep(10);
            return 0;
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    /**
     * The engine's intake of whole IPv4 TCP packets.
     */
    public static void sendByteArray(byte[] data, int offset, int length) {
        try {
            JNIHandler.display(data);
            JNIHandler.printHeader(data);
        } catch (Exception e) {
            Log.e(TAG, "bad packet", e);
        }
        tcpPacketsTaken++;
    }

    public static int jwrite(int fd, byte[] data, int offset, int length) {
        try {
            return DroidProxyService.out.write(ByteBuffer.wrap(data, offset, length));
        } catch (IOException | NullPointerException e) {
            return -1;
        }
    }
}
