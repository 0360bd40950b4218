/*
 * Stand-in for the Google Mobile Ads SDK (AdLoader), with the members AdHelper calls. Ads are off in
 * this app (AdHelper.isAdsEnabled), so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class b {

    public void a(c request) {
    }

    public static class a {

        public a(Context context, String adUnitId) {
        }

        public a a(com.google.android.gms.ads.formats.e.a listener) {
            return this;
        }

        public a a(com.google.android.gms.ads.formats.b options) {
            return this;
        }

        public a a(com.google.android.gms.ads.a listener) {
            return this;
        }

        public b a() {
            return new b();
        }
    }
}
