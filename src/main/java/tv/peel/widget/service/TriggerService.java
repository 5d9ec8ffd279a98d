/*
 * Runs as a sticky background service that listens for power, battery, screen, clock and
 * phone-call events and decides when to open the power wall, the save battery overlay,
 * notification overlays and ads. onCreate registers the system receivers (unless triggers are
 * disabled), a local receiver for interstitial ads and a call state listener, and onDestroy
 * removes them. The receivers feed tryShowPowerWall and onBatteryChanged, which check DeviceMode
 * flags, preferences and the public static call fields before starting OverlayActivity or another
 * activity, and report many of their decisions as KinesisEvent messages. Static fields such as
 * isOnCall, callState and the remembered battery levels are shared with the call listener and
 * outlive any single service instance.
 */
package tv.peel.widget.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.allefen.apiv2.client.PeelCloud;
import com.allefen.ads.model.AdSource;
import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.control.DeviceRegistry;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.remo.ui.RemoUIManager;
import com.allefen.settings.ui.RoomMatcher;
import com.allefen.ui.SleepMusicService;
import com.allefen.ui.helper.AdHelper;
import com.allefen.ui.helper.SchedulerHelper;
import com.allefen.ui.powerwall.PeelNotificationManager;
import com.allefen.ui.powerwall.PowerWall;
import com.allefen.ui.powerwall.SleepMusicPlayer;
import com.allefen.ui.powerwall.canvas.PeelCanvasLoader;
import com.allefen.ui.powerwall.savebattery.BatteryOverlayAutoSettings;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.NotificationHelper;
import com.allefen.util.PrefUtil;
import com.allefen.util.UserUtils;
import com.allefen.util.Log2;
import com.allefen.util.AppFlags;
import com.allefen.util.PeelUtils;
import com.allefen.util.DeviceMode;
import com.external.remo.RemoConfig;

import java.util.Calendar;
import java.util.Date;

import tv.peel.widget.WidgetController;
import tv.peel.widget.ui.ExpandedViewActivity;
import tv.peel.widget.ui.OverlayActivity;
import tv.peel.widget.ui.PowerWallAdActivity;
import tv.peel.widget.ui.OverlayType;

/**
 * This service keeps listening to any intent which can trigger widget
 *
 */
public class TriggerService extends Service {
    private static final String TAG = TriggerService.class.getName();
    /**
     * One instance is registered in registerPowerReceivers and unregistered in onDestroy; being
     * final, the same object reaches both calls, which unregisterReceiver needs to find the
     * registration.
     */
    private final PowerStateReceiver powerReceiver = new PowerStateReceiver();

    /**
     * Created when the service object is constructed, so it posts to that thread's looper; it only
     * ever carries the delayed wifi check, which the screen receiver removes and reposts.
     */
    private Handler handler = new Handler();
    /**
     * Written by CallStateListener (true on ringing or off-hook, false on idle) and read by the
     * battery and power wall paths to hold back overlays during a call.
     */
    public static boolean isOnCall = false;
    /**
     * Number from the last ringing event; idle does not clear it, so it stays set until the next
     * ringing call replaces it.
     */
    public static String callerNumber = null;
    /**
     * False after onCreate and true after onDestroy; it starts true before any instance has been
     * created.
     */
    public static boolean isStopped = true;

    /**
     * Static so the same listener object is passed to listen() in onCreate and again with
     * LISTEN_NONE in onDestroy, and so it can reach the static call fields.
     */
    private static final CallStateListener phoneStateListener = new CallStateListener();
    /**
     * Moved by the listener: RINGING sets Ringing, OFFHOOK turns None into Outgoing or Ringing
     * into Received, and IDLE turns Ringing into Missed and resets every other state except Missed
     * to None.
     */
    public static CallState callState = CallState.None;
    /**
     * Battery level at which onBatteryChanged last launched the save battery overlay or pushed a
     * level update to it; updates are pushed only when the level differs from this.
     */
    private static int lastBatteryLevel = 0;
    /**
     * Level for which a trigger-level event was last sent; events only go out when the level
     * equals the trigger, so once this equals the trigger no more such events are sent until the
     * six-hour reset in onBatteryChanged sets it back to 0.
     */
    private static int lastNotifiedBatteryLevel = 0;

    /**
     * Shared by every instance; filled once in the static block below and passed to
     * registerReceiver in onCreate.
     */
    private static final IntentFilter timeChangeFilter = new IntentFilter();

    static {
        // TIME_TICK arrives once a minute and is only delivered to receivers registered at runtime
        // like this one; the two change actions make the minute checks also run when the clock or
        // time zone jumps.
        timeChangeFilter.addAction(Intent.ACTION_TIME_TICK);
        timeChangeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeChangeFilter.addAction(Intent.ACTION_TIME_CHANGED);
    }

    /**
     * Posted 20 seconds after a screen-on; it repeats the wifi check when it runs, so the mobile
     * data callback fires only if Wi-Fi is still off and mobile data still connected after that
     * delay.
     */
    private Runnable wifiCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (isWifiOffMobileConnected()) {
                WidgetController.onMobileDataConnected();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log2.verbose(TAG, "Trigger Service oncreate");
        // With triggers disabled none of the power, screen or time receivers are registered and
        // receiversRegistered stays false, so onDestroy skips them; the ad receiver and call
        // listener below are set up in both cases.
        if(!DeviceMode.isTriggerDisabled()) {
            Log2.info(TAG, "onCreate, add filter, and register receivers");
            // register receivers
            registerPowerReceivers();
            // Registering for ACTION_BATTERY_CHANGED, a sticky broadcast, delivers the latest
            // battery intent right away, so onBatteryChanged runs soon after creation. The screen
            // receiver gets three single-action filters and branches on the action in onReceive.
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
            registerReceiver(timeChangeReceiver, timeChangeFilter);
            receiversRegistered = true;
        }

        IntentFilter adLoadedIntentFilter = new IntentFilter();
        adLoadedIntentFilter.addAction("ACTION_INTERSTITIAL_AD_LOADED");
        // Goes through LocalBroadcastManager, so only broadcasts sent inside this process with
        // that action reach interstitialAdReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(interstitialAdReceiver, adLoadedIntentFilter);

        // Taken from the application context in AppContext and kept in a field because
        // tryShowPowerWall reads the live call state from it and onDestroy stops the listener
        // through it.
        telephonyManager = (TelephonyManager) AppContext.get(ConfigKey.APP_CONTEXT).getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        isStopped = false;
    }

    private TelephonyManager telephonyManager;
    private boolean receiversRegistered;

    /**
     * True only when DeviceMode enables the wifi check, the Wi-Fi radio is switched off and
     * PeelCloud reports a mobile network connection; with the check disabled it returns false
     * without touching WifiManager.
     */
    private boolean isWifiOffMobileConnected() {
        if (DeviceMode.isWifiCheckEnabled()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return !wifiManager.isWifiEnabled() && PeelCloud.isMobileNetworkConnected();
        }
        return false;
    }

    private static boolean hasContactForNumber(Context context, String number) {
        // The number is URI-encoded so characters such as '+' stay inside one path segment of the
        // PhoneLookup filter URI; any non-empty result counts as a match, a null cursor counts as
        // no contact, and the cursor is closed in finally on both returns.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                Log2.info(TAG, "contact exits for the number");
                return true;
            } else {
                Log2.info(TAG, "### no contact mataches for: " + number);
                return false;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service; clients cannot bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log2.verbose(TAG, "Trigger Service onstart command");
        // Only a launch action coming from a notification (isFromNotification true) tries the
        // power wall; any other start, including the null intent of a sticky restart, just keeps
        // the service running.
        if (intent != null && intent.getAction()!=null && intent.getAction().equals("ACTION_LAUNCH_POWERWALL")
                && intent.getBooleanExtra("isFromNotification", false)) {
            tryShowPowerWall(AppContext.get(ConfigKey.APP_CONTEXT), "NOTIFICATION", PeelUtils.getPowerWallShouldShow(Calendar.getInstance()));
        }

        /**
         * if this service is killed the system restarts it, so pass start sticky flag
         */
        return START_STICKY;
    }

    /**
     * class for power state change receiver
     */
    private class PowerStateReceiver extends BroadcastReceiver {
        /**
         * Each system action shares a case with an app-defined action string, so broadcasting
         * those strings drives the same plug, unplug and battery code as the real events.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_POWER_CONNECTED:
                case "tv.peel.app.PLUG_IN_ACTION":
                    DeviceMode.syncSettings(true, 201);
                    // only do for displaying when save battery feature enabled
                    if (DeviceMode.isSaveBatteryEnabled()) {
                        // dismiss if battery saving overlay is displayed
                        if (PeelUtils.isSaveBatteryOverlay()) {
                            // An ad showing on the save battery overlay is reloaded before the
                            // overlay is dismissed, but only when the app can draw overlays.
                            if (AdHelper.getInstance().isAdShowing() && RoomMatcher.canDrawOverlays()) {
                                AdHelper.getInstance().reloadAd(AdSource.OVERLAY);
                            }
                            OverlayActivity.dismissSaveBatteryOverlay(PowerWall.OverlayInsightParams.Action.AutoDismiss.toString(), false);
                        }
                        // Clearing the displayed flag on plug-in lets the save battery overlay
                        // launch again after a later unplug once the level is back at or below the
                        // trigger.
                        if (PeelUtils.shouldShowBatteryOverlay()) {
                            PrefUtil.setBoolean(AppContext.get(ConfigKey.APP_CONTEXT), "is_save_battery_overlay_displayed", false);
                        }
                    }
                    // PowerWall.isCharging is set before onPowerPlugged runs and is read by
                    // timeChangeReceiver at 21:00, so it reflects the last plug event this
                    // receiver saw.
                    PowerWall.isCharging = true;
                    onPowerPlugged(context);
                    Log2.debug(TAG, "#### power connected");
                    break;
                case Intent.ACTION_POWER_DISCONNECTED:
                case "tv.peel.app.PLUG_OUT_ACTION":
                    PowerWall.isCharging = false;
                    onPowerUnplugged(context);
                    Log2.debug(TAG, "#### power disconnected");
                    break;
                case Intent.ACTION_BATTERY_CHANGED:
                case "tv.peel.app.BATTERY_CHANGE_ACTION":
                    onBatteryChanged(context, intent);
                    break;
                default:
                    Log2.debug(TAG, "#### nothing to do here");
                    break;
            }
        }
    }

    /**
     * OnBatteryChanged callback will be called all the time but need to make sure that save battery overlay displayed
     * only once when battery reached to the trigger level and charging status none and not currently in call
     *
     * @param context
     * @param intent
     */
    public void onBatteryChanged(Context context, Intent intent) {
        // EXTRA_LEVEL defaults to 0 when absent and is compared with the trigger as is, without
        // dividing by EXTRA_SCALE; an app-defined battery intent lacking the extra therefore reads
        // as level 0.
        final int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        // The trigger comes from config and falls back to 25 when unset; the config is read twice,
        // once for the null check and once for the value.
        Integer batteryOverlayTrigger = AppContext.get(ConfigKey.BATTERY_OVERLAY_TRIGGER) != null ? AppContext.get(ConfigKey.BATTERY_OVERLAY_TRIGGER) : 25;

        // All five conditions must hold for the overlay logic; if any fails, the outer else only
        // reports, once per trigger level, why the feature did not run.
        if (DeviceMode.isSaveBatteryEnabled() && !DeviceMode.isSaveBatteryDisabledFromSettings() && OverlayActivity.currentType != OverlayType.Type.POWERWALL && !PowerWallAdActivity.isStarted && !DeviceMode.isLockScreen()) {
            long lastSaveBatteryShownTime = PrefUtil.getLong(AppContext.get(ConfigKey.APP_CONTEXT), "last_save_battery_shown_time");
            // 21600000 ms is six hours: e.g. an overlay shown at 10:00 makes any battery broadcast
            // from 16:00 on clear the shown time, the displayed flag and both remembered levels.
            // The reset writes 0, and a stored 0 never triggers another reset.
            if (lastSaveBatteryShownTime > 0 && System.currentTimeMillis() - lastSaveBatteryShownTime >= 21600000L) {
                // 6 hours passed since the overlay was shown so enable it again
                Log2.debug(TAG, "#### save battery resetting display condition");
                PrefUtil.setLong(AppContext.get(ConfigKey.APP_CONTEXT), "last_save_battery_shown_time", 0L);
                PrefUtil.setBoolean(AppContext.get(ConfigKey.APP_CONTEXT), "is_save_battery_overlay_displayed", false);
                lastNotifiedBatteryLevel = 0; // reset this value also
                lastBatteryLevel = 0; // reset this value also
            }

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // FULL counts as charging, so a full battery on a charger never launches the overlay;
            // a missing status (-1) counts as not charging.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            boolean isSaveBatteryOverlayDisplayed = PrefUtil.getBoolean(context, "is_save_battery_overlay_displayed");
            Log2.debug(TAG, "#### save battery overlay is enabled and charging status " + isCharging + " and connection status " + isSaveBatteryOverlayDisplayed);
            boolean isSaveBatteryOverlayShowing = PeelUtils.isSaveBatteryOverlay();
            Log2.debug(TAG, "#### battery level check " + batteryLevel + "...charging status .." + isCharging + "..isSaveBatteryOverlayShowing " + isSaveBatteryOverlayShowing + ".." + isSaveBatteryOverlayDisplayed);
            Log2.debug(TAG, "#### battery overlay trigger value " + batteryOverlayTrigger);
            // Launch path, e.g. trigger 25, level 20, flag not set, some device mode active, not
            // charging and not on call. Within this file the displayed flag is only read and
            // cleared.
            if (batteryLevel <= batteryOverlayTrigger && !isSaveBatteryOverlayDisplayed && PeelUtils.isAnyDeviceModeActive() && !isCharging && !isOnCall) {
                lastBatteryLevel = batteryLevel;
                Log2.debug(TAG, "#### battery level reached to " + batteryOverlayTrigger + " and changing is not connected so launch save battery overlay");
                String displayed = "";
                // If the save battery overlay is already current, no activity is started and the
                // event goes out with an empty displayed message, while the level is still
                // recorded in lastBatteryLevel.
                if (OverlayActivity.currentType != OverlayType.Type.SAVE_BATTERY_OVERLAY) {
                    displayed = "displayed from activity";
                    Intent i = new Intent(context, OverlayActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("key_type", OverlayType.Type.SAVE_BATTERY_OVERLAY.toString());
                    i.putExtra("key_battery_level", batteryLevel);
                    context.startActivity(i);
                }
                sendBatteryEvent(batteryLevel, buildStatusString(isCharging), displayed);
            } else {
                Log2.debug(TAG, "#### do not enable save battery overlay " +
                        "batteryLevel " + batteryLevel +
                        " previousBatteryLevel " + lastBatteryLevel +
                        " isSaveBatteryOverlayDisplayed " + isSaveBatteryOverlayDisplayed);
                // Climbing above the trigger while flagged clears the flag, so the next drop to
                // the trigger can launch the overlay again.
                if (batteryLevel > batteryOverlayTrigger && isSaveBatteryOverlayDisplayed) {
                    // made this condition false so that next time it can be displayed again when battery decreases to the trigger level
                    PrefUtil.setBoolean(AppContext.get(ConfigKey.APP_CONTEXT), "is_save_battery_overlay_displayed", false);
                }

                // Reasons are tested in a fixed order and each later match overwrites the earlier
                // one; e.g. landscape while on a charger ends as "on charger".
                String reason = "";
                // make sure not to send duplicate pings to kinesis except for few scenarios
                if ( context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    reason = "screen not portrait";
                }
                if (!PeelUtils.canWriteSettings()) {
                    reason = "no permission to write settings";
                }
                if (!PeelUtils.isAnyDeviceModeActive()) {
                    reason = "nothing to recommend";
                    // for this scenario send info but make sure not to send continuous data until it goes below the trigger level
                    if (batteryLevel == batteryOverlayTrigger && batteryLevel != lastNotifiedBatteryLevel) {
                        lastNotifiedBatteryLevel = batteryLevel;
                        sendBatteryEvent(batteryLevel, buildStatusString(isCharging), "nothing to recommend");
                        return;
                    }
                }
                if (isOnCall) {
                    Log2.debug(TAG, "#### user phone is on call , so don't launch save battery overlay");
                    reason = "on call";
                    // for this scenario send info but make sure not to send continuous data until it goes below the trigger level
                    if (batteryLevel == batteryOverlayTrigger && batteryLevel != lastNotifiedBatteryLevel) {
                        lastNotifiedBatteryLevel = batteryLevel;
                        sendBatteryEvent(batteryLevel, buildStatusString(isCharging), "on call");
                        return;
                    }
                }
                if (isCharging) {
                    if (batteryLevel > batteryOverlayTrigger && isSaveBatteryOverlayDisplayed) {
                        // made this condition false so that next time it can be displayed again when battery decreases to the trigger level
                        PrefUtil.setBoolean(AppContext.get(ConfigKey.APP_CONTEXT), "is_save_battery_overlay_displayed", false);
                    }
                    // A charger connected while the overlay is up dismisses it, reloading an ad
                    // shown on it first when overlays can be drawn.
                    if (isSaveBatteryOverlayShowing) {
                        if (AdHelper.getInstance().isAdShowing() && RoomMatcher.canDrawOverlays()) {
                            AdHelper.getInstance().reloadAd(AdSource.OVERLAY);
                        }
                        Log2.debug(TAG, "#### battery level " + batteryLevel + " charging status " + isCharging + " and " + isCharging);
                        OverlayActivity.dismissSaveBatteryOverlay(PowerWall.OverlayInsightParams.Action.AutoDismiss.toString(), false);
                    }
                    // for this scenario send info but make sure not to send continuous data until it goes below the trigger level
                    if (batteryLevel == batteryOverlayTrigger && batteryLevel != lastNotifiedBatteryLevel) {
                        lastNotifiedBatteryLevel = batteryLevel;
                        sendBatteryEvent(batteryLevel, buildStatusString(isCharging), "on charger");
                        return;
                    }
                    reason = "on charger";
                }

                // battery level is reached to restore level so lets check for restore settings and do necessary actions
                if (batteryLevel == 75) {
                    Log2.debug(TAG, "#### battery level reaches to restore level so check for restore settings");
                    restoreBatterySettings();
                } else {
                    Log2.debug(TAG, "####  battery level " + batteryLevel);
                }

                // While the overlay is showing, each level change is pushed over a local
                // broadcast, e.g. last 20 then 19 sends key_battery_level_update with 19 and
                // records 19; a repeated 19 sends nothing.
                if (isSaveBatteryOverlayShowing && batteryLevel != lastBatteryLevel) {
                    Log2.debug(TAG, "#### updating battery level ui");
                    lastBatteryLevel = batteryLevel;
                    // update battery percentage only if battery level changed
                    Log2.debug(TAG, "#### updating battery level ui batteryLevel " + batteryLevel);
                    // send broadcast to update ui
                    Intent i = new Intent("key_battery_level_update");
                    i.putExtra("key_battery_level", batteryLevel);
                    LocalBroadcastManager.getInstance(AppContext.get(ConfigKey.APP_CONTEXT)).sendBroadcast(i);
                    sendBatteryEvent(batteryLevel, buildStatusString(isCharging), "displayed updating battery level");
                } else if (batteryLevel == batteryOverlayTrigger && batteryLevel != lastNotifiedBatteryLevel) {
                    lastNotifiedBatteryLevel = batteryLevel;
                    if (!TextUtils.isEmpty(reason))
                        sendBatteryEvent(batteryLevel, buildStatusString(isCharging), reason);
                }
            }
        } else {
            // Reporting path for when the feature is off or blocked by a power wall overlay, the
            // ad activity or the lock screen; details name either the settings switch or the
            // isSaveBatteryEnabled value, e.g. "isPNEnabled:false".
            if (batteryLevel == batteryOverlayTrigger && batteryLevel != lastNotifiedBatteryLevel) {
                lastNotifiedBatteryLevel = batteryLevel;
                StringBuilder sb = new StringBuilder();
                if (DeviceMode.isSaveBatteryDisabledFromSettings()) {
                    sb.append("isDisabledFromSettings").append(":").append(true);
                } else
                    sb.append("isPNEnabled").append(":").append(DeviceMode.isSaveBatteryEnabled());
                sendBatteryEvent(batteryLevel, sb.toString(), "not enabled");
            }
        }
    }

    /**
     * Builds pipe-separated key:value pairs for event details, e.g.
     * "isCharging:false|isOnCall:true|screenOrientation:PORTRAIT|isSaveBatteryOverlayDisplayed:false|isSaveBatteryOverlayShowing:true|canShowBatteryOverlay:true";
     * any orientation other than portrait is written as LANDSCAPE.
     */
    public String buildStatusString(boolean isCharging) {
        boolean isSaveBatteryOverlayShowing = PeelUtils.isSaveBatteryOverlay();
        boolean isSaveBatteryOverlayDisplayed = PrefUtil.getBoolean(AppContext.get(ConfigKey.APP_CONTEXT), "is_save_battery_overlay_displayed");
        StringBuilder sb = new StringBuilder();
        sb.append("isCharging").append(":").append(isCharging).append("|");
        sb.append("isOnCall").append(":").append(isOnCall).append("|");
        sb.append("screenOrientation").
                append(":").append(AppContext.get(ConfigKey.APP_CONTEXT).getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "PORTRAIT" : "LANDSCAPE")
                .append("|");
        sb.append("isSaveBatteryOverlayDisplayed").append(":").append(isSaveBatteryOverlayDisplayed).append("|");
        sb.append("isSaveBatteryOverlayShowing").append(":").append(isSaveBatteryOverlayShowing).append("|");
        sb.append("canShowBatteryOverlay").append(":").append(PeelUtils.isAnyDeviceModeActive());
        return sb.toString();
    }

    /**
     * Sends one KinesisEvent with the fixed context and event ids used throughout the save battery
     * path; the third argument becomes the message, and connectionStatus carries whatever detail
     * string the caller built.
     */
    public void sendBatteryEvent(int batteryLevel, String connectionStatus, String displayed) {
        Log2.debug(TAG, "#### sending save battery bg event message " + displayed);
        new KinesisEvent().setContextId(201).
                setEventId(968).
                setBatteryLevel(batteryLevel).
                setMessage(displayed).
                setName(PowerWall.OverlayInsightParams.Name.SAVE_BATTERY_OVERLAY_MODE.toString()).
                setDetails(connectionStatus).
                send();
    }

    /**
     * this function invokes when power unplugged
     */
    private void onPowerUnplugged(Context context) {
        // if power wall enabled or in lauch condition, send stats to kinesis server
        if (DeviceMode.isPowerWallEnabled() || DeviceMode.isOverlayNotificationEnabled() || DeviceMode.isSaveBatteryEnabled()) {
            // The unplug event is sent only when one of the three features is enabled, but
            // tryShowPowerWall is called regardless, with trigger "UNPLUG".
            new KinesisEvent().setContextId(201).setEventId(967).setBatteryLevel(PeelUtils.getBatteryPercent(AppContext.get(ConfigKey.APP_CONTEXT))).setAction("UNPLUG").send();
        }
        tryShowPowerWall(context, "UNPLUG", PeelUtils.getPowerWallShouldShow(Calendar.getInstance()));
    }

    /**
     * this function invokes when power plugged
     */
    private void onPowerPlugged(Context context) {
        // The power wall ad is preloaded on plug-in only when the power wall is enabled and the
        // current time falls in its eligible window; an active scheduler is reported instead of
        // loading, and with Remo enabled nothing is loaded.
        if (DeviceMode.isPowerWallEnabled() && PeelUtils.isEligibleForTimeWindow(System.currentTimeMillis(), System.currentTimeMillis(), PeelUtils.isWeekend(System.currentTimeMillis()))) {
            if(!SchedulerHelper.getInstance().isSchedulerActive()) {
                if(!DeviceMode.isRemoEnabled()) {
                    AdHelper.getInstance().loadAd(AdSource.POWERWALL, false);
                }
            } else {
                new KinesisEvent(PowerWall.getPWContextId()).setEventId(233).
                        setMessage(SchedulerHelper.SchedulerState.SCHEDULER_ACTIVE.getValue()).
                        setScreen(DeviceMode.isLockScreen() ? "lockscreen" : "homescreen").
                        send();
            }
        }
        // Same plug event as on unplug, with action PLUG and the current battery percent.
        if (DeviceMode.isPowerWallEnabled() || DeviceMode.isOverlayNotificationEnabled() || DeviceMode.isSaveBatteryEnabled()) {
            new KinesisEvent().setContextId(201).setEventId(967).setBatteryLevel(PeelUtils.getBatteryPercent(AppContext.get(ConfigKey.APP_CONTEXT))).setAction("PLUG").send();
        }
        tryShowPowerWall(context, "PLUG", PeelUtils.getPowerWallShouldShow(Calendar.getInstance()));
    }

    /**
     * Snapshot of the power wall conditions sent as event details, in the same key:value|...
     * format as buildStatusString.
     */
    private String buildPowerWallState() {
        Context context = AppContext.get(ConfigKey.APP_CONTEXT);
        long lastShownTime = PrefUtil.getLong(AppContext.get(ConfigKey.APP_CONTEXT), "last_powerwall_shown_time");
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        StringBuilder sb = new StringBuilder();
        sb.append("isPNEnabled" + ":" + DeviceMode.isPowerWallEnabled() + "|");
        sb.append("drawOnTopPermission" + ":" + RoomMatcher.canDrawOverlays() + "|");
        // 3600000 ms is one hour; a stored shown time of 0 gives a huge difference, so a
        // never-shown power wall reads false here.
        sb.append("displayedInLast1Hour" + ":" + (System.currentTimeMillis() - lastShownTime <= 3600000L) + "|");
        // The notinterested preference holds a mute deadline; this reads true while that time is
        // still in the future, matching the mute test in tryShowPowerWall.
        sb.append("isMuted" + ":" + (PrefUtil.getLong(context, "notinterested") >= System.currentTimeMillis()) + "|");
        sb.append("isOnCall" + ":" + isOnCall + "|");
        sb.append("isScreenPortrait" +
                ":" + (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) + "|");
        if (DeviceMode.isPreviewMode()) {
            // Only added in preview mode, so the number of keys differs between snapshots.
            sb.append("isPreviewTime" + ":" + (AppContext.get(ConfigKey.PREVIEW_TIME) < System.currentTimeMillis()) + "|");
        }
        // True from 18:00 through 07:59, e.g. hour 19 or 7 gives true and hour 12 false; here it
        // is only reported and gates nothing.
        sb.append("displayTimeInRange" + ":" + (hour >= 18 || hour < 8));
        return sb.toString();
    }

    /**
     * Shows the power wall when it is not muted, one of the preview, launch or enabled modes is
     * on, there is no call or communication audio, the screen is portrait and shouldShow is
     * ELIGIBLE or ELIGIBLE_BY_AD. It returns true in that case even when nothing is started, and
     * false otherwise, where the first failing condition decides what is logged and reported.
     * Every caller in this class ignores the result.
     */
    private boolean tryShowPowerWall(Context context, String trigger, PowerWall.ShouldShow shouldShow) {
        final long muteTime = PrefUtil.getLong(context, "notinterested");
        // MODE_IN_COMMUNICATION is the audio mode used by VoIP and other in-app calls that the
        // telephony listener does not see, so those also block the power wall.
        final boolean audioRunning = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_COMMUNICATION;
        /**
         * not muted briefly by user and
         * false means not on call
         * false means no audio is being used by other apps
         * true means user is holding the phone in potrait mode
         */
        if (System.currentTimeMillis() > muteTime &&
                (DeviceMode.isPreviewMode() || DeviceMode.isPowerWallLaunchMode() || DeviceMode.isPowerWallEnabled())
                && !isOnCall && !(audioRunning) && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && (shouldShow == PowerWall.ShouldShow.ELIGIBLE || shouldShow == PowerWall.ShouldShow.ELIGIBLE_BY_AD)) {
            // With POWERWALL_PREVIEW set, the eligible path starts nothing and the ineligible path
            // reports nothing.
            if (!AppContext.get(ConfigKey.POWERWALL_PREVIEW)) {
                //return if REMO is running.
                if (OverlayActivity.currentType != OverlayType.Type.POWERWALL) {
                    // Nothing is started when a power wall overlay is already current, so repeated
                    // triggers do not stack activities; a foreground Remo UI also returns true
                    // without launching or reporting.
                    if (DeviceMode.isRemoEnabled() && RemoUIManager.isForeground()) {
                        //ReMo already in the foreground
                        Log2.info(TAG, "ReMo laucnhed and already in foreground");
                        return true;
                    }
                    // The display event and the 851 insight carrying the trigger name are sent
                    // only when an activity is actually started here.
                    new KinesisEvent().setContextId(PowerWall.getPWContextId()).setEventId(968).
                            setDetails(buildPowerWallState()).setMessage("displayed in activity").setScreen(DeviceMode.isLockScreen() ? "lockscreen" : "homescreen").send();
                    // send trigger only when there is a display
                    PowerWall.sendInsight(851, trigger);
                    Intent intent = new Intent(context, OverlayActivity.class);
                    intent.putExtra("key_type", OverlayType.Type.POWERWALL.toString());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                Log2.init(AppContext.get(ConfigKey.APP_CONTEXT));
            }
            return true;
        } else {
            if (!AppContext.get(ConfigKey.POWERWALL_PREVIEW)) {
                // The else-if chain reports only the first failing condition, in this order: mute,
                // power wall not enabled, call or communication audio, orientation, shouldShow.
                if (System.currentTimeMillis() <= muteTime) {//user has muted the power wall
                    Log2.warn(TAG, "Power wall under ban till " + muteTime);
                    SleepMusicPlayer.getInstance().stop();
                    new KinesisEvent().setContextId(PowerWall.getPWContextId()).
                            setEventId(968).setDetails(buildPowerWallState()).
                            setMessage("muted").setScreen(DeviceMode.isLockScreen() ? "lockscreen" : "homescreen").send();
                } else if (!DeviceMode.isPowerWallEnabled()) {
                    SleepMusicPlayer.getInstance().stop();
                    Log2.warn(TAG, " NO Power wall,  not enabled from push notification");
                    // The not-enabled event is sent only when the power wall context id is 146.
                    if (PowerWall.getPWContextId() == 146) {
                        new KinesisEvent().setContextId(PowerWall.getPWContextId()).
                                setEventId(968).
                                setDetails(buildPowerWallState()).
                                setMessage("not enabled").
                                setScreen(DeviceMode.isLockScreen() ? "lockscreen" : "homescreen").send();
                    }
                    // just show overlay notification
                    if (!DeviceMode.isPowerWallActive() && DeviceMode.isOverlayNotificationEnabled()) {
                        // With the power wall off and not active, the overlay notification can
                        // still open, unless it is already the current overlay.
                        if (OverlayActivity.currentType != OverlayType.Type.PEELNOTIFICATION) {
                            Intent nIntent = new Intent(AppContext.get(ConfigKey.APP_CONTEXT), OverlayActivity.class);
                            nIntent.putExtra("key_type", OverlayType.Type.PEELNOTIFICATION.toString());
                            nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppContext.get(ConfigKey.APP_CONTEXT).startActivity(nIntent);
                        }
                    } else if (DeviceMode.isPowerWallActive()) {
                        Log2.warn(TAG, "Power is active on this device either muted or running so not showing noti");
                    } else if (!DeviceMode.isOverlayNotificationEnabled()) {
                        Log2.warn(TAG, "PeelOverlayNotification is not enabled from PN");
                    }
                } else if (isOnCall || (audioRunning)) {
                    Log2.warn(TAG, " NO Power wall,  active call running");
                    SleepMusicPlayer.getInstance().stop();
                    // A call seen only through communication audio stops the music but sends no
                    // event, since the telephony state is then idle.
                    if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        new KinesisEvent().setContextId(PowerWall.getPWContextId()).
                                setEventId(968).
                                setDetails(buildPowerWallState()).
                                setMessage("on call").
                                setScreen(DeviceMode.isLockScreen() ? "lockscreen" : "homescreen").send();
                    }
                } else if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                    // this happens all the time, lets send this when an call is running.
                    if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        new KinesisEvent().setContextId(PowerWall.getPWContextId()).
                                setEventId(968).
                                setDetails(buildPowerWallState()).
                                setMessage("screen not potrait").
                                setScreen(DeviceMode.isLockScreen() ? "lockscreen" : "homescreen").send();
                    }
                } else if (shouldShow != PowerWall.ShouldShow.ELIGIBLE && shouldShow != PowerWall.ShouldShow.NONE) {
                    // Reaching here means everything but shouldShow passed, and ELIGIBLE or
                    // ELIGIBLE_BY_AD would have shown, so NONE falls to the final else and only
                    // stops the music, while any other result is reported by its name.
                    new KinesisEvent().setContextId(PowerWall.getPWContextId()).
                            setEventId(968).
                            setDetails(buildPowerWallState()).
                            setMessage(shouldShow.toString()).
                            setScreen(DeviceMode.isLockScreen() ? "lockscreen" : "homescreen").send();
                } else {
                    SleepMusicPlayer.getInstance().stop();
                }
            }
        }
        return false;
    }


    private void registerPowerReceivers() {
        // One filter carries both the system actions and the app-defined ones; the receiver goes
        // on the service context, not LocalBroadcastManager, so onDestroy pairs it with
        // unregisterReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("tv.peel.app.PLUG_IN_ACTION");
        filter.addAction("tv.peel.app.PLUG_OUT_ACTION");
        filter.addAction("tv.peel.app.BATTERY_CHANGE_ACTION");

        registerReceiver(powerReceiver, filter);
    }

    /**
     * When an interstitial finishes loading while the power wall has been dismissed and is waiting
     * for unlock, this starts PowerWallAdActivity and clears the waiting flag, so one wait starts
     * the activity at most once.
     */
    private BroadcastReceiver interstitialAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DeviceMode.isPowerWallEnabled()) {
                if (intent != null && intent.getAction() != null && "ACTION_INTERSTITIAL_AD_LOADED".equals(intent.getAction())) {
                    // check is user pressed unlock and interstitial ad that time it is cached then just launch interstitial activity
                    if (PowerWall.isPowerWallDismissAndWaitingForUnlock()) {
                        Intent i = new Intent();
                        i.setClass(context, PowerWallAdActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                        PowerWall.setPowerWallDismissAndWaitingForUnlock(false);
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Guarded by the flag onCreate sets, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered; the local receiver
        // and call listener are registered unconditionally, so they are always removed.
        if (receiversRegistered) {
            unregisterReceiver(screenReceiver);
            unregisterReceiver(powerReceiver);
            unregisterReceiver(timeChangeReceiver);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(interstitialAdReceiver);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        isStopped = true;
        super.onDestroy();
    }

    /**
     * make sure that the remote notification is refreshed only once per auto refresh date
     */
    private void refreshRemoteNotification() {
        // Refreshes once per auto refresh date: the date is stored in LAST_AUTO_REFRESH_DATE, and
        // a later screen-on with an equal date only logs. A null date never counts as a match, so
        // it refreshes and stores null.
        if (DeviceMode.isAutoRefreshTime()) {
            Date curDate = DeviceMode.getAutoRefreshDate();
            if (AppContext.has(ConfigKey.LAST_AUTO_REFRESH_DATE) && curDate != null && curDate.equals(AppContext.get(ConfigKey.LAST_AUTO_REFRESH_DATE))) {
                Log2.debug(TAG, "### auto refresh: we should not trigger auto notification from here and current date is " + curDate + " saved date is " + String.valueOf((Object) AppContext.get(ConfigKey.LAST_AUTO_REFRESH_DATE)));
            } else {
                Log2.debug(TAG, "### auto refresh: it's time to refresh remote notification");
                AppContext.set(ConfigKey.LAST_AUTO_REFRESH_DATE, curDate);
                PrefUtil.setString(AppContext.get(ConfigKey.APP_CONTEXT), "current_active", "Remote", "utility_widget");
                Log2.info(TAG, "###Allinone 6pm trigger received");
                WidgetController.trigger = "ALARM";
                DeviceMode.refreshRemoteWidget();
            }
        } else {
            Log2.debug(TAG, "### auto refresh: time is not reached so don't refresh remote notification");
        }
    }

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log2.info(TAG, " screen reciever:: screen event");
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                DeviceMode.syncSettings(true, 201);
                NotificationHelper.onScreenOn(context);
                // trigger remote 6pm auto refresh only when setup is finished
                if (DeviceRegistry.isSetupComplete()) {
                    refreshRemoteNotification();
                } else {
                    Log2.debug(TAG, "### auto refresh: device setup is not finished so there is no auto refresh at 6pm");
                    // Users who have not finished setup get a widget alarm for the current hour
                    // instead, only when the non-setup widget config is on and UserUtils finds
                    // them eligible.
                    if (AppContext.getOrDefault(ConfigKey.NON_SETUP_WIDGET_ENABLED, false) && UserUtils.isEligible()) {
                        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                        DeviceMode.scheduleWidgetAlarm(context, hour, null);
                        Log2.info(TAG, "set alarm for showing remote widget for non-setup user. cur hour:" + hour);
                    }
                }

                //remove any pending checks and then push a new one
                handler.removeCallbacks(wifiCheckRunnable);
                // Removing before posting keeps at most one wifi check pending across quick screen
                // on/off cycles; a new check is posted only if the condition already holds now.
                if (isWifiOffMobileConnected()) {
                    handler.postDelayed(wifiCheckRunnable, 20000L);
                }

                // If a power wall view is already current, only the 851 insight with OTHER is
                // sent; otherwise the power wall is tried only when the powerwalldismiss
                // preference exists and is false, so a device that never wrote it is skipped.
                if(!(OverlayType.getCurrentView() instanceof PowerWall)) {
                    if (PrefUtil.contains(context, "powerwalldismiss") && !PrefUtil.getBoolean(context, "powerwalldismiss")) {
                        tryShowPowerWall(context, "OTHER", PeelUtils.getPowerWallShouldShow(Calendar.getInstance()));
                    }
                } else {
                    //This measures that a powerwall was active in the background
                    PowerWall.sendInsight(851, "OTHER");
                }

                //show opt in overlay
                if(DeviceMode.isOptInFlow() && DeviceMode.isOptInWidgetEnabled() && !PrefUtil.getBoolean(context, AppFlags.OPT_IN_SHOWN)) {
                    // The opt-in overlay is offered on each screen-on until the OPT_IN_SHOWN flag
                    // is true; nothing in this receiver sets that flag.
                    DeviceMode.showOptInOverlay();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                DeviceMode.syncSettings(true, 201);

                //cancel any future check
                handler.removeCallbacks(wifiCheckRunnable);

                // On screen-off the pending wifi check is dropped, and a save battery overlay is
                // dismissed only while the device is on the lock screen.
                if (PeelUtils.isSaveBatteryOverlay() && DeviceMode.isLockScreen()) {
                    OverlayActivity.dismissSaveBatteryOverlay(PowerWall.OverlayInsightParams.Action.AutoDismissWhenScreenOff.toString(), false);
                }
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                //show selfie after unlocking device which is taken on lockscreen.
                if (PrefUtil.getString(context, "selfie_image_path") != null) {
                    // A selfie saved with its filter and action is opened once after unlock; the
                    // three keys are removed afterwards, so the next unlock skips this branch.
                    RemoUIManager.getInstance(context, RemoConfig.get())
                            .startSelfieActivity(context, PrefUtil.getString(context, "selfie_image_path"),
                                    PrefUtil.getString(context, "selfie_image_filter"),
                                    PrefUtil.getString(context, "selfie_image_action"), true);
                    PrefUtil.remove(context,"selfie_image_path");
                    PrefUtil.remove(context,"selfie_image_filter");
                    PrefUtil.remove(context,"selfie_image_action");
                }
                // show expanded widget and cached ad on unlock
                else if ((AppContext.get(ConfigKey.UNLOCK_AD_ENABLED)) && !DeviceMode.isOptInFlow()) {
                    // Needs the show_ad_on_unlock default preference and an ad that is ready now;
                    // the expanded widget opens first and the widget ad is shown one second later.
                    boolean showAdOnDeviceUnlock = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_ad_on_unlock", false);
                    if (showAdOnDeviceUnlock && (AdHelper.getInstance().isAdReady(System.currentTimeMillis()))) {
                        Intent intentWidgetClick = new Intent(AppContext.get(ConfigKey.APP_CONTEXT), ExpandedViewActivity.class);
                        intentWidgetClick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppContext.get(ConfigKey.APP_CONTEXT).startActivity(intentWidgetClick);
                        BackgroundTasks.runDelayed(TAG, "showing cached Interstitial", new Runnable(){
                            @Override
                            public void run() {
                                AdHelper.getInstance().showAd(AdSource.WIDGET);
                            }
                        }, 1000L);
                    }
                } else {
                    // Reached on unlock when there is no saved selfie and the unlock ad is
                    // disabled or the opt-in flow is active; after one second a ready ad is shown
                    // with its own source, otherwise the ad is cleared and
                    // ACTION_POWERWALL_AD_ACTIVITY_CLOSE is broadcast locally.
                    BackgroundTasks.runDelayed(TAG, "launching adactivity", new Runnable(){
                        @Override
                            public void run(){
                                if(AdHelper.getInstance().isAdReady(System.currentTimeMillis())) {
                                    AdSource adSource = AdHelper.getInstance().getAdSource();
                                    AdHelper.getInstance().showAd(adSource);
                                } else {
                                    AdHelper.getInstance().clearAd();
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_POWERWALL_AD_ACTIVITY_CLOSE"));
                                }
                            }
                    }, 1000L);
                }

                // The flag is cleared before the canvas loader starts, so one request launches it
                // once even if another unlock follows quickly.
                if (PowerWall.isCanvasLaunchRequiredOnUnlock) {
                    PowerWall.isCanvasLaunchRequiredOnUnlock = false;
                    Intent canvasIntent = new Intent();
                    canvasIntent.setClass(context, PeelCanvasLoader.class);
                    canvasIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(canvasIntent);
                }
            }
        }
    };

    /**
     * restores the settings changed from the save battery overlay and reports what was restored
     */
    public static void restoreBatterySettings() {
        Context context = AppContext.get(ConfigKey.APP_CONTEXT);
        // Reads the JSON snapshot saved under battery_overlay_restore_settings; a missing or empty
        // value only logs and leaves preferences unchanged.
        String restoreSettingsStr = PrefUtil.getString(context, "battery_overlay_restore_settings");
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(restoreSettingsStr)) {
            Log2.warn(TAG, "#### save battery data not available to restore restoreBOSettingsStr " + restoreSettingsStr);
        } else {
            // Each setting is restored only if the snapshot marks it as changed; rotation and
            // brightness also need write-settings permission, and Bluetooth is enabled only when
            // it is currently off.
            BatteryOverlayAutoSettings settings = new Gson().fromJson(restoreSettingsStr, BatteryOverlayAutoSettings.class);
            if (settings != null) {
                Log2.debug(TAG, "#### started restoring save battery settings");
                if (settings.isBluetoothDisabled()) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (!bluetoothAdapter.isEnabled()) {
                        Log2.debug(TAG, "#### user disabled bluetooth from save battery so restore");
                        bluetoothAdapter.enable();
                        sb.append("Bluetooth").append(":").append("On").append("|");
                    }
                } else {
                    Log2.warn(TAG, "#### user not disabled bluetooth from save battery so there is no restore");
                }
                if (settings.isAutoRotateDisabled() && PeelUtils.canWriteSettings()) {
                    Log2.debug(TAG, "#### user disabled screen rotation from save battery so restore");
                    // accelerometer_rotation set to 1 is the system setting that turns auto-rotate
                    // on.
                    Settings.System.putInt(context.getContentResolver(), "accelerometer_rotation", 1);
                    sb.append("Auto Rotate").append(":").append("On").append("|");
                } else {
                    Log2.warn(TAG, "#### user not disabled screen rotation from save battery so there is no restore");
                }
                if (settings.isScreenBrightnessChanged() && PeelUtils.canWriteSettings()) {
                    Log2.debug(TAG, "#### user changed screen brightness from save battery so restore screen brightness to auto mode");
                    PeelNotificationManager.setScreenBrightnessMode(1);
                    // With all three restored the details read "Bluetooth:On|Auto Rotate:On|Screen
                    // Brightness:Auto"; when nothing is restored the event still goes out with
                    // empty details.
                    sb.append("Screen Brightness").append(":").append("Auto");
                } else {
                    Log2.warn(TAG, "#### user not disabled vibrate mode from save battery so there is no restore");
                }
                new KinesisEvent().setContextId(201).setEventId(859).
                        setType(PowerWall.OverlayInsightParams.Type.SaveBatteryOverlay.toString()).
                        setScreen(DeviceMode.isLockScreen() ? "lockscreen" : "homescreen").
                        setAction(PowerWall.OverlayInsightParams.Name.RESTORE_SETTINGS.toString()).
                        setName(PowerWall.OverlayInsightParams.Type.SaveBatterySettings.toString()).
                        setDetails(sb.toString()).
                        send();
            } else {
                Log2.warn(TAG, "#### save battery data not available to restore");
            }
            // The snapshot is removed whenever a non-empty value was read, even if it parsed to
            // null, so each saved snapshot is restored at most once.
            PrefUtil.remove(context, "battery_overlay_restore_settings");
        }
    }

    /**
     * Values the listener moves through: Ringing on an incoming call, then Received when answered
     * or Missed when it goes idle unanswered, and Outgoing for an off-hook from None.
     */
    public enum CallState {Missed, Received, Ringing, Outgoing, Rejected, None}

    private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The same minute checks run for every tick and for clock or zone changes, so a jump
            // that lands on 17:50, 21:00 or 06:00 does the same work as a tick at that minute.
            if (action.equals(Intent.ACTION_TIME_CHANGED)
                    || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
                    || action.equals(Intent.ACTION_TIME_TICK)) {

                final Calendar c = Calendar.getInstance();
                int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);
                // 21:00 triggers the sleep mode overlay, 06:00 stops the sleep music. The minute's
                // tick can come some seconds into it, so the seconds are not checked.
                final boolean isBatteryOverlayTime = hourOfDay == 21 && minute == 0;
                final boolean isRestoreBatterySettings = hourOfDay == 6 && minute == 0;

                // At 17:50, with the power wall enabled and the device charging, the power wall ad
                // is preloaded, or an active scheduler is reported instead, the same as on
                // plug-in.
                if (DeviceMode.isPowerWallEnabled() && (hourOfDay == 17 && minute == 50) && PeelUtils.isCharging(context)) {
                    if(!SchedulerHelper.getInstance().isSchedulerActive()) {
                        if(!DeviceMode.isRemoEnabled()) {
                            AdHelper.getInstance().loadAd(AdSource.POWERWALL, false);
                        }
                    } else {
                        new KinesisEvent(PowerWall.getPWContextId()).setEventId(233).
                                setMessage(SchedulerHelper.SchedulerState.SCHEDULER_ACTIVE.getValue()).
                                setScreen(DeviceMode.isLockScreen() ? "lockscreen" : "homescreen").
                                send();
                    }
                }
                if (isBatteryOverlayTime || isRestoreBatterySettings) {
                    if (isRestoreBatterySettings) {
                        // At 06:00 the event and the SLEEP_MODE_STOP service start happen only
                        // when SleepMusicPlayer.stop() returns true.
                        if (SleepMusicPlayer.getInstance().stop()) {
                            new KinesisEvent().setContextId(PowerWall.getPWContextId()).
                                    setEventId(859).
                                    setAction(PowerWall.OverlayInsightParams.Action.AutoStopAudio.toString()).setType(PowerWall.OverlayInsightParams.Type.Card.toString()).
                                    setAudioId(SleepMusicPlayer.getInstance().getAudioId()).
                                    setScreen(DeviceMode.isLockScreen() ? "lockscreen" : "homescreen").
                                    setName(PowerWall.OverlayInsightParams.Name.SLEEP_CARD.toString()).send();
                            Intent sleepCardIntent = new Intent(context, SleepMusicService.class);
                            sleepCardIntent.setAction("SLEEP_MODE_STOP");
                            context.startService(sleepCardIntent);
                        }
                    } else {
                        // At 21:00 only a charging device, as last recorded by PowerStateReceiver,
                        // tries the power wall, and it passes a null trigger name.
                        if (PowerWall.isCharging) {
                            Log2.info(TAG, "its 9 PM and charging trigger sleep mode overlay");
                            tryShowPowerWall(context, null, PeelUtils.getPowerWallShouldShow(Calendar.getInstance()));
                        }
                    }
                }
            }
        }
    };

    /**
     * Phone call state listener to identify any in coming or outgoing call state
     * and update it to local variable for later used
     */
    private static class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // An answered call flows RINGING, OFFHOOK, IDLE and a missed one RINGING, IDLE; e.g.
            // ring then idle leaves Missed and opens the notification overlay unless it is already
            // current.
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Idle only acts when a ringing event has recorded a caller number; with no
                    // number it goes straight to the reset below.
                    if (!TextUtils.isEmpty(callerNumber)) {
                        if (callState == CallState.Ringing) {
                            callState = CallState.Missed;
                            if (OverlayActivity.currentType != OverlayType.Type.PEELNOTIFICATION) {
                                Intent nIntent = new Intent(AppContext.get(ConfigKey.APP_CONTEXT), OverlayActivity.class);
                                nIntent.putExtra("key_type", OverlayType.Type.PEELNOTIFICATION.toString());
                                nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppContext.get(ConfigKey.APP_CONTEXT).startActivity(nIntent);
                            }
                        } else if (callState == CallState.Received) {
                            // After an answered call the notification overlay is offered only with
                            // both contact permissions granted and no existing contact for the
                            // number; the contact lookup runs only once both permissions pass.
                            if (!DeviceMode.hasReadContactsPermission(AppContext.get(ConfigKey.APP_CONTEXT)) ||
                                    !DeviceMode.hasWriteContactsPermission(AppContext.get(ConfigKey.APP_CONTEXT)) ||
                                    hasContactForNumber(AppContext.get(ConfigKey.APP_CONTEXT), callerNumber)) {
                                Log2.warn(TAG, "cannot show as contact already exists or " +
                                        "read or write contact permission not granted");
                            } else if (OverlayActivity.currentType != OverlayType.Type.PEELNOTIFICATION) {
                                Intent nIntent = new Intent(AppContext.get(ConfigKey.APP_CONTEXT), OverlayActivity.class);
                                nIntent.putExtra("key_type", OverlayType.Type.PEELNOTIFICATION.toString());
                                nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                AppContext.get(ConfigKey.APP_CONTEXT).startActivity(nIntent);
                            }
                        }
                    }
                    // Missed stays until the next ringing call overwrites it; every other state
                    // returns to None.
                    if (callState != CallState.Missed) {
                        callState = CallState.None;
                    }
                    // save battery shouldn't be displayed in on call case
                    isOnCall = false;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // store phone number of the incoming call
                    isOnCall = true;
                    callerNumber = incomingNumber;
                    callState = CallState.Ringing;

                    // Ringing first stops the widget countdown and expanded widget, then sends the
                    // local dismiss broadcasts, interrupts sleep music and dismisses the save
                    // battery overlay before possibly opening the caller options overlay.
                    WidgetController.cancelCountdown();

                    WidgetController.hideExpandedWidget();

                    // On incoming call, dismiss expanded and opt in widgets
                    if(DeviceMode.isExpandedWidgetEnabled() && PrefUtil.getBoolean(AppContext.get(ConfigKey.APP_CONTEXT),AppFlags.KEY_EXPANDED_WIDGET_VISIBLE)) {
                        Intent intentAdLoaded = new Intent("dismiss_expanded_widget");
                        LocalBroadcastManager.getInstance(AppContext.get(ConfigKey.APP_CONTEXT)).sendBroadcast(intentAdLoaded);
                    }
                    if(DeviceMode.isOptInWidgetEnabled()) {
                        Intent intentAdLoaded = new Intent("dismiss_optin_widget");
                        LocalBroadcastManager.getInstance(AppContext.get(ConfigKey.APP_CONTEXT)).sendBroadcast(intentAdLoaded);
                    }
                    if (SleepMusicPlayer.getInstance().isPlaying()) {
                        SleepMusicPlayer.getInstance().interrupt();
                    }

                    // make sure to dismiss battery overlay when incoming call comes otherwise it hides background
                    // activity
                    if (PeelUtils.isSaveBatteryOverlay()) {
                        OverlayActivity.dismissSaveBatteryOverlay(PowerWall.OverlayInsightParams.Action.AutoDismiss.toString(), false);
                    }

                    // use to display option to add number as contact.
                    if (DeviceMode.shouldShowCallerOptions(incomingNumber)
                            && (OverlayActivity.currentType != OverlayType.Type.PEELNOTIFICATION)) {
                        // Caller options open only when DeviceMode approves the number and the
                        // notification overlay is not already current.
                        Intent nIntent = new Intent(AppContext.get(ConfigKey.APP_CONTEXT), OverlayActivity.class);
                        nIntent.putExtra("key_type", OverlayType.Type.PEELNOTIFICATION.toString());
                        nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        AppContext.get(ConfigKey.APP_CONTEXT).startActivity(nIntent);
                    }

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    isOnCall = true;
                    // OFFHOOK from None means an outgoing call and from Ringing an answered one;
                    // from Missed, Received or Outgoing the state is left as it is.
                    if (callState == CallState.None) {
                        callState = CallState.Outgoing;
                    } else if (callState == CallState.Ringing) {
                        callState = CallState.Received;
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
