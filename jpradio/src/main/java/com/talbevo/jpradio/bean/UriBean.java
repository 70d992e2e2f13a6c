/*
 * Holds a protocol name and a Uri, both fixed in the constructor and only read back through the
 * getters.
 */
package com.talbevo.jpradio.bean;

import android.net.Uri;

/**
 * A station address checked by a transport: the protocol that picks the transport and the Uri it
 * opens.
 */
public class UriBean {
    private final String protocol;
    private final Uri uri;

    public UriBean(String protocol, Uri uri) {
        this.protocol = protocol;
        this.uri = uri;
    }

    public String getProtocol() {
        return protocol;
    }

    public Uri getUri() {
        return uri;
    }
}
