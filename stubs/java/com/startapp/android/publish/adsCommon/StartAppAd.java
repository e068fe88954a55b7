package com.startapp.android.publish.adsCommon;

import android.content.Context;

/**
 * Stand-in for the StartApp ad SDK, which can't be had here: it shows no splash and no ad.
 */
public class StartAppAd {

    public static void disableSplash() {
    }

    public static void showAd(Context context) {
    }
}
