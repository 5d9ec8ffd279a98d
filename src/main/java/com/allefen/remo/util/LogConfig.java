/*
 * Holds fixed boolean constants, all true except D, and a logging check that returns true whatever
 * they hold.
 */
package com.allefen.remo.util;

public final class LogConfig {

    protected static final boolean V = true;
    protected static final boolean I = true;
    protected static final boolean W = true;
    protected static final boolean E = true;
    protected static final boolean D = false;

    protected static final boolean CL = true;
    protected static final boolean CE = true;

    public static boolean isLoggingEnabled() {
        return true;
    }
}
