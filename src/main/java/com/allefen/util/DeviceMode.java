package com.allefen.util;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.control.Activity2;
import com.allefen.control.Device;
import com.allefen.control.DeviceData;
import com.allefen.control.DeviceRegistry;
import com.allefen.control.RoomControl;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.peel.widget.WidgetController;
import tv.peel.widget.WidgetService;
import tv.peel.widget.ui.ExpandedViewActivity;
import tv.peel.widget.ui.OverlayActivity;
import tv.peel.widget.ui.OverlayType;
import tv.peel.widget.utilities.OverlayState;

/**
 * The app's modes and device facts: flags read from configuration keys (unset reads false) or from
 * the device's live state, and names of device types.
 */
public final class DeviceMode {

    private static final SparseArray<String> TYPE_NAMES = new SparseArray<>();
    private static final SparseArray<String> ACTIVITY_NAMES = new SparseArray<>();

    static {
        String[][] types = {
            {"1", "TV", "Watch TV"}, {"2", "Set-top box", "Watch TV"}, {"3", "DVD player", "Watch DVD"},
            {"4", "Blu-ray player", "Watch Blu-ray"}, {"5", "AV receiver", "Listen to music"},
            {"6", "Streaming player", "Stream"}, {"10", "Projector", "Watch projector"},
            {"13", "Soundbar", "Listen to soundbar"}, {"18", "Air conditioner", "Control AC"},
            {"23", "Home theater", "Listen to home theater"}, {"25", "Camera", "Watch camera"},
            {"26", "Fan", "Control fan"}, {"30", "Light", "Control lights"}, {"31", "Smart plug", "Control plugs"},
        };
        for (String[] type : types) {
            TYPE_NAMES.put(Integer.parseInt(type[0]), type[1]);
            ACTIVITY_NAMES.put(Integer.parseInt(type[0]), type[2]);
        }
    }

    private DeviceMode() {
    }

    public static String getDeviceTypeName(Context context, int type) {
        return TYPE_NAMES.get(type, "Device");
    }

    public static String getActivityName(Context context, int type) {
        return ACTIVITY_NAMES.get(type, "Use " + getDeviceTypeName(context, type));
    }

    /** True when the device was found on the network and is reached over IP. */
    public static boolean supportsIp(DeviceData data) {
        return data != null && data.getConnectionType() == DeviceData.CONNECTION_IP;
    }

    public static boolean hasAppleTv(RoomControl rc) {
        for (Device device : DeviceRegistry.getDevices(rc)) {
            if (device.getBrandName() != null && device.getBrandName().toLowerCase(Locale.US).contains("apple")) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasRoku(RoomControl rc, Device roku) {
        return hasAtAddress(rc, roku, "roku", null);
    }

    /** A Chromecast (brand Chromecast or model Eureka Dongle) at the same address is in the room. */
    public static boolean hasChromecast(RoomControl rc, Device chromecast) {
        return hasAtAddress(rc, chromecast, "chromecast", "eureka dongle");
    }

    /** A device of that brand, or of that model if one is given, at the same address is in the room. */
    private static boolean hasAtAddress(RoomControl rc, Device wanted, String brand, String model) {
        for (Device device : DeviceRegistry.getDevices(rc)) {
            if ((brand.equalsIgnoreCase(device.getBrandName()) || model != null && model.equalsIgnoreCase(device.getModelNumber()))
                    && device.getIp() != null && device.getIp().equals(wanted.getIp())
                    && device.getPort() == wanted.getPort()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOverlayDisabled() {
        return AppContext.get(ConfigKey.OVERLAY_DISABLED);
    }

    public static boolean isLockscreenEnabled() {
        return AppContext.get(ConfigKey.LOCKSCREEN_ENABLED);
    }

    public static boolean isPowerWallEnabled() {
        return AppContext.get(ConfigKey.POWERWALL_OPT_OUT);
    }

    public static boolean isPowerWallLaunchMode() {
        return AppContext.get(ConfigKey.POWERWALL_OPT_OUT_FLAG);
    }

    public static boolean isOptInMode() {
        return AppContext.get(ConfigKey.POWERWALL_SETTINGS_ENABLED);
    }

    public static boolean isPreviewMode() {
        return AppContext.get(ConfigKey.PREVIEW_MODE);
    }

    public static boolean isCanvasMode() {
        return AppContext.get(ConfigKey.CANVAS_MODE);
    }

    public static boolean isHoroscopeEnabled() {
        return AppContext.get(ConfigKey.HOROSCOPE_ENABLED);
    }

    public static boolean isRemoEnabled() {
        return AppContext.get(ConfigKey.REMO_ENABLED);
    }

    public static boolean isRemoSelfieEnabled() {
        return AppContext.get(ConfigKey.REMO_SELFIE_ENABLED);
    }

    public static boolean isSaveBatteryEnabled() {
        return AppContext.get(ConfigKey.SAVE_BATTERY_ENABLED);
    }

    public static boolean isSaveBatteryDisabledFromSettings() {
        return AppContext.get(ConfigKey.SAVE_BATTERY_DISABLED);
    }

    public static boolean isOverlayNotificationEnabled() {
        return AppContext.get(ConfigKey.OVERLAY_NOTIFICATION_ENABLED);
    }

    public static boolean isTriggerDisabled() {
        return AppContext.get(ConfigKey.TRIGGER_DISABLED);
    }

    public static boolean isWifiCheckEnabled() {
        return AppContext.get(ConfigKey.WIFI_CHECK_ENABLED);
    }

    public static boolean isExpandedWidgetEnabled() {
        return AppContext.get(ConfigKey.EXPANDED_WIDGET_ENABLED);
    }

    public static boolean isOptInFlow() {
        return AppContext.get(ConfigKey.OPT_IN_FLOW);
    }

    public static boolean isOptInWidgetEnabled() {
        return AppContext.get(ConfigKey.OPT_IN_WIDGET_ENABLED);
    }

    public static boolean isRestrictedMode() {
        return AppContext.get(ConfigKey.RESTRICTED_MODE);
    }

    public static boolean isAdSuppressed() {
        return AppContext.get(ConfigKey.AD_SUPPRESSED);
    }

    /** Overlays are not shown for no device, or when they are disabled. */
    public static boolean isOverlaySuppressed(Device device) {
        return device == null || isOverlayDisabled();
    }

    /** True while the keyguard is up. */
    public static boolean isDeviceLocked() {
        KeyguardManager keyguard = (KeyguardManager) AppContext.get(ConfigKey.APP_CONTEXT).getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    public static boolean isLockScreen() {
        return isDeviceLocked();
    }

    public static boolean isLockScreenMode() {
        return isDeviceLocked();
    }

    /** An overlay is on screen. */
    public static boolean isOverlayActive() {
        return OverlayActivity.currentType != OverlayType.Type.NONE;
    }

    /** The power wall is on screen, or muted for now. */
    public static boolean isPowerWallActive() {
        return OverlayActivity.currentType == OverlayType.Type.POWERWALL
                || PrefUtil.getLong(AppContext.get(ConfigKey.APP_CONTEXT), "notinterested") > System.currentTimeMillis();
    }

    /** The opt-in remote (the expanded remote opened by showOptInOverlay) is on screen. */
    public static boolean isOptinWidgetShown() {
        return PrefUtil.getBoolean(AppContext.get(ConfigKey.APP_CONTEXT), AppFlags.KEY_EXPANDED_VIEW_SHOWING);
    }

    /** Opens the expanded remote for the active device, telling its brand and type, once. */
    public static void showOptInOverlay() {
        Context context = AppContext.get(ConfigKey.APP_CONTEXT);
        Device device = getActiveDevice();
        PrefUtil.setBoolean(context, AppFlags.OPT_IN_SHOWN, true);
        if (device == null) {
            return;
        }
        OverlayState.setCurrent(OverlayState.OverlayMode.EXPANDED);
        Intent intent = new Intent(context, ExpandedViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppFlags.EXTRA_SHOW_TOAST, true);
        intent.putExtra("brandName", device.getBrandName());
        intent.putExtra("deviceType", device.getType());
        context.startActivity(intent);
    }

    /** The first device of the current room's current activity, or null. */
    public static Device getActiveDevice() {
        RoomControl rc = DeviceRegistry.instance.getCurrentRoom();
        Activity2 activity = rc != null ? rc.getCurrentActivity() : null;
        List<Device> devices = activity != null ? activity.getDevices() : null;
        return devices != null && !devices.isEmpty() ? devices.get(0) : null;
    }

    /** Stores when the settings were last synced: always when forced, else once a day. */
    public static void syncSettings(boolean force, int contextId) {
        Context context = AppContext.get(ConfigKey.APP_CONTEXT);
        long last = PrefUtil.getLong(context, "last_settings_sync");
        if (force || System.currentTimeMillis() - last > 86400000L) {
            PrefUtil.setLong(context, "last_settings_sync", System.currentTimeMillis());
            PrefUtil.put(context, "last_settings_sync_context", contextId);
        }
    }

    /** The remote is refreshed each evening from 18:00. */
    public static boolean isAutoRefreshTime() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= AUTO_REFRESH_HOUR;
    }

    /** Today's 18:00 once it has passed, else null. */
    public static Date getAutoRefreshDate() {
        if (!isAutoRefreshTime()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, AUTO_REFRESH_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static final int AUTO_REFRESH_HOUR = 18;

    /** Shows the remote widget again in the current room and activity. */
    public static void refreshRemoteWidget() {
        WidgetController.reset();
        Context context = AppContext.get(ConfigKey.APP_CONTEXT);
        context.startService(new Intent(context, WidgetService.class).setAction(WidgetService.ACTION_UPDATE));
    }

    /** Sets an alarm that shows the remote widget at the next 18:00 after the given hour. */
    public static void scheduleWidgetAlarm(Context context, int hour, Bundle extras) {
        Calendar at = Calendar.getInstance();
        if (hour >= AUTO_REFRESH_HOUR) {
            at.add(Calendar.DATE, 1);
        }
        at.set(Calendar.HOUR_OF_DAY, AUTO_REFRESH_HOUR);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        Intent intent = new Intent(context, WidgetService.class).setAction(WidgetService.ACTION_UPDATE);
        if (extras != null) {
            intent.putExtras(extras);
        }
        PendingIntent pending = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, at.getTimeInMillis(), pending);
    }

    public static boolean hasReadContactsPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteContactsPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /** The caller's options (add as contact) are offered for a number not in the contacts. */
    public static boolean shouldShowCallerOptions(String number) {
        Context context = AppContext.get(ConfigKey.APP_CONTEXT);
        if (!isOverlayNotificationEnabled() || TextUtils.isEmpty(number) || !hasReadContactsPermission(context)) {
            return false;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor == null || cursor.getCount() == 0;
        }
    }

    /** The newest last known location of the enabled providers, or null. */
    public static Location getLastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException e) {
                    Log2.warn("DeviceMode", "no location permission", e);
                }
            }
        }
        return best;
    }

    /** The user's country code: the SIM's, else the network's, else the locale's (upper case). */
    public static String getUserCountry(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony != null ? telephony.getSimCountryIso() : null;
        if (TextUtils.isEmpty(country) && telephony != null) {
            country = telephony.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.US);
    }

    private static final List<String> NORTH_AMERICA = Arrays.asList("US", "CA", "MX");
    private static final List<String> EUROPE = Arrays.asList("AT", "BE", "BG", "CH", "CY", "CZ", "DE", "DK", "EE",
            "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LT", "LU", "LV", "MT", "NL", "NO", "PL",
            "PT", "RO", "SE", "SI", "SK");

    public static boolean isNorthAmerica() {
        return NORTH_AMERICA.contains(getUserCountry(AppContext.get(ConfigKey.APP_CONTEXT)));
    }

    public static boolean isEurope() {
        return EUROPE.contains(getUserCountry(AppContext.get(ConfigKey.APP_CONTEXT)));
    }

    public static boolean isEpisodeIdMode() {
        return AppContext.get(ConfigKey.EPISODE_ID_MODE);
    }

    /**
     * Tunes the active device to the channel (its number, or the number it is mapped to) and
     * remembers the channel as recently watched. Nothing happens without an active device.
     */
    public static void tuneChannel(Context context, android.view.View anchor, String channelNumber, String callsign, int keyCode) {
        Device device = getActiveDevice();
        RoomControl rc = DeviceRegistry.instance.getCurrentRoom();
        if (device == null || rc == null || channelNumber == null) {
            return;
        }
        rc.getDeviceControl().sendCommand(device, "Channel " + channelNumber);
        ChannelUtil.addRecentlyWatched(channelNumber, callsign);
    }

    /** An ISO 8601 duration ("PT1H2M3S") in seconds; null for null or a bad text. */
    public static Long parseIsoDuration(String duration) {
        try {
            return duration != null ? java.time.Duration.parse(duration).getSeconds() : null;
        } catch (java.time.format.DateTimeParseException e) {
            return null;
        }
    }

    /** Density-independent pixels to pixels for these resources. */
    public static int dpToPx(Resources resources, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /** The BSSID of the wifi network the device is on, or null off wifi. */
    public static String getNetworkId() {
        return PeelCloud.isWifiConnected() ? IdUtils.getBssid() : null;
    }
}
