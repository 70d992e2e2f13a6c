/*
 * Immutable after construction: five strings, set once and read through getters.
 */
package com.talbevo.jpradio.classes;

import java.io.Serializable;

/**
 * One podcast of the list: its RSS feed url, image, title and category. Serializable, because the
 * list is cached in podcast5.object and own podcasts are read from podcastown.object.
 */
public class Podcast implements Serializable {
    /**
     * Fixed, so cached lists written earlier still deserialize while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String title;
    private String url;
    private String img;
    private String category;

    /**
     * All five parameters are Strings, so a swapped argument compiles without error. The order is
     * id, title, url, img, category.
     */
    public Podcast(String id, String title, String url, String img, String category) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.img = img;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImg() {
        return img;
    }

    public String getCategory() {
        return category;
    }
}
