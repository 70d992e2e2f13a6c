package com.talbevo.jpradio.exceptions;

/**
 * The list server answered with an HTTP status that this type names.
 */
public class GatewayTimeoutException extends Exception {
    public GatewayTimeoutException(String message) {
        super(message);
    }
}
