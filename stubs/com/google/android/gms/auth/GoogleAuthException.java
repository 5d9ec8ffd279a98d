/*
 * Stand-in for Play Services sign-in (not served, and it runs inside Play Services on a device):
 * a token could not be had.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
