package com.external.remo;

import com.a.a.a_2;
import com.a.a.c_2;

/**
 * The selfie library's configuration in the app: the tracking client its events go to.
 */
public final class RemoConfig {

    private RemoConfig() {
    }

    /** The app's tracking client. */
    public static c_2 get() {
        return a_2.a();
    }
}
