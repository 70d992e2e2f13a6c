/*
 * Stand-in for the ad network's start-up call, written from the apps' calls: nothing to set up.
 */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
    }
}
