/*
 * Builds overlay views from the app context. getBatteryOverlay adds a switch for each battery
 * setting it finds on; switching one off runs its action, records it in BatteryOverlayAutoSettings
 * and marks it Off in visibleItemStates. Both of those objects are replaced on each call, so the
 * getters report on the most recent overlay. Every notification overlay comes from build: its
 * positive button launches an optional intent and then sends message 101 to the caller's handler,
 * and its negative button sends message 102.
 */
package com.allefen.ui.powerwall;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.ui.R;
import com.allefen.ui.powerwall.savebattery.BatteryOverlayAutoSettings;
import com.allefen.util.PeelUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import tv.peel.widget.service.TriggerService;
import tv.peel.widget.ui.OverlayActivity;

/**
 * Builds the overlay views: the save-battery overlay, which offers the battery-hungry settings that
 * are on and turns off the ones the user picks, and the notification overlays, whose buttons end
 * in the handler's messages 101 (act) and 102 (close).
 */
public final class PeelNotificationManager {

    public static final int MESSAGE_ACTION = 101;
    /**
     * Both messages go out with sendEmptyMessage, so the receiving handler can tell them apart by
     * the what field alone.
     */
    public static final int MESSAGE_CLOSE = 102;

    private static final PeelNotificationManager INSTANCE = new PeelNotificationManager();

    private BatteryOverlayAutoSettings autoSettings;
    /**
     * Like autoSettings, this is replaced on each getBatteryOverlay call and is null until the
     * first one.
     */
    private Map<String, String> visibleItemStates;

    private PeelNotificationManager() {
    }

    public static PeelNotificationManager getInstance() {
        return INSTANCE;
    }

    private static Context context() {
        return AppContext.get(ConfigKey.APP_CONTEXT);
    }

    /** The save-battery overlay; its done button calls the listener. */
    public ViewGroup getBatteryOverlay(final OverlayActivity.DismissListener listener) {
        final Context context = context();
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.save_battery_overlay, null, false);
        LinearLayout items = view.findViewById(R.id.save_battery_items);
        autoSettings = new BatteryOverlayAutoSettings();
        // LinkedHashMap keeps the names in insertion order, which is the order of the switches on
        // screen.
        visibleItemStates = new LinkedHashMap<>();
        if (PeelUtils.isBluetoothEnabled()) {
            addItem(items, "Bluetooth", new Runnable() {
                @Override
                public void run() {
                    BluetoothAdapter.getDefaultAdapter().disable();
                    autoSettings.setBluetoothDisabled(true);
                }
            });
        }
        // Auto rotate and auto brightness are offered only when settings may be written, because
        // turning them off needs that permission; Bluetooth does not depend on it.
        if (PeelUtils.canWriteSettings()) {
            // The default of 0 counts a missing setting as auto rotate off, so the item is then
            // not offered.
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                addItem(items, "Auto Rotate", new Runnable() {
                    @Override
                    public void run() {
                        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
                        autoSettings.setAutoRotateDisabled(true);
                    }
                });
            }
            // A missing brightness mode reads as 0, which is manual mode, so auto brightness is
            // not offered in that case.
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0)
                    == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                addItem(items, "Auto Brightness", new Runnable() {
                    @Override
                    public void run() {
                        // Goes through setScreenBrightnessMode, which checks the write permission
                        // again at the moment the switch is turned off.
                        setScreenBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        autoSettings.setScreenBrightnessChanged(true);
                    }
                });
            }
        }
        view.findViewById(R.id.save_battery_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDismissed();
            }
        });
        return view;
    }

    /** A switch for a setting that is on; turning it off runs turnOff once. */
    private void addItem(LinearLayout items, final String name, final Runnable turnOff) {
        final Switch item = new Switch(items.getContext());
        item.setText(name);
        // Every switch starts checked and is recorded as On, because only settings found on are
        // added.
        item.setChecked(true);
        item.setTextColor(0xFFFFFFFF);
        visibleItemStates.put(name, "On");
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                if (!on) {
                    turnOff.run();
                    visibleItemStates.put(name, "Off");
                    // Disabling the switch keeps it from being turned back on and off again, which
                    // is what holds turnOff to one run per switch.
                    item.setEnabled(false);
                }
            }
        });
        items.addView(item);
    }

    /** What the user turned off in the last save-battery overlay, or null before one was built. */
    public BatteryOverlayAutoSettings getBatteryOverlayAutoSettings() {
        return autoSettings;
    }

    /** Each setting the last save-battery overlay offered, with "On" or "Off". */
    public Map<String, String> getSaveBatteryVisibleItemStates() {
        return visibleItemStates;
    }

    /**
     * The overlay for the last call: a missed call offers to call back, any other call from a
     * number offers to add it as a contact. Null when there was no caller.
     */
    public ViewGroup getOverlayNotification(final Context context, final Handler handler) {
        // Reads static state kept by TriggerService, so the result reflects the last call it
        // recorded; a null or empty number yields no overlay.
        final String number = TriggerService.callerNumber;
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // Only the Missed state gets the dial intent; every other state falls through to the
        // add-contact offer.
        if (TriggerService.callState == TriggerService.CallState.Missed) {
            return build(handler, "Missed call", number, "Call back",
                    new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), "Dismiss");
        }
        // ACTION_INSERT on the contacts URI with the PHONE extra opens a new-contact form with the
        // number filled in.
        Intent addContact = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                .putExtra(ContactsContract.Intents.Insert.PHONE, number);
        return build(handler, "Save this number?", number, "Add contact", addContact, "Not now");
    }

    /** A message overlay with its title; OK sends 101, close sends 102. */
    public static ViewGroup getOverlayEnabledView(Handler handler, String message, String title) {
        // Passing a null intent makes OK only send the message, with no activity launched.
        return build(handler, title, message, "OK", null, "Close");
    }

    private static ViewGroup build(final Handler handler, String title, String message, String positive,
            final Intent action, String negative) {
        final Context context = context();
        // Inflated with no parent, so the root's layout params are left for whoever attaches the
        // view.
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.overlay_notification, null, false);
        ((TextView) view.findViewById(R.id.overlay_title)).setText(title);
        ((TextView) view.findViewById(R.id.overlay_message)).setText(message);
        Button yes = view.findViewById(R.id.overlay_positive);
        yes.setText(positive);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action != null) {
                    // A copy of the stored intent is started on each click. FLAG_ACTIVITY_NEW_TASK
                    // is needed because the context comes from AppContext rather than from an
                    // activity.
                    context.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                // The message is sent after the launch, so the handler can dismiss the overlay
                // once the activity has been requested.
                handler.sendEmptyMessage(MESSAGE_ACTION);
            }
        });
        Button no = view.findViewById(R.id.overlay_negative);
        no.setText(negative);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(MESSAGE_CLOSE);
            }
        });
        return view;
    }

    /** Sets the screen brightness mode (1 automatic, 0 manual) when the app may write settings. */
    public static void setScreenBrightnessMode(int mode) {
        // Without write permission the call does nothing and reports nothing.
        if (PeelUtils.canWriteSettings()) {
            Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        }
    }
}
