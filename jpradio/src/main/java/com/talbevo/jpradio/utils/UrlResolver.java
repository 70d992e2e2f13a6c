/*
 * It has a single abstract method, so an implementation can be supplied as a lambda from String to
 * String.
 */
package com.talbevo.jpradio.utils;

/**
 * Resolves a station's web address to the address of its stream.
 */
public interface UrlResolver {
    String resolve(String url);
}
