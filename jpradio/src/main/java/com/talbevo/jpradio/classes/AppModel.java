/*
 * Built from one JSON object by reading twelve fixed keys into string fields, exposed through
 * getters only. Nothing checks the format, so a version like "1.2" is stored exactly as sent.
 */
package com.talbevo.jpradio.classes;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One app status record: list versions, app version, messages and the ad parameters. Every field
 * is kept as the server's text.
 */
public class AppModel implements Serializable {
    /**
     * Fixed, so serialized copies stay readable while the fields keep their names and types.
     */
    private static final long serialVersionUID = 1L;
    private String jsonversion;
    private String podcastversion;
    private String appversion;
    private String jsonurl;
    private String radiomsg;
    private String podcastmsg;
    private String message;
    private String randomplay;
    private String modx;
    private String mody;
    private String hitcount;
    private String strategy;

    /**
     * Each getString throws JSONException when its key is absent, so one missing key fails the
     * whole record. A numeric value such as 3 comes back as "3".
     */
    public AppModel(JSONObject json) throws JSONException {
        jsonversion = json.getString("jsonversion");
        podcastversion = json.getString("podcastversion");
        appversion = json.getString("appversion");
        jsonurl = json.getString("jsonurl");
        radiomsg = json.getString("radiomsg");
        podcastmsg = json.getString("podcastmsg");
        message = json.getString("message");
        randomplay = json.getString("randomplay");
        modx = json.getString("modx");
        mody = json.getString("mody");
        hitcount = json.getString("hitcount");
        strategy = json.getString("strategy");
    }

    /**
     * The getters return the stored text unchanged; callers parse versions and counts themselves.
     */
    public String getJsonversion() {
        return jsonversion;
    }

    public String getPodcastversion() {
        return podcastversion;
    }

    public String getAppversion() {
        return appversion;
    }

    public String getJsonurl() {
        return jsonurl;
    }

    public String getRadiomsg() {
        return radiomsg;
    }

    public String getPodcastmsg() {
        return podcastmsg;
    }

    public String getMessage() {
        return message;
    }

    public String getRandomplay() {
        return randomplay;
    }

    public String getModx() {
        return modx;
    }

    public String getMody() {
        return mody;
    }

    public String getHitcount() {
        return hitcount;
    }

    public String getStrategy() {
        return strategy;
    }
}
