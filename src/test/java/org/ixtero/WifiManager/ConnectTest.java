/*
 * Drives the action dialog that a tap on a network row opens, against the Robolectric Wi-Fi
 * shadow: connecting to a saved network, connecting to a new scanned one with a key, BSSID, static
 * address and proxy, then disconnecting and forgetting. Each test checks the outcome in the saved
 * configurations and in the shadow's last enabled network rather than in the dialog.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectToASavedNetwork() {
        WifiControlActivity activity = Host.startMain();
        AlertDialog dialog = Host.tap(activity, "Home");
        // A saved network's dialog hides the static address and proxy boxes; the next test shows
        // them for a new network.
        assertEquals(View.GONE, dialog.findViewById(R.id.apaction_ip_static).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.apaction_proxy).getVisibility());
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        WifiConfiguration home = Host.config("Home");
        // The network id enabled last must be the one already saved for Home.
        assertEquals(home.networkId, (int) shadowOf(Host.wifi()).getLastEnabledNetwork().first);
    }

    @Test
    public void connectToANewNetworkWithAPasswordAndItsBssid() {
        WifiControlActivity activity = Host.startMain();
        AlertDialog dialog = Host.tap(activity, "Office");
        // Closes the dialog opened for Office with its negative button before Garden's row is
        // tapped.
        Host.press(dialog, DialogInterface.BUTTON_NEGATIVE);

        // Two Garden scans share one SSID: 2462 MHz is channel 11, marked 40 MHz wide, at -60 dBm,
        // and a weaker 2412 MHz one is on channel 1; the dialog's channel line matches the first.
        android.net.wifi.ScanResult wide = Start.scan("Garden", "00:00:ca:77:77:77", "[WPA2-PSK-CCMP][ESS]", -60, 2462);
        wide.channelWidth = android.net.wifi.ScanResult.CHANNEL_WIDTH_40MHZ;
        Start.addScan(Host.wifi(), wide);
        Start.addScan(Host.wifi(), Start.scan("Garden", "00:00:ca:77:77:78", "[WPA2-PSK-CCMP][ESS]", -75, 2412));
        // onStart and settle let the activity reload the scan list so Garden gets a row.
        activity.onStart();
        Host.settle();
        dialog = Host.tap(activity, "Garden");
        assertEquals("11 / 40 MHz", ((android.widget.TextView) dialog.findViewById(R.id.apaction_channel)).getText().toString());
        ((EditText) dialog.findViewById(R.id.apaction_password_value)).setText("secret123");
        CheckBox pin = dialog.findViewById(R.id.apaction_connect_to_bssid);
        assertEquals(android.view.View.VISIBLE, pin.getVisibility());
        pin.setChecked(true);
        CheckBox staticIp = dialog.findViewById(R.id.apaction_ip_static);
        CheckBox proxy = dialog.findViewById(R.id.apaction_proxy);
        assertEquals(View.VISIBLE, staticIp.getVisibility());
        assertEquals(View.VISIBLE, proxy.getVisibility());
        staticIp.setChecked(true);
        DialogsTest.type(dialog, R.id.advanced_network_address, "192.168.1.30");
        DialogsTest.type(dialog, R.id.advanced_network_netmask, "255.255.255.0");
        DialogsTest.type(dialog, R.id.advanced_network_gateway, "192.168.1.1");
        DialogsTest.type(dialog, R.id.advanced_network_dns_1, "8.8.8.8");
        proxy.setChecked(true);
        DialogsTest.type(dialog, R.id.advanced_proxy_server, "proxy.lan");
        DialogsTest.type(dialog, R.id.advanced_proxy_port, "3128");
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);

        WifiConfiguration garden = Host.config("Garden");
        // The key is stored wrapped in double quotes, as the platform keeps ASCII pass phrases.
        assertEquals("\"secret123\"", garden.preSharedKey);
        // With the BSSID box ticked, the pinned BSSID is the -60 dBm entry's, not the -75 dBm
        // one's.
        assertEquals("00:00:ca:77:77:77", garden.BSSID);
        assertEquals("192.168.1.30/24", garden.getStaticIpConfiguration().getIpAddress().toString());
        assertEquals("proxy.lan", garden.getHttpProxy().getHost());
        assertEquals(garden.networkId, (int) shadowOf(Host.wifi()).getLastEnabledNetwork().first);
    }

    @Test
    public void disconnectAndForgetASavedNetwork() throws Exception {
        Start.giveRadioNetworks(RuntimeEnvironment.getApplication());
        int home = Host.config("Home").networkId;
        // Enables Home and reports a completed link to it, so the activity starts with Home as the
        // connected network.
        Host.wifi().enableNetwork(home, false);
        android.net.wifi.WifiInfo link = WifiStateMonitorTest.link("Home", 2437, 20);
        shadowOf(link).setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        shadowOf(link).setNetworkId(home);
        shadowOf(Host.wifi()).setConnectionInfo(link);
        WifiControlActivity activity = Robolectric.buildActivity(WifiControlActivity.class).setup().get();
        Host.settle();
        AlertDialog dialog = Host.tap(activity, "Home");
        // For the connected network the positive button reads Disconnect, and pressing it leaves
        // Home disabled.
        assertEquals(activity.getString(R.string.disconnect), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(shadowOf(Host.wifi()).isNetworkEnabled(home));

        dialog = Host.tap(activity, "Home");
        // The neutral button forgets the network, so no saved configuration named Home remains.
        Host.press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertNull(Host.config("Home"));
    }
}
