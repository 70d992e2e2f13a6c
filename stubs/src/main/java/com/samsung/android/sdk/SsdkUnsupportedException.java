/*
 * Stand-in for the device maker's SDK exception, written from the apps' calls: thrown when the
 * device does not support a feature.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    /**
     * Takes a message only, while the SDK's exception also carries an error type that callers read
     * with getType().
     */
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
