package com.talbevo.jpradio.utils;

/**
 * Resolves a station's web address to the address of its stream.
 */
public interface a_a_a {
    String b(String url);
}
