/*
 * Stand-in for the playlist library's PlaylistEntry, written from the apps' calls: named values
 * of one entry, e.g. "uri".
 */
package wseemann.media.jplaylistparser.playlist;

import java.util.HashMap;
import java.util.Map;

public class PlaylistEntry {

    public static final String URI = "uri";

    private final Map<String, String> values = new HashMap<>();

    public String get(String key) {
        return values.get(key);
    }

    public void set(String key, String value) {
        values.put(key, value);
    }
}
