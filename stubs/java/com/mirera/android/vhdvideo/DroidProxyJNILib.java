package com.mirera.android.vhdvideo;

/**
 * Stand-in for the JNI bridge to the app's native engine (proxy, LWIP, OVSDB server and client),
 * which is not rebuilt here. Only the members the Java side calls, with their types.
 */
public class DroidProxyJNILib {

    public static void startOVSDBServer() {
    }

    public static void execOVSDBClient(String transact) {
    }

    public static void startProxy() {
    }

    public static void stopProxy() {
    }

    public static void startLWIp() {
    }

    public static long stopLWIp() {
        return 1;
    }

    public static int jselect(int fd) {
        return 0;
    }

    public static void sendByteArray(byte[] data, int offset, int length) {
    }

    public static int jwrite(int fd, byte[] data, int offset, int length) {
        return length;
    }
}
