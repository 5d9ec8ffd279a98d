/*
 * Shows the expanded lock-panel remote as a window that can sit above the lock screen, wake the
 * display and keep it on. onCreate marks the view as showing in shared preferences and may switch
 * to a fullscreen ad launch. It then hands the launch intent to showExpandedWidget, which
 * registers dismiss receivers, builds the button-press wiring and initialises and shows the lock
 * panel. Local broadcasts "dismiss_expanded_widget" and "dismiss_optin_widget" finish the
 * activity. onDestroy clears the showing flag and restores the overlay mode held before the panel
 * opened, restarting WidgetService with its update action so the overlay redraws.
 */
package tv.peel.widget.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.control.Device;
import com.allefen.ui.R;
import com.allefen.util.AppFlags;
import com.allefen.util.DeviceMode;
import com.allefen.util.Log2;
import com.allefen.util.ResUtil;

import tv.peel.widget.NotiRemoteBroadcastReceiver;
import tv.peel.widget.WidgetController;
import tv.peel.widget.WidgetService;
import tv.peel.widget.broadcast.BroadcastRegistration;
import tv.peel.widget.lockpanel.ui.LockPanelManager;
import tv.peel.widget.utilities.OverlayState;

public class ExpandedViewActivity extends Activity {

    private static final String TAG = ExpandedViewActivity.class.getName();

    /**
     * Ties the button-pressed action to the receiver class and buttonHandler; built in
     * showExpandedWidget and reused when that method runs again.
     */
    private BroadcastRegistration broadcastRegistration;
    private WidgetController.ButtonPressHandler buttonHandler;
    /**
     * True only when onCreate found every ad condition met; passed to the lock panel's init.
     */
    private boolean launchedForAd = false;
    /**
     * Taken from the launch intent's extra; it also decides whether onDestroy and onBackPressed
     * force the overlay state back.
     */
    private boolean showToast = false;
    /**
     * Assigned in onCreate and read again in onDestroy to clear the showing flag.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before any view is created, so it comes first in onCreate.
        if(DeviceMode.isLockScreenMode()){
            setTheme(android.R.style.Theme_Wallpaper_NoTitleBar_Fullscreen);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Paired with the false write in onDestroy, so the flag is true only while an instance
        // exists.
        prefs.edit().putBoolean(AppFlags.KEY_EXPANDED_VIEW_SHOWING, true).apply();

        // All four conditions must hold. "show_ad_on_unlock" acts as a one-shot: it is written
        // back to false below, so a later launch gets ad mode only if something sets it again.
        if(getIntent() != null && AppContext.get(ConfigKey.LOCKSCREEN_ADS_ENABLED) && prefs.getBoolean("show_ad_on_unlock", false) && !DeviceMode.isAdSuppressed()){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            launchedForAd = true;
            Log2.debug(TAG, "###launching expanded widget for ad");
            prefs.edit().putBoolean("show_ad_on_unlock", false).apply();
        }

        WidgetController.refresh();
        // The keyguard-dialog window type together with these flags lets the window show over the
        // lock screen, dismiss the keyguard, turn the screen on and keep it on.
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        showExpandedWidget(getIntent());
    }

    public void showExpandedWidget(Intent intent){

        if (intent == null) {
            finish();
        }

        // Both actions go to one receiver, which only finishes; onDestroy unregisters it with a
        // single call.
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, new IntentFilter("dismiss_expanded_widget"));
        LocalBroadcastManager.getInstance(this).registerReceiver(dismissReceiver, new IntentFilter("dismiss_optin_widget"));

        Device device = DeviceMode.getActiveDevice();

        // The pair is rebuilt only when either member is missing, so a repeat call keeps the
        // existing handler and registration.
        if (buttonHandler == null || broadcastRegistration == null) {
            buttonHandler = new WidgetController.ButtonPressHandler();
            broadcastRegistration = new BroadcastRegistration("com.allefen.widget.BUTTON_PRESSED", NotiRemoteBroadcastReceiver.class, buttonHandler);
        }

        // With no active device the panel init and the toast are both skipped, but show() below
        // still runs.
        if (device != null) {
            String brandName = "";
            int deviceType = -1;
            // Missing extras leave the defaults: showToast false, brandName "" and deviceType -1.
            if(intent != null && intent.getExtras() != null){
                showToast = intent.getExtras().getBoolean(AppFlags.EXTRA_SHOW_TOAST, false);
                brandName = intent.getExtras().getString("brandName", "");
                deviceType = intent.getExtras().getInt("deviceType", -1);
            }
            Log2.debug(TAG, "###optin launching expanded widget -brandName " + brandName + " deviceType " +deviceType+ "showToast " + showToast);
            // The panel gets the active device's type, not the deviceType extra; that extra only
            // feeds the toast text.
            LockPanelManager.getInstance().init(broadcastRegistration, device.getType(), showToast, launchedForAd, this);
            if(showToast) {
                String deviceTypeStr =  DeviceMode.getDeviceTypeName(AppContext.get(ConfigKey.APP_CONTEXT), deviceType);
                Toast toast = Toast.makeText(this, ResUtil.getString(R.string.optin_expanded_widget_toast, brandName, deviceTypeStr), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();

            }
        }
        LockPanelManager.getInstance().show();

    }

    @Override
    protected void onDestroy() {
        prefs.edit().putBoolean(AppFlags.KEY_EXPANDED_VIEW_SHOWING, false).apply();
        Log2.debug(TAG, "###OverlayWidget ExpandedViewActivity onDestroy: prev state ? " + OverlayState.getPrevious());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dismissReceiver);

        // For an opt-in toast launch the overlay state is reset to the collapsed overlay and the
        // service is asked to update, unless overlays are suppressed for the active device.
        if(showToast){
            OverlayState.reset();
            OverlayState.setCurrent(OverlayState.OverlayMode.COLLAPSED_OVERLAY);
            if(!DeviceMode.isOverlaySuppressed(DeviceMode.getActiveDevice())) {
                Log2.debug(TAG, "###OverlayWidget force refresh to overlay ");
                Intent serviceIntent = new Intent(AppContext.get(ConfigKey.APP_CONTEXT), WidgetService.class);
                serviceIntent.setAction("com.allefen.widget.alwayson.UPDATE");
                AppContext.get(ConfigKey.APP_CONTEXT).startService(serviceIntent);
            }
        }

        // restore the previous overlay mode and refresh the overlay service
        boolean wasBubble = OverlayState.getPrevious() == OverlayState.OverlayMode.BUBBLE;
        boolean wasCollapsed = OverlayState.getPrevious() == OverlayState.OverlayMode.COLLAPSED_OVERLAY;
        // The restore runs when the previous mode was bubble or collapsed, or when the overlay
        // mode setting is "notification" (default "overlay"). A collapsed previous mode is copied
        // before reset() and set again afterwards; a bubble is set without a reset.
        if(wasBubble || wasCollapsed || AppContext.getOrDefault(ConfigKey.OVERLAY_MODE, "overlay").equals("notification")) {
            if(wasBubble || wasCollapsed) {
                OverlayState.OverlayMode previousMode = OverlayState.getPrevious();
                if(wasCollapsed){
                    OverlayState.reset();
                }
                OverlayState.setCurrent(previousMode);
            }
            if(!DeviceMode.isOverlaySuppressed(DeviceMode.getActiveDevice())) {
                Intent serviceIntent = new Intent(AppContext.get(ConfigKey.APP_CONTEXT), WidgetService.class);
                serviceIntent.setAction("com.allefen.widget.alwayson.UPDATE");
                AppContext.get(ConfigKey.APP_CONTEXT).startService(serviceIntent);
            }
        }

        super.onDestroy();
    }

    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent){
            finish();

        }
    };

    @Override
    public void onBackPressed() {
        // Sets the panel status to "REMOTE" before closing.
        LockPanelManager.setStatus(null, "REMOTE");

        // For an opt-in launch still marked EXPANDED, the current mode drops back to the previous
        // one before onDestroy runs its own restore.
        if(showToast && OverlayState.getCurrent() == OverlayState.OverlayMode.EXPANDED){
            OverlayState.setCurrent(OverlayState.getPrevious());
        }
        finish();
    }
}
