/*
 * Stand-in for the RSS library's Article, written from the apps' calls: one feed item as Parser
 * read it. A value the item lacks is null, except the categories (an empty list).
 */
package com.prof.rssparser;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the fields the apps read, while the library's Article also carries the item's link,
 * author, description, content and image.
 */
public class Article {

    String title;
    String guid;
    String pubDate;
    String enclosure;
    String enclosureMimeType;
    String duration;
    final List<String> categories = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getGuid() {
        return guid;
    }

    /** The item's pubDate text as the feed gives it (RFC 822 in RSS 2.0). */
    public String getPubDate() {
        return pubDate;
    }

    /** The enclosure's url. */
    public String getEnclosure() {
        return enclosure;
    }

    /** The enclosure's type, null when the feed gives none. */
    public String getEnclosureMimeType() {
        return enclosureMimeType;
    }

    /** The itunes:duration text, e.g. "125" (seconds) or "02:05". */
    public String getDuration() {
        return duration;
    }

    public List<String> getCategories() {
        return categories;
    }
}
