/*
 * Exercises the app's dialogs one by one: adding a network by hand, changing a saved network's
 * key, static address and proxy, the premium description and icon choices, and the ad hoc,
 * read-only network, location, about and change log dialogs. Each test opens a dialog through
 * Host, fills its fields, presses a button and then reads the result back from the Wi-Fi shadow's
 * saved configurations, AdvancedOptions, AppSettings or the next started activity.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.IpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Sets a field and then settles, so listeners that validate the text and enable or disable
     * buttons have run before the caller asserts on them.
     */
    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
        Host.settle();
    }

    @Test
    public void addANetworkByHand() {
        WifiControlActivity activity = Host.startMain();
        Host.menu(activity, R.id.menu_add_network);
        AlertDialog dialog = (AlertDialog) Host.dialog(activity, WifiControlActivity.DIALOG_ID_ADD_NETWORK);
        // With the SSID still empty, the save button starts disabled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        type(dialog, R.id.edit_ssid, "Garden");
        ((CheckBox) dialog.findViewById(R.id.button_hidden_network)).setChecked(true);
        // Ticking the hidden network box raises a separate warning dialog, the latest one shown,
        // which is checked and closed before the form goes on.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.hidden_ssid_warning),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.dismiss();
        ((Spinner) dialog.findViewById(R.id.spinner_security)).setSelection(2);
        // Security selection 2 leads to a key stored as preSharedKey; settling lets the dialog
        // handle the new selection before the key is typed.
        Host.settle();
        type(dialog, R.id.apaction_password_value, "secret123");
        // A name and a key make the form complete, so saving is allowed now.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);

        WifiConfiguration garden = Host.config("Garden");
        // Both the hidden flag and the quoted key reach the saved configuration.
        assertTrue(garden.hiddenSSID);
        assertEquals("\"secret123\"", garden.preSharedKey);
    }

    @Test
    public void changeThePasswordOfASavedNetwork() {
        WifiControlActivity activity = Host.startMain();
        // The password dialog opens from the row's context menu, not from a tap.
        Host.contextMenu(activity, "Home", R.id.menu_advanced_change_password);
        AlertDialog dialog = (AlertDialog) Host.dialog(activity, WifiControlActivity.DIALOG_ID_ADV_PASSWORD);
        type(dialog, R.id.apaction_password_value, "newpass99");
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("\"newpass99\"", Host.config("Home").preSharedKey);
    }

    @Test
    public void staticAddressIsStoredAndClearReturnsToDhcp() {
        WifiControlActivity activity = Host.startMain();
        Host.contextMenu(activity, "Home", R.id.menu_advanced_change_address);
        AlertDialog dialog = (AlertDialog) Host.dialog(activity, WifiControlActivity.DIALOG_ID_ADV_ADDRESS);
        type(dialog, R.id.advanced_network_address, "192.168.1.300");
        type(dialog, R.id.advanced_network_netmask, "255.255.255.0");
        type(dialog, R.id.advanced_network_gateway, "192.168.1.1");
        type(dialog, R.id.advanced_network_dns_1, "8.8.8.8");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(dialog, R.id.advanced_network_address, "192.168.1.30");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);

        WifiConfiguration home = Host.config("Home");
        assertEquals(IpConfiguration.IpAssignment.STATIC, home.getIpAssignment());
        assertEquals("192.168.1.30/24", home.getStaticIpConfiguration().getIpAddress().toString());
        assertEquals("8.8.8.8", home.getStaticIpConfiguration().getDnsServers().get(0).getHostAddress());
        // Robolectric sends no change broadcast, so this one lets the activity pick up the stored
        // address before the dialog is opened again.
        Host.networksChanged(activity);

        Host.contextMenu(activity, "Home", R.id.menu_advanced_change_address);
        dialog = (AlertDialog) Host.dialog(activity, WifiControlActivity.DIALOG_ID_ADV_ADDRESS);
        // Neutral clears the static settings and returns the network to DHCP.
        Host.press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(IpConfiguration.IpAssignment.DHCP, Host.config("Home").getIpAssignment());
    }

    @Test
    public void proxyIsStoredAndClearRemovesIt() {
        WifiControlActivity activity = Host.startMain();
        Host.contextMenu(activity, "Home", R.id.menu_advanced_change_proxy);
        AlertDialog dialog = (AlertDialog) Host.dialog(activity, WifiControlActivity.DIALOG_ID_ADV_PROXY);
        type(dialog, R.id.advanced_proxy_server, "proxy.lan");
        type(dialog, R.id.advanced_proxy_port, "3128");
        // The exclusion list, here a single host, comes back through getExclusionListAsString
        // exactly as typed.
        type(dialog, R.id.advanced_proxy_exclude, "intranet.lan");
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);

        WifiConfiguration home = Host.config("Home");
        assertEquals("proxy.lan", home.getHttpProxy().getHost());
        assertEquals(3128, home.getHttpProxy().getPort());
        assertEquals("intranet.lan", home.getHttpProxy().getExclusionListAsString());
        Host.networksChanged(activity);

        Host.contextMenu(activity, "Home", R.id.menu_advanced_change_proxy);
        dialog = (AlertDialog) Host.dialog(activity, WifiControlActivity.DIALOG_ID_ADV_PROXY);
        // Neutral drops the proxy, leaving proxy settings at NONE.
        Host.press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(IpConfiguration.ProxySettings.NONE, Host.config("Home").getProxySettings());
    }

    @Test
    public void descriptionAndIconDialogsHandBackTheirChoice() {
        // Records a premium purchase before the activity starts; without it the description entry
        // opens no dialog, as MainScreenTest shows.
        APList.storePurchase(RuntimeEnvironment.getApplication(), "prem", 0);
        WifiControlActivity activity = Host.startMain();
        Host.contextMenu(activity, "Cafe", R.id.menu_advanced_description);
        AlertDialog dialog = (AlertDialog) Host.dialog(activity, WifiControlActivity.DIALOG_ID_ADV_DESC);
        type(dialog, R.id.advanced_network_description, "Corner cafe");
        ((CheckBox) dialog.findViewById(R.id.advanced_options_per_bssid)).setChecked(true);
        // The per-BSSID box stores the description under Cafe's BSSID, so the SSID-wide
        // description stays null.
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        AdvancedOptions options = AdvancedOptions.getInstance(activity);
        AdvancedOptions.AdvancedItem cafe = options.resolveOption("Cafe", "00:00:b4:65:43:21");
        assertEquals("Corner cafe", cafe.bssidDescription);
        assertNull(cafe.ssidDescription);

        Host.contextMenu(activity, "Cafe", R.id.menu_advanced_icon);
        dialog = (AlertDialog) Host.dialog(activity, WifiControlActivity.DIALOG_ID_ADV_ICON);
        android.view.ViewGroup icons = dialog.findViewById(R.id.net_icon_group);
        // Picks the third icon in the group by clicking it before saving.
        icons.getChildAt(2).performClick();
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // A lookup with no BSSID finds the chosen icon, so it was stored for the SSID as a whole.
        assertEquals(R.drawable.aptype_friends_onebit_17, options.getIconId(options.resolveOption("Cafe", null)));
    }

    @Test
    public void adHocReadOnlyLocationAboutAndChangeLogDialogs() {
        WifiControlActivity activity = Host.startMain();
        // An [IBSS] scan marks an ad hoc network; the foreign configuration's creatorName names
        // another package, which is what makes Work's password entry open the read-only dialog
        // below.
        Start.addScan(Host.wifi(), Start.scan("Adhoc", "02:11:22:33:44:55", "[IBSS]", -60, 2462));
        WifiConfiguration foreign = new WifiConfiguration();
        foreign.SSID = "\"Work\"";
        foreign.creatorName = "com.example.other";
        Host.wifi().addNetwork(foreign);
        Start.addScan(Host.wifi(), Start.scan("Work", "00:00:ca:55:55:55", "[ESS]", -70, 2412));
        // The scan broadcast and onStart make the activity read the two new scans before rows are
        // looked up.
        activity.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        activity.onStart();
        Host.settle();

        Host.row(activity, "Adhoc").performClick();
        Host.settle();
        AlertDialog adhoc = (AlertDialog) Host.dialog(activity, WifiControlActivity.DIALOG_ID_IBSS_UNSUPPORTED);
        assertTrue(adhoc.isShowing());
        CheckBox dontShow = adhoc.findViewById(R.id.adhoc_disable_message_button);
        // Ticking the disable-message box and confirming closes the dialog and turns adHocMessage
        // off in the stored settings.
        dontShow.setChecked(true);
        Host.press(adhoc, DialogInterface.BUTTON_POSITIVE);
        assertFalse(adhoc.isShowing());
        assertFalse(new AppSettings(activity).adHocMessage);

        Host.contextMenu(activity, "Work", R.id.menu_advanced_change_password);
        AlertDialog readOnly = (AlertDialog) ShadowDialog.getLatestDialog();
        // For a network saved by another app the context menu shows DlgMarshOwnNetworks instead of
        // the password dialog; its positive button opens the system Wi-Fi settings.
        assertTrue(readOnly instanceof DlgMarshOwnNetworks);
        Host.press(readOnly, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // With location mode off, the location dialog's positive button opens the location source
        // settings; the started activity is read from the application's shadow, not the
        // activity's.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Dialog location = new DlgMarshEnableLocation(activity);
        location.show();
        Host.press((AlertDialog) location, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        Host.menu(activity, R.id.menu_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // The about dialog's first text includes the about_1 string, and the change log text
        // includes the Version 1.0 entry.
        assertTrue(((TextView) about.findViewById(R.id.about_1)).getText().toString().contains(activity.getString(R.string.about_1)));
        Host.press(about, DialogInterface.BUTTON_POSITIVE);
        Host.menu(activity, R.id.menu_change_log);
        AlertDialog changeLog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) changeLog.findViewById(R.id.alert_small_text)).getText().toString().contains("Version 1.0"));
    }
}
