/*
 * Stand-in for the Google Mobile Ads SDK (NativeContentAd), with the members AdHelper calls. Ads are off in
 * this app (AdHelper.isAdsEnabled), so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class e extends a {

    public interface a {
        void m(e ad);
    }

    public abstract CharSequence b();

    public abstract List<com.google.android.gms.ads.formats.a.b> c();

    public abstract CharSequence d();

    public abstract com.google.android.gms.ads.formats.a.b e();

    public abstract CharSequence f();

    public abstract CharSequence g();

    public abstract void i();
}
