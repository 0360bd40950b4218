/*
 * Decides when to request Google Mobile Ads interstitial, native content, express and banner ads,
 * driven by Firebase Remote Config values and by a counter and timestamp kept in the "ads"
 * SharedPreferences. The constructor queues each helper until a one-time background MobileAds
 * initialization posts notifyInitialized to the main thread. onInitComplete then marks the helper
 * started, which lets loadInterstitial and loadNativeAd issue requests. refreshConfig and
 * onNetworkConnected re-run refreshAds, which works out whether an interstitial is due and picks
 * one native format. Each chosen format is wrapped in an AdViewRenderer and handed to the
 * NativeAdListener, while the express and banner views it builds sit in static pools that onPause,
 * onResume and onDestroy act on together.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class AdHelper {
    /**
     * Same "ads" file that refreshAds reopens; holds "inter_count" (refreshes since the last shown
     * interstitial) and "inter_time" (wall-clock millis of that showing).
     */
    private final SharedPreferences preferences;

    /**
     * Receives each renderer built by loadNativeAd or onNativeAdLoaded, and null from onDestroy.
     */
    public interface NativeAdListener {
        /**
         * This function is called when nativeAdRenderer is instantiated or destroyed.
         * @param nativeAdRenderer Is null when destroyed.
         */
        void onNativeAdChange(NativeAdRenderer nativeAdRenderer);
    }
    /**
     * Each factory in AdViewRenderer passes null for the other two sources, so at most one has*
     * check is true and the caller uses the matching populate or get method.
     */
    public interface NativeAdRenderer {
        boolean hasNativeAd();
        void populateNativeAdView(View nativeAdView);

        boolean hasExpressAd();
        View getExpressAdView(ViewGroup parent, View convertView);

        boolean hasBannerAd();
        View getBannerAdView(ViewGroup parent, View convertView);
    }
    private static class AdViewRenderer implements NativeAdRenderer {
        /**
         * Static, so shared by every renderer and every helper; each view created by the
         * get*AdView methods is added here so pauseAllAdViews, resumeAllAdViews and
         * destroyAllAdViews reach it, and the pools are emptied only by destroyAllAdViews.
         */
        static final org.ixtero.WifiManager.fonts.InstanceList<NativeExpressAdView> expressAdViewPool = new org.ixtero.WifiManager.fonts.InstanceList<>();
        static final org.ixtero.WifiManager.fonts.InstanceList<AdView> bannerAdViewPool = new org.ixtero.WifiManager.fonts.InstanceList<>();

        final Context context;
        final LayoutInflater layoutInflater;
        final NativeContentAd nativeAd;
        final String expressAdSize;
        final String expressAdUnitId;
        final String bannerAdSize;
        final String bannerAdUnitId;

        static AdViewRenderer forNativeAd(Context context, NativeContentAd nativeAd) {
            return new AdViewRenderer(context, nativeAd, null, null, null, null);
        }
        static AdViewRenderer forExpressAd(Context context, String adSize, String adUnitId) {
            return new AdViewRenderer(context, null, adSize, adUnitId, null, null);
        }
        static AdViewRenderer forBannerAd(Context context, String adSize, String adUnitId) {
            return new AdViewRenderer(context, null, null, null, adSize, adUnitId);
        }

        AdViewRenderer(Context context, NativeContentAd nativeAd, String expressAdSize, String expressAdUnitId, String bannerAdSize, String bannerAdUnitId) {
            this.context = context;
            this.layoutInflater = LayoutInflater.from(this.context);

            this.nativeAd = nativeAd;

            this.expressAdSize = expressAdSize;
            this.expressAdUnitId = expressAdUnitId;

            this.bannerAdSize = bannerAdSize;
            this.bannerAdUnitId = bannerAdUnitId;
        }

        @Override
        public boolean hasNativeAd() {
            return this.nativeAd != null;
        }

        @Override
        public void populateNativeAdView(View nativeAdView) {
            // Identity check against the tag written at the end of this method; a view never
            // bound, or bound to a different ad, falls through and is rebound.
            if (nativeAdView.getTag(R.id.native_advanced_content_ad_tag) == this.nativeAd) {
                // This native ad view already populated with the current nativeAd.
                return;
            }

            // The caller's view must be a NativeContentAdView holding the contentad_* children;
            // the asset views are registered first so the getters below return them for the text
            // and image binding.
            NativeContentAdView contentAdView = (NativeContentAdView) nativeAdView;
            contentAdView.setHeadlineView(contentAdView.findViewById(R.id.contentad_headline));
            contentAdView.setImageView(contentAdView.findViewById(R.id.contentad_image));
            contentAdView.setBodyView(contentAdView.findViewById(R.id.contentad_body));
            contentAdView.setCallToActionView(contentAdView.findViewById(R.id.contentad_call_to_action));
            contentAdView.setLogoView(contentAdView.findViewById(R.id.contentad_logo));
            contentAdView.setAdvertiserView(contentAdView.findViewById(R.id.contentad_advertiser));
            ((TextView) contentAdView.getHeadlineView()).setText(this.nativeAd.getHeadline());
            ((TextView) contentAdView.getBodyView()).setText(this.nativeAd.getBody());
            ((TextView) contentAdView.getCallToActionView()).setText(this.nativeAd.getCallToAction());
            ((TextView) contentAdView.getAdvertiserView()).setText(this.nativeAd.getAdvertiser());

            List<NativeAd.Image> images = this.nativeAd.getImages();
            // Only the first image is shown; with a null or empty list the image view keeps
            // whatever drawable it already had, which on a recycled view may be a previous ad's.
            if (images != null && !images.isEmpty()) {
                ((ImageView) contentAdView.getImageView()).setImageDrawable(images.get(0).getDrawable());
            }

            NativeAd.Image logo = this.nativeAd.getLogo();
            if (logo == null) {
                // INVISIBLE keeps the logo's layout space, so the layout does not shift between
                // ads with and without a logo.
                contentAdView.getLogoView().setVisibility(View.INVISIBLE);
            } else {
                ((ImageView) contentAdView.getLogoView()).setImageDrawable(logo.getDrawable());
                contentAdView.getLogoView().setVisibility(View.VISIBLE);
            }

            // Hook in the view and mark it as having been populated with this ad.
            contentAdView.setNativeAd(this.nativeAd);
            // Written after setNativeAd so the identity check at the top skips work on the next
            // call with the same ad.
            contentAdView.setTag(R.id.native_advanced_content_ad_tag, this.nativeAd);
        }

        @Override
        public boolean hasExpressAd() {
            return this.expressAdUnitId != null;
        }

        @Override
        public View getExpressAdView(ViewGroup parent, View convertView) {
            // With no view to reuse, a new one is created, pooled and inserted at child index 1,
            // so parent must already hold at least one child or addView throws
            // IndexOutOfBoundsException.
            if (convertView == null) {
                convertView = new NativeExpressAdView(this.context);
                expressAdViewPool.add((NativeExpressAdView) convertView);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                parent.addView(convertView, 1, lp);
            }

            Object tag = convertView.getTag(R.id.native_express_ad_tag);
            // The tag holds the unit ID string, not an ad; a matching ID means a load was already
            // started on this view, so it is returned without a new request.
            if (tag instanceof String && this.expressAdUnitId.equals(tag)) {
                // Already rendered to convertView
                return convertView;
            }

            NativeExpressAdView contentAdView = (NativeExpressAdView) convertView;
            // Size and unit ID are only set when the view has none yet, so a reused view keeps the
            // ones it was first given.
            if (contentAdView.getAdSize() == null) {
                contentAdView.setAdSize(this.parseAdSize(this.expressAdSize));
            }
            if (contentAdView.getAdUnitId() == null) {
                contentAdView.setAdUnitId(this.expressAdUnitId);
            }
            // Video content in express ads starts muted.
            contentAdView.setVideoOptions(new VideoOptions.Builder()
                .setStartMuted(true)
                .build());
            contentAdView.loadAd(buildAdRequest());
            convertView.setTag(R.id.native_express_ad_tag, this.expressAdUnitId); // Note: this is a string unit-ID not an ad.
            return convertView;
        }

        @Override
        public boolean hasBannerAd() {
            return this.bannerAdUnitId != null;
        }
        @Override
        public View getBannerAdView(ViewGroup parent, View convertView) {
            if (convertView == null) {
                convertView = new AdView(this.context);
                bannerAdViewPool.add((AdView) convertView);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                parent.addView(convertView, 1, lp);
            }

            Object tag = convertView.getTag(R.id.banner_ad_tag);
            if (tag instanceof String && this.bannerAdUnitId.equals(tag)) {
                // Already rendered to convertView
                return convertView;
            }

            AdView contentAdView = (AdView) convertView;
            if (contentAdView.getAdSize() == null) {
                contentAdView.setAdSize(this.parseAdSize(this.bannerAdSize));
            }
            if (contentAdView.getAdUnitId() == null) {
                contentAdView.setAdUnitId(this.bannerAdUnitId);
            }
            contentAdView.loadAd(buildAdRequest());
            convertView.setTag(R.id.banner_ad_tag, this.bannerAdUnitId); // Note: this is a string unit-ID not an ad.
            return convertView;
        }
        /**
         * Expects "WIDTHxHEIGHT", e.g. "728x90": xIndex is 3, width parses "728", height parses
         * "90". A string without 'x' gives xIndex -1 and substring throws; non-digit parts throw
         * NumberFormatException.
         */
        private AdSize parseAdSize(String size) {
            int xIndex = size.indexOf('x');
            int width = Integer.parseInt(size.substring(0, xIndex));
            int height = Integer.parseInt(size.substring(xIndex + 1));
            return new AdSize(width, height);
        }

        /**
         * Static, so pauses every pooled view, including views built for other helpers.
         */
        static void pauseAllAdViews() {
            FileLogger.logInfo("AdHelper", "onPauseAllAdViews");
            for (NativeExpressAdView adView : expressAdViewPool.getAll()) {
                adView.pause();
            }
            for (AdView adView : bannerAdViewPool.getAll()) {
                adView.pause();
            }
        }
        static void resumeAllAdViews() {
            FileLogger.logInfo("AdHelper", "onResumeAllAdViews");
            for (NativeExpressAdView adView : expressAdViewPool.getAll()) {
                adView.resume();
            }
            for (AdView adView : bannerAdViewPool.getAll()) {
                adView.resume();
            }
        }
        /**
         * Each view is destroyed before its pool is cleared, so a later null convertView starts a
         * fresh view and pool entry.
         */
        static void destroyAllAdViews() {
            FileLogger.logInfo("AdHelper", "onDestroyAllAdViews");
            for (NativeExpressAdView adView : expressAdViewPool.getAll()) {
                adView.destroy();
            }
            expressAdViewPool.clear();
            for (AdView adView : bannerAdViewPool.getAll()) {
                adView.destroy();
            }
            bannerAdViewPool.clear();
        }
    }

    /**
     * Per-environment ID sets; the constructor takes the one current() returns. nativeAdvancedId
     * is null in both constants, and TextUtils.isEmpty(null) is true, so the advanced branch in
     * loadNativeAd is never taken.
     */
    private enum AdUnitIds {
        DEBUG("ca-app-pub-0000000000000000~0000000000", "ca-app-pub-0000000000000000/0000000001", null, "ca-app-pub-0000000000000000/0000000002", "ca-app-pub-0000000000000000/0000000003"),
        PROD("", "", null, "", "");

        final String appId;
        final String interstitialAdUnitId;
        final String nativeAdvancedId;
        final String nativeAdUnitId;
        final String bannerAdUnitId;

        AdUnitIds(String appId, String interstitialAdUnitId, String nativeAdvancedId, String nativeAdUnitId, String bannerAdUnitId) {
            this.appId = appId;
            this.interstitialAdUnitId = interstitialAdUnitId;
            this.nativeAdvancedId = nativeAdvancedId;
            this.nativeAdUnitId = nativeAdUnitId;
            this.bannerAdUnitId = bannerAdUnitId;
        }

        static AdUnitIds current() {
            return AdUnitIds.PROD;
        }
    }

    /**
     * Every AdRequest built by buildAdRequest registers all of these as test devices.
     */
    private static final String[] testDeviceIds = {
        "9279515057969C8259733A33084566E7", "1965D964D5F1336AA57D185930AF0802", "9F28056049DB45608191B4080FD24F24",
        "9B4C9A1BF0DE08317C7CAC0E9BFED474", "DEE98E20E2F03395ABBB78AEBECBCB59", "2E49D55959D3FEE9A10B3B4C71392DCA",
        "FFA8AF127AA86D84EABD376F50B37DE2", "DE305BBE5B93D83926C0BCC4732939BE", "8A22BCA475BFC783CEE8CF1B9CEF6F50",
        "2C04C90A6E34869884A07EBCC7512539"
    };

    /**
     * One day in milliseconds, passed to remoteConfig.fetch in refreshConfig.
     */
    private static final long refreshIntervalMillis = TimeUnit.DAYS.toMillis(1L);
    /**
     * Set to false in the constructor, as is contentAdEnabled, so loadNativeAd can only reach its
     * banner branch.
     */
    private final boolean advancedAdEnabled;
    private final String contentAdSize;
    private final boolean contentAdEnabled;
    /**
     * Chosen in the constructor by screen size and passed to forBannerAd as the banner size.
     */
    private final String expressAdSize;
    private final boolean expressAdEnabled;
    private final AdUnitIds adUnitIds;

    private final Context context;
    private final NativeAdListener listener;

    private final ConnectivityManager connectivityManager;
    private final FirebaseRemoteConfig remoteConfig;

    /**
     * Set by refreshAds once the thresholds pass and cleared only in onInterstitialClosed after a
     * loaded ad is shown; while true, refreshAds skips the threshold checks.
     */
    private boolean interstitialDue;
    private InterstitialAd interstitialAd;
    /**
     * Set by the load listener of the current interstitial only; lets loadInterstitial replace an
     * ad that failed.
     */
    private boolean interstitialFailed;
    /**
     * Once true it stays true for this helper; a later false from remote config does not turn
     * native loading off.
     */
    private boolean nativeEnabled;
    /**
     * nativeAdvancedView is the ad destroyNativeAds frees; nativeContentAd points to the same
     * object but is not cleared there, so after the first load it stays non-null.
     */
    private NativeContentAd nativeAdvancedView;
    private NativeAd nativeContentAd;
    private NativeAppInstallAd nativeAdvancedAd;
    /**
     * Non-null after the first requestNativeAd; together with nativeContentAd it stops
     * loadNativeAd from issuing more requests unless nativeFailed is set.
     */
    private AdLoader nativeAdLoader;
    private NativeAdRenderer currentNativeAd;
    private boolean nativeFailed;
    private String contentAdUnitId;
    private String expressAdUnitId;

    /**
     * Generation counter: each request captures its value so a failure from an older loader cannot
     * mark a newer one failed.
     */
    private int nativeLoadCount;
    /**
     * Set only by onInitComplete; both load methods do nothing until then.
     */
    private boolean started;
    /**
     * True only during onNetworkConnected's refreshAds call, forcing isNetworkAvailable to report
     * a connection.
     */
    private boolean networkOverride;

    /**
     * Shared init state guarded by initLock: mainHandler being non-null also shows the init thread
     * was started, and pendingHelpers holds helpers made before init finished, with weak keys so a
     * helper dropped while queued can be collected.
     */
    private static Handler mainHandler;
    private static boolean initialized;
    private static final Object initLock = new Object();
    private static final WeakHashMap<AdHelper, Boolean> pendingHelpers = new WeakHashMap<>();

    /**
     * Reads configuration and services first, then either queues this helper for the pending init
     * or, if init already finished, posts onInitComplete so it starts after the constructor
     * returns.
     */
    public AdHelper(Context context, NativeAdListener listener) {
        this.adUnitIds = AdUnitIds.current();
        this.context = context;
        this.preferences = this.context.getSharedPreferences("ads", Context.MODE_PRIVATE);
        this.listener = listener;
        this.advancedAdEnabled = false;
        this.contentAdSize = this.context.getString(R.string.ad_native_express_size);
        this.contentAdEnabled = false;

        Configuration currentConfiguration = this.context.getResources().getConfiguration();
        // Both dimensions must be large: 1280x800 dp picks "728x90", while 1200x700 dp falls back
        // to the ad_banner_size resource.
        boolean largeDevice = currentConfiguration.screenWidthDp >= 1200 && currentConfiguration.screenHeightDp >= 720;
        this.expressAdSize = largeDevice ? "728x90" : this.context.getString(R.string.ad_banner_size);
        // An empty ad_banner_size resource on a smaller screen disables the banner branch in
        // loadNativeAd.
        this.expressAdEnabled = !TextUtils.isEmpty(this.expressAdSize);

        this.remoteConfig = FirebaseRemoteConfig.getInstance();
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        synchronized (initLock) {
            if (! initialized) {
                // The ads SDK is initialized once on a background thread; helpers created
                // before it finishes are queued and started on the main thread afterwards.
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                    Context applicationContext = context.getApplicationContext();
                    // Passes the application context, so the init thread holds no reference to an
                    // activity context.
                    new Thread(() -> runMobileAdsInit(applicationContext), "AdHelper").start();
                }
                pendingHelpers.put(this, true);
            } else {
                // Once init is done, new helpers are not queued; the post keeps start-up on the
                // main thread, as in notifyInitialized.
                mainHandler.post(this::onInitComplete);
            }
        }
    }

    /**
     * Only the first helper's call runs, so its adUnitIds supply the app ID for the whole process.
     */
    private void runMobileAdsInit(Context context) {
        initMobileAds(context, this.adUnitIds);
    }

    /**
     * Activates any values fetched earlier and records their fetch time, starts an async fetch,
     * then runs refreshAds at once with the values now active; the fetch result calls refreshAds
     * again only if newer data arrived.
     */
    public void refreshConfig(boolean loadAdsNow) {
        FileLogger.logInfo("AdHelper", "Calling firebase config activate fetched");
        remoteConfig.activateFetched();
        final long fetchedAt = remoteConfig.getInfo().getFetchTimeMillis();
        FileLogger.logInfo("AdHelper", "Calling firebase config refresh %d", refreshIntervalMillis);
        remoteConfig
            .fetch(refreshIntervalMillis)
            .addOnCompleteListener(task -> onRemoteConfigResult(fetchedAt, task));

        // Each refresh without loadAdsNow counts toward the interstitial threshold, e.g.
        // inter_count 2 becomes 3; onInterstitialClosed resets it to 0 after a showing.
        if (!loadAdsNow) {
            SharedPreferences.Editor editor = this.preferences.edit();
            int count = this.preferences.getInt("inter_count", 0);
            editor.putInt("inter_count", count + 1);
            editor.apply();
        }
        refreshAds();
    }

    private void onRemoteConfigResult(long previousFetchedAt, Task task) {
        if (task.isSuccessful()) {
            FileLogger.logInfo("AdHelper", "Remote config success");
            remoteConfig.activateFetched();
            // A fetch answered from cache leaves the fetch time unchanged, so ads are only
            // refreshed when new values were activated.
            if (remoteConfig.getInfo().getFetchTimeMillis() != previousFetchedAt) {
                refreshAds();
            }
        } else {
            FileLogger.logInfo("AdHelper", "Remote config fetch failure", task.getException());
        }
    }

    public void onResume() {
        AdViewRenderer.resumeAllAdViews();
    }

    public void onPause() {
        AdViewRenderer.pauseAllAdViews();
    }

    /**
     * Network has been connected, try load an advertisement.
     */
    public void onNetworkConnected() {
        FileLogger.logInfo("AdHelper", "onNetworkConnected");
        // The finally block clears the override even if refreshAds throws, and it only covers the
        // synchronous loadInterstitial and loadNativeAd calls inside refreshAds.
        networkOverride = true;
        try {
            refreshAds();
        } finally {
            networkOverride = false;
        }
    }

    /**
     * The pools are static, so this also destroys express and banner views built for any other
     * helper; the listener receives null after the native ads are freed.
     */
    public void onDestroy() {
        destroyNativeAds();

        interstitialAd = null;

        this.listener.onNativeAdChange(null);
        AdViewRenderer.destroyAllAdViews();
    }

    /**
     * The counter and the timestamp are reset only when the closed interstitial reports true from
     * isLoaded(). The ad reference is cleared either way, so the next load starts fresh.
     */
    public void onInterstitialClosed() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // Resets the counter to 0 and stamps the wall-clock time, which refreshAds later
            // subtracts from the current time to get elapsed minutes.
            interstitialAd.show();
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putInt("inter_count", 0);
            editor.putLong("inter_time", now);
            editor.apply();
            interstitialDue = false;
        }
        interstitialAd = null;
        interstitialFailed = false;
    }

    /**
     * Once interstitialDue is true, the thresholds are not re-evaluated until an interstitial is
     * shown and closed, and each refresh retries loadInterstitial.
     */
    private void refreshAds() {
        // Worked example with the defaults (min 3 refreshes and 30 minutes, max 5 or 60 minutes):
        // 3 refreshes and 40 minutes meets the first clause; 1 refresh and 20 minutes meets none.
        // With no stored inter_time it reads 0, so elapsed minutes since the epoch exceed 60 and
        // the ad is due on the first enabled refresh. A max of 0 or less makes it always due.
        if (!interstitialDue) {
            final boolean interEnabled = getConfigBoolean(remoteConfig, "inter_enabled", false); // Default to false
            final long interCountMin = getConfigLong(remoteConfig, "inter_count_min", 3L);
            final long interTimeMin = getConfigLong(remoteConfig, "inter_time_min", 30L); // minutes
            final long interCountMax = getConfigLong(remoteConfig, "inter_count_max", 5L);
            final long interTimeMax = getConfigLong(remoteConfig, "inter_time_max", 60L); // minutes
            SharedPreferences preferences = this.context.getSharedPreferences("ads", Context.MODE_PRIVATE);
            int interCount = preferences.getInt("inter_count", 0);
            long interTime = preferences.getLong("inter_time", 0);
            if (interEnabled) {
                long now = System.currentTimeMillis();
                long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(now - interTime);
                interstitialDue = (interCount >= interCountMin && elapsedMinutes >= interTimeMin) ||
                  interCountMax <= 0 || interCount >= interCountMax ||
                  interTimeMax <= 0 || elapsedMinutes >= interTimeMax;
            }
        }
        if (interstitialDue) {
            loadInterstitial();
        }
        // Defaults to true, so native loading turns on unless remote config holds a valid false.
        if (!nativeEnabled && (getConfigBoolean(remoteConfig, "native_enabled", true))) {
            nativeEnabled = true;
        }
        if (nativeEnabled) {
            loadNativeAd();
        }
    }

    /**
     * Every read is logged; asBoolean throws IllegalArgumentException for text it cannot parse,
     * and that case returns the default.
     */
    private static boolean getConfigBoolean(FirebaseRemoteConfig remoteConfig, String configKey, boolean defaultValue) {
        FirebaseRemoteConfigValue value = remoteConfig.getValue(configKey);
        FileLogger.logInfo("AdHelper", "getConfigBoolean %s -> %s", configKey, describeConfigValue(value));
        try {
            // Values from any other source, or with a null asByteArray(), fall back to the default.
            if (isConfigValueValid(value)) {
                return value.asBoolean();
            }
        } catch (IllegalArgumentException iae) {
            // Fall back to the default value
        }
        return defaultValue;
    }
    /**
     * Same rules as getConfigBoolean, using asLong.
     */
    private static long getConfigLong(FirebaseRemoteConfig remoteConfig, String configKey, long defaultValue) {
        FirebaseRemoteConfigValue value = remoteConfig.getValue(configKey);
        FileLogger.logInfo("AdHelper", "getConfigLong %s -> %s", configKey, describeConfigValue(value));
        try {
            if (isConfigValueValid(value)) {
                return value.asLong();
            }
        } catch (IllegalArgumentException iae) {
            // Fall back to the default value
        }
        return defaultValue;
    }
    private static boolean isConfigValueValid(FirebaseRemoteConfigValue remoteConfigValue) {
        // Source 2: the value came from the remote config
        return remoteConfigValue != null && remoteConfigValue.getSource() == 2 && remoteConfigValue.asByteArray() != null;
    }
    private static String describeConfigValue(FirebaseRemoteConfigValue value) {
        return value == null ? "null" : "[" + value.getSource() + ", " + value.asString() + "]";
    }

    /**
     * Runs on the "AdHelper" thread at background priority; mainHandler was set by the constructor
     * before the thread started, so the post below reaches the main thread.
     */
    private static void initMobileAds(Context context, AdUnitIds adUnitIds) {
        long now = android.os.SystemClock.elapsedRealtime();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        MobileAds.initialize(context, adUnitIds.appId);
        FileLogger.logInfo("AdHelper", "Init mobile ads = %d ms, scheme tel = %s", android.os.SystemClock.elapsedRealtime() - now, "tel:");

        mainHandler.post(AdHelper::notifyInitialized);
    }
    /**
     * Runs on the main thread. Once initialized is set under the lock, new constructors post
     * onInitComplete directly; queued helpers still reachable are started here, skipping entries
     * whose key was collected, and the queue is then emptied.
     */
    private static void notifyInitialized() {
        synchronized (initLock) {
            initialized = true;
        }
        for (Map.Entry<AdHelper, Boolean> pending : pendingHelpers.entrySet()) {
            if (pending != null) {
                AdHelper adHelper = pending.getKey();
                if (adHelper != null)
                    adHelper.onInitComplete();
            }
        }
        pendingHelpers.clear();
    }

    /**
     * The interstitial only loads here if an earlier refreshAds already set interstitialDue;
     * otherwise the next refreshAds starts it.
     */
    private void onInitComplete() {
        this.started = true;
        loadInterstitial();
        loadNativeAd();
    }

    private void loadInterstitial() {
        // A loaded or still-loading ad is never replaced; a new request needs no ad yet or a
        // failure reported for the current one.
        if (this.started && interstitialDue && (interstitialAd == null || interstitialFailed)) {
            if (isNetworkAvailable()) {
                requestInterstitial();
            } else {
                FileLogger.logInfo("AdHelper", "Inter ads: no connectivity");
            }
        }
    }
    private void requestInterstitial() {
        long start = android.os.SystemClock.elapsedRealtime();
        InterstitialAd ad = new InterstitialAd(this.context);
        ad.setAdUnitId(this.adUnitIds.interstitialAdUnitId);
        // The local copy is captured by the listener so a failure callback can be checked against
        // whichever ad is current by then.
        InterstitialAd interstitial = interstitialAd = ad;
        interstitialFailed = false;

        interstitialAd.setAdListener(new AdListener() {
            @Override public void onAdFailedToLoad(int errorCode) {
                FileLogger.logInfo("AdHelper", "onAdFailedToLoad (inter): %d", errorCode);

                if (AdHelper.this.interstitialAd == interstitial) { // Avoid setting interstitialFailed on a newer interstitialAd
                    interstitialFailed = true;
                }
            }
            @Override public void onAdLoaded() {
                FileLogger.logInfo("AdHelper", "onAdLoaded (inter): load %d ms", android.os.SystemClock.elapsedRealtime() - start);
            }
        });
        interstitialAd.loadAd(buildAdRequest());
        FileLogger.logInfo("AdHelper", "loadAd (inter): enqueue %d ms", android.os.SystemClock.elapsedRealtime() - start);
    }

    /**
     * Builds a fresh request on each call, with all test device IDs added.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        for (String testDeviceId : testDeviceIds) {
            builder.addTestDevice(testDeviceId);
        }
        return builder.build();
    }

    /**
     * Branches are tried in order: advanced, content express, banner, and only the first whose
     * flags and IDs are set is used. The express and banner branches create their renderer once,
     * since the unit ID field stays set; the actual ad request happens when the listener's UI
     * calls getExpressAdView or getBannerAdView.
     */
    private void loadNativeAd() {
        if (this.started && nativeEnabled) {
            if (isNetworkAvailable()) {
                if (this.advancedAdEnabled && !TextUtils.isEmpty(this.adUnitIds.nativeAdvancedId)) {
                    if ((nativeContentAd == null && nativeAdLoader == null) || nativeFailed) {
                        requestNativeAd();
                    }

                } else if (this.contentAdEnabled && !TextUtils.isEmpty(this.contentAdSize) && !TextUtils.isEmpty(this.adUnitIds.nativeAdUnitId)) {
                    if (this.contentAdUnitId == null) {
                        this.contentAdUnitId = this.adUnitIds.nativeAdUnitId;
                        currentNativeAd = AdViewRenderer.forExpressAd(this.context, this.contentAdSize, this.contentAdUnitId);
                        this.listener.onNativeAdChange(currentNativeAd);
                    }

                } else if (this.expressAdEnabled && !TextUtils.isEmpty(this.expressAdSize) && !TextUtils.isEmpty(this.adUnitIds.bannerAdUnitId)) {
                    if (this.expressAdUnitId == null) {
                        this.expressAdUnitId = this.adUnitIds.bannerAdUnitId;
                        currentNativeAd = AdViewRenderer.forBannerAd(this.context, this.expressAdSize, this.expressAdUnitId);
                        this.listener.onNativeAdChange(currentNativeAd);
                    }
                }
            } else {
                FileLogger.logInfo("AdHelper", "Native ads: no connectivity");
            }
        }
    }
    private void requestNativeAd() {
        long start = SystemClock.elapsedRealtime();
        // Incremented before the loader is built so this request's callbacks compare against their
        // own generation.
        this.nativeLoadCount++;
        final int loadId = this.nativeLoadCount;
        Configuration currentConfig = this.context.getResources().getConfiguration();
        AdLoader.Builder builder = new AdLoader.Builder(this.context, this.adUnitIds.nativeAdvancedId);
        builder.forContentAd(this::onNativeAdLoaded);
        NativeAdOptions options = new NativeAdOptions.Builder()
                .setImageOrientation(currentConfig.orientation)
                .build();
        builder.withNativeAdOptions(options);
        builder.withAdListener(new AdListener() {
            @Override public void onAdFailedToLoad(int errorCode) {
                FileLogger.logInfo("AdHelper", "onAdFailedToLoad (native): %d", errorCode);

                if (nativeLoadCount == loadId) { // Avoid setting failed on a later successful load
                    nativeFailed = true;
                }
            }
            @Override public void onAdLoaded() {
                FileLogger.logInfo("AdHelper", "onAdLoaded (native): load %d ms", SystemClock.elapsedRealtime() - start);
            }
        });
        // Kept in a field; loadNativeAd checks it to avoid starting a second loader.
        nativeAdLoader = builder.build();
        nativeAdLoader.loadAd(buildAdRequest());
        FileLogger.logInfo("AdHelper", "loadAd (native): enqueue %d ms", SystemClock.elapsedRealtime() - start);
    }

    /**
     * Frees the previous native ad before replacing it, then hands the listener a renderer whose
     * hasNativeAd is true.
     */
    private void onNativeAdLoaded(NativeContentAd nativeAdvancedAd) {
        FileLogger.logInfo("AdHelper", "onNativeAdvancedContentAdLoaded");

        destroyNativeAds();

        this.nativeAdvancedView = nativeAdvancedAd;
        nativeContentAd = nativeAdvancedView;
        this.nativeAdvancedAd = null;

        currentNativeAd = AdViewRenderer.forNativeAd(this.context, nativeAdvancedView);

        listener.onNativeAdChange(currentNativeAd);
    }

    /**
     * Each field is nulled after destroy, so repeated calls destroy each ad once.
     */
    private void destroyNativeAds() {
        if (this.nativeAdvancedView != null) {
            this.nativeAdvancedView.destroy();
            this.nativeAdvancedView = null;
        }
        if (this.nativeAdvancedAd != null) {
            this.nativeAdvancedAd.destroy();
            this.nativeAdvancedAd = null;
        }
    }

    /**
     * Counts as available only when an active network exists and reports connected, unless
     * networkOverride is set.
     */
    private boolean isNetworkAvailable() {
        if (networkOverride)
            return true;
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isAdsEnabled(boolean hasPlayServices) {
        return false;
    }
}
