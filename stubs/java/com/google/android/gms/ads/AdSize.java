/*
 * Stand-in for the Google Mobile Ads SDK (AdSize), with the members AdHelper calls. Ads are off in
 * this app (AdHelper.isAdsEnabled), so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

public class AdSize {

    public AdSize(int width, int height) {
    }
}
