/*
 * Runs once per process at startup. The context bindings and log setup come before the registry,
 * content and session loads, so they are in place when those loads run. Afterwards the lifecycle
 * callback keeps CURRENT_CONTEXT on the foreground activity while one is resumed, and on the
 * application otherwise.
 */
package com.allefen.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.content.ContentManager;
import com.allefen.control.DeviceRegistry;
import com.allefen.remo.config.RemoAppKeys;
import com.allefen.remo.config.RemoAppScope;
import com.allefen.util.Log2;
import com.allefen.util.UserSession;

import tv.peel.widget.service.TriggerService;

/**
 * The app's start: binds the application context into the app's and the selfie library's scopes,
 * reads the stored rooms and user (starting a user session when there is none), starts the
 * TriggerService, and keeps the resumed activity in CURRENT_ACTIVITY and CURRENT_CONTEXT.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RemoAppScope.bind(RemoAppKeys.APP_CONTEXT, this);
        AppContext.set(ConfigKey.APP_CONTEXT, this);
        // CURRENT_CONTEXT starts as the application and is replaced by each activity as it
        // resumes.
        AppContext.set(ConfigKey.CURRENT_CONTEXT, this);
        Log2.init(this);
        DeviceRegistry.instance.load(this);
        ContentManager.load(this);
        UserSession.initUser(this, null);
        startService(new Intent(this, TriggerService.class));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                AppContext.set(ConfigKey.CURRENT_ACTIVITY, activity);
                AppContext.set(ConfigKey.CURRENT_CONTEXT, activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The identity check leaves the entry alone when another activity has already been
                // recorded as current, so a late pause cannot remove a newer activity.
                if (AppContext.get(ConfigKey.CURRENT_ACTIVITY) == activity) {
                    AppContext.remove(ConfigKey.CURRENT_ACTIVITY);
                    // Falls back to the application so that CURRENT_CONTEXT stops pointing at the
                    // paused activity.
                    AppContext.set(ConfigKey.CURRENT_CONTEXT, MainApplication.this);
                }
            }

            // These events need no tracking; they are implemented empty only because the interface
            // declares them.
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }
}
