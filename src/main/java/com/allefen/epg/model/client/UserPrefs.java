package com.allefen.epg.model.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user's preferences: for each type ("SPORTS", ...) the values chosen per key (a channel or
 * station).
 */
public class UserPrefs {
    private Map<String, Map<String, List<String>>> prefs;

    public Set<String> getTypes() {
        return prefs != null ? prefs.keySet() : Collections.<String>emptySet();
    }

    public Set<String> getKeysByType(String type) {
        Map<String, List<String>> byKey = prefs != null ? prefs.get(type) : null;
        return byKey != null ? byKey.keySet() : null;
    }

    public List<String> getValuesByTypeAndKey(String type, String key) {
        Map<String, List<String>> byKey = prefs != null ? prefs.get(type) : null;
        return byKey != null ? byKey.get(key) : null;
    }
}
