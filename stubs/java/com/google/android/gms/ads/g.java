/*
 * Stand-in for the Google Mobile Ads SDK (InterstitialAd), with the members AdHelper calls. Ads are off in
 * this app (AdHelper.isAdsEnabled), so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class g {

    public g(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(com.google.android.gms.ads.a listener) {
    }

    public void a(c request) {
    }

    /** Never loaded. */
    public boolean a() {
        return false;
    }

    public void b() {
    }
}
