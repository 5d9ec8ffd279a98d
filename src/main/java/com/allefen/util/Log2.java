/*
 * Wraps android.util.Log with a short and a long name for each level. Debug and verbose lines
 * depend on a static flag that init sets from the app's debuggable bit; info, warn and error are
 * written regardless of it.
 */
package com.allefen.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The app's logger over android.util.Log. Debug and verbose lines are written only for a
 * debuggable app, once init has been given the context.
 */
public final class Log2 {

    /**
     * Starts true, so debug lines logged before init are still written; volatile so the value init
     * sets is seen on other threads.
     */
    private static volatile boolean debug = true;

    private Log2() {
    }

    public static void init(Context context) {
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void d(String tag, String msg) {
        if (debug) Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        if (debug) Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
