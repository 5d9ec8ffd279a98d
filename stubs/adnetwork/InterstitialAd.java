/*
 * Stand-in for the ad network's interstitial ads (an ad service, which is not rebuilt here). A load
 * succeeds at once; showing "displays" the ad and closes it three seconds later, as a user would.
 * Each step reaches the app as the local broadcast it listens for (ACTION_INTERSTITIAL_AD_LOADED,
 * _DISPLAYED, _CLOSED) with the ad's source id in the extra "source".
 */
package adnetwork;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

public class InterstitialAd {
    private static final long SHOWN_MILLIS = 3000;

    private final Context context;
    private final int sourceId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public InterstitialAd(Context context, int sourceId) {
        this.context = context.getApplicationContext();
        this.sourceId = sourceId;
    }

    public void load() {
        loaded = true;
        post("ACTION_INTERSTITIAL_AD_LOADED", 0);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        post("ACTION_INTERSTITIAL_AD_DISPLAYED", 0);
        post("ACTION_INTERSTITIAL_AD_CLOSED", SHOWN_MILLIS);
    }

    private void post(final String action, long delayMillis) {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).putExtra("source", sourceId));
            }
        }, delayMillis);
    }
}
