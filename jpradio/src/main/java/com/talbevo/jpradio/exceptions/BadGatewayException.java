package com.talbevo.jpradio.exceptions;

/**
 * The list server answered with an HTTP status that this type names.
 */
public class BadGatewayException extends Exception {
    public BadGatewayException(String message) {
        super(message);
    }
}
