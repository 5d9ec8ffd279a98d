package com.allefen.data;

import java.util.ArrayList;

/**
 * A room as the user's content sees it: id, name, its content sources, number and the id of the
 * room control it belongs to.
 */
public class ContentRoom {
    private final String id;
    private final String name;
    private final ArrayList<String> sources;
    private final int intId;
    private final String roomId;

    public ContentRoom(String id, String name, ArrayList<String> sources, int intId, String roomId) {
        this.id = id;
        this.name = name;
        this.sources = sources;
        this.intId = intId;
        this.roomId = roomId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The ids of the room's content libraries. */
    public ArrayList<String> getSources() {
        return sources;
    }

    public int getIntId() {
        return intId;
    }

    public String getRoomId() {
        return roomId;
    }
}
