// Stand-in for Mobile Ads: a banner size in dp, as tall as a phone's anchored banner.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    final int width;
    final int height = 50;

    private AdSize(int width) {
        this.width = width;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }
}
