/*
 * Keeps the overlay's current mode and the mode before it in static fields shared by every caller.
 * setCurrent moves the old mode into previous only when the mode changes, and reset returns both
 * to NONE.
 */
package tv.peel.widget.utilities;

/**
 * Overlay Mode State
 */
public class OverlayState {
    public enum OverlayMode {
        NONE,
        COLLAPSED_OVERLAY,
        BUBBLE,
        EXPANDED
    }

    private static OverlayMode current = OverlayMode.NONE;
    private static OverlayMode previous = OverlayMode.NONE;

    public static OverlayMode getCurrent() { return current;}
    public static void setCurrent(OverlayMode c) {
        // Setting the same mode twice keeps previous as it was, so BUBBLE then BUBBLE still
        // reports the mode before BUBBLE.
        if (current != c) {
            previous = current;
        }
        current = c;
    }
    public static OverlayMode getPrevious() {return previous;}

    public static boolean isCollapsed() {return current == OverlayMode.COLLAPSED_OVERLAY || current == OverlayMode.NONE;}
    public static boolean isBubble() {return current == OverlayMode.BUBBLE;}
    public static boolean isExpanded() {return current == OverlayMode.EXPANDED;}

    public static void reset() {
        current = OverlayMode.NONE;
        previous = OverlayMode.NONE;
    }
}
