/*
 * Stand-in for the Google Mobile Ads SDK (AdListener), with the members AdHelper calls. Ads are off in
 * this app (AdHelper.isAdsEnabled), so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /** The ad failed to load. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad loaded. */
    public void onAdLoaded() {
    }
}
