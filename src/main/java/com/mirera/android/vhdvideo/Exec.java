/*
 * Loads the native "exec" library when the class is first used and declares static native methods
 * whose behavior lives entirely in that library.
 */
package com.mirera.android.vhdvideo;

import java.io.FileDescriptor;

public class Exec {
    static {
        System.loadLibrary("exec");
    }
    public static native FileDescriptor createSubprocess(
            int ptm, String cmd, String[] args, String[] envp, String JNIdir, int[] processId);
    public static native void close(FileDescriptor fd);
    public static native void hangupProcessGroup(int pid);
    public static native int waitFor(int pid);
}
