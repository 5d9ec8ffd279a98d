package com.allefen.config;

import android.app.Activity;
import android.content.Context;

import com.allefen.powerwall.PowerWallBackground;
import com.allefen.remo.config.InstanceProvider;
import com.allefen.remo.config.TypedKey;

import java.util.Date;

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

    public static final TypedKey<AppVariant> APP_VARIANT = new TypedKey<>("appVariant", AppVariant.class, true, true);
    public static final TypedKey<DeviceType> DEVICE_TYPE = new TypedKey<>("deviceType", DeviceType.class, true, true);

    public static final TypedKey<Boolean> DEMO_MODE = bool("demoMode");
    public static final TypedKey<Boolean> OVERLAY_DISABLED = bool("overlayDisabled");
    public static final TypedKey<Boolean> LOCKSCREEN_ENABLED = bool("lockscreenEnabled");
    public static final TypedKey<Boolean> DIALOGS_DISABLED = bool("dialogsDisabled");
    public static final TypedKey<Boolean> LOCKSCREEN_ADS_ENABLED = bool("lockscreenAdsEnabled");
    public static final TypedKey<Boolean> UNLOCK_AD_ENABLED = bool("unlockAdEnabled");
    public static final TypedKey<Boolean> NON_SETUP_WIDGET_ENABLED = bool("nonSetupWidgetEnabled");
    public static final TypedKey<Boolean> AD_SUPPRESSED = bool("adSuppressed");
    public static final TypedKey<Boolean> RESTRICTED_MODE = bool("restrictedMode");
    public static final TypedKey<Boolean> TRIGGER_DISABLED = bool("triggerDisabled");
    public static final TypedKey<Boolean> WIFI_CHECK_ENABLED = bool("wifiCheckEnabled");
    public static final TypedKey<Boolean> EXPANDED_WIDGET_ENABLED = bool("expandedWidgetEnabled");
    public static final TypedKey<Boolean> OPT_IN_FLOW = bool("optInFlow");
    public static final TypedKey<Boolean> OPT_IN_WIDGET_ENABLED = bool("optInWidgetEnabled");
    /** The user keeps the full power wall until opting out. */
    public static final TypedKey<Boolean> POWERWALL_OPT_OUT = bool("enableFullPowerWall");
    /** The power wall is offered at launch to a user who can opt out. */
    public static final TypedKey<Boolean> POWERWALL_OPT_OUT_FLAG = bool("powerWallOptOutFlag");
    /** The power wall shows its opt-in settings (opt-in mode). */
    public static final TypedKey<Boolean> POWERWALL_SETTINGS_ENABLED = bool("powerWallSettingsEnabled");
    /** A power wall preview is on screen: triggers don't open another. */
    public static final TypedKey<Boolean> POWERWALL_PREVIEW = bool("powerWallPreview");
    public static final TypedKey<Boolean> PREVIEW_MODE = bool("previewMode");
    public static final TypedKey<Boolean> CANVAS_MODE = bool("canvasMode");
    public static final TypedKey<Boolean> HOROSCOPE_ENABLED = bool("enableHoroscopeCard");
    public static final TypedKey<Boolean> PERSONAL_BG_ENABLED = bool("enablePersonalBackground");
    public static final TypedKey<Boolean> REMO_ENABLED = bool("remoEnabled");
    public static final TypedKey<Boolean> REMO_SELFIE_ENABLED = bool("remoSelfieEnabled");
    public static final TypedKey<Boolean> SAVE_BATTERY_ENABLED = bool("saveBatteryEnabled");
    public static final TypedKey<Boolean> SAVE_BATTERY_DISABLED = bool("saveBatteryDisabledFromSettings");
    public static final TypedKey<Boolean> OVERLAY_NOTIFICATION_ENABLED = bool("overlayNotificationEnabled");
    public static final TypedKey<Boolean> EPISODE_ID_MODE = bool("episodeIdMode");

    public static final TypedKey<Integer> BATTERY_OVERLAY_TRIGGER = new TypedKey<>("batteryOverlayTrigger", Integer.class, true, true);
    public static final TypedKey<Integer> SAVE_BATTERY_LEVEL = new TypedKey<>("saveBatteryLevel", Integer.class, true, true);
    public static final TypedKey<Integer> POWERWALL_LAUNCH_COUNT = new TypedKey<>("settingLaunchCount", Integer.class, true, true);
    public static final TypedKey<String> OVERLAY_MODE = new TypedKey<>("overlayMode", String.class, true, true);
    /** "left" or "right": the last swipe that dismissed the power wall in canvas mode. */
    public static final TypedKey<String> SWIPE_DIRECTION = new TypedKey<>("swipeDirection", String.class, true, true);
    public static final TypedKey<Date> LAST_AUTO_REFRESH_DATE = new TypedKey<>("lastAutoRefreshDate", Date.class, true, true);
    public static final TypedKey<PowerWallBackground> POWERWALL_BACKGROUND =
            new TypedKey<>("powerWallBackground", PowerWallBackground.class, true, true);
    /** Until when the opt-in experience runs (epoch ms); 0 when never set. */
    public static final TypedKey<Long> OPT_IN_END_TIME = new TypedKey<>("optInEndTime", Long.class, true, false, byDefault(0L));
    /** When the power wall preview ends (epoch ms); 0 when never set. */
    public static final TypedKey<Long> PREVIEW_TIME = new TypedKey<>("previewTime", Long.class, true, false, byDefault(0L));

    private static TypedKey<Boolean> bool(String name) {
        return new TypedKey<>(name, Boolean.class, true, true);
    }

    private static <T> InstanceProvider<T> byDefault(final T value) {
        return new InstanceProvider<T>() {
            @Override
            public T get() {
                return value;
            }

            @Override
            public void update(T instance) {
            }
        };
    }
}
