/*
 * Stand-in for the Google Mobile Ads SDK (NativeAppInstallAd), with the members AdHelper calls. Ads are off in
 * this app (AdHelper.isAdsEnabled), so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads.formats;

public abstract class NativeAppInstallAd extends NativeAd {

    /** Destroys the ad. */
    public abstract void destroy();
}
