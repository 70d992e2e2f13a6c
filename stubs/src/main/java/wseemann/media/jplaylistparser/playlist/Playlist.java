/*
 * Stand-in for the playlist library's Playlist, written from the apps' calls: the entries the
 * parser found, in file order.
 */
package wseemann.media.jplaylistparser.playlist;

import java.util.ArrayList;
import java.util.List;

public class Playlist {

    private final List<PlaylistEntry> entries = new ArrayList<>();

    public List<PlaylistEntry> getPlaylistEntries() {
        return entries;
    }

    public void add(PlaylistEntry entry) {
        entries.add(entry);
    }
}
