/*
 * Holds one program's details as strings fixed by the constructor; only the id, title and deep
 * link can be read back through getters.
 */
package com.allefen.epg.model.client;

/**
 * A program: ids, titles, description, image and where to watch it.
 */
public class ProgramDetails {
    private final String id;
    private final String parentId;
    private final String title;
    private final String fullTitle;
    private final String genres;
    private final String description;
    private final String image;
    private final String episodeTitle;
    private final String season;
    private final String episode;
    private final String duration;
    private final String deepLink;
    private final String source;

    /**
     * Arguments come in the same order as the fields are declared and each is stored as given, so
     * null passes through, and season, episode and duration stay text rather than numbers.
     */
    public ProgramDetails(String id, String parentId, String title, String fullTitle, String genres, String description,
            String image, String episodeTitle, String season, String episode, String duration, String deepLink, String source) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.fullTitle = fullTitle;
        this.genres = genres;
        this.description = description;
        this.image = image;
        this.episodeTitle = episodeTitle;
        this.season = season;
        this.episode = episode;
        this.duration = duration;
        this.deepLink = deepLink;
        this.source = source;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the link exactly as the constructor received it, or null when none was given.
     */
    public String getDeepLink() {
        return deepLink;
    }
}
