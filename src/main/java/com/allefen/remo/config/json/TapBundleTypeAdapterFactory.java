/*
 * Gson calls create for each type it meets; the factory answers only for Bundle and its subclasses
 * and returns null otherwise, so Gson moves on to its other adapters. Writing produces a JSON
 * object keyed by the bundle's keys, with one entry object per value. Reading loads each entry's
 * class by name and lets Gson rebuild the value as that class.
 */
package com.allefen.remo.config.json;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * Lets Gson write and read android.os.Bundle values: each entry is stored as its class name and
 * its value, so it comes back with the same type.
 */
public class TapBundleTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        if (!Bundle.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Bundle>() {
            @Override
            public void write(JsonWriter out, Bundle bundle) throws IOException {
                if (bundle == null) {
                    out.nullValue();
                    return;
                }
                JsonObject json = new JsonObject();
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    // Null entries are dropped, so a key mapped to null is missing after a round
                    // trip.
                    if (value == null) continue;
                    JsonObject entry = new JsonObject();
                    entry.addProperty("type", value.getClass().getName());
                    // For example, an int 5 becomes {"type":"java.lang.Integer","value":5}. A
                    // nested bundle goes back through gson and reaches this same adapter, so it
                    // nests as an object of the same shape.
                    entry.add("value", gson.toJsonTree(value));
                    json.add(key, entry);
                }
                gson.toJson(json, out);
            }

            @Override
            public Bundle read(JsonReader in) throws IOException {
                // The whole value is read as a tree first, so a JSON null yields a null bundle.
                JsonElement tree = gson.fromJson(in, JsonElement.class);
                if (tree == null || tree.isJsonNull()) {
                    return null;
                }
                Bundle bundle = new Bundle();
                for (Map.Entry<String, JsonElement> e : tree.getAsJsonObject().entrySet()) {
                    JsonObject entry = e.getValue().getAsJsonObject();
                    try {
                        Class<?> cls = Class.forName(entry.get("type").getAsString());
                        Object value = gson.fromJson(entry.get("value"), cls);
                        // Only Bundle and Serializable values are put back, and a value of any
                        // other class is read and then left out. Integer and String are
                        // Serializable, so both return with their original types.
                        if (value instanceof Bundle) {
                            bundle.putBundle(e.getKey(), (Bundle) value);
                        } else if (value instanceof Serializable) {
                            bundle.putSerializable(e.getKey(), (Serializable) value);
                        }
                    } catch (ClassNotFoundException ex) {
                        // An unknown class name ends the whole read with an IOException instead of
                        // skipping that entry.
                        throw new IOException(ex);
                    }
                }
                return bundle;
            }
        };
    }
}
