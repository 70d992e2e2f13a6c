/*
 * Stand-in for the device maker's multi-window SDK, written from the apps' calls. It stands for a
 * device without that feature, so initialize() always throws SsdkUnsupportedException.
 */
package com.samsung.android.sdk.multiwindow;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SMultiWindow {

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("multi-window is not supported on this device");
    }
}
