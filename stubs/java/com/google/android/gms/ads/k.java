/*
 * Stand-in for the Google Mobile Ads SDK (VideoOptions), with the members AdHelper calls. Ads are off in
 * this app (AdHelper.isAdsEnabled), so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

public class k {

    public static class a {

        public a a(boolean startMuted) {
            return this;
        }

        public k a() {
            return new k();
        }
    }
}
