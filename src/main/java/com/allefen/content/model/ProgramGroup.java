/*
 * Holds a ribbon's fixed id and title, and its list of airings, which starts empty and can be
 * replaced.
 */
package com.allefen.content.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of airings (a ribbon).
 */
public class ProgramGroup {
    private final String id;
    private final String title;
    private List<ProgramAiring> programAirings = new ArrayList<>();

    public ProgramGroup(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the held list itself, so a caller's changes to it change the group.
     */
    public List<ProgramAiring> getProgramAirings() {
        return programAirings;
    }

    /**
     * Keeps the given list without copying it; a null is stored as it is.
     */
    public void setProgramAirings(List<ProgramAiring> programAirings) {
        this.programAirings = programAirings;
    }
}
