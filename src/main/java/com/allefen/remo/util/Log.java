package com.allefen.remo.util;

/**
 * The library's logger: forwards to android.util.Log for each level that LogConfig allows.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        if (LogConfig.D) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (LogConfig.I) android.util.Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (LogConfig.E) android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (LogConfig.E) android.util.Log.e(tag, msg, tr);
    }
}
