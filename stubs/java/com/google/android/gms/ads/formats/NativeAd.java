/*
 * Stand-in for the Google Mobile Ads SDK (NativeAd), with the members AdHelper calls. Ads are off in
 * this app (AdHelper.isAdsEnabled), so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    /** An image of the ad. */
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
