package com.talbevo.jpradio.transport;

import android.net.Uri;

/**
 * Turns a station address into a Uri and gives the transport for its scheme.
 */
public class TransportFactory {

    /**
     * The parsed address, or null when it has no scheme (e.g. a bare name or an empty string).
     */
    public static Uri getUri(String input) {
        if (input == null) {
            return null;
        }
        Uri uri = Uri.parse(input.trim());
        if (uri.getScheme() == null || uri.getScheme().isEmpty()) {
            return null;
        }
        return uri;
    }

    /**
     * A new transport for the scheme; IllegalArgumentException for a scheme none handles.
     */
    public static AbsTransport getTransport(String scheme) {
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return new HttpTransport();
        }
        throw new IllegalArgumentException("No transport for " + scheme);
    }
}
