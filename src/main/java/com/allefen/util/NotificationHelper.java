package com.allefen.util;

import android.content.Context;
import android.content.Intent;

import com.allefen.control.DeviceRegistry;

import tv.peel.widget.WidgetService;

/**
 * Keeps what the app shows outside itself current.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /** When the screen comes on, the always-on remote widget is shown again for a set-up user. */
    public static void onScreenOn(Context context) {
        if (DeviceRegistry.isSetupDone() && !DeviceMode.isOverlayDisabled()) {
            context.startService(new Intent(context, WidgetService.class).setAction(WidgetService.ACTION_UPDATE));
        }
    }
}
