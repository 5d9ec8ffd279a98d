package com.allefen.util;

import android.content.Context;
import android.provider.Settings;

import com.allefen.content.ContentManager;

/**
 * Starts the user's session.
 */
public final class UserSession {

    private UserSession() {
    }

    /** Creates and stores a new user when there is none; the callback, if any, gets the user's id. */
    public static void initUser(Context context, BackgroundTasks.Callback<String> callback) {
        if (ContentManager.getUser() == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            ContentManager.createUser(androidId + "-" + System.currentTimeMillis());
        }
        if (callback != null) {
            callback.execute(true, ContentManager.getUser().getId(), null);
        }
    }
}
