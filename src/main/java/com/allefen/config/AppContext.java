/*
 * Passes every call to RemoAppScope with the same key, so a value stored through either class is
 * the value the other one reads.
 */
package com.allefen.config;

import com.allefen.remo.config.RemoAppScope;
import com.allefen.remo.config.TypedKey;

/**
 * The app's scope: the same store as RemoAppScope, reached through the app's keys.
 */
public final class AppContext {

    private AppContext() {
    }

    public static <T> T get(TypedKey<T> key) {
        return RemoAppScope.get(key);
    }

    public static <T> T getOrDefault(TypedKey<T> key, T defaultValue) {
        return RemoAppScope.get(key, defaultValue);
    }

    public static <T> boolean has(TypedKey<T> key) {
        return RemoAppScope.has(key);
    }

    /**
     * set and put both call RemoAppScope.bind with the same arguments, so the two behave
     * identically.
     */
    public static <T> void set(TypedKey<T> key, T value) {
        RemoAppScope.bind(key, value);
    }

    public static <T> void put(TypedKey<T> key, T value) {
        RemoAppScope.bind(key, value);
    }

    public static <T> void remove(TypedKey<T> key) {
        RemoAppScope.remove(key);
    }
}
