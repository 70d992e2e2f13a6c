/*
 * Loader that reads one ICY metadata block from a stream URL in loadInBackground, off the main
 * thread. onStartLoading either delivers the cached list again or forces a load, and deliverResult
 * stores each result in mMetadata, so a restarted loader does not reconnect to the stream. Any I/O
 * failure is logged and yields the empty list.
 */
package com.talbevo.jpradio;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the ICY metadata of the stream in the "uri" argument: asks for it with the header
 * Icy-MetaData: 1, skips icy-metaint audio bytes and returns the first metadata block as an
 * "icy_metadata" entry. The list is empty when the stream sends none.
 */
public class MetadataLoader extends AsyncTaskLoader<List<Metadata>> {
    private static final String TAG = "MetadataLoader";
    private static final int TIMEOUT_MILLIS = 10000;
    private final String mUri;
    private List<Metadata> mMetadata;

    public MetadataLoader(Context context, Bundle args) {
        super(context);
        // Missing args or a missing uri leave mUri null, which loadInBackground treats as nothing
        // to read.
        mUri = args != null ? args.getString("uri") : null;
    }

    /**
     * A loader that has its result delivers it again; only one that has none reads the stream.
     */
    @Override
    protected void onStartLoading() {
        if (mMetadata != null) {
            deliverResult(mMetadata);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(List<Metadata> metadata) {
        mMetadata = metadata;
        super.deliverResult(metadata);
    }

    @Override
    public List<Metadata> loadInBackground() {
        List<Metadata> metadata = new ArrayList<>();
        if (mUri == null || mUri.isEmpty()) {
            return metadata;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUri).openConnection();
            // Asking for metadata makes the server interleave it with the audio and announce the
            // interval in icy-metaint.
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Reading a header opens the connection. A missing or non-numeric icy-metaint gives 0,
            // which skips the read.
            int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaint > 0) {
                DataInputStream in = new DataInputStream(connection.getInputStream());
                in.readFully(new byte[metaint]);
                // The length byte counts 16-byte units: for example, 3 means a 48-byte block, and
                // 0 means an empty block that adds no entry.
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                // trim also strips NUL padding, because it removes every character up to U+0020.
                String text = new String(block, StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) {
                    metadata.add(new Metadata("icy_metadata", text));
                }
            }
        } catch (IOException e) {
            // A stream that ends early throws EOFException, which is an IOException, so it lands
            // here too.
            Log.w(TAG, "No metadata from " + mUri, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return metadata;
    }
}
