/*
 * Shows a splash layout and, 2000 ms later, initialises the library through RemoUIManager. The
 * foreground flag set by onResume and onPause decides whether init runs at once or waits for the
 * next onResume through isInitPending. onSuccess, onSelfieImageFound and onImagesReady each
 * forward this activity's intent extras to SelfieActivity and finish the splash, and
 * isActivityStarted stops a second launch. A NoSdcardPermissionError starts a permission request;
 * granting it retries init and denying it closes the splash. NoImagesFoundError closes the splash
 * directly.
 */
package com.allefen.remo.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.allefen.remo.InitialiseCallBacks;
import com.allefen.remo.R;
import com.allefen.remo.RemoLibraryInitialiser;
import com.allefen.remo.config.RemoAppKeys;
import com.allefen.remo.config.RemoAppScope;
import com.allefen.remo.errors.InitialiseFailureError;
import com.allefen.remo.errors.NoImagesFoundError;
import com.allefen.remo.errors.NoSdcardPermissionError;
import com.allefen.remo.tracker.RemoAmplitudeEvent;
import com.allefen.remo.tracker.RemoAmplitudeIds.ContextIds;
import com.allefen.remo.tracker.RemoAmplitudeIds.EventIds;
import com.allefen.remo.util.Log;
import com.allefen.remo.util.Util;

import java.util.Calendar;

/**
 * Shows a splash screen, initialises the library and then launches SelfieActivity.
 */
public class RemoSplashActivity extends Activity {

    private static final String LOG_TAG = RemoSplashActivity.class.getName();
    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 300;
    /**
     * Static, so its value outlives the instance; onCreate resets it so each new splash can launch
     * SelfieActivity once.
     */
    private static boolean isActivityStarted = false;
    private static final int SPLASH_TIME_IN_MILLIS = 2000;
    /**
     * True only between onResume and onPause, apart from the permission-grant path, which forces
     * it true.
     */
    private boolean isForeground = false;
    /**
     * Set when init ran while the activity was not in the foreground, so the next onResume runs it
     * again.
     */
    private boolean isInitPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        // Cleared here because a previous splash may have left the static flag set to true.
        isActivityStarted = false;
        // init runs 2000 ms after creation. If the activity is not in the foreground then, init
        // waits for the next onResume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                init(RemoSplashActivity.this);
            }
        }, SPLASH_TIME_IN_MILLIS);
    }

    @Override
    protected void onPause() {
        // Cleared before pausing, so a delayed init or a callback that arrives while paused starts
        // nothing.
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        // Example: the user leaves at 1500 ms, so the 2000 ms runnable finds isForeground false
        // and sets isInitPending; on return, this call runs init.
        if (isInitPending) {
            init(this);
        }
    }

    private void init(final Context context) {
        // A foreground call clears the pending flag, so later resumes do not start initialisation
        // again.
        isInitPending = !isForeground;
        if (isForeground) {
            InitialiseCallBacks remoSdkInitCallback = new InitialiseCallBacks() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int totalImageCount) {
                    // A callback that arrives while the splash is paused or after a launch is
                    // ignored.
                    if (!isActivityStarted && isForeground) {
                        Intent intent = new Intent(RemoSplashActivity.this, SelfieActivity.class);
                        // Forwarding the extras passes on the image path, filter name, action and
                        // auto-apply values that RemoUIManager.startSelfieActivity put on the
                        // intent.
                        if (getIntent().getExtras() != null) {
                            intent.putExtras(getIntent().getExtras());
                        }
                        startActivity(intent);
                        finish();
                        // Set after the launch so the other success-type callbacks from the same
                        // initialisation skip launching.
                        isActivityStarted = true;
                    }
                }

                @Override
                public void onSelfieImageFound() {
                    // Today's images are loaded only when the scope has no TODAYS_IMAGES entry or
                    // it is empty, using the current time and the stored DATE_TODAY value.
                    if(!RemoAppScope.has(RemoAppKeys.TODAYS_IMAGES)||RemoAppScope.get(RemoAppKeys.TODAYS_IMAGES).size()==0) {
                        Util.getTodaysImages(context, Calendar.getInstance().getTimeInMillis(), RemoAppScope.get(RemoAppKeys.DATE_TODAY).longValue(), null);
                    }
                    if (!isActivityStarted && isForeground) {
                        Intent intent = new Intent(RemoSplashActivity.this, SelfieActivity.class);
                        if (getIntent().getExtras() != null) {
                            intent.putExtras(getIntent().getExtras());
                        }
                        startActivity(intent);
                        finish();
                        isActivityStarted = true;
                    }
                }

                @Override
                public boolean onFailure(InitialiseFailureError error) {
                    // Any error other than these two leaves the splash open and requests nothing.
                    if (error instanceof NoImagesFoundError) {
                        finish();
                    } else if (error instanceof NoSdcardPermissionError) {
                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(RemoSplashActivity.this, permissions, EXTERNAL_STORAGE_PERMISSION_CONSTANT);
                    }
                    return false;
                }

                @Override
                public void onImagesReady() {
                    if (!isActivityStarted && isForeground) {
                        Intent intent = new Intent(RemoSplashActivity.this, SelfieActivity.class);
                        if (getIntent().getExtras() != null) {
                            intent.putExtras(getIntent().getExtras());
                        }
                        startActivity(intent);
                        finish();
                        isActivityStarted = true;
                    }
                }
            };
            // an amplitude client to use for all tracking can be passed here
            RemoUIManager.getInstance(context, null).initialize(context, "UserId", RemoLibraryInitialiser.ImageScanType.CAMERA_ROLL, remoSdkInitCallback);
            // The splash-visible event is sent each time init runs in the foreground, right after
            // initialisation is started.
            RemoAmplitudeEvent selfieEvent = new RemoAmplitudeEvent(EventIds.SPLASH_VISIBLE);
            selfieEvent.setContextId(ContextIds.SELFIE_CONTEXT_ID);
            selfieEvent.setName("Selfie");
            selfieEvent.setType("FullView");
            selfieEvent.setAction("Launch");
            selfieEvent.send();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case EXTERNAL_STORAGE_PERMISSION_CONSTANT: {
                // An empty grantResults array, which Android returns for an interrupted request,
                // is handled as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    isForeground = true;
                    init(this);
                } else {
                    // permission denied
                    Log.e(LOG_TAG, "permission denied");
                    finish();
                }

            }
            break;
        }
    }
}
