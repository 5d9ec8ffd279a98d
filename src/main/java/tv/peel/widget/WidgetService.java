/*
 * Keeps a single small text window over other apps in step with WidgetController. Each update
 * intent reads the current room, activity and OverlayState mode, then creates, relabels or removes
 * that window. The TextView is made on the first update that has something to show. It is reused
 * until the mode is NONE, the room is null or the service is destroyed.
 */
package tv.peel.widget;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.allefen.control.Activity2;
import com.allefen.control.RoomControl;

import tv.peel.widget.utilities.OverlayState;

/**
 * Shows the always-on remote widget over other apps, in the mode OverlayState holds, on
 * "com.allefen.widget.alwayson.UPDATE".
 */
public class WidgetService extends Service {

    public static final String ACTION_UPDATE = "com.allefen.widget.alwayson.UPDATE";

    private TextView overlay;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_UPDATE.equals(intent.getAction())) {
            update();
        }
        // With START_NOT_STICKY, if the process is killed the service is not restarted until
        // another update intent arrives.
        return START_NOT_STICKY;
    }

    private void update() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        RoomControl room = WidgetController.getRoom();
        if (OverlayState.getCurrent() == OverlayState.OverlayMode.NONE || room == null) {
            removeOverlay(wm);
            return;
        }
        Activity2 activity = WidgetController.getActivity();
        // For a room named "Living" and an activity "Watch TV" this gives "Living - Watch TV", and
        // with no activity just "Living".
        String text = room.getRoomData().getName() + (activity != null ? " - " + activity.getName() : "");
        if (overlay == null) {
            overlay = new TextView(this);
            overlay.setBackgroundColor(0xCC1E3A5F);
            overlay.setTextColor(0xFFFFFFFF);
            overlay.setPadding(16, 8, 16, 8);
            // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and
            // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            wm.addView(overlay, params);
        }
        overlay.setText(text);
        overlay.setTag(OverlayState.getCurrent());
    }

    private void removeOverlay(WindowManager wm) {
        if (overlay != null) {
            wm.removeView(overlay);
            // Cleared so that the next update adds a fresh view instead of relabeling one no
            // longer attached.
            overlay = null;
        }
    }

    @Override
    public void onDestroy() {
        removeOverlay((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        super.onDestroy();
    }
}
