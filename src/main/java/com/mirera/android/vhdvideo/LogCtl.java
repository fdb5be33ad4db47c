/*
 * Holds process-wide switches for logging and features. The final flags are fixed at build time.
 * DEBUG, VERB, INFO and WARN can be changed while running through set_trace_level, and other
 * classes check them before logging, as LauncherAsyncTask does with INFO and InstalledAppsAdapter
 * does with UI_TRACE_PRINT.
 */
package com.mirera.android.vhdvideo;

import android.util.Log;

public class LogCtl {
    public static final boolean USE_C_CSUM = true;
    public static final boolean USE_C_TUNNEL_SOCKET = false;
    public static boolean DEV_MODE = true;
    public static final boolean PCB_LOOKUP_PRINT = false;
    public static final boolean STATS_PRINT = true;
    public static final boolean PBUF_ALLOC_MONITOR = false;
    public static final boolean PBUF_LIST_PRINT = false;
    public static final boolean BYPASS_MODE = false;
    public static final boolean ENABLE_AATP = false;

    public static final boolean SASL_AUTH = true;

    // trace level flags, changed by set_trace_level
    static boolean DEBUG = true;
    static boolean VERB = true;
    static boolean INFO = true;
    static boolean WARN = true;


    static boolean AUTO_RECONNECT = true;

    public static  boolean UI_TRACE_PRINT  = true;

    static boolean FRAME_CAPTURE =true;

    private static final String TAG = "LogCtl";

    /**
     * Parses the text as an integer, so non-numeric text throws NumberFormatException, and returns
     * a description of the chosen level.
     */
    static String set_trace_level(String trace_level_txt)
    {
        String trace_level_status;
        Log.w("LogCat","set_trace_level to:"+trace_level_txt);
        int trace_level = Integer.valueOf(trace_level_txt);
        // Each level above 0 adds one flag, in the order WARN, DEBUG, INFO, VERB. Level 1 gives
        // WARN only, level 3 gives WARN, DEBUG and INFO, level 4 turns on all four, and level 0
        // turns all four off.
        switch (trace_level)
        {
            case 0:
                LogCtl.VERB = false;
                LogCtl.INFO = false;
                LogCtl.DEBUG = false;
                LogCtl.WARN = false;
                trace_level_status = "0 - Tracing is off (only log ERROR)";
                break;
            case 1:
                LogCtl.VERB = false;
                LogCtl.INFO = false;
                LogCtl.DEBUG = false;
                LogCtl.WARN = true;
                trace_level_status = "1 - Log WARNING and up";
                break;
            case 2:
                LogCtl.VERB = false;
                LogCtl.INFO = false;
                LogCtl.DEBUG = true;
                LogCtl.WARN = true;
                trace_level_status = "2 - Log DEBUG and up";
                break;
            case 3:
                LogCtl.VERB = false;
                LogCtl.INFO = true;
                LogCtl.DEBUG = true;
                LogCtl.WARN = true;
                trace_level_status = "3 - Log INFO and up";
                break;
            case 4:
                LogCtl.VERB = true;
                LogCtl.INFO = true;
                LogCtl.DEBUG = true;
                LogCtl.WARN = true;
                trace_level_status = "4 - All tracing levels are on";
                break;

            default:
                // Any value outside 0 to 4 returns this message.
                trace_level_status = String.format("Invalid setting %s - tracing is turned off", trace_level_txt);
                break;
        }

        return trace_level_status;
    }

}
