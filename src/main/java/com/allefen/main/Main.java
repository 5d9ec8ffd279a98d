/*
 * Launcher activity that shows the main layout and a mini remote bar naming the active device's
 * brand and type, and hides the bar when no device is active.
 */
package com.allefen.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.allefen.control.Device;
import com.allefen.ui.R;
import com.allefen.util.DeviceMode;

/**
 * The launcher activity, with a mini remote for the active device.
 */
public class Main extends FragmentActivity implements MiniRemoteController {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
    }

    @Override
    public void checkForMiniRemote(int position) {
        // The device is looked up on every call, so the bar follows whichever device is active
        // now; with none, the bar is hidden rather than left showing old text.
        Device device = DeviceMode.getActiveDevice();
        if (device == null) {
            disableMiniRemote();
            return;
        }
        ((TextView) findViewById(R.id.mini_remote_device)).setText(
                device.getBrandName() + " " + DeviceMode.getDeviceTypeName(this, device.getType()));
        // The label is set before the bar becomes visible, so the bar never appears with a
        // previous device's text.
        findViewById(R.id.mini_remote).setVisibility(View.VISIBLE);
    }

    @Override
    public void disableMiniRemote() {
        findViewById(R.id.mini_remote).setVisibility(View.GONE);
    }
}
