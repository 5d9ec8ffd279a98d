package tv.peel.widget.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers a receiver of the given class for an action, once, whose broadcasts go to the newest
 * handler given for that action.
 */
public class BroadcastRegistration {

    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    /** The context each action's one receiver is registered with. */
    private static final Map<String, Context> REGISTERED = new ConcurrentHashMap<>();

    private final String action;

    public BroadcastRegistration(String action, Class<? extends BroadcastReceiver> receiverClass, Handler handler) {
        this.action = action;
        HANDLERS.put(action, handler);
        Context context = AppContext.get(ConfigKey.APP_CONTEXT);
        try {
            if (REGISTERED.put(action, context) != context) {
                context.registerReceiver(receiverClass.newInstance(), new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(receiverClass.getName(), e);
        }
    }

    public String getAction() {
        return action;
    }

    /** The handler registered for the action, or null. */
    public static Handler getHandler(String action) {
        return action != null ? HANDLERS.get(action) : null;
    }
}
