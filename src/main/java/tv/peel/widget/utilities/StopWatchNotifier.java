package tv.peel.widget.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.main.Main;
import com.allefen.ui.R;
import com.allefen.util.Log2;

/**
 * Displays a notification that the stop watch is running and how many minutes have elapsed
 * since it was started.
 */
public class StopWatchNotifier {

    public static final String TAG = StopWatchNotifier.class.getName();

    /**
     * Notify that a stop watch is running and how many minutes have elapsed.
     *
     * @param elapsedTime the elapsed time since the stop watch started.
     */
    public static void showNotification(long elapsedTime) {

        Log2.d(TAG, "### only minutes remaining " + getMinutes(elapsedTime));

        Context context = AppContext.get(ConfigKey.APP_CONTEXT);
        final String minutes = getMinutes(elapsedTime) +" minutes elapsed and running";


        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The request code matches the notification id, and FLAG_UPDATE_CURRENT reuses one pending
        // intent for every refresh.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 9999, 
        		new Intent(context, Main.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The minutes text is passed as the title and "Stop watch" as the body text.
        Notification notification = buildNotification(minutes, "Stop watch", R.drawable.noti_main_icon)
                .setContentIntent(contentIntent).build();
        
        // Ongoing, so the user cannot swipe it away while the stopwatch runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // The fixed tag and id make each call replace the previous notification.
        notificationManager.notify("stop_watch_state_notification_tag", 9999,
                notification);
    }

    private static Notification.Builder buildNotification(String title, String msg, int icon) {

        Context context = AppContext.get(ConfigKey.APP_CONTEXT);
        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentTitle(title).setContentText(msg).setSmallIcon(icon);

        return builder;
    }

    public static int getMinutes(long millis) {
        // Whole minutes: 3,900,000 ms gives 65.
        long imin = millis / (1000 * 60);
        return (int) imin;
    }

}
