/*
 * Stand-in for the Google Mobile Ads SDK (NativeAdOptions), with the members AdHelper calls. Ads are off in
 * this app (AdHelper.isAdsEnabled), so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads.formats;

public class b {

    public static class a {

        public a a(int imageOrientation) {
            return this;
        }

        public b a() {
            return new b();
        }
    }
}
