/*
 * Turns an "appscope" link into configuration writes. The "key" parameter is matched by reflection
 * against the public static TypedKey fields of the holder classes. The "value" parameter is
 * converted to that key's value class and stored in AppContext. Further parameters whose names
 * match a known key are stored the same way.
 */
package com.allefen.util;

import android.net.Uri;

import com.allefen.config.AppContext;
import com.allefen.config.ConfigKey;
import com.allefen.remo.config.TypedKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Routes app links. "peel://appscope?key=K&value=V" sets the configuration key named K to V.
 */
public final class UriRouter {

    private static final String LOG_TAG = UriRouter.class.getName();

    /** Classes whose static TypedKey fields can be set by name. */
    private static final Class<?>[] KEY_HOLDERS = { ConfigKey.class };

    private UriRouter() {
    }

    /**
     * Returns true when the link named a known key and its value was set. Other parameters of the
     * link that name a known key set that key too.
     */
    public static boolean route(String link) {
        Uri uri = Uri.parse(link);
        if (!"appscope".equals(uri.getHost())) {
            Log2.w(LOG_TAG, "no route for " + link);
            return false;
        }
        TypedKey<Object> key = findKey(uri.getQueryParameter("key"));
        String value = uri.getQueryParameter("value");
        if (key == null || value == null) {
            Log2.w(LOG_TAG, "unknown key in " + link);
            return false;
        }
        AppContext.set(key, parse(value, key.getValueClass()));
        for (String name : uri.getQueryParameterNames()) {
            TypedKey<Object> other = findKey(name);
            // The "key" and "value" parameters are skipped even when a configuration key carries
            // one of those names.
            if (other != null && !"key".equals(name) && !"value".equals(name)) {
                AppContext.set(other, parse(uri.getQueryParameter(name), other.getValueClass()));
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static TypedKey<Object> findKey(String name) {
        for (Class<?> holder : KEY_HOLDERS) {
            // getFields yields only public fields, inherited ones included; the static check lets
            // field.get(null) work without an instance.
            for (Field field : holder.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && TypedKey.class.isAssignableFrom(field.getType())) {
                    try {
                        TypedKey<Object> key = (TypedKey<Object>) field.get(null);
                        if (key.getName().equals(name)) {
                            return key;
                        }
                    } catch (IllegalAccessException e) {
                        Log2.error(LOG_TAG, "key " + field.getName(), e);
                    }
                }
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parse(String value, Class<?> type) {
        // A value that does not fit the type, such as "abc" for an Integer key or an unknown enum
        // constant name, throws out of route. A class not listed here is stored as the raw string.
        if (type.isEnum()) return Enum.valueOf((Class) type, value);
        if (type == Boolean.class || type == boolean.class) return Boolean.valueOf(value);
        if (type == Integer.class || type == int.class) return Integer.valueOf(value);
        if (type == Long.class || type == long.class) return Long.valueOf(value);
        if (type == Float.class || type == float.class) return Float.valueOf(value);
        if (type == Double.class || type == double.class) return Double.valueOf(value);
        return value;
    }
}
