package tv.peel.widget;

import com.allefen.control.Activity2;
import com.allefen.control.DeviceRegistry;
import com.allefen.control.RoomControl;

/**
 * The remote widget's state: the room and activity it controls, taken from the registry's current
 * room when first needed after a reset.
 */
public final class WidgetController {

    private static RoomControl room;
    private static Activity2 activity;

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
}
