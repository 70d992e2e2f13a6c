package com.talbevo.jpradio.exceptions;

/**
 * The list server answered with an HTTP status that this type names.
 */
public class ServerErrorException extends Exception {
    public ServerErrorException(String message) {
        super(message);
    }
}
