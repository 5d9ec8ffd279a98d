/*
 * Shim for the obfuscated name of the support library's ContextCompat: hands on to the served class.
 */
package android.support.v4.b;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public final class d_2 {
    private d_2() {
    }

    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
