/*
 * Static guard checks that throw AssertionError, with an optional message, when a boolean
 * condition is false or an object's nullness is wrong.
 */
package com.allefen.remo.config;

public class Preconditions {
    public static void checkArgument(boolean arg) {
        if (!arg) throw new AssertionError();
    }

    public static void checkArgument(boolean arg, String msg) {
        if (!arg) throw new AssertionError(msg);
    }

    /**
     * Fails when obj is non-null, the opposite of checkNotNull.
     */
    public static void checkNull(Object obj) {
        if (obj != null) throw new AssertionError();
    }

    public static void checkNotNull(Object obj) {
        if (obj == null) throw new AssertionError();
    }

    public static void checkNotNull(Object obj, String msg) {
        if (obj == null) throw new AssertionError(msg);
    }
}
