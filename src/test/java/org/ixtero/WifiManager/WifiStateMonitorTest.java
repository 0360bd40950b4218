/*
 * Checks how WifiStateMonitor turns Wi-Fi broadcasts into APState values, and how APState reads a
 * WifiInfo on its own. Each broadcast goes out through the application context, and the main
 * looper is idled after it, so the monitor's receiver has already run when the next assertion
 * reads the state. The shadow WifiManager's connection info is set before the network broadcasts
 * that should read it. The first test records every state code the listener gets and then reads
 * the object returned by getState. The second test builds an APState straight from the shadow
 * manager.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiStateMonitorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    /**
     * Filled by the listener in the first test, in the order the updates arrive; the second test
     * does not use it.
     */
    private final List<Integer> states = new ArrayList<>();

    private void send(Intent intent) {
        context.sendBroadcast(intent);
        // Without idling, the receiver would still be queued on the main looper and the assertions
        // that follow would see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wifiState(int state) {
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
    }

    private void network(NetworkInfo.DetailedState detailed) {
        // The coarse state is CONNECTING in every call, with type wifi, subtype 0 and available
        // true, so these broadcasts differ only in their detailed state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING);
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /**
     * Builds a WifiInfo with a fixed BSSID, RSSI -58, link speed 433 and network id 3. An ip of 0
     * leaves the address unset; any other value becomes the last byte of 192.168.1.x, so 20 gives
     * 192.168.1.20.
     */
    static WifiInfo link(String ssid, int frequency, int ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("00:00:0c:12:34:56");
        shadowOf(info).setRssi(-58);
        shadowOf(info).setLinkSpeed(433);
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setNetworkId(3);
        if (ip != 0) {
            shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {(byte) 192, (byte) 168, 1, (byte) ip}));
        }
        return info;
    }

    @Test
    public void wifiBroadcastsBecomeConnectionStates() throws Exception {
        // Wi-Fi is disabled before the monitor is built, so its first state is 1, as asserted
        // right after register.
        wifiManager.setWifiEnabled(false);
        WifiStateMonitor monitor = new WifiStateMonitor(context);
        monitor.setListener(new WifiStateMonitor.WifiStateListener() {
            @Override
            public void onUpdateWifiState(APState state) {
                states.add(state.state);
            }

            @Override
            public void onReloadNetworks() {
            }

            @Override
            public void onExpectedScanCleared() {
            }
        });
        monitor.register(context);
        assertEquals(1, monitor.getState().state);

        wifiState(WifiManager.WIFI_STATE_ENABLING);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        shadowOf(wifiManager).setConnectionInfo(link("Home", 5180, 0));
        network(NetworkInfo.DetailedState.CONNECTING);
        network(NetworkInfo.DetailedState.AUTHENTICATING);
        network(NetworkInfo.DetailedState.OBTAINING_IPADDR);
        shadowOf(wifiManager).setConnectionInfo(link("Home", 5180, 20));
        network(NetworkInfo.DetailedState.CONNECTED);

        // The later assertions read this same object after more broadcasts, so they depend on the
        // monitor changing it in place rather than handing out a copy.
        APState state = monitor.getState();
        assertEquals("[2, 10, 11, 12, 14, 15]", states.toString());
        assertEquals("Home", state.ssid);
        assertEquals("00:00:0c:12:34:56", state.bssid);
        assertEquals(-58, state.rssi);
        assertEquals(433, state.linkSpeed);
        assertTrue(state.goodLink);

        // An RSSI of -127 leaves the stored -58 unchanged, while -66 replaces it.
        send(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -127));
        assertEquals(-58, state.rssi);
        send(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -66));
        assertEquals(-66, state.rssi);

        // A supplicant DISCONNECTED carrying an authentication error moves the state to 13 without
        // any network broadcast.
        send(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED));
        assertEquals(13, state.state);

        network(NetworkInfo.DetailedState.FAILED);
        assertEquals(16, state.state);

        // Turning Wi-Fi off sets the state back to 1 and clears the SSID held in the same object.
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertEquals(1, state.state);
        assertNull(state.ssid);
    }

    @Test
    public void aLinkOn24GHzIsNoGoodLinkAndAnUnknownSsidIsNoNetwork() throws Exception {
        // The link is the same kind as in the first test, but on 2437 MHz instead of 5180, and
        // here goodLink comes out false, with level 6 at RSSI -58.
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setConnectionInfo(link("Cafe", 2437, 9));
        APState state = APState.fromWifiManager(wifiManager, 0);
        state.initFromDetailedState(wifiManager.getConnectionInfo(), NetworkInfo.DetailedState.CONNECTED);
        assertEquals(15, state.state);
        assertEquals(6, state.level);
        assertTrue(!state.goodLink);

        // An SSID of "<unknown ssid>" is stored as null, and the state drops to 10 even though the
        // detailed state is still CONNECTED.
        shadowOf(wifiManager).setConnectionInfo(link("<unknown ssid>", 2437, 9));
        state.initFromDetailedState(wifiManager.getConnectionInfo(), NetworkInfo.DetailedState.CONNECTED);
        assertNull(state.ssid, state.ssid);
        assertEquals(10, state.state);
    }
}
