/*
 * Stand-in for Play Services: an API a GoogleApiClient connects to.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
