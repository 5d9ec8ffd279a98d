/*
 * Stand-in for the tracking library's entry point: hands out its default client.
 */
package com.a.a;

public final class a_2 {
    private static final c_2 DEFAULT = new c_2();

    private a_2() {
    }

    public static c_2 a() {
        return DEFAULT;
    }
}
