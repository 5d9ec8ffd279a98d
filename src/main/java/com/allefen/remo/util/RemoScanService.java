/*
 * Starts a camera-roll scan through SelfieScanner each time the service is started, as
 * ScanScheduler's daily alarm does, after binding itself under APP_CONTEXT in RemoAppScope.
 */
package com.allefen.remo.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.allefen.remo.RemoLibraryInitialiser;
import com.allefen.remo.SelfieScanner;
import com.allefen.remo.config.RemoAppKeys;
import com.allefen.remo.config.RemoAppScope;

public class RemoScanService extends Service {

    private static final String LOG_TAG = RemoScanService.class.getName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "scan started from remo service");

        RemoAppScope.bind(RemoAppKeys.APP_CONTEXT, this);
        SelfieScanner.startScan(this, RemoLibraryInitialiser.ImageScanType.CAMERA_ROLL, null);

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }
}
