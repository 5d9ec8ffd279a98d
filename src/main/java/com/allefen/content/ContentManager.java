package com.allefen.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.content.library.LiveLibrary;
import com.allefen.data.ContentRoom;
import com.allefen.util.BackgroundTasks;
import com.allefen.util.Log2;
import com.allefen.util.json.GsonProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds the user and its content rooms, kept in the "content_user" preferences.
 */
public final class ContentManager {
    private static final String PREFS = "content_user";
    private static final String KEY_USER = "user";

    /** True once a user is loaded or created. */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    private static volatile ContentUser user;
    private static final Map<String, LiveLibrary> LIBRARIES = new ConcurrentHashMap<>();
    private static Context context;

    private ContentManager() {
    }

    /** Reads the stored user; the app's start calls it. */
    public static synchronized void load(Context appContext) {
        context = appContext.getApplicationContext();
        String json = prefs().getString(KEY_USER, null);
        user = json != null ? GsonProvider.get().fromJson(json, ContentUser.class) : null;
        initialized.set(user != null);
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static ContentUser getUser() {
        return user;
    }

    public static String getUserId() {
        ContentUser current = user;
        return current != null ? current.getId() : null;
    }

    /** Makes a new user with the given id the app's user, and stores it. */
    public static synchronized ContentUser createUser(String id) {
        user = new ContentUser(id);
        store(user);
        initialized.set(true);
        return user;
    }

    static synchronized void store(ContentUser toStore) {
        prefs().edit().putString(KEY_USER, GsonProvider.get().toJson(toStore)).apply();
    }

    /** One more than the highest room number of the user. */
    public static int getNewRoomIntId() {
        int max = 0;
        if (user != null) {
            for (ContentRoom room : user.getRooms()) {
                max = Math.max(max, room.getIntId());
            }
        }
        return max + 1;
    }

    /**
     * Selects the user's room with the given id; with save the selection is stored. The callback,
     * if any, gets the room (false and null when the user has no such room). Content for the room
     * is loaded by the guide when it next asks for it; reload is kept for the callers.
     */
    public static void selectRoom(String roomId, boolean reload, boolean save, BackgroundTasks.Callback<ContentRoom> callback) {
        ContentRoom selected = null;
        if (user != null) {
            for (ContentRoom room : user.getRooms()) {
                if (room.getId().equals(roomId)) {
                    selected = room;
                    user.setCurrentRoomId(roomId);
                    if (save) {
                        store(user);
                    }
                }
            }
        }
        if (callback != null) {
            callback.execute(selected != null, selected, null);
        }
    }

    /** The first library of the selected room, or null. */
    public static String getCurrentLibraryId() {
        ContentRoom room = getCurrentRoom();
        List<String> sources = room != null ? room.getSources() : null;
        return sources != null && !sources.isEmpty() ? sources.get(0) : null;
    }

    /** The library with this id, fetched from the cloud the first time (call it off the main thread). */
    public static LiveLibrary getLibrary(String id) {
        LiveLibrary library = LIBRARIES.get(id);
        if (library == null) {
            try {
                library = GsonProvider.get().fromJson(PeelCloud.get("/libraries/" + id), LiveLibrary.class);
                LIBRARIES.put(id, library);
            } catch (IOException e) {
                Log2.error("ContentManager", "no library " + id, e);
            }
        }
        return library;
    }

    /** The current library's map of channel numbers to the numbers they are tuned with, once it was fetched. */
    public static Map<String, String> getChannelNumberMap() {
        String id = getCurrentLibraryId();
        LiveLibrary library = id != null ? LIBRARIES.get(id) : null;
        return library != null ? library.getChannelNumberMap() : null;
    }

    /** The selected room of the user, or null. */
    public static ContentRoom getCurrentRoom() {
        ContentUser current = user;
        if (current != null) {
            for (ContentRoom room : current.getRooms()) {
                if (room.getId().equals(current.getCurrentRoomId())) {
                    return room;
                }
            }
        }
        return null;
    }
}
