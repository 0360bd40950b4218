/*
 * Runs BestNetworkSwitcher end to end under Robolectric. Networks are saved through Host, and the
 * current connection and the scan results are set on the shadow WifiManager. The results then
 * reach the switcher as a SCAN_RESULTS_AVAILABLE broadcast handled by BestNetworkReceiver and the
 * WakefulService it starts. The chosen network is read back as the last network id enabled on the
 * shadow manager. User options live in "org.ixtero.WifiControl.Prefs", and the switcher's own
 * state (last switch time, priority list) lives in "BestNetworkSwitcher"; the tests write both
 * files directly to steer each case.
 */
package org.ixtero.WifiManager.best;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.ixtero.WifiManager.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class BestNetworkTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void setUp() {
        // Runs before every test; Wi-Fi is then turned on so that each case starts with an enabled
        // radio.
        Host.freshProcess();
        wifi.setWifiEnabled(true);
    }

    private SharedPreferences settings() {
        // The file the tests write user switching options into, such as bestNetworkPrefer5GHz and
        // bestNetworkSameSSID.
        return context.getSharedPreferences("org.ixtero.WifiControl.Prefs", 0);
    }

    /**
     * Builds a result whose capabilities are only "[ESS]", with the given signal level in dBm and
     * frequency in MHz.
     */
    private static ScanResult scan(String ssid, String bssid, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = "[ESS]";
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    private void connectedTo(int networkId, String ssid, String bssid, int rssi) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {10, 0, 0, 9}));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The scan results reach the switcher through its receiver and its wakeful service. */
    private void deliverScanResults(List<ScanResult> results) {
        shadowOf(wifi).setScanResults(results);
        new BestNetworkReceiver().onReceive(context, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Only the work started by these results: the radio here does not really move to the
        // chosen network, so the scans the switch asks for are not followed.
        List<Intent> started = new ArrayList<>();
        Intent work;
        // The queue is drained into a list first, so any service started while the wakeful service
        // runs is not picked up by this loop.
        while ((work = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            started.add(work);
        }
        for (Intent intent : started) {
            // Only the wakeful service is run, with flags 0 and start id 1; any other service
            // started by the receiver is dropped.
            if (BestNetworkSwitcher.WakefulService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(BestNetworkSwitcher.WakefulService.class, intent).create().startCommand(0, 1);
            }
        }
        Host.settle();
        // Clearing here keeps work queued during this delivery from being seen by the next
        // delivery.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    private Integer lastEnabled() {
        android.util.Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
        // The pair holds the network id and a flag, and only the id is compared; null means no
        // network has been enabled in this test.
        return last == null ? null : last.first;
    }

    @Test
    public void switchingOnEnablesTheReceiverAndTheAlarmAndOffCancelsIt() throws Exception {
        connectedTo(Host.saveNetwork("Home"), "Home", "00:00:0c:00:00:01", -60);
        BestNetworkSwitcher switcher = BestNetworkSwitcher.getInstance(context);
        // Turned on in Settings: the change applies when the screen closes.
        org.robolectric.android.controller.ActivityController<BestPrefsActivity> prefs = Robolectric.buildActivity(BestPrefsActivity.class).setup();
        ((android.preference.CheckBoxPreference) prefs.get().findPreference("bestNetworkSwitching")).setChecked(true);
        prefs.get().finish();
        prefs.pause().stop().destroy();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertTrue(switcher.isEnabled());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BestNetworkReceiver.class)));
        // 300_000 ms, or five minutes, is the repeat interval of the alarm scheduled once
        // switching is on; turning switching off leaves no alarm.
        assertEquals(300_000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        switcher.setEnabled(false);
        assertFalse(switcher.isEnabled());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        // The widget's tap turns it on too.
        org.ixtero.WifiManager.WidgetUpdateThread.enableBestSwitcher(context, true);
        // The widget path is settled before isEnabled is checked.
        Host.settle();
        assertTrue(switcher.isEnabled());
    }

    private List<ScanResult> results(int homeLevel, int atticLevel, int gardenLevel) {
        List<ScanResult> results = new ArrayList<>();
        results.add(scan("Home", "00:00:0c:00:00:01", homeLevel, 2412));
        results.add(scan("Attic", "00:00:0c:00:00:02", atticLevel, 2437));
        results.add(scan("Garden", "00:00:0c:00:00:03", gardenLevel, 5180));
        return results;
    }

    @Test
    public void aStrongerSavedNetworkIsChosenAndTheThrottleHolds() throws Exception {
        int home = Host.saveNetwork("Home");
        int attic = Host.saveNetwork("Attic");
        int garden = Host.saveNetwork("Garden");
        connectedTo(home, "Home", "00:00:0c:00:00:01", -80);
        BestNetworkSwitcher.getInstance(context).setEnabled(true);

        // Home is heard at -80 and Attic at -50, a 30 dB gain, so Attic's id is enabled.
        deliverScanResults(results(-80, -50, -62));
        assertEquals(Integer.valueOf(attic), lastEnabled());

        // The radio does not really move, so Home is reported again as the current link before the
        // next scan.
        connectedTo(home, "Home", "00:00:0c:00:00:01", -80);
        // Garden at -45 is now the strongest, yet Attic stays the last enabled network because the
        // last switch is too recent.
        deliverScanResults(results(-80, -70, -45));
        assertEquals(Integer.valueOf(attic), lastEnabled());

        // Five minutes later (the default interval) it may switch again.
        SharedPreferences state = context.getSharedPreferences("BestNetworkSwitcher", 0);
        // Moves LastSwitchTime 301_000 ms into the past, one second beyond the 300_000 ms
        // interval, so the same scan may now switch to Garden.
        state.edit().putLong("LastSwitchTime", state.getLong("LastSwitchTime", 0) - 301_000L).commit();
        deliverScanResults(results(-80, -70, -45));
        assertEquals(Integer.valueOf(garden), lastEnabled());
    }

    @Test
    public void levelsPriorityAnd5GhzPreferencesDecideTheCandidate() throws Exception {
        int home = Host.saveNetwork("Home");
        int attic = Host.saveNetwork("Attic");
        int garden = Host.saveNetwork("Garden");
        BestNetworkSwitcher.getInstance(context).setEnabled(true);

        // Above the minimum level, or not better by the difference: no switch.
        connectedTo(home, "Home", "00:00:0c:00:00:01", -60);
        deliverScanResults(results(-60, -40, -90));
        assertNull(lastEnabled());
        connectedTo(home, "Home", "00:00:0c:00:00:01", -70);
        // A 5 dB gain, from -70 to -65, is not enough for a switch.
        deliverScanResults(results(-70, -65, -90));
        assertNull(lastEnabled());

        // 5 GHz bias: -58 on 5 GHz scores -48 and beats -50 on 2.4 GHz.
        settings().edit().putBoolean("bestNetworkPrefer5GHz", true).commit();
        // Home is still the -70 link. With the option on, Garden at -58 on 5180 MHz is picked over
        // Attic at -50 on 2437 MHz, even though Attic is 8 dB stronger.
        deliverScanResults(results(-70, -50, -58));
        assertEquals(Integer.valueOf(garden), lastEnabled());

        // A listed priority network wins over a stronger one.
        settings().edit().putBoolean("bestNetworkPrefer5GHz", false).commit();
        // One priority entry, Attic with level -75. LastSwitchTime is reset to 0 so the switch
        // just made to Garden does not hold back this one.
        context.getSharedPreferences("BestNetworkSwitcher", 0).edit().putInt("bestNetworkPriorityCount", 1)
                .putString("bestNetwork_0_name", "Attic").putInt("bestNetwork_0_level", -75)
                .putLong("LastSwitchTime", 0).commit();
        connectedTo(home, "Home", "00:00:0c:00:00:01", -70);
        // Attic is heard at -72, above its listed -75, and is chosen although Garden is much
        // stronger at -40.
        deliverScanResults(results(-70, -72, -40));
        assertEquals(Integer.valueOf(attic), lastEnabled());
    }

    @Test
    public void withSameSsidSwitchingTheStrongerAccessPointIsPinned() throws Exception {
        int home = Host.saveNetwork("Home");
        BestNetworkSwitcher.getInstance(context).setEnabled(true);
        connectedTo(home, "Home", "00:00:0c:00:00:01", -80);
        List<ScanResult> results = new ArrayList<>();
        results.add(scan("Home", "00:00:0c:00:00:01", -80, 2412));
        // Same SSID, but a second access point on another BSSID that is 30 dB stronger.
        results.add(scan("Home", "00:00:0c:00:00:09", -50, 2437));

        deliverScanResults(results);
        // Without bestNetworkSameSSID, a stronger access point of the current network does not
        // lead to a switch.
        assertNull(lastEnabled());

        settings().edit().putBoolean("bestNetworkSameSSID", true).commit();
        deliverScanResults(results);
        // With the option on, the same network id is enabled again, and its saved configuration
        // now carries the stronger access point's BSSID.
        assertEquals(Integer.valueOf(home), lastEnabled());
        assertEquals("00:00:0c:00:00:09", org.ixtero.WifiManager.Host.config(home).BSSID);
    }
}
