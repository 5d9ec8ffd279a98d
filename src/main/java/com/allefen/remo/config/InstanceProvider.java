package com.allefen.remo.config;

/**
 * Provider interface to use for creating instances.
 */
public interface InstanceProvider<T> {
    T get();
    /**
     * Called with the value on a persistable bind and with null on reset.
     */
    void update(T instance);
}
