/*
 * Keeps, per library, a JSON list of recently watched channel source ids in preferences, and finds
 * channels in the current library. addRecentlyWatched moves a matched channel's id to the front of
 * that list; getChannelBySourceId turns an id back into a channel.
 */
package com.allefen.util;

import android.content.Context;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.content.ContentManager;
import com.allefen.content.library.LiveLibrary;
import com.allefen.epg.model.client.Channel;
import com.allefen.util.json.GsonProvider;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The current library's channels, and the ones recently watched (kept per library, newest first).
 */
public final class ChannelUtil {

    private ChannelUtil() {
    }

    /**
     * The key carries the current library id, so each library has its own list and switching
     * libraries switches lists.
     */
    private static String key() {
        return "recently_watched_" + ContentManager.getCurrentLibraryId();
    }

    /** Up to limit source ids of recently watched channels, newest first. */
    public static List<String> getRecentlyWatchedSourceIds(int limit) {
        String json = PrefUtil.getString(AppContext.get(ConfigKey.APP_CONTEXT), key());
        List<String> ids = json != null ? GsonProvider.get().<List<String>>fromJson(json, new TypeToken<List<String>>() { }.getType())
                : new ArrayList<String>();
        // Keeps the first limit ids, the newest; with five stored and limit 3, ids 0 to 2 come
        // back as a new list rather than a view of the parsed one.
        return ids.size() > limit ? new ArrayList<>(ids.subList(0, limit)) : ids;
    }

    /** The current library's channel with this source id, or null. */
    public static Channel getChannelBySourceId(String sourceId) {
        String libraryId = ContentManager.getCurrentLibraryId();
        LiveLibrary library = libraryId != null ? ContentManager.getLibrary(libraryId) : null;
        if (library != null && library.getChannels() != null) {
            for (Channel channel : library.getChannels()) {
                // Returns the first channel whose source id matches.
                if (channel.getSourceId().equals(sourceId)) {
                    return channel;
                }
            }
        }
        return null;
    }

    /** Puts the current library's channel with this number (or callsign) first among the recently watched. */
    static void addRecentlyWatched(String channelNumber, String callsign) {
        String libraryId = ContentManager.getCurrentLibraryId();
        LiveLibrary library = libraryId != null ? ContentManager.getLibrary(libraryId) : null;
        if (library == null || library.getChannels() == null) {
            return;
        }
        for (Channel channel : library.getChannels()) {
            if (channelNumber.equals(channel.getChannelNumber()) || (callsign != null && callsign.equals(channel.getCallsign()))) {
                // Reads the whole list so no entry is dropped when it is written back.
                List<String> ids = getRecentlyWatchedSourceIds(Integer.MAX_VALUE);
                // Removing before inserting keeps each id once: [b, a, c] after watching a becomes
                // [a, b, c].
                ids.remove(channel.getSourceId());
                ids.add(0, channel.getSourceId());
                Context context = AppContext.get(ConfigKey.APP_CONTEXT);
                PrefUtil.putString(context, key(), GsonProvider.get().toJson(ids));
                // Stops at the first match, so one channel is recorded even when several share the
                // number.
                return;
            }
        }
    }
}
