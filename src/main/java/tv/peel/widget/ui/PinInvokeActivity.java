package tv.peel.widget.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Bundle;

/**
 * Asks the user to unlock the device (PIN, pattern, ...) after an overlay on the lock screen, then
 * closes.
 */
public class PinInvokeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguard != null && keyguard.isKeyguardLocked()) {
            keyguard.requestDismissKeyguard(this, null);
        }
        finish();
    }
}
