/*
 * Shim for the obfuscated name of the support library's FragmentActivity: the activity type the
 * app's mini-remote timers take.
 */
package android.support.v4.app;

import android.app.Activity;

public class s extends Activity {
}
