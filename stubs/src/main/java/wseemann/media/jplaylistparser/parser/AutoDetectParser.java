/*
 * Stand-in for the playlist library's parser, written from the apps' calls. It reads a PLS,
 * M3U/M3U8, ASX or XSPF playlist, chosen by the MIME type or else by the URI's extension, and adds
 * each stream address it finds to the playlist as an entry with key "uri". Anything else leaves
 * the playlist empty.
 */
package wseemann.media.jplaylistparser.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wseemann.media.jplaylistparser.playlist.Playlist;
import wseemann.media.jplaylistparser.playlist.PlaylistEntry;

public class AutoDetectParser {

    private static final Pattern PLS = Pattern.compile("^\\s*File\\d+\\s*=\\s*(.+?)\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final Pattern ASX = Pattern.compile("<ref\\s[^>]*href\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern XSPF = Pattern.compile("<location>\\s*(.+?)\\s*</location>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Reads the playlist text from the stream (not closed here) into playlist. */
    public void parse(String uri, String mimeType, InputStream is, Playlist playlist) throws IOException {
        String kind = kind(mimeType);
        if (kind == null && uri != null) {
            String path = uri.replaceFirst("[?#].*$", "");
            kind = kind(path.substring(path.lastIndexOf('.') + 1));
        }
        if (kind == null) {
            // not a playlist (e.g. the stream itself): nothing is read, the playlist stays empty
            return;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = is.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        if (kind.equals("m3u")) {
            for (String line : text.split("\r?\n|\r")) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    add(playlist, line);
                }
            }
        } else {
            Pattern p = kind.equals("pls") ? PLS : kind.equals("asx") ? ASX : XSPF;
            Matcher m = p.matcher(text);
            while (m.find()) {
                add(playlist, m.group(1).replace("&amp;", "&"));
            }
        }
    }

    /** The playlist kind for a MIME type or an extension, or null. */
    private static String kind(String type) {
        if (type == null) return null;
        type = type.toLowerCase(Locale.ROOT);
        if (type.contains("scpls") || type.equals("pls")) return "pls";
        if (type.contains("mpegurl") || type.equals("m3u") || type.equals("m3u8")) return "m3u";
        if (type.contains("ms-asf") || type.equals("asx")) return "asx";
        if (type.contains("xspf")) return "xspf";
        return null;
    }

    /**
     * Each entry holds only the address, while the library's parsers also store the title the
     * playlist gives (a PLS TitleN, an M3U #EXTINF line or an XSPF title).
     */
    private static void add(Playlist playlist, String uri) {
        PlaylistEntry entry = new PlaylistEntry();
        entry.set(PlaylistEntry.URI, uri);
        playlist.add(entry);
    }
}
