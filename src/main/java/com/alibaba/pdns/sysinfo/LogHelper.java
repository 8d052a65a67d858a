package com.alibaba.pdns.sysinfo;

import android.util.Log;

/**
 * Logcat output, and the one switch that decides whether caught exceptions print their stack
 * trace.
 */
public class LogHelper {
    /**
     * A constant false: the guarded printStackTrace calls run only if this is changed.
     */
    public static final boolean DEBUG = false;

    /**
     * info, debug and trace go to Log.i, Log.d and Log.v.
     */
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void trace(String tag, String msg) {
        Log.v(tag, msg);
    }
}
