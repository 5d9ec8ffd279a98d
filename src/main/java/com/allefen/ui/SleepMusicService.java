/*
 * A started-only service: onBind returns null, so nothing can bind to it. onStartCommand stops the
 * shared SleepMusicPlayer and then the service itself, but only for the stop action, and ignores
 * null or other intents. START_NOT_STICKY keeps it from being restarted after being killed.
 */
package com.allefen.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.allefen.ui.powerwall.SleepMusicPlayer;

/**
 * Controls the sleep music; "SLEEP_MODE_STOP" stops it.
 */
public class SleepMusicService extends Service {

    public static final String SLEEP_MODE_STOP = "SLEEP_MODE_STOP";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && SLEEP_MODE_STOP.equals(intent.getAction())) {
            SleepMusicPlayer.getInstance().stop();
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
