package com.allefen.content;

import com.allefen.data.ContentRoom;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's user: its id, its rooms and the one selected.
 */
public class ContentUser {
    private final String id;
    private final List<ContentRoom> rooms = new ArrayList<>();
    private String currentRoomId;

    public ContentUser(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addRoom(ContentRoom room) {
        rooms.add(room);
    }

    public List<ContentRoom> getRooms() {
        return new ArrayList<>(rooms);
    }

    public String getCurrentRoomId() {
        return currentRoomId;
    }

    void setCurrentRoomId(String roomId) {
        currentRoomId = roomId;
    }

    /** Stores the user, its rooms and its selection. */
    public void save() {
        ContentManager.store(this);
    }
}
