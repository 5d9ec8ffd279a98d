/*
 * Hosts one of three overlays in a window that can sit above the lock screen, chosen by the
 * "key_type" string extra: a power wall, a save-battery overlay or a notification overlay.
 * handleIntent builds the chosen view from both onCreate and onNewIntent. It records the type in
 * the static currentType and the content root's first child in OverlayType. The power wall is
 * either a selfie view or a PowerWall view whose weather is refreshed in the background. The
 * battery overlay listens for local level updates and dismiss broadcasts. The static
 * dismissSaveBatteryOverlay stores the user's settings, may send an insight event and broadcasts
 * "dismiss_overlay" so an open battery overlay closes. onDestroy puts currentType back to NONE.
 */
package tv.peel.widget.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.external.remo.RemoConfig;
import com.google.gson.Gson;
import com.allefen.ads.model.AdSource;
import com.allefen.config.AppContext;
import com.allefen.config.AppVariant;
import com.allefen.config.ConfigKey;
import com.allefen.content.ContentManager;
import com.allefen.insights.kinesis.KinesisEvent;
import com.allefen.remo.RemoLibraryInitialiser;
import com.allefen.remo.db.DataHelper;
import com.allefen.remo.ui.RemoUIManager;
import com.allefen.remo.ui.RemoViewEventLister;
import com.allefen.remo.ui.SelfieLayout;
import com.allefen.settings.ui.RoomMatcher;
import com.allefen.store.StoreKeys;
import com.allefen.ui.R;
import com.allefen.ui.helper.AdHelper;
import com.allefen.ui.powerwall.PeelNotificationManager;
import com.allefen.ui.powerwall.PowerWall;
import com.allefen.ui.powerwall.WeatherManager;
import com.allefen.ui.powerwall.WeatherNow;
import com.allefen.ui.powerwall.savebattery.BatteryOverlayAutoSettings;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.DeviceMode;
import com.allefen.util.Log2;
import com.allefen.util.PeelUtils;
import com.allefen.util.PrefUtil;
import com.allefen.util.ResUtil;
import com.allefen.util.TextHelper;

import java.util.Iterator;
import java.util.Map;

import tv.peel.widget.WidgetController;
import tv.peel.widget.service.TriggerService;

public class OverlayActivity extends Activity {

    private static final String TAG = OverlayActivity.class.getName();

    /**
     * Static, so other code can see which overlay is up; onDestroy sets it back to NONE.
     */
    public static OverlayType.Type currentType = OverlayType.Type.NONE;

    /**
     * Built once per instance for the lock-screen selfie wall and cleared in onDestroy.
     */
    private SelfieLayout selfieLayout;
    /**
     * Set only on the non-selfie power wall path; onPause and onResume toggle its visibility when
     * it exists.
     */
    private PowerWall powerWall;

    /**
     * Set on the battery path; batteryReceiver rewrites its text on each level update.
     */
    private TextView titleText;

    /**
     * Set true when the battery receivers are registered; onDestroy unregisters them only when
     * this is true and the type is still the battery overlay.
     */
    public static boolean receiversRegistered=false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(DeviceMode.isLockScreenMode()){
            setTheme(android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen);
        }

        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        handleIntent(getIntent());
    }

    public void handleIntent(Intent intent){
        if(intent == null){
            finish();
        }

        // Enum.valueOf throws IllegalArgumentException when the extra names no constant and
        // NullPointerException when it is absent.
        currentType = OverlayType.Type.valueOf(intent.getStringExtra("key_type"));
        if(currentType == OverlayType.Type.POWERWALL) {
            // The selfie path needs selfies enabled and at least one stored background; otherwise
            // the PowerWall view is used.
            if(DeviceMode.isRemoSelfieEnabled() && DataHelper.getInstance(this).getAllBackgrounds(true).size() >= 1){
                // The UI manager is initialised with the user id and a camera-roll scan before a
                // view is requested or the selfie activity is started.
                RemoUIManager.getInstance(this, RemoConfig.get()).initialize(this, ContentManager.getUserId(), RemoLibraryInitialiser.ImageScanType.CAMERA_ROLL, null);

                if (DeviceMode.isLockScreenMode()) {
                    // On a repeat intent the existing selfie layout is kept and setContentView is
                    // not called again.
                    if(selfieLayout == null) {
                        selfieLayout = RemoUIManager.getInstance(this, RemoConfig.get()).getSelfieView(this, new RemoViewEventLister() {
                            @Override
                            public boolean onViewLoaded() {
                                return false;
                            }

                            @Override
                            public void onDismiss() {
                                // Marks the selfie UI as not in the foreground, opens
                                // PinInvokeActivity in a new task, then closes this overlay.
                                RemoUIManager.setIsForeground(false);
                                Intent intent = new Intent(OverlayActivity.this, PinInvokeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                            }

                            @Override
                            public boolean onShareButtonClicked(String imagePath, String filter, String filterPath) {
                               // On the lock screen, share stores the image path and filter in
                               // preferences and returns true; elsewhere it shows an ad and
                               // returns false. Save follows the same rule.
                               if(DeviceMode.isLockScreenMode()){
                                    PrefUtil.putString(OverlayActivity.this, "selfie_image_path", imagePath);
                                    PrefUtil.putString(OverlayActivity.this, "selfie_image_filter", filter);
                                    return true;
                                }
                                AdHelper.getInstance().showAd(AdSource.REMO, true);
                                return false;
                            }

                            @Override
                            public boolean onSaveButtonClicked(String imagePath, String filter, String filterPath) {
                                if(DeviceMode.isLockScreenMode()){
                                    PrefUtil.putString(OverlayActivity.this, "selfie_image_path", imagePath);
                                    PrefUtil.putString(OverlayActivity.this, "selfie_image_filter", filter);
                                    return true;
                                }
                                AdHelper.getInstance().showAd(AdSource.REMO, true);
                                return false;
                            }

                            @Override
                            public boolean onFilterClicked(String imagePath, String filterPath) {
                                // Unlike share and save, this stores filterPath under the filter
                                // key, and it shows no ad off the lock screen.
                                if(DeviceMode.isLockScreenMode()){
                                    PrefUtil.putString(OverlayActivity.this, "selfie_image_path", imagePath);
                                    PrefUtil.putString(OverlayActivity.this, "selfie_image_filter", filterPath);
                                    return true;
                                }
                                return false;
                            }
                        }, false);
                        setContentView(selfieLayout);
                        selfieLayout.setClockVisibility(true);
                    }

                } else {
                    //if we are already in-app, we can just start the SelfieActivity
                    RemoUIManager.getInstance(this, RemoConfig.get()).startSelfieActivity(this, null, null, null, false);
                }
            } else {
                // Dismissing the wall releases its resources before the activity closes.
                powerWall = new PowerWall(this,new DismissListener() {
                    @Override
                    public void onDismissed() {
                        if(powerWall != null){
                            powerWall.cleanUp();
                        }
                        finish();
                    }
                });

                setContentView(powerWall);

                // get and display weather INFO
                BackgroundTasks.runInBackground(TAG, "PowerWall### check and fetch weather", new Runnable() {
                    @Override
                    public void run() {
                        Log2.debug(TAG, "PowerWall### power wall renders showing power wall");

                        Location l = DeviceMode.getLastKnownLocation(AppContext.get(ConfigKey.APP_CONTEXT));

                        if (l != null) {
                            Log2.debug(TAG, "PowerWall### location is known, trying to get weather");
                            // The callback ignores success, result and error and always calls
                            // onWeatherUpdate(true).
                            WeatherManager.getInstance().getCurrentWeatherForLocation(l.getLatitude(), l.getLongitude(), new BackgroundTasks.Callback() {
                                @Override
                                public void execute(boolean success, Object result, String error) {
                                    Log2.debug(TAG, "PowerWall### weather api is hit and got a response");
                                    BackgroundTasks.runOnMainThread(TAG, "updateing weather", new Runnable() {
                                        @Override
                                        public void run() {
                                            powerWall.onWeatherUpdate(true);
                                        }
                                    });

                                }
                            });
                        } else {
                            Log2.debug(TAG, "PowerWall### location is unknown, no weather api is called");
                            WeatherNow w = AppContext.get(StoreKeys.CURRENT_WEATHER);
                            // Without a location, stored weather is used. If its expiry time is at
                            // or before now, the weather and its details are removed first, and
                            // both cases then update the wall. With nothing stored, no update is
                            // made.
                            if (w != null) {
                                if (w.getExpire() <= System.currentTimeMillis()) {
                                    AppContext.remove(StoreKeys.CURRENT_WEATHER);
                                    AppContext.remove(StoreKeys.WEATHER_DETAILS);
                                    BackgroundTasks.runOnMainThread(TAG, "updateing weather", new Runnable() {
                                        @Override
                                        public void run() {
                                            powerWall.onWeatherUpdate(true);
                                        }
                                    });
                                } else {
                                    Log2.debug(TAG, "can use already stored weather");
                                    BackgroundTasks.runOnMainThread(TAG, "updateing weather", new Runnable() {
                                        @Override
                                        public void run() {
                                            powerWall.onWeatherUpdate(true);
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
            // Sends the same local action ExpandedViewActivity listens for, so an open opt-in
            // panel closes under the power wall.
            if (DeviceMode.isOptinWidgetShown()) {
                Intent dismissIntent = new Intent("dismiss_optin_widget");
                LocalBroadcastManager.getInstance(AppContext.get(ConfigKey.APP_CONTEXT)).sendBroadcast(dismissIntent);
            }

            WidgetController.refresh();

        } else if(currentType == OverlayType.Type.SAVE_BATTERY_OVERLAY){

            // These registrations happen only on the battery path, which is why onDestroy checks
            // both the type and receiversRegistered.
            LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, new IntentFilter("dismiss_overlay"));
            LocalBroadcastManager.getInstance(this).registerReceiver(batteryReceiver, new IntentFilter("key_battery_level_update"));
            receiversRegistered = true;


            // The overlay's own dismiss records a Dismiss action with the insight event, then
            // closes.
            ViewGroup overlayView = PeelNotificationManager.getInstance().getBatteryOverlay(new DismissListener() {
                @Override
                public void onDismissed() {
                    dismissSaveBatteryOverlay(PowerWall.OverlayInsightParams.Action.Dismiss.toString(), false);
                    finish();
                }
            });
            setContentView(overlayView);
            titleText = (TextView) overlayView.findViewById(R.id.main_title_text);
            // The battery level defaults to 25 when the handled intent carries none.
            String message = ResUtil.getString(R.string.save_battery_title, intent.getIntExtra("key_battery_level", 25));
            titleText.setText(message);

            // Records that the overlay was shown and the current time in milliseconds.
            PrefUtil.put(AppContext.get(ConfigKey.APP_CONTEXT), "is_save_battery_overlay_displayed", true);
            PrefUtil.put(AppContext.get(ConfigKey.APP_CONTEXT), "last_save_battery_shown_time", System.currentTimeMillis());

        } else if(currentType == OverlayType.Type.PEELNOTIFICATION){
            // Reads the "key_bundle" bundle from the extras; a null view from
            // createNotificationView closes the activity at once.
            ViewGroup overlayView = createNotificationView(intent.getExtras().getBundle("key_bundle"));
            if(overlayView != null) {
                setContentView(overlayView);
            } else {
                Log2.info(TAG, "#### overlay is not available to render so destroy the activity");
                finish();
            }

            //reset call state
            TriggerService.callState = TriggerService.CallState.None;
            TriggerService.callerNumber = null;
        }
        // The content root's first child is the view set above; when no view was set, as on the
        // in-app selfie path, getChildAt returns null.
        OverlayType.setCurrentView(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
    }

    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent){
            // Only the battery overlay reacts to "dismiss_overlay"; other overlay types ignore it.
            if(currentType == OverlayType.Type.SAVE_BATTERY_OVERLAY)
                finish();

        }
    };

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent){
            // Each update reformats the title with the new level, using 25 when the extra is
            // missing.
            if(currentType == OverlayType.Type.SAVE_BATTERY_OVERLAY) {
                Log2.info(TAG, "#### update battery level " + intent.getIntExtra("key_battery_level", 25));
                String message = ResUtil.getString(R.string.save_battery_title,intent.getIntExtra("key_battery_level", 25) );
                titleText.setText(message);
                titleText.invalidate();

            }

        }
    };

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // A new intent runs the whole selection again, so the live activity can switch to another
        // overlay type.
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Receivers are removed only in the state in which they were registered.
        if(currentType == OverlayType.Type.SAVE_BATTERY_OVERLAY && receiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(batteryReceiver);
        }

        // Clearing the static type and the view reference lets other code see that no overlay is
        // on screen.
        currentType = OverlayType.Type.NONE;
        OverlayType.setCurrentView(null);
        selfieLayout = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (powerWall != null) {
            // The wall is told it is hidden while paused and visible again in onResume.
            powerWall.setPowerWallVisibility(false);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (powerWall != null) {
            powerWall.setPowerWallVisibility(true);
        }

        // When no overlay is active, the widget controller is reset and refreshed on each resume.
        if (!DeviceMode.isOverlayActive()) {
            WidgetController.reset();
            WidgetController.refresh();
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes only the notification overlay; super is not called, so back does nothing for
        // the other types.
        if(currentType == OverlayType.Type.PEELNOTIFICATION){
            finish();
        }
    }


    /**
     * Creates the notification view shown over other apps.
     * @param b bundle holding the optional on-click message and title
     * @return the view to show
     */
    public ViewGroup createNotificationView(Bundle b){
        // Both values stay null unless the bundle holds the on-click keys.
        String message = null;
        String title = null;
        if(b != null) {// get message and title bundle for onclick
            if(b.containsKey("onClickMessage")) {
                message = b.getString("onClickMessage");
            }
            if(b.containsKey("onClickTitle")) {
                title = b.getString("onClickTitle");
            }
        }
        ViewGroup parent;

        // A non-empty message selects the overlay-enabled view built from the message and title;
        // otherwise the manager's default overlay notification is built with the app context.
        if(!TextUtils.isEmpty(message)) {
            parent = PeelNotificationManager.getOverlayEnabledView(new Handler() {

                                                                       @Override
                                                                       public void handleMessage(Message msg) {
                                                                           super.handleMessage(msg);
                                                                           int value = -1;
                                                                           if (msg != null) value = msg.what;
                                                                           // MESSAGE_ACTION and MESSAGE_CLOSE both finish
                                                                           // the activity. Any other code, or -1 for a null
                                                                           // message, leaves it open.
                                                                           switch (value) {
                                                                               case PeelNotificationManager.MESSAGE_ACTION:
                                                                                   finish();
                                                                                   break;
                                                                               case PeelNotificationManager.MESSAGE_CLOSE:
                                                                                   finish();
                                                                                   break;
                                                                           }
                                                                       }
                                                                   }
                    , message
                    , title);
        }else {
            parent = PeelNotificationManager.getInstance().getOverlayNotification(AppContext.get(ConfigKey.APP_CONTEXT), new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    super.handleMessage(msg);
                    int value = -1;
                    if (msg != null) value = msg.what;
                    switch (value) {
                        case PeelNotificationManager.MESSAGE_ACTION:
                            finish();
                            break;
                        case PeelNotificationManager.MESSAGE_CLOSE:
                            finish();
                            break;
                    }
                }
            });
        }
        return parent;
    }

    /**
     * Static, so the overlay can be dismissed from outside the activity. trigger is sent as the
     * insight action, and isDismissInsightSkipped suppresses the event.
     */
    public static void dismissSaveBatteryOverlay(String trigger, boolean isDismissInsightSkipped){

        // Every variant except SSR_S4 marks the overlay as dismissed in AppContext and refreshes
        // the room matcher.
        if (AppContext.get(ConfigKey.APP_VARIANT) != AppVariant.SSR_S4) {
            AppContext.put(StoreKeys.SAVE_BATTERY_OVERLAY_DISMISSED, Boolean.valueOf(true));
            RoomMatcher.refresh();
        }

        BatteryOverlayAutoSettings batteryOverlayAutoSettings = PeelNotificationManager.getInstance().getBatteryOverlayAutoSettings();
        if(batteryOverlayAutoSettings != null) {

            // The settings are stored as Gson JSON under "battery_overlay_restore_settings", and
            // only when the manager has any.
            String json = new Gson().toJson(batteryOverlayAutoSettings);
            Log2.info(TAG, "#### save battery user actions " + json);
            PrefUtil.putString(AppContext.get(ConfigKey.APP_CONTEXT), "battery_overlay_restore_settings", json);
        }

        if(!isDismissInsightSkipped) {
            // Each entry is appended as key:value followed by '|', in map iteration order. Entries
            // a→1 and b→2 give "a:1|b:2|" before the trim with '|'.
            StringBuilder visibleStatesBuilder = new StringBuilder();
            Map<String, String> visibleItemStates =  PeelNotificationManager.getInstance().getSaveBatteryVisibleItemStates();
            String visibleItemsSummary = null;
            if(visibleItemStates != null && !visibleItemStates.isEmpty()){
                Iterator itr = visibleItemStates.keySet().iterator();
                while(itr.hasNext()){
                    String key = itr.next().toString();
                    visibleStatesBuilder.append(key).append(":").append(visibleItemStates.get(key)).append("|");
                }
                Log2.info(TAG,"#### save battery overlay states 22 " + TextHelper.trim(visibleStatesBuilder.toString(),'|'));
                visibleItemsSummary = TextHelper.trim(visibleStatesBuilder.toString(),'|');
            }

            // Event 855 reports the screen as "lockscreen" or "homescreen" from the device mode;
            // item states are "" when nothing was visible.
            new KinesisEvent().setContextId(PeelUtils.getAutoSettingsScreenId()).setEventId(855)
                    .setType(PowerWall.OverlayInsightParams.Type.SaveBatteryOverlay.toString())
                    .setScreen(DeviceMode.isLockScreenMode() ? "lockscreen" : "homescreen")
                    .setAction(trigger)
                    .setItemStates(TextUtils.isEmpty(visibleItemsSummary) ? "" : visibleItemsSummary)
                    .setName(PowerWall.OverlayInsightParams.Name.SAVE_BATTERY_OVERLAY_MODE.toString())
                    .send();
        }
        // Broadcasting last lets a live battery overlay finish through its dismissReceiver, after
        // the state above has been saved.
        Intent dismissIntent = new Intent("dismiss_overlay");
        LocalBroadcastManager.getInstance(AppContext.get(ConfigKey.APP_CONTEXT)).sendBroadcast(dismissIntent);
    }

    /**
     * Callback the overlay views use to report that the user dismissed them.
     */
    public interface DismissListener{
        void onDismissed();
    }
}
