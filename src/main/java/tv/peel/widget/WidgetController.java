package tv.peel.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.control.Activity2;
import com.allefen.control.Device;
import com.allefen.control.DeviceRegistry;
import com.allefen.control.RoomControl;
import com.allefen.util.DeviceMode;

import tv.peel.widget.utilities.OverlayState;

/**
 * The remote widget's state: the room and activity it controls, taken from the registry's current
 * room when first needed after a reset, what triggered it, and the countdown that collapses it when
 * expanded.
 */
public final class WidgetController {

    /** How long the expanded widget stays before it collapses. */
    private static final long COLLAPSE_MILLIS = 30000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** What last brought the widget up ("ALARM", "MOBILE_DATA", ...). */
    public static String trigger;

    private static RoomControl room;
    private static Activity2 activity;

    private static final Runnable COLLAPSE = new Runnable() {
        @Override
        public void run() {
            hideExpandedWidget();
        }
    };

    private WidgetController() {
    }

    /** Forgets the room and activity, so the widget takes the current ones again. */
    public static synchronized void reset() {
        room = null;
        activity = null;
    }

    public static synchronized RoomControl getRoom() {
        if (room == null) {
            room = DeviceRegistry.instance.getCurrentRoom();
        }
        return room;
    }

    public static synchronized Activity2 getActivity() {
        if (activity == null && getRoom() != null) {
            activity = room.getCurrentActivity();
        }
        return activity;
    }

    /** Shows the widget again in the current mode; an expanded widget collapses after a while. */
    public static void refresh() {
        if (DeviceMode.isOverlayDisabled()) {
            return;
        }
        Context context = AppContext.get(ConfigKey.APP_CONTEXT);
        context.startService(new Intent(context, WidgetService.class).setAction(WidgetService.ACTION_UPDATE));
        cancelCountdown();
        if (OverlayState.isExpanded()) {
            MAIN.postDelayed(COLLAPSE, COLLAPSE_MILLIS);
        }
    }

    public static void cancelCountdown() {
        MAIN.removeCallbacks(COLLAPSE);
    }

    /** Collapses the widget when it is expanded. */
    public static void hideExpandedWidget() {
        if (OverlayState.isExpanded()) {
            OverlayState.setCurrent(OverlayState.OverlayMode.COLLAPSED_OVERLAY);
            refresh();
        }
    }

    /** Wifi is off and mobile data on: the widget comes up to offer the remote. */
    public static void onMobileDataConnected() {
        trigger = "MOBILE_DATA";
        refresh();
    }

    /** Sends each pressed button's command (the message's obj) to the active device. */
    public static class ButtonPressHandler extends Handler {
        public ButtonPressHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Device device = DeviceMode.getActiveDevice();
            RoomControl current = getRoom();
            if (device != null && current != null && msg.obj instanceof String) {
                current.getDeviceControl().sendCommand(device, (String) msg.obj);
            }
        }
    }
}
