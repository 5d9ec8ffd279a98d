package com.allefen.remo.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.remo.config.json.Json;
import com.allefen.remo.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One of the App scopes like Global, Activity, Test etc.
 */
public final class RemoAppScope {
    private static final String LOG_TAG = RemoAppScope.class.getName();

    /**
     * ConcurrentHashMap rejects null keys and values.
     */
    private static final Map<TypedKey, Object> instances = new ConcurrentHashMap<>();
    private static final Map<TypedKey, Object> providers = new ConcurrentHashMap<>();

    public static <T> void bind(TypedKey<T> key, T instance) {
        Log.d(LOG_TAG,"### binding " + key + ": to " + instance);
        // A null instance throws NullPointerException here, before anything is persisted.
        instances.put(key, instance);

        if (key.isPersistable()) {
            // A persistable key with its own provider hands the value to that provider instead of
            // writing preferences.
            if (key.hasProvider()) {
                key.getProvider().update(instance);
                return;
            }

            String persistedString = Json.gson().toJson(instance);
            SharedPreferences prefs = getPrefs(key.isConfigType());
            // Stored as Gson JSON under the key name; apply() writes asynchronously.
            prefs.edit().putString(key.getName(), persistedString).apply();
        }
    }

    /**
     * Needs APP_CONTEXT bound. Config keys and other persisted keys live in separate preference
     * files, so reset can clear one without the other.
     */
    private static SharedPreferences getPrefs(boolean isConfigType) {
        Context context = RemoAppScope.get(RemoAppKeys.APP_CONTEXT);
        return isConfigType ? context.getSharedPreferences("RemoLib_Config", Context.MODE_PRIVATE)
                : context.getSharedPreferences("appscope_persist_props", Context.MODE_PRIVATE);
    }

    /**
     * will bind TypeKey to a Provider instance; the provider instance can create a new instance
     * of the object for each injection.
     *
     * @param key  The key to bind for the given instance provider, providers are not allowed for persistable
     *             fields.
     * @param provider  The implementation used to create an instance on each call to {@link #get(TypedKey)}.
     * @param <T>   The type of instance
     */
    public static <T> void bindProvider(TypedKey<T> key, InstanceProvider<T> provider) {
        // Persistable keys may not get a scope provider; violating this throws AssertionError.
        Preconditions.checkArgument(!key.isPersistable());
        providers.put(key, provider);
    }


    /**
     * Remove the instance with the given type key from the App scope
     * @param key The key for the instance to remove
     * @param <T> The type of the instance to remove
     */
    public static <T> void remove(TypedKey<T> key) {
        instances.remove(key);
        providers.remove(key);

        if (key.isPersistable()) {
            getPrefs(key.isConfigType()).edit().remove(key.getName()).apply();
        }
    }

    /**
     * returns whether an instance exists for the key
     * @param key  The key to check
     * @param <T>  The type of the instance
     * @return  true if the instance has a value in the current scope, otherwise false
     */
    public static <T> boolean has(TypedKey<T> key) {
        // A key-level provider counts as present even if it would return null.
        boolean has = instances.containsKey(key) || providers.containsKey(key) || key.hasProvider();
        if (!has && key.isPersistable()) {
            // persisted type defined by key but not yet created
            SharedPreferences prefs = getPrefs(key.isConfigType());
            // Checked only when nothing is in memory: a stored value under the key name counts as
            // present.
            return prefs.contains(key.getName());
        }
        return has;
    }

    /**
     * Get the associated provider for a provider type key. If the key provides one but none has
     * been set in this scope, the key's provider is cached in the scope.
     *
     * @param key  The key whose provider is requested.
     * @param <T>  The type of the provider
     * @return The instance provider. This may be from the scope, but may also be from the key.
     *         Can be null if none has been set.
     */
    public static <T> InstanceProvider<T> getProvider(TypedKey<T> key) {
        InstanceProvider<T> provider;
        if (key.hasProvider()) {
            provider = key.getProvider();
            // Only the first call caches the key's provider; later calls reuse the cached one.
            if (!providers.containsKey(key)) {
                // cache provider in scope
                providers.put(key, provider);
            }
        } else {
            provider = (InstanceProvider<T>) providers.get(key);
        }

        return provider;
    }

    /**
     * Get the instance corresponding to the type key.
     *
     * @param key The key to the instance
     * @param <T> The type of the instance
     * @return  The instance corresponding to the type key, if it is set or if the presence of a persisted
     *            value is determined.
     */
    public static <T> T get(TypedKey<T> key) {
        // Lookup order is bound instance, scope provider, key provider, then persisted JSON.
        // Provider and persisted results are not stored in instances, so each call repeats the
        // lookup.
        Object instance = instances.get(key);
        if (instance == null) {
            InstanceProvider<T> provider = (InstanceProvider<T>) providers.get(key);
            if (provider == null) {
                provider = key.getProvider();
            }

            if (provider != null) {
                instance = provider.get();
            }

            if (instance == null && key.isPersistable()) {
                SharedPreferences prefs = getPrefs(key.isConfigType());
                String persistedValue = prefs.getString(key.getName(), null);
                // An absent preference yields a null string, which Gson decodes to null.
                instance = Json.gson().fromJson(persistedValue, key.getValueClass());
            }
        }

        // Boolean keys never return null; an unset value reads as FALSE.
        return  instance == null && key.getValueClass() == Boolean.class ? (T) Boolean.FALSE : (T) instance;
    }


    /**
     * Retrieve the value or return the default if it does not exist in the scope.
     *
     * @param key  The key whose value to return
     * @param defaultValue  The value to return if there is no value in the scope
     * @param <T>   the value type
     * @return  value or given default if it does not exist in the scope
     */
    public static <T> T get(TypedKey<T> key, T defaultValue) {
        // A present provider that returns null yields null here, not the default.
        return has(key) ? get(key) : defaultValue;
    }

    /**
     * reset app scope
     */
    public static synchronized void reset() {
        // find locals
        for (Iterator<Map.Entry<TypedKey, Object>> it = instances.entrySet().iterator(); it.hasNext();) {
            TypedKey key = it.next().getKey();

            // On purpose remove everything except config.
            if (!key.isConfigType()) {
                try {
                    it.remove();
                } catch (Exception ex) {
                    // ignore
                }
            }

            if (key.hasProvider()) {
                key.getProvider().update(null);
            }
        }

        // Only the non-config preference file is cleared; persisted config values survive.
        getPrefs(false).edit().clear().apply();

        // provider
        for (Iterator<Object> iterator = providers.values().iterator(); iterator.hasNext();) {
            InstanceProvider<Object> provider = (InstanceProvider<Object>) iterator.next();
            provider.update(null);
        }
    }

    public static final class TestAccess {
        public static void clear() {
            // Clears memory only; preferences and providers are not notified.
            instances.clear();
            providers.clear();
        }
    }
}
