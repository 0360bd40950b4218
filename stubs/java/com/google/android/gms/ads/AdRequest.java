/*
 * Stand-in for the Google Mobile Ads SDK (AdRequest), with the members AdHelper calls. Ads are off in
 * this app (AdHelper.isAdsEnabled), so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String testDeviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
