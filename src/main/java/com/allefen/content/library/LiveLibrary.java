package com.allefen.content.library;

import com.allefen.epg.model.client.Channel;

import java.util.List;
import java.util.Map;

/**
 * A provider's live lineup: its channels, and the numbers some channel numbers are tuned with.
 */
public class LiveLibrary {
    private String id;
    private List<Channel> channels;
    private Map<String, String> channelNumberMap;

    public String getId() {
        return id;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public Map<String, String> getChannelNumberMap() {
        return channelNumberMap;
    }
}
