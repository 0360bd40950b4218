/*
 * Stand-in for the Google Mobile Ads SDK (NativeAdOptions), with the members AdHelper calls. Ads are off in
 * this app (AdHelper.isAdsEnabled), so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads.formats;

public class NativeAdOptions {

    public static class Builder {

        public Builder setImageOrientation(int imageOrientation) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
