/*
 * Drives the main screen as a user would: the network list and its order, turning Wi-Fi on at
 * start, scanning and auto scan, the kind and sort spinners, the signal text, the radar page,
 * premium-only context entries, the options menu, vibration for open networks, the easy mode
 * prompt and a theme change. Preferences are written straight into the app's preference file
 * before or while the activity runs, so each test sets up a setting and watches its effect.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes one preference by its value's type into the file the app reads; commit is
     * synchronous, so an activity built next already sees it.
     */
    private void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("org.ixtero.WifiControl.Prefs", 0).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    @Test
    public void theListShowsSavedAndScannedNetworksWithTheConnectedOneFirst() throws Exception {
        // Home is reported as a completed link at 2437 MHz with a BSSID before the activity
        // starts, so the first load marks it connected.
        WifiInfo info = WifiStateMonitorTest.link("Home", 2437, 20);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setBSSID("00:00:0c:12:34:56");
        Start.giveRadioNetworks(context);
        shadowOf(Host.wifi()).setConnectionInfo(info);
        WifiControlActivity activity = Robolectric.buildActivity(WifiControlActivity.class).setup().get();
        Host.settle();

        // The connected network, Home, comes first, ahead of the other rows.
        assertEquals("[Home, Cafe, Office]", Host.names(activity).toString());
        View home = Host.row(activity, "Home");
        // The connected row adds the connected state to its capabilities and shows its state view;
        // an open network shows the open-auth text instead.
        assertEquals("[WPA2-PSK-CCMP][ESS] - " + context.getString(R.string.state_msg_connected),
                ((TextView) home.findViewById(R.id.wifi_ap_features)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.wifi_ap_state).getVisibility());
        View cafe = Host.row(activity, "Cafe");
        assertEquals(context.getString(R.string.auth_features_open), ((TextView) cafe.findViewById(R.id.wifi_ap_features)).getText().toString());
    }

    @Test
    public void wifiOffAtStartIsTurnedOnAfterAskingOrByTheSetting() {
        Host.wifi().setWifiEnabled(false);
        WifiControlActivity activity = Robolectric.buildActivity(WifiControlActivity.class).setup().get();
        Host.settle();
        // With Wi-Fi off and no setting, the activity asks first; the positive answer turns Wi-Fi
        // on.
        AlertDialog prompt = Host.dialogSaying(context.getString(R.string.wifi_disabled_msg));
        Host.press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Host.wifi().isWifiEnabled());
        activity.finish();

        Host.wifi().setWifiEnabled(false);
        // With managerEnableWiFiAuto set, the next start turns Wi-Fi on without asking and shows
        // the enabling toast.
        prefs("managerEnableWiFiAuto", true);
        // Clears the shown dialogs so the first run's prompt cannot match later lookups.
        ShadowDialog.reset();
        Robolectric.buildActivity(WifiControlActivity.class).setup();
        Host.settle();
        assertTrue(Host.wifi().isWifiEnabled());
        assertEquals(context.getString(R.string.enabling_wifi), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanButtonAndAutoScan() {
        WifiControlActivity activity = Host.startMain();
        assertEquals("Scan", ((TextView) activity.findViewById(R.id.button_start_scan)).getText().toString());
        TextView autoWord = (TextView) ((ViewGroup) activity.findViewById(R.id.group_auto_scan)).getChildAt(1);
        assertEquals("Auto", autoWord.getText().toString());
        View progress = activity.findViewById(R.id.network_list_progress_view);
        // A scan click shows the progress view until scan results arrive by broadcast.
        activity.findViewById(R.id.group_start_scan).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Host.settle();
        assertEquals(View.GONE, progress.getVisibility());

        // The auto scan group toggles: the first click starts it, the second stops it, each with
        // its own toast.
        activity.findViewById(R.id.group_auto_scan).performClick();
        assertEquals(context.getString(R.string.auto_scan_started), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.group_auto_scan).performClick();
        assertEquals(context.getString(R.string.auto_scan_stopped), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoScanGoesOnAfterARotation() {
        Start.giveRadioNetworks(context);
        org.robolectric.android.controller.ActivityController<WifiControlActivity> controller =
                Robolectric.buildActivity(WifiControlActivity.class).setup();
        Host.settle();
        controller.get().findViewById(R.id.group_auto_scan).performClick();
        // recreate stands in for a rotation; a wake lock still held afterwards shows auto scan was
        // carried over.
        controller.recreate();
        Host.settle();
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void kindAndSortSpinnersChangeTheRowsAndTheSignalCycles() {
        WifiControlActivity activity = Host.startMain();
        ((Spinner) activity.findViewById(R.id.wifi_list_sort_spinner)).setSelection(1);
        Host.settle();
        // With sort selection 1 the three rows come out as Cafe, Home, Office.
        assertEquals("[Cafe, Home, Office]", Host.names(activity).toString());
        ((Spinner) activity.findViewById(R.id.wifi_list_kind_spinner)).setSelection(1);
        Host.settle();
        // Kind selection 1 narrows the list to Home alone.
        assertEquals("[Home]", Host.names(activity).toString());

        // The signal text starts hidden; each toggle click moves it on, first to a percentage and
        // then to a form containing -52.
        View toggle = Host.row(activity, "Home").findViewById(R.id.wifi_item_signal_toggle);
        TextView text = Host.row(activity, "Home").findViewById(R.id.wifi_ap_signal_text);
        assertEquals(View.GONE, text.getVisibility());
        toggle.performClick();
        Host.settle();
        // Rows are looked up again after each settle because the list may rebind them to new
        // views.
        text = Host.row(activity, "Home").findViewById(R.id.wifi_ap_signal_text);
        assertTrue(text.getText().toString().endsWith("%"));
        Host.row(activity, "Home").findViewById(R.id.wifi_item_signal_toggle).performClick();
        Host.settle();
        text = Host.row(activity, "Home").findViewById(R.id.wifi_ap_signal_text);
        assertTrue(text.getText().toString().contains("-52"));
    }

    /**
     * Native graphics mode makes the view's drawing produce real pixels for the bitmap comparison.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRadarPageDrawsTheScannedNetworks() {
        WifiControlActivity activity = Host.startMain();
        Host.menu(activity, R.id.menu_radar);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // The radar menu item moves the pager to page 1, where the radar view has been laid out
        // taller than 100 pixels.
        assertEquals(1, pager.getCurrentItem());
        TextView help = activity.findViewById(R.id.button_radar_help);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertEquals("Help", help.getText().toString());
        View radar = activity.findViewById(R.id.scan_radar_view);
        assertTrue(radar.getHeight() > 100);
        Bitmap empty = draw(radar, false);
        Bitmap drawn = draw(radar, true);
        // The same view drawn with and without its networks must give different pixels.
        assertFalse(drawn.sameAs(empty));
    }

    /**
     * Draws the radar into a bitmap of its laid-out size; resetNetworkList empties the radar first
     * when withNetworks is false.
     */
    private static Bitmap draw(View radar, boolean withNetworks) {
        if (!withNetworks) {
            ((ScanRadarView) radar).resetNetworkList();
        }
        Bitmap bitmap = Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888);
        radar.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void premiumContextEntriesRunOnlyForAPremiumUser() {
        WifiControlActivity activity = Host.startMain();
        // Without a premium purchase the description entry opens no dialog, and exclude leaves
        // Cafe in the list.
        Host.contextMenu(activity, "Cafe", R.id.menu_advanced_description);
        assertNull(shadowOf(activity).getDialogById(WifiControlActivity.DIALOG_ID_ADV_DESC));
        Host.contextMenu(activity, "Cafe", R.id.menu_advanced_exclude_on);
        assertTrue(Host.names(activity).contains("Cafe"));

        // After the purchase, excluding hides Cafe and the last row becomes a footer counting one
        // excluded network; clicking it brings Cafe back.
        APList.storePurchase(context, "prem", 0);
        Host.contextMenu(activity, "Cafe", R.id.menu_advanced_exclude_on);
        assertFalse(Host.names(activity).contains("Cafe"));
        List<View> shown = Host.rows(activity);
        View footer = shown.get(shown.size() - 1);
        assertEquals(context.getResources().getQuantityString(R.plurals.excluded_network_count, 1, 1),
                ((TextView) footer.findViewById(R.id.excluded_network_count)).getText().toString());
        footer.performClick();
        Host.settle();
        assertTrue(Host.names(activity).contains("Cafe"));

        Host.contextMenu(activity, "Cafe", R.id.menu_advanced_description);
        assertTrue(shadowOf(activity).getDialogById(WifiControlActivity.DIALOG_ID_ADV_DESC).isShowing());
        // The options are one instance for the whole process.
        AdvancedOptions.getInstance(context).setExcluded("Cafe", "00:00:b4:65:43:21", false);
    }

    @Test
    public void optionsMenuOpensItsScreensAndCloses() {
        WifiControlActivity activity = Host.startMain();
        Host.menu(activity, R.id.menu_settings);
        // Settings opens PrefsActivity; backup and restore opens the billing activity until a
        // purchase exists.
        assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Host.menu(activity, R.id.menu_backup_restore);
        assertEquals(ZBillingActivityV3.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        APList.storePurchase(context, "prem", 0);
        // onStart lets the activity see the new purchase, after which backup and restore opens
        // BackupRestoreActivity.
        activity.onStart();
        Host.settle();
        Host.menu(activity, R.id.menu_backup_restore);
        assertEquals(BackupRestoreActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Host.menu(activity, R.id.menu_close);
        // By default closing finishes the activity and turns Wi-Fi off; with managerExitButton at
        // 1 it finishes and leaves Wi-Fi on.
        assertTrue(activity.isFinishing());
        assertFalse(Host.wifi().isWifiEnabled());

        Host.wifi().setWifiEnabled(true);
        prefs("managerExitButton", 1);
        WifiControlActivity keep = Robolectric.buildActivity(WifiControlActivity.class).setup().get();
        Host.settle();
        Host.menu(keep, R.id.menu_close);
        assertTrue(keep.isFinishing());
        assertTrue(Host.wifi().isWifiEnabled());
    }

    @Test
    public void aNewOpenNetworkVibratesWhenThatIsOn() {
        // With the setting on, the first load vibrates for 500 ms; after a reset, a new open scan,
        // Library, vibrates again.
        prefs("managerVibrateOpenNetworksOnOff", true);
        WifiControlActivity activity = Host.startMain();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        shadowOf(vibrator).reset();

        Start.addScan(Host.wifi(), Start.scan("Library", "00:00:b4:99:99:99", "[ESS]", -66, 2412));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Host.settle();
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void easyModeIsOfferedOnceWhenTwoRowsShareAName() {
        // The extra Cafe scan has a second BSSID, so two rows share the name Cafe; the dialog
        // shown last is dismissed before the easy mode prompt is looked for.
        WifiControlActivity activity = Host.startMain(Start.scan("Cafe", "00:00:b4:65:43:22", "[ESS]", -77, 2412));
        ShadowDialog.getLatestDialog().dismiss();
        Host.settle();
        AlertDialog prompt = Host.dialogSaying(context.getString(R.string.easy_mode_dialog_prompt));
        Host.press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new AppSettings(context).easyMode);
        // Accepting turns easy mode on, and the prompt is not offered again.
        assertFalse(new AppSettings(context).shouldPromptEasyMode());
    }

    @Test
    public void aThemeChangeInSettingsRestartsTheMainScreen() {
        WifiControlActivity activity = Host.startMain();
        // A changed theme preference plus onActivityResult with request 1 and RESULT_OK makes the
        // activity finish and start itself again.
        prefs("managerThemeNew", 1);
        activity.onActivityResult(1, android.app.Activity.RESULT_OK, null);
        Host.settle();
        assertTrue(activity.isFinishing());
        assertEquals(WifiControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
