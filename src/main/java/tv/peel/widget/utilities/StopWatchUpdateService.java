/*
 * Keeps the stopwatch notification up to date as a started service. A START_NOTIFY_SERVICE intent
 * records the start time and, after one second, starts a thread that reposts the elapsed time each
 * minute while running is true. Any other action clears running, which ends that loop at its next
 * check.
 */
package tv.peel.widget.utilities;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.allefen.util.BackgroundTasks;
import com.allefen.util.Log2;

/**
 * Background service that updates the stopwatch elapsed time notification.
 */
public class StopWatchUpdateService extends Service {

    public static final String TAG = StopWatchUpdateService.class.getName();


    private long startTime;
    private boolean running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent.getAction().equalsIgnoreCase("tv.peel.widget.utilities.START_NOTIFY_SERVICE")) {
            // With no START_TIME extra, counting starts at this command.
            startTime = intent.getLongExtra("START_TIME", SystemClock.elapsedRealtime());
            postUpdate();
            running = true;
            // If the process is killed, the system redelivers this intent, so the original
            // START_TIME is reused.
            return START_REDELIVER_INTENT;

        } else {

            running = false;
            stopSelf();
            return START_NOT_STICKY;
        }

    }

    public void postUpdate() {

        BackgroundTasks.postDelayed(TAG, "update stopwatch ui ", new Runnable() {
            @Override
            public void run() {

                new Thread(new UpdateRunnable()).start();
            }
        }, 1000L);
    }

    class UpdateRunnable implements Runnable {

        @Override
        public void run() {
            while (running) {

                // Uses the same clock as the default start time.
                final long elapsedTime = SystemClock.elapsedRealtime() - startTime;
                Log2.d(TAG, "### from service " + elapsedTime);

                StopWatchNotifier.showNotification(elapsedTime);
                try {
                    // The notification shows only whole minutes, so one update per minute is
                    // enough.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
