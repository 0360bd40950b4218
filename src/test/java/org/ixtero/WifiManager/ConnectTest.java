package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectToASavedNetwork() {
        WifiControlActivity activity = Host.startMain();
        AlertDialog dialog = Host.tap(activity, "Home");
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        WifiConfiguration home = Host.config("Home");
        assertEquals(home.networkId, (int) shadowOf(Host.wifi()).getLastEnabledNetwork().first);
    }

    @Test
    public void connectToANewNetworkWithAPasswordAndItsBssid() {
        WifiControlActivity activity = Host.startMain();
        AlertDialog dialog = Host.tap(activity, "Office");
        Host.press(dialog, DialogInterface.BUTTON_NEGATIVE);

        android.net.wifi.ScanResult wide = Start.scan("Garden", "00:00:ca:77:77:77", "[WPA2-PSK-CCMP][ESS]", -60, 2462);
        wide.channelWidth = android.net.wifi.ScanResult.CHANNEL_WIDTH_40MHZ;
        Start.addScan(Host.wifi(), wide);
        Start.addScan(Host.wifi(), Start.scan("Garden", "00:00:ca:77:77:78", "[WPA2-PSK-CCMP][ESS]", -75, 2412));
        activity.onStart();
        Host.settle();
        dialog = Host.tap(activity, "Garden");
        assertEquals("11 / 40 MHz", ((android.widget.TextView) dialog.findViewById(R.id.apaction_channel)).getText().toString());
        ((EditText) dialog.findViewById(R.id.apaction_password_value)).setText("secret123");
        CheckBox pin = dialog.findViewById(R.id.apaction_connect_to_bssid);
        assertEquals(android.view.View.VISIBLE, pin.getVisibility());
        pin.setChecked(true);
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);

        WifiConfiguration garden = Host.config("Garden");
        assertEquals("\"secret123\"", garden.preSharedKey);
        assertEquals("00:00:ca:77:77:77", garden.BSSID);
        assertEquals(garden.networkId, (int) shadowOf(Host.wifi()).getLastEnabledNetwork().first);
    }

    @Test
    public void disconnectAndForgetASavedNetwork() {
        WifiControlActivity activity = Host.startMain();
        AlertDialog dialog = Host.tap(activity, "Home");
        Host.press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertNull(Host.config("Home"));
    }
}
