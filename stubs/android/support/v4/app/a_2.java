/*
 * Shim for the obfuscated name of the support library's ActivityCompat: hands on to the served class.
 */
package android.support.v4.app;

import android.app.Activity;

public final class a_2 {
    private a_2() {
    }

    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
