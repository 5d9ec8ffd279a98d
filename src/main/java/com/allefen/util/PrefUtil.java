/*
 * Wraps the app's default SharedPreferences in static one-call reads and writes, plus one write to
 * a separately named preference file. Each getter falls back to a fixed value for a missing key.
 * Each writer opens an editor, changes one key and commits it with apply, so the in-memory value
 * changes at once and the disk write follows later. Several methods only delegate to another.
 */
package com.allefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default preferences (or a named preference file).
 */
public final class PrefUtil {

    private PrefUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static boolean has(Context context, String key) {
        return contains(context, key);
    }

    /**
     * A missing key reads as false here, as 0 for getInt and getLong, and as null for getString.
     */
    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void put(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void put(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /**
     * value is a long, so this resolves to the long overload of put, not the int one.
     */
    public static void putLong(Context context, String key, long value) {
        put(context, key, value);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        put(context, key, value);
    }

    public static void setLong(Context context, String key, long value) {
        put(context, key, value);
    }

    /** Writes the string into the named preference file. */
    public static void setString(Context context, String key, String value, String prefsName) {
        // This goes to the file named prefsName, not the default one, so getString and remove here
        // neither see nor clear this key.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
