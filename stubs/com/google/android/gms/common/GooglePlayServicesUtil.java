/*
 * Stand-in for Play Services: the dialog that tells why sign-in can't go on.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(errorCode == ConnectionResult.SIGN_IN_REQUIRED
                        ? "Add a Google account to this device to sign in." : "Google sign-in is not available.")
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
