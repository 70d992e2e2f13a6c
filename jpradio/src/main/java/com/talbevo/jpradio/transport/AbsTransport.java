package com.talbevo.jpradio.transport;

import android.net.Uri;

import com.talbevo.jpradio.bean.UriBean;

import java.io.IOException;
import java.io.InputStream;

/**
 * A connection that probes a station address: its content type decides whether the address is
 * played, browsed or read as a playlist.
 */
public abstract class AbsTransport {
    protected UriBean uri;

    /**
     * Throws IllegalArgumentException when the Uri can't be opened by this transport.
     */
    public abstract UriBean createUri(Uri uri);

    public void setUri(UriBean uri) {
        this.uri = uri;
    }

    public abstract void connect() throws IOException;

    public abstract String getContentType();

    /**
     * The body of the answer, e.g. for the playlist parser.
     */
    public abstract InputStream getConnection() throws IOException;

    public abstract void close();
}
