package tv.peel.widget.ui;

import android.view.View;

/**
 * The overlays OverlayActivity shows, and the view it is showing now.
 */
public final class OverlayType {

    public enum Type {
        NONE, POWERWALL, SAVE_BATTERY_OVERLAY, PEELNOTIFICATION
    }

    private static View currentView;

    private OverlayType() {
    }

    /** The overlay view on screen, or null when none is. */
    public static View getCurrentView() {
        return currentView;
    }

    static void setCurrentView(View view) {
        currentView = view;
    }
}
