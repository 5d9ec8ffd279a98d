/*
 * Holds a provider's id and name, which Gson maps to the JSON fields "id" and "name"; both are
 * fixed at construction.
 */
package com.allefen.autosetup.model;

import com.google.gson.annotations.SerializedName;

/**
 * The service provider a discovered codeset belongs to.
 */
public class AutoSetupProvider {
    @SerializedName("id")
    private final String id;
    @SerializedName("name")
    private final String name;

    public AutoSetupProvider(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
