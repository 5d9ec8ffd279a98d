package com.allefen.ui.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.allefen.ads.model.AdSource;
import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;

import adnetwork.InterstitialAd;

/**
 * Loads, caches and shows the app's interstitial ad, one at a time. The ad network tells what
 * happened through the ACTION_INTERSTITIAL_AD_* local broadcasts.
 */
public final class AdHelper {

    /** How long a loaded ad may be shown. */
    private static final long AD_TTL_MILLIS = 3600000L;

    private static AdHelper instance;

    private final Context context;
    private InterstitialAd ad;
    private AdSource source;
    private long loadedAt;
    private boolean showWhenLoaded;
    private boolean showing;

    private AdHelper(Context context) {
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_INTERSTITIAL_AD_LOADED");
        filter.addAction("ACTION_INTERSTITIAL_AD_FAILED");
        filter.addAction("ACTION_INTERSTITIAL_AD_DISPLAYED");
        filter.addAction("ACTION_INTERSTITIAL_AD_CLOSED");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onAdEvent(intent.getAction(), intent.getIntExtra("source", -1));
            }
        }, filter);
    }

    public static synchronized AdHelper getInstance() {
        Context context = AppContext.get(ConfigKey.APP_CONTEXT);
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AdHelper(context);
        }
        return instance;
    }

    private synchronized void onAdEvent(String action, int sourceId) {
        if (source == null || source.getSourceId() != sourceId) {
            return;
        }
        switch (action) {
            case "ACTION_INTERSTITIAL_AD_LOADED":
                loadedAt = System.currentTimeMillis();
                if (showWhenLoaded) {
                    showWhenLoaded = false;
                    ad.show();
                }
                break;
            case "ACTION_INTERSTITIAL_AD_DISPLAYED":
                showing = true;
                break;
            case "ACTION_INTERSTITIAL_AD_CLOSED":
                showing = false;
                clearAd();
                break;
            default:
                clearAd();
                break;
        }
    }

    /** Loads an ad for the source; with showWhenLoaded it is shown as soon as it is loaded. */
    public synchronized void loadAd(AdSource adSource, boolean showWhenLoaded) {
        ad = new InterstitialAd(context, adSource.getSourceId());
        source = adSource;
        loadedAt = 0;
        this.showWhenLoaded = showWhenLoaded;
        ad.load();
    }

    public synchronized void reloadAd(AdSource adSource) {
        clearAd();
        loadAd(adSource, false);
    }

    /** A loaded ad, not older than an hour, is waiting to be shown. */
    public synchronized boolean isAdReady(long now) {
        return ad != null && ad.isLoaded() && loadedAt > 0 && now - loadedAt < AD_TTL_MILLIS;
    }

    /** While an ad is ready, the power wall may show outside its hours to display it. */
    public boolean isInAdWindow(long now) {
        return isAdReady(now);
    }

    public void showAd(AdSource adSource) {
        showAd(adSource, true);
    }

    /** Shows the ready ad; without one, loads one (shown once loaded when showWhenLoaded). */
    public synchronized void showAd(AdSource adSource, boolean showWhenLoaded) {
        if (isAdReady(System.currentTimeMillis()) && source == adSource) {
            ad.show();
        } else {
            loadAd(adSource, showWhenLoaded);
        }
    }

    public synchronized AdSource getAdSource() {
        return source;
    }

    public synchronized void clearAd() {
        ad = null;
        source = null;
        loadedAt = 0;
        showWhenLoaded = false;
    }

    public synchronized boolean isAdShowing() {
        return showing;
    }
}
