/*
 * Robolectric tests that drive APList through the Robolectric WifiManager. rebuild merges saved
 * configurations and scan results into items whose flags, channels and sort orders are checked,
 * lost networks linger for the configured seconds, and SsidFilter hides or marks excluded and
 * pattern-matched networks. Networks added by hand must reach the configured list, with duplicates
 * refused. Settings are written to shared preferences before AppSettings is built from them. It
 * also checks the stored purchase state read by checkPurchase, and which saved networks
 * forgetWhenCycled lets ForgetStore remove.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.ixtero.WifiManager.alpha.EapSecurityController;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class APListTest {

    private Context context;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        // Each test works on the application context and its WifiManager, so networks added by a
        // helper are what getConfiguredNetworks returns later in the same test.
        context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    static WifiConfiguration saved(String ssid, int keyMgmt, boolean hidden) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in double quotes, which is why later asserts compare
        // against the quoted form.
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(keyMgmt);
        config.hiddenSSID = hidden;
        // On a device the networks this app saved name it as their creator.
        config.creatorName = RuntimeEnvironment.getApplication().getPackageName();
        return config;
    }

    /**
     * Adds two networks owned by this app, one of them hidden, and one owned by another package;
     * the foreign Work never shows up as an item.
     */
    private List<WifiConfiguration> savedNetworks() {
        wifiManager.addNetwork(saved("Home", WifiConfiguration.KeyMgmt.WPA_PSK, false));
        wifiManager.addNetwork(saved("Attic", WifiConfiguration.KeyMgmt.NONE, true));
        WifiConfiguration foreign = saved("Work", WifiConfiguration.KeyMgmt.NONE, false);
        foreign.creatorName = "com.example.other";
        wifiManager.addNetwork(foreign);
        return wifiManager.getConfiguredNetworks();
    }

    private static List<ScanResult> scans(ScanResult... results) {
        // Copies into an ArrayList because Arrays.asList alone gives a fixed-size list.
        return new ArrayList<>(Arrays.asList(results));
    }

    private static ScanResult home() {
        // Arguments are SSID, BSSID, capability string, level in dBm and frequency in MHz; 2437
        // MHz is channel 6 in the 2.4 GHz band.
        return Start.scan("Home", "00:00:0c:12:34:56", "[WPA2-PSK-CCMP][ESS]", -52, 2437);
    }

    private static ScanResult cafe() {
        return Start.scan("Cafe", "00:00:b4:65:43:21", "[ESS]", -71, 5180);
    }

    private static ScanResult office() {
        return Start.scan("Office", "00:00:ca:11:22:33", "[WPA2-EAP-CCMP][ESS]", -80, 2412);
    }

    private AppSettings settings(int lingerSeconds, String excludeRegex) {
        // commit finishes the write before AppSettings is built from the same preferences.
        context.getSharedPreferences("org.ixtero.WifiControl.Prefs", 0).edit()
                .putInt("managerLingerLive", lingerSeconds).putString("managerExcludeByRegex", excludeRegex).commit();
        return new AppSettings(context);
    }

    private static APState connectedTo(String ssid, String bssid) {
        APState state = new APState();
        state.state = 15;
        state.ssid = ssid;
        state.bssid = bssid;
        return state;
    }

    private static APList.Item item(List<APList.Item> items, String ssid) {
        // Returns the first item with the SSID, or null when none matches, which the asserts use
        // to check that a network was left out.
        for (APList.Item item : items) {
            if (ssid.equals(item.ssid)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void savedNetworksAndScanResultsBecomeItems() {
        AppSettings settings = settings(0, null);
        APList list = new APList(context);
        APState state = connectedTo("Home", "00:00:0c:12:34:56");
        // Three saved networks and four scans give five items: the foreign Work is dropped and the
        // saved Home merges with its scan.
        list.rebuild(savedNetworks(), scans(office(), cafe(), home(),
                Start.scan("Adhoc", "02:11:22:33:44:55", "[IBSS]", -60, 2462)), state, settings);

        List<APList.Item> all = list.getItemsWithKnown(state, null, true);
        assertEquals(5, all.size());
        assertNull(item(all, "Work"));
        assertEquals("Home", all.get(0).ssid);
        assertTrue(all.get(0).active && all.get(0).known && all.get(0).live);
        assertEquals(2, all.get(0).security);
        APList.Item cafe = item(all, "Cafe");
        assertTrue(cafe.live && !cafe.known);
        // 5180 MHz is channel 36 in the 5 GHz band, and frequencyText shows that channel number.
        assertEquals(36, cafe.channel);
        assertEquals("36", cafe.frequencyText());
        APList.Item attic = item(all, "Attic");
        assertTrue(attic.hidden && attic.known && !attic.live);
        assertTrue(item(all, "Adhoc").ibss);
        // With the last argument false, the hidden saved network that no scan reported is left
        // out.
        assertNull(item(list.getItemsWithKnown(state, null, false), "Attic"));

        List<APList.Item> known = list.getItems(state, null, true);
        assertEquals(3, known.size());
        assertEquals("Home", known.get(0).ssid);

        // By level: Home -52, Adhoc -60, Cafe -71, Office -80, then Attic, which no scan reported.
        Collections.sort(all, APList.LEVEL_COMPARATOR);
        assertEquals(Arrays.asList("Home", "Adhoc", "Cafe", "Office", "Attic"), ssids(all));
        // The active Home leads, then the rest follow in name order regardless of level or saved
        // state.
        Collections.sort(all, APList.ACTIVE_FIRST_BY_NAME);
        assertEquals(Arrays.asList("Home", "Adhoc", "Attic", "Cafe", "Office"), ssids(all));
        // Here the saved but unseen Attic falls between Cafe at -71 and Office at -80, unlike
        // LEVEL_COMPARATOR where it came last.
        Collections.sort(all, APList.KNOWN_LEVEL_COMPARATOR);
        assertEquals(Arrays.asList("Home", "Adhoc", "Cafe", "Attic", "Office"), ssids(all));
    }

    private static List<String> ssids(List<APList.Item> items) {
        List<String> names = new ArrayList<>();
        for (APList.Item item : items) {
            names.add(item.ssid);
        }
        return names;
    }

    @Test
    public void lostNetworksLingerForTheSetTime() {
        AppSettings settings = settings(30, null);
        APList list = new APList(context);
        APState state = new APState();
        // Null saved networks, so only scans feed these rebuilds, with a 30 second linger.
        list.rebuild(null, scans(home(), cafe()), state, settings);
        // Cafe is missing from this scan, so it stays as recentlyLost rather than vanishing.
        list.rebuild(null, scans(home()), state, settings);
        APList.Item cafe = item(list.getItemsWithKnown(state, null, false), "Cafe");
        assertTrue(cafe.recentlyLost && !cafe.live);
        // A network that comes back is live again, and lingers anew when it is next missed.
        list.rebuild(null, scans(home(), cafe()), state, settings);
        assertTrue(item(list.getItemsWithKnown(state, null, false), "Cafe").live);
        // Moves Robolectric's clock past 30 seconds from Cafe's first loss; because Cafe came back
        // in between, the next miss still leaves it recentlyLost.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        list.rebuild(null, scans(home()), state, settings);
        assertTrue(item(list.getItemsWithKnown(state, null, false), "Cafe").recentlyLost);

        // Another 31 seconds puts this rebuild past the 30 second window since the second miss, so
        // Cafe is dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        list.rebuild(null, scans(home()), state, settings);
        assertNull(item(list.getItemsWithKnown(state, null, false), "Cafe"));

        // A fresh list with linger 0 drops a missing network on the very next rebuild.
        APList noLinger = new APList(context);
        AppSettings off = settings(0, null);
        noLinger.rebuild(null, scans(home(), cafe()), state, off);
        noLinger.rebuild(null, scans(home()), state, off);
        assertNull(item(noLinger.getItemsWithKnown(state, null, false), "Cafe"));
    }

    @Test
    public void excludedAndPatternMatchedNetworksAreFilteredWhileEnabled() {
        // AdvancedOptions is a shared instance, so the exclusions set here are undone at the end
        // of the test.
        AdvancedOptions.getInstance(context).setExcluded("Cafe", "00:00:b4:65:43:21", true);
        // "Off.*" matches Office but not Home, Cafe or Attic.
        AppSettings settings = settings(0, "Off.*");
        APList list = new APList(context);
        APState state = new APState();
        list.rebuild(savedNetworks(), scans(home(), cafe(), office(),
                Start.scan("Office", "00:00:ca:11:22:44", "[WPA2-EAP-CCMP][ESS]", -75, 2412)), state, settings);

        APList.SsidFilter filter = new APList.SsidFilter();
        filter.configure(settings);
        List<APList.Item> shown = list.getItemsWithKnown(state, filter, false);
        // Cafe, excluded by its SSID and BSSID, and Office, matched by the pattern, are hidden,
        // leaving Home; hits counts the three items the filter caught.
        assertEquals(Collections.singletonList("Home"), ssids(shown));
        assertEquals(3, filter.hits);

        // Disabled, the filter hides nothing and counts no hits but still marks items as blockable
        // or filterHit; configure runs again after the flag changes.
        filter.enabled = false;
        filter.configure(settings);
        List<APList.Item> all = list.getItemsWithKnown(state, filter, false);
        assertEquals(4, all.size());
        assertTrue(item(all, "Cafe").blockable);
        assertTrue(item(all, "Office").filterHit);
        assertTrue(item(all, "Office").multiple);
        assertEquals(0, filter.hits);

        AdvancedOptions.getInstance(context).setExcluded("Cafe", "00:00:b4:65:43:21", false);
        assertFalse(AdvancedOptions.getInstance(context).isExcluded("Cafe", "00:00:b4:65:43:21"));
        // A saved network out of range has no BSSID: it is excluded by its SSID.
        AdvancedOptions.getInstance(context).setExcluded("Attic", null, true);
        // A different BSSID still matches because the exclusion was stored without one.
        assertTrue(AdvancedOptions.getInstance(context).isExcluded("Attic", "00:00:0c:99:99:99"));
        // Clears the SSID exclusion so the shared options keep nothing from this test.
        AdvancedOptions.getInstance(context).setExcluded("Attic", null, false);
    }

    private EapSecurityController wpaController(String password) {
        // Inflates the add-network dialog and drives its EapSecurityController with a validator
        // callback that does nothing; type 2 is the one the asserts show writing WPA_PSK and a
        // quoted preSharedKey.
        View content = LayoutInflater.from(context).inflate(R.layout.apaction_dialog_add, null);
        EapSecurityController controller = new EapSecurityController(content, validator -> { });
        controller.setSecurityType(2);
        ((EditText) content.findViewById(R.id.apaction_password_value)).setText(password);
        return controller;
    }

    @Test
    public void addingByHandAndBeforeConnectingReachesTheWifiManager() {
        APList list = new APList(context);
        // Null scans and null settings: this rebuild only loads the saved networks, so Attic is
        // known for the duplicate check below.
        list.rebuild(savedNetworks(), null, new APState(), null);
        // Builds and sets up the main activity only to take its connector's NetworkOptions.
        NetworkOptions options = org.robolectric.Robolectric.buildActivity(WifiControlActivity.class).setup().get()
                .getConnector().getOptions();

        APList.AddRequest request = new APList.AddRequest();
        request.ssid = "Garden";
        request.hidden = true;
        request.security = wpaController("secret123");
        // A non-negative return is the new network id, and a success toast names the SSID.
        int networkId = list.addNetwork(context, request, options);
        assertTrue(networkId >= 0);
        assertEquals(context.getString(R.string.add_network_success, "Garden"), ShadowToast.getTextOfLatestToast());
        WifiConfiguration added = config(networkId);
        assertEquals("\"Garden\"", added.SSID);
        assertTrue(added.hiddenSSID);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals("\"secret123\"", added.preSharedKey);

        request.ssid = "Attic";
        // Attic is already saved, so adding it again returns -1 and shows the duplicate toast
        // instead.
        assertEquals(-1, list.addNetwork(context, request, options));
        assertEquals(context.getString(R.string.add_network_duplicate, "Attic"), ShadowToast.getTextOfLatestToast());

        // Adds a scanned network with empty address and proxy settings; its password is stored
        // quoted like any PSK.
        int cafeId = list.addNetworkToKnown("Cafe", "00:00:b4:65:43:21", wpaController("coffee!!"), AddressConfig.EMPTY, ProxyConfig.EMPTY, options);
        assertEquals("\"coffee!!\"", config(cafeId).preSharedKey);
        // Home is already saved, so this returns -1 even with null address and proxy.
        assertEquals(-1, list.addNetworkToKnown("Home", null, wpaController("x"), null, null, options));
    }

    private WifiConfiguration config(int networkId) {
        // Fails with the id instead of returning null, so a wrong id shows up in the test report.
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.networkId == networkId) {
                return config;
            }
        }
        throw new AssertionError("no network " + networkId);
    }

    @Test
    public void purchaseCheckRunsItsTaskOnlyForAStoredPurchase() {
        // A one-element array because the lambda can only capture effectively final locals.
        final int[] runs = {0};
        Callback task = () -> runs[0]++;
        // Nothing stored yet: the check is false and the task does not run.
        assertFalse(APList.checkPurchase(context, task));
        assertEquals(0, runs[0]);

        // A stored state of 1 does not pass; state 0 passes and runs the task once, and state 2
        // also passes when no task is given.
        APList.storePurchase(context, "prem", 1);
        assertFalse(APList.checkPurchase(context, task));

        APList.storePurchase(context, "prem", 0);
        assertTrue(APList.checkPurchase(context, task));
        assertEquals(1, runs[0]);

        APList.storePurchase(context, "prem", 2);
        assertTrue(APList.checkPurchase(context, null));

        // Clearing the stored purchase turns the check back to false.
        APList.clearPurchase(context);
        assertFalse(APList.checkPurchase(context, null));
        // buildKey yields Base64 text that decodes, with default flags, to 294 bytes.
        assertEquals(294, android.util.Base64.decode(APList.buildKey(), 0).length);
    }

    @Test
    public void forgetWhenCycledKeepsTheConnectedAndForeignNetworks() {
        List<WifiConfiguration> configs = savedNetworks();
        // Relies on getConfiguredNetworks keeping the order the networks were added in, so index 0
        // is Home.
        int homeId = configs.get(0).networkId;
        APList list = new APList(context);
        list.rebuild(configs, null, new APState(), null);
        // Makes Home the network WifiManager reports as connected.
        shadowOf(wifiManager).setConnectionInfo(connectedInfo(homeId));

        // Four entries: two networks saved by this app, one saved by another package, and Gone,
        // which matches no saved network.
        ForgetStore store = ForgetStore.getInstance(context);
        store.update("Home", 2, true);
        store.update("Attic", 0, true);
        store.update("Gone", 0, true);
        store.update("Work", 0, true);
        store.save();
        // forgetWhenCycled picks what to forget from the entries, and ForgetStore.forget acts on
        // that choice.
        store.forget(list.forgetWhenCycled(store.entries()));

        List<String> left = new ArrayList<>();
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            left.add(config.SSID);
        }
        // Attic is removed; Home survives as the connected network and Work because another
        // package created it.
        assertEquals(Arrays.asList("\"Home\"", "\"Work\""), left);
        // A fresh instance reads what was left: only the Home entry with its value 2.
        assertEquals(1, ForgetStore.getInstance(context).entries().size());
        assertTrue(ForgetStore.getInstance(context).contains("Home", 2));
    }

    static android.net.wifi.WifiInfo connectedInfo(int networkId) {
        // Builds a WifiInfo through Robolectric and sets only its network id through the shadow.
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        return info;
    }
}
