/*
 * Groups the constant values used when building events: numeric event ids and a context id that
 * RemoAmplitudeEvent turns into strings, plus the text values passed to its setters for mode,
 * type, name, action, state, button and source. Nothing checks a setter's argument against these
 * constants, so any string can be stored.
 */
package com.allefen.remo.tracker;

public class RemoAmplitudeIds {

    /**
     * Passed to the RemoAmplitudeEvent constructor, which stores APP_LAUNCHED, for example, as the
     * string "101" under event_id; the tracker then passes that string to the client along with
     * the event's JSON.
     */
    public static class EventIds {
        public static final int APP_LAUNCHED = 101;
        public static final int SELFIE_VIEW_LAUNCHED = 863;
        public static final int DISMISS_SELFIE = 855;
        public static final int DISMISS_TAPPED = 884;
        public static final int FILTER_CYCLE = 881;
        public static final int TAP_ON_FILTER = 882;
        public static final int SAVE_TAPPED = 883;
        public static final int SHARE_TAPPED = 884;
        public static final int SPLASH_VISIBLE = 885;
        public static final int SCAN_SELFIES = 886;
        public static final int INSTALL_REFERRER = 887;
        public static final int IMAGE_STATS = 888;
    }

    /**
     * BACKGROUND here has the same text as State.BACKGROUND; the two differ only in the key they
     * are stored under.
     */
    public static class Mode {
        public static final String BACKGROUND = "Background";
        public static final String LAUNCH = "Launch";
    }

    public static class ContextIds {
        public static final int SELFIE_CONTEXT_ID = 161;
    }

    public static class Type {
        public static final String FULL_VIEW = "FullView";
        public static final String CAMERA_ROLL = "CameraRoll";
        public static final String CARD_VIEW = "Card";
        public static final String FULL_SCAN = "FullScan";
    }

    public static class Name {
        public static final String SELFIE = "Selfie";
        public static final String IMAGE_STATS = "ImageStats";
    }

    public static class Action {
        public static final String LAUNCH = "Launch";
        public static final String DISMISS = "Dismiss";
        public static final String INSTALL = "Install";
        public static final String SCAN = "Scan";
        public static final String APPLY = "Apply";
        public static final String CYCLE = "Cycle";
        public static final String SHARE = "Share";
        public static final String SAVE = "Save";

    }

    public static class State {
        public static final String INIT = "Init";
        public static final String VISIBLE = "Visible";
        public static final String BACKGROUND = "Background";
        public static final String FAILURE = "Failure";
        public static final String SUCCESS = "Success";
    }

    public static class Button {
        public static final String SOFT_DISMISS = "SoftDismiss";
        public static final String ANDOID_BACK = "AndroidBack";
    }

    /**
     * Picked by RemoAmplitudeTracker.send from the keyguard state just before sending, replacing
     * any value set through setSource.
     */
    public static class Source {
        public static final String LOCKSCREEN = "Lockscreen";
        public static final String HOMESCREEN = "Homescreen";
    }


}
