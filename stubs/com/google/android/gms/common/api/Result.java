/*
 * Stand-in for Play Services: the result of a pending call.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
