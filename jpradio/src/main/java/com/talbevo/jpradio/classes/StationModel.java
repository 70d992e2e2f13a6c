/*
 * Holds eight strings fixed at construction; equality and hashing use only id, name and url.
 */
package com.talbevo.jpradio.classes;

import java.io.Serializable;
import java.util.Objects;

/**
 * One station of the list. Equal fields make equal stations, so a station keeps its hashCode
 * (the playing row's key) across list reloads.
 */
public class StationModel implements Serializable {
    /**
     * Fixed, so saved station lists still read back while the fields keep their shape.
     */
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String name;
    private final String url;
    private final String img;
    private final String bitrate;
    private final String country;
    private final String type;
    private final String player;

    /**
     * Eight Strings in a row, in the order id, name, url, img, bitrate, country, type, player; the
     * compiler won't catch a swap.
     */
    public StationModel(String id, String name, String url, String img, String bitrate, String country, String type, String player) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.img = img;
        this.bitrate = bitrate;
        this.country = country;
        this.type = type;
        this.player = player;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImg() {
        return img;
    }

    public String getBitrate() {
        return bitrate;
    }

    public String getCountry() {
        return country;
    }

    public String getType() {
        return type;
    }

    public String getPlayer() {
        return player;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StationModel)) return false;
        StationModel s = (StationModel) o;
        // Objects.equals lets null fields compare equal. Two stations that differ only in img,
        // bitrate, country, type or player are equal.
        return Objects.equals(id, s.id) && Objects.equals(name, s.name) && Objects.equals(url, s.url);
    }

    @Override
    public int hashCode() {
        // Must use exactly the fields that equals uses; adding a field to only one of them breaks
        // hash lookups and the playing-row match.
        return Objects.hash(id, name, url);
    }
}
