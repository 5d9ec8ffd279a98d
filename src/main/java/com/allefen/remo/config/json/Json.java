/*
 * Holds one shared Gson, built once at class load, which serializes complex map keys and uses
 * TapBundleTypeAdapterFactory; gson() returns that same instance.
 */
package com.allefen.remo.config.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * holds gson instance
 */
public class Json {
    private static final Gson gson = new GsonBuilder().enableComplexMapKeySerialization().registerTypeAdapterFactory(new TapBundleTypeAdapterFactory()).create();

    public static Gson gson() {
        return gson;
    }
}
