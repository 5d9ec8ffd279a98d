package tv.peel.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import tv.peel.widget.broadcast.BroadcastRegistration;

/**
 * Receives the remote's button presses and hands each command (extra "command") to the handler
 * registered for the broadcast's action.
 */
public class NotiRemoteBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Handler handler = BroadcastRegistration.getHandler(intent.getAction());
        String command = intent.getStringExtra("command");
        if (handler != null && command != null) {
            handler.sendMessage(handler.obtainMessage(0, command));
        }
    }
}
