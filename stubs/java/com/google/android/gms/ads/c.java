/*
 * Stand-in for the Google Mobile Ads SDK (AdRequest), with the members AdHelper calls. Ads are off in
 * this app (AdHelper.isAdsEnabled), so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

public class c {

    public static class a {

        public a b(String testDeviceId) {
            return this;
        }

        public c a() {
            return new c();
        }
    }
}
