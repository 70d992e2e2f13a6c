/*
 * Immutable key and value pair. value is typed Object, so readers must cast it; MetadataLoader,
 * for example, stores a String.
 */
package com.talbevo.jpradio;

/**
 * One piece of stream metadata, e.g. key "icy_metadata" with value "StreamTitle='...';".
 */
public class Metadata {
    private final String key;
    private final Object value;

    public Metadata(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
