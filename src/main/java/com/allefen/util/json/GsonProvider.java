/*
 * Hands out one Gson, created when the class loads, to every caller.
 */
package com.allefen.util.json;

import com.google.gson.Gson;

/**
 * The app's shared Gson.
 */
public final class GsonProvider {

    private static final Gson GSON = new Gson();

    private GsonProvider() {
    }

    public static Gson get() {
        return GSON;
    }
}
