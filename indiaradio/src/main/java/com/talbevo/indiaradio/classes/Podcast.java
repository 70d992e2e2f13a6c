/*
 * Immutable value for one entry of the server's podcast list; MainActivity builds it from the list
 * JSON and reads it back when a row is tapped.
 */
package com.talbevo.indiaradio.classes;

import java.io.Serializable;

/**
 * One podcast of the podcast list: its feed address, title, category and image.
 */
public class Podcast implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized Podcast objects readable after compatible class
     * changes.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String title;
    private String category;
    /**
     * May be null, because MainActivity passes null when the entry has no img.
     */
    private String img;
    private String url;

    public Podcast(String id, String title, String category, String img, String url) {
        this.id = id;
        this.title = title;
        this.category = category;
        this.img = img;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getImg() {
        return img;
    }

    public String getUrl() {
        return url;
    }
}
