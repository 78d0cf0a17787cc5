// Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms:play-services-ads), the
// ad service, which is not rebuilt here: it never has an ad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

public abstract class InterstitialAd {

    /**
     * The ad to show, or null when there is none; this stand-in never has one.
     */
    public static InterstitialAd load(Context context) {
        return null;
    }

    public abstract void show(Activity activity);
}
