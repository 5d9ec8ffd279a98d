package com.allefen.config;

import android.app.Activity;
import android.content.Context;

import com.allefen.remo.config.TypedKey;

/**
 * The app's configuration keys. UriRouter sets any of them by name, which is how the app is
 * configured.
 */
public final class ConfigKey {

    private ConfigKey() {
    }

    /** The application context, bound by the app's start. */
    public static final TypedKey<Context> APP_CONTEXT = new TypedKey<>("app_context", Context.class, true, false);
    /** The same key as APP_CONTEXT. */
    public static final TypedKey<Context> CONTEXT = APP_CONTEXT;
    /** The resumed activity, or null when none is. */
    public static final TypedKey<Activity> CURRENT_ACTIVITY = new TypedKey<>("current_activity", Activity.class, true, false);
    /** The resumed activity, or the application when none is resumed. */
    public static final TypedKey<Context> CURRENT_CONTEXT = new TypedKey<>("current_context", Context.class, true, false);

    public static final TypedKey<Boolean> DEMO_MODE = new TypedKey<>("demoMode", Boolean.class, true, true);
    public static final TypedKey<Boolean> OVERLAY_DISABLED = new TypedKey<>("overlayDisabled", Boolean.class, true, true);
    public static final TypedKey<Boolean> LOCKSCREEN_ENABLED = new TypedKey<>("lockscreenEnabled", Boolean.class, true, true);
}
