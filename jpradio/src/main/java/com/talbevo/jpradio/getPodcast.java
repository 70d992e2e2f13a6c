package com.talbevo.jpradio;

import com.talbevo.jpradio.classes.Podcast;
import com.talbevo.jpradio.exceptions.BadGatewayException;
import com.talbevo.jpradio.exceptions.GatewayTimeoutException;
import com.talbevo.jpradio.exceptions.ServerErrorException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the podcast list from the app's server (API2.SERVER). The list is mutable, so own
 * podcasts can be appended to it.
 */
public class getPodcast {

    public static List<Podcast> getJson() throws BadGatewayException, GatewayTimeoutException, ServerErrorException, IOException {
        List<Podcast> podcasts = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(API2.download(API2.SERVER + "/jp/podcasts.json"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                podcasts.add(new Podcast(o.getString("id"), o.getString("title"), o.getString("url"),
                        o.optString("img"), o.optString("category")));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return podcasts;
    }
}
