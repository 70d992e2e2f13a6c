/*
 * Fetches the station list and the app status list as JSON arrays over HTTP and turns each element
 * into a StationModel or an AppModel. Both go through download, which maps the status code to a
 * specific exception before reading the body. This lets callers tell a bad gateway, a gateway
 * timeout and other server errors apart from plain I/O failures. Everything blocks on the calling
 * thread, so these methods must not run on the main thread.
 */
package com.talbevo.jpradio;

import com.talbevo.jpradio.classes.AppModel;
import com.talbevo.jpradio.classes.StationModel;
import com.talbevo.jpradio.exceptions.BadGatewayException;
import com.talbevo.jpradio.exceptions.GatewayTimeoutException;
import com.talbevo.jpradio.exceptions.ServerErrorException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the lists the app gets from its server. SERVER is the one setting for that address.
 */
public class API2 {
    public static String SERVER = "http://localhost:8089";

    /**
     * The station list at jsonurl, or at the default address when jsonurl is "NA".
     */
    public static List<StationModel> getJson(String jsonurl) throws BadGatewayException, GatewayTimeoutException, ServerErrorException, IOException, JSONException {
        // A null jsonurl also falls back to the default list under SERVER.
        String url = (jsonurl == null || jsonurl.equals("NA")) ? SERVER + "/jp/stations.json" : jsonurl;
        JSONArray array = new JSONArray(download(url));
        List<StationModel> stations = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // id, name and url are required, and a missing one throws JSONException. The other
            // fields default to empty text, and player defaults to R.
            stations.add(new StationModel(o.getString("id"), o.getString("name"), o.getString("url"), o.optString("img"),
                    o.optString("bitrate"), o.optString("country"), o.optString("type"), o.optString("player", "R")));
        }
        return stations;
    }

    /**
     * The app status record (list versions, app version, messages, ad parameters).
     */
    public static List<AppModel> getAppJsonStatus() throws BadGatewayException, GatewayTimeoutException, ServerErrorException, IOException, JSONException {
        JSONArray array = new JSONArray(download(SERVER + "/jp/status.json"));
        List<AppModel> status = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            status.add(new AppModel(array.getJSONObject(i)));
        }
        return status;
    }

    /**
     * The body of a GET on url; 502, 504 and other 5xx answers throw their own exceptions.
     */
    public static String download(String url) throws BadGatewayException, GatewayTimeoutException, ServerErrorException, IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and each read give up after 15 seconds with an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            // 502 and 504 are checked before the general 5xx case. For example, 503 becomes a
            // ServerErrorException whose message is 503 followed by the URL.
            if (code == 502) {
                throw new BadGatewayException(url);
            } else if (code == 504) {
                throw new GatewayTimeoutException(url);
            } else if (code >= 500) {
                throw new ServerErrorException(code + " " + url);
            } else if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(code + " " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // disconnect runs on every path, including the exception throws above.
            connection.disconnect();
        }
    }
}
