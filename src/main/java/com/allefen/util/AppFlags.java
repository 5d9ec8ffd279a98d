package com.allefen.util;

/**
 * Preference names and intent extras shared by the widgets and overlays.
 */
public final class AppFlags {

    private AppFlags() {
    }

    /** Preference: the expanded remote activity is on screen. */
    public static final String KEY_EXPANDED_VIEW_SHOWING = "expanded_view_showing";
    /** Preference: the expanded remote widget is visible (the same preference). */
    public static final String KEY_EXPANDED_WIDGET_VISIBLE = KEY_EXPANDED_VIEW_SHOWING;
    /** Preference: the opt-in overlay has been shown. */
    public static final String OPT_IN_SHOWN = "opt_in_shown";
    /** Extra: toast the brand and type of the device the remote opens for. */
    public static final String EXTRA_SHOW_TOAST = "show_toast";

    /** The next power wall feed opens on its settings card. */
    public static boolean launchSettingsDirectly = false;
}
