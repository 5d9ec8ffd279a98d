/*
 * Builds a remote panel in code and makes it the whole content of an activity. init stores the
 * registration, device type and activity on the one shared instance and resets the status to
 * "REMOTE". show then lays out a title and a two-column grid of buttons from commands. Each click
 * sends a broadcast, kept to the app's own package, that NotiRemoteBroadcastReceiver hands to the
 * registration's handler.
 */
package tv.peel.widget.lockpanel.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allefen.util.DeviceMode;

import tv.peel.widget.broadcast.BroadcastRegistration;

/**
 * Shows the lock-panel remote for a device type in an activity. Each button broadcasts its command
 * on the registration's action.
 */
public final class LockPanelManager {

    private static final LockPanelManager INSTANCE = new LockPanelManager();
    /**
     * This is shared across all devices: setStatus stores newStatus whatever deviceId is, and init
     * overwrites it with "REMOTE".
     */
    private static String status;

    private BroadcastRegistration registration;
    private int deviceType;
    private Activity activity;

    private LockPanelManager() {
    }

    public static LockPanelManager getInstance() {
        return INSTANCE;
    }

    /** The panel's mode ("REMOTE", ...) for the device. */
    public static void setStatus(String deviceId, String newStatus) {
        status = newStatus;
    }

    public void init(BroadcastRegistration registration, int deviceType, boolean showToast, boolean launchedForAd, Activity activity) {
        this.registration = registration;
        this.deviceType = deviceType;
        this.activity = activity;
        status = "REMOTE";
    }

    /** The commands of the remote for a device type. */
    static String[] commands(int deviceType) {
        // Types not listed get a Power-only panel. Type 10, like type 1, gets six commands, which
        // show lays out as three rows of two. Each call returns a new array.
        switch (deviceType) {
            case 1:
            case 10:
                return new String[] {"Power", "Volume_Up", "Volume_Down", "Channel_Up", "Channel_Down", "Mute"};
            case 2:
                return new String[] {"Power", "Channel_Up", "Channel_Down", "Guide"};
            case 5:
            case 13:
            case 23:
                return new String[] {"Power", "Volume_Up", "Volume_Down", "Mute"};
            case 6:
                return new String[] {"Home", "Play", "Pause", "Back"};
            default:
                return new String[] {"Power"};
        }
    }

    /** Puts the panel on the activity given to init, unless it is closing. */
    public void show() {
        // Returns without a panel until init has supplied an activity and a registration, or when
        // that activity is finishing.
        if (activity == null || activity.isFinishing() || registration == null) {
            return;
        }
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xEE1E3A5F);
        panel.setPadding(32, 32, 32, 32);
        TextView title = new TextView(activity);
        title.setText(DeviceMode.getDeviceTypeName(activity, deviceType));
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(22);
        panel.addView(title);
        GridLayout buttons = new GridLayout(activity);
        buttons.setColumnCount(2);
        for (final String command : commands(deviceType)) {
            Button button = new Button(activity);
            // The label swaps underscores for spaces ("Volume_Up" shows "Volume Up"), while the
            // tag and the broadcast keep the raw command.
            button.setText(command.replace('_', ' '));
            button.setTag(command);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setPackage keeps the broadcast inside the app, where BroadcastRegistration's
                    // receiver listens with RECEIVER_NOT_EXPORTED; the receiver matches on this
                    // action and reads the "command" extra.
                    activity.sendBroadcast(new Intent(registration.getAction()).setPackage(activity.getPackageName())
                            .putExtra("command", command));
                }
            });
            buttons.addView(button);
        }
        panel.addView(buttons);
        // Replaces everything the activity was showing.
        activity.setContentView(panel);
    }
}
