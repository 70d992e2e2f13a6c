package com.talbevo.jpradio.transport;

import android.net.Uri;

import com.talbevo.jpradio.bean.UriBean;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The http and https transport: a GET whose answer gives the content type and the body.
 */
public class HttpTransport extends AbsTransport {
    private static final int TIMEOUT_MILLIS = 10000;
    private HttpURLConnection connection;

    @Override
    public UriBean createUri(Uri uri) {
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("No host in " + uri);
        }
        return new UriBean(uri.getScheme().toLowerCase(), uri);
    }

    @Override
    public void connect() throws IOException {
        connection = (HttpURLConnection) new URL(uri.getUri().toString()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setInstanceFollowRedirects(true);
        int code = connection.getResponseCode();
        if (code >= 400) {
            throw new FileNotFoundException("HTTP " + code + " for " + uri.getUri());
        }
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public InputStream getConnection() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
