/*
 * Shows the power wall background image while an interstitial ad runs, then slides it down and
 * finishes. Each resume registers a local receiver and schedules a close 5000 ms later. The close
 * runs only while the static visible flag is true, and onPause removes it. Ad clicked, ad closed
 * and the explicit close action also trigger the slide-out. A displayed ad stores the next 17:50
 * time in preferences under "LoadCacheKickTime". The static isStarted is true between onStart and
 * onStop.
 */
package tv.peel.widget.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.allefen.ui.R;
import com.allefen.util.Log2;
import com.allefen.util.PeelUtils;
import com.allefen.util.PrefUtil;
import com.allefen.util.network.ImageLoader;

import java.util.Calendar;

import tv.peel.widget.WidgetController;

public class PowerWallAdActivity extends Activity {

    private final static String TAG = PowerWallAdActivity.class.getName();

    /**
     * Created as the activity is constructed, so it posts to the main thread's looper.
     */
    private final Handler handler = new Handler();

    private final Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            // The check stops a late timer from animating a screen that is no longer resumed.
            if (visible) {
                slideOutAndFinish();
            }

        }
    };

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                // Clicked and closed match without regard to case; the close action must match
                // exactly.
                if ("ACTION_INTERSTITIAL_AD_CLICKED".equalsIgnoreCase(intent.getAction()) ||
                        "ACTION_INTERSTITIAL_AD_CLOSED".equalsIgnoreCase(intent.getAction()) ||
                        "ACTION_POWERWALL_AD_ACTIVITY_CLOSE".equals(intent.getAction())) {
                    slideOutAndFinish();
                } else if ("ACTION_INTERSTITIAL_AD_DISPLAYED".equalsIgnoreCase(intent.getAction())) {
                    // Sets the next 17:50:00 and keeps the current milliseconds. Shown at 18:10,
                    // hour 18 > 17 moves it to tomorrow 17:50. Shown at 17:55, hour 17 keeps
                    // today, so the stored time is five minutes earlier.
                    Calendar cal = Calendar.getInstance();
                    int hours = cal.get(Calendar.HOUR_OF_DAY);
                    if (hours > 17) {
                        cal.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    cal.set(Calendar.HOUR_OF_DAY, 17);
                    cal.set(Calendar.MINUTE, 50);
                    cal.set(Calendar.SECOND, 0);
                    PrefUtil.put(PowerWallAdActivity.this, "LoadCacheKickTime", cal.getTimeInMillis());
                }
            }
        }
    };


    /**
     * Static and volatile, so closeRunnable reads the latest resume state.
     */
    private static volatile boolean visible = false;

    public static volatile boolean isStarted = false;

    private ImageView backgroundView;

    @Override
    protected void onPause() {
        visible = false;
        Log2.debug(TAG, TAG + " is on pause");

        // Removing the pending close means every resume starts a fresh 5000 ms wait.
        handler.removeCallbacks(closeRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        Log2.debug(TAG, TAG + " is on resume");

        // The loaded and failed actions are received but match no branch in the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_INTERSTITIAL_AD_LOADED");
        filter.addAction("ACTION_INTERSTITIAL_AD_FAILED");
        filter.addAction("ACTION_INTERSTITIAL_AD_CLICKED");
        filter.addAction("ACTION_INTERSTITIAL_AD_DISPLAYED");
        filter.addAction("ACTION_INTERSTITIAL_AD_CLOSED");
        filter.addAction("ACTION_POWERWALL_AD_ACTIVITY_CLOSE");


        // Registered once however often the screen resumes; it stays while an ad covers it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);

        //autoclose after 5 secs
        handler.postDelayed(closeRunnable, 5000);
        // Every resume also resets and refreshes the widget controller.
        WidgetController.reset();
        WidgetController.refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    protected void onStop() {
        isStarted = false;
        super.onStop();
    }

    /**
     * create and apply the slide animation
     */
    private void slideOutAndFinish() {
        // Slides the background down for 400 ms after a 100 ms delay. fillAfter holds the final
        // position until onAnimationEnd finishes the activity. backgroundView must already be set
        // in onCreate.
        Animation pushOutAnim = AnimationUtils.loadAnimation(PowerWallAdActivity.this, R.anim.slide_out_down);
        pushOutAnim.setFillAfter(true);
        pushOutAnim.setDuration(400);
        pushOutAnim.setStartOffset(100);
        pushOutAnim.setInterpolator(PowerWallAdActivity.this, android.R.anim.accelerate_interpolator);
        pushOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                PowerWallAdActivity.this.finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        backgroundView.startAnimation(pushOutAnim);
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver that onResume registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.power_wall_ad_activity_layout);

        backgroundView = (ImageView) findViewById(R.id.powerwall_ad_activity_bg);

        // Loads the background from the URI string that PeelUtils returns into the full-screen
        // image view.
        ImageLoader.with(PowerWallAdActivity.this).load(Uri.parse(PeelUtils.getPowerWallBackground())).into(backgroundView);
    }
}
