/*
 * Tests the home-screen widgets end to end. ShadowAppWidgetManager hosts widget instances.
 * Configuration activities are launched with the widget id extra and driven through their views.
 * Broadcasts go through the application context, and Host.runWidgetService or Host.settle run the
 * queued work before the rendered widget views are checked. Before each test, setUp calls
 * Host.freshProcess and then fetches the widget manager shadow. Connections are faked by taking a
 * WifiStateMonitorTest.link result and setting its state, RSSI and link speed through the shadow.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        Host.freshProcess();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    private static Intent configure(Class<? extends Activity> activity, int widgetId) {
        // The configuration activities read the widget id from EXTRA_APPWIDGET_ID.
        return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    private ApWidgetState widgetState(int widgetId) {
        ApWidgetState state = new ApWidgetState();
        // load returns false when nothing is stored for the id, so this asserts that the
        // configuration saved a state.
        assertTrue(state.load(context, widgetId));
        return state;
    }

    private String status(int widgetId) {
        // getViewFor gives the view the shadow holds for that widget id, so these helpers read
        // whatever the latest update drew.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.wifi_status)).getText().toString();
    }

    private String signalText(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.wifi_signal_text)).getText().toString();
    }

    private static void connect(String ssid, int rssi, int speed) throws Exception {
        WifiInfo info = WifiStateMonitorTest.link(ssid, 5180, 20);
        // COMPLETED marks the link as fully associated; the RSSI and link speed are what the
        // widgets are expected to show.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setLinkSpeed(speed);
        // Replaces the connection info on the shared WifiManager shadow, so each call to connect
        // overrides the one before.
        shadowOf(Host.wifi()).setConnectionInfo(info);
    }

    @Test
    public void configureAWifiWidgetOfEachSize() throws Exception {
        connect("Home", -61, 54);
        // Each row pairs a provider with its configuration activity; row kind - 1 serves size
        // kind.
        Class<?>[][] sizes = {
            {WifiWidget_1x1.class, WifiWidgetConfigActivity_1x1.class},
            {WifiWidget_2x1.class, WifiWidgetConfigActivity_2x1.class},
            {WifiWidget_3x1.class, WifiWidgetConfigActivity_3x1.class},
            {WifiWidget_4x1.class, WifiWidgetConfigActivity_4x1.class},
        };
        for (int kind = 1; kind <= 4; kind++) {
            @SuppressWarnings("unchecked")
            int id = widgets.createWidget((Class) sizes[kind - 1][0], R.layout.appwidget_1x1);
            @SuppressWarnings("unchecked")
            Activity config = Robolectric.buildActivity((Class<? extends Activity>) sizes[kind - 1][1],
                    configure((Class<? extends Activity>) sizes[kind - 1][1], id)).setup().get();
            ((CheckBox) config.findViewById(R.id.check_show_label)).setChecked(true);
            ((SeekBar) config.findViewById(R.id.widget_alpha_seek)).setProgress(8);
            Spinner signal = config.findViewById(R.id.widget_level_spinner);
            if (signal.getVisibility() == View.VISIBLE) {
                // Selection kind - 2 gives 1 for 3x1 and 2 for 4x1, matching the signalStyle
                // expected below.
                signal.setSelection(kind - 2);
            }
            CheckBox twoInOne = config.findViewById(R.id.check_2in1);
            if (twoInOne.getVisibility() == View.VISIBLE) {
                twoInOne.setChecked(true);
            }
            // Create is expected to save the prefs and to finish with RESULT_OK.
            config.findViewById(R.id.button_create).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
            assertTrue(config.isFinishing());

            WidgetBase prefs = WidgetBase.createForSize(kind);
            assertTrue(prefs.loadWidgetPrefs(context, id));
            assertTrue(prefs.showLabel);
            assertEquals(0x80, prefs.alpha);
            // style stays 0 because the test never changes it.
            assertEquals(0, prefs.style);
            if (kind >= 3) {
                assertEquals(kind - 2, prefs.signalStyle);
            }
            Host.runWidgetService();
            assertNotNull(widgets.getViewFor(id).findViewById(R.id.toggle));
            if (kind == 1) {
                assertEquals("Wi-Fi", status(id));
            } else if (kind >= 3) {
                // With -61 dBm, the 3x1 widget (signalStyle 1) is expected to show "-61 dBm" and
                // the 4x1 widget (signalStyle 2) "78 %". The signal icon is expected to be GONE
                // when the text is shown.
                assertEquals(kind == 3 ? "-61 dBm" : "78 %", signalText(id));
                assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.wifi_signal).getVisibility());
            }
        }
    }

    private int wifiWidget3x1() {
        // Creates a 3x1 widget with the label shown and signalStyle 1, so the signal is expected
        // as dBm text.
        int id = widgets.createWidget(WifiWidget_3x1.class, R.layout.appwidget_3x1);
        WidgetBase prefs = WidgetBase.createForSize(3);
        prefs.showLabel = true;
        prefs.signalStyle = 1;
        prefs.saveWidgetPrefs(context, id);
        return id;
    }

    @Test
    public void aWifiWidgetShowsTheStateAndRedrawsOnBroadcasts() throws Exception {
        Host.wifi().setWifiEnabled(false);
        int id = wifiWidget3x1();
        // Draws once directly while Wi-Fi is off, so the first status is the disabled text.
        WifiWidgetProvider.updateWidget(context, WidgetBase.createForSize(3), id);
        Host.runWidgetService();
        assertEquals(context.getString(R.string.widget_disabled), status(id));

        Host.wifi().setWifiEnabled(true);
        connect("Home", -58, 433);
        // The connection is set before this broadcast, so the redraw it triggers already sees Home
        // at -58 dBm.
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        Host.runWidgetService();
        assertEquals(context.getString(R.string.widget_connected_arg, "Home"), status(id));
        assertEquals("-58 dBm", signalText(id));
        ImageView signal = widgets.getViewFor(id).findViewById(R.id.wifi_signal);
        // A link at -58 dBm is expected to pick the widget_signal_3 icon.
        assertEquals(R.drawable.widget_signal_3, shadowOf(signal.getDrawable()).getCreatedFromResId());

        connect("Cafe", -80, 54);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Both broadcasts are sent before the check, so the test does not show which of them
        // redrew the widget; setPackage limits the second one to this app.
        context.sendBroadcast(new Intent("org.ixtero.WifiManager.UPDATE_WIDGETS_ACTION").setPackage(context.getPackageName()));
        Host.runWidgetService();
        assertEquals(context.getString(R.string.widget_connected_arg, "Cafe"), status(id));
        assertEquals("-80 dBm", signalText(id));
    }

    @Test
    public void aTapTogglesWifiAfterConfirmingOrIsIgnored() {
        Host.wifi().setWifiEnabled(true);
        // With no prefWidgetAction stored, a tap is expected to switch Wi-Fi straight off.
        Intent tap = new Intent("org.ixtero.WifiManager.ON_OFF_ACTION_3x1").setPackage(context.getPackageName());
        context.sendBroadcast(tap);
        Host.runWidgetService();
        assertFalse(Host.wifi().isWifiEnabled());

        // Action 1 asks first: the tap only starts ToggleConfirmActivity, and Wi-Fi stays off
        // until OK is pressed.
        context.getSharedPreferences("org.ixtero.WifiControl.Prefs", 0).edit().putInt("prefWidgetAction", 1).commit();
        context.sendBroadcast(tap);
        Host.runWidgetService();
        assertFalse(Host.wifi().isWifiEnabled());
        Intent confirm = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(ToggleConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        ToggleConfirmActivity ask = Robolectric.buildActivity(ToggleConfirmActivity.class, confirm).setup().get();
        assertTrue(((TextView) ask.findViewById(R.id.toggle_message)).getText().toString()
                .endsWith(context.getString(R.string.widget_toggle_confirm_wifi)));
        // OK performs the toggle, here from off to on.
        ask.findViewById(R.id.button_ok).performClick();
        Host.runWidgetService();
        assertTrue(Host.wifi().isWifiEnabled());

        Host.freshProcess();
        // Action 2 is expected to ignore the tap, so Wi-Fi stays on.
        context.getSharedPreferences("org.ixtero.WifiControl.Prefs", 0).edit().putInt("prefWidgetAction", 2).commit();
        context.sendBroadcast(tap);
        Host.runWidgetService();
        assertTrue(Host.wifi().isWifiEnabled());
    }

    @Test
    public void externalOnAndOffBroadcastsSwitchWifi() {
        Host.wifi().setWifiEnabled(true);
        // The ON and OFF API actions are expected to switch Wi-Fi without a confirmation step.
        context.sendBroadcast(new Intent("org.ixtero.WifiManager.OFF_API_ACTION").setPackage(context.getPackageName()));
        Host.runWidgetService();
        assertFalse(Host.wifi().isWifiEnabled());
        context.sendBroadcast(new Intent("org.ixtero.WifiManager.ON_API_ACTION").setPackage(context.getPackageName()));
        Host.runWidgetService();
        assertTrue(Host.wifi().isWifiEnabled());
    }

    @Test
    public void theHotspotWidgetReportsTetheringUnsupported() {
        int id = widgets.createWidget(WifiTetherWidget.class, R.layout.tetherwidget_1x1);
        // The configuration activity is expected to finish at once with the not-supported toast
        // rather than show its form.
        Activity config = Robolectric.buildActivity(WifiTetherWidgetConfigActivity.class, configure(WifiTetherWidgetConfigActivity.class, id)).setup().get();
        assertTrue(config.isFinishing());
        assertEquals(context.getString(R.string.tether_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theApStateWidgetShowsItsNetworkAndATapSwitchesToIt() throws Exception {
        APList.storePurchase(context, "prem", 0);
        Start.giveRadioNetworks(context);
        // Wi-Fi is still turning on when the screen opens: the list loads once it is on.
        shadowOf(Host.wifi()).setWifiState(WifiManager.WIFI_STATE_ENABLING);
        int id = widgets.createWidget(ApStateWidget.class, R.layout.apstate_widget);
        Activity config = Robolectric.buildActivity(ApStateWidgetConfigActivity.class, configure(ApStateWidgetConfigActivity.class, id)).setup().get();
        // Wi-Fi comes on only after the configuration activity exists, which is the load-on-enable
        // path the test checks.
        Host.wifi().setWifiEnabled(true);
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        Host.settle();
        Spinner networks = config.findViewById(R.id.apstate_widget_spinner_network_list);
        // A single entry is expected; Home is the one network that is both saved and in range.
        assertEquals(1, networks.getCount());
        assertNotNull(networks.getItemAtPosition(0));
        ((CheckBox) config.findViewById(R.id.apstate_widget_config_show_description)).setChecked(true);
        ((android.widget.EditText) config.findViewById(R.id.apstate_widget_config_description)).setText("Living room");
        // Create is expected to store the widget state, including the description text, and to
        // finish with RESULT_OK.
        config.findViewById(R.id.apstate_widget_button_create).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(2, widgetState(id).securityCode);
        Host.runWidgetService();
        View widget = widgets.getViewFor(id);
        assertEquals("Living room", ((TextView) widget.findViewById(R.id.apstate_widget_label)).getText().toString());

        // The tap: the system hands the widget's toggle intent to the provider the manifest names.
        new ApStateWidget().onReceive(context, new Intent("org.ixtero.WifiManager.TOGGLE_ACTION",
                android.net.Uri.parse("net_toggle_ssid://toggle/" + id + "/Home")));
        // The URI carries the widget id and the SSID as path parts; settling lets the provider's
        // work start the switcher screen.
        Host.settle();
        Intent switcher = shadowOf((android.app.Application) context).getNextStartedActivity();
        assertEquals(ApStateWidgetSwitcherActivity.class.getName(), switcher.getComponent().getClassName());
        Activity switching = Robolectric.buildActivity(ApStateWidgetSwitcherActivity.class, switcher).setup().get();
        Host.settle();
        // The switcher is expected to enable the saved Home network; the pair's first value is the
        // network id.
        assertEquals(Host.config("Home").networkId, (int) shadowOf(Host.wifi()).getLastEnabledNetwork().first);
        // With no connection after 15 s the screen says so, and closes 5 s later.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(14));
        assertFalse(switching.isFinishing());
        android.view.ViewGroup table = switching.findViewById(R.id.apstate_switcher_table);
        // The newest message is expected in the last row of the switcher table.
        TextView last = table.getChildAt(table.getChildCount() - 1).findViewById(R.id.apstate_switcher_message);
        assertEquals(context.getString(R.string.apstate_switch_connection_timeout), last.getText().toString());
        // Five more seconds are expected to close the switcher screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue(switching.isFinishing());

        connect("Home", -50, 433);
        WifiInfo info = Host.wifi().getConnectionInfo();
        // The network id is set so the connection matches the saved Home network, and a new
        // switcher is expected to show its button wrapper.
        shadowOf(info).setNetworkId(Host.config("Home").networkId);
        Activity again = Robolectric.buildActivity(ApStateWidgetSwitcherActivity.class, switcher).setup().get();
        Host.settle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.apstate_button_wrapper).getVisibility());
    }

    @Test
    public void stateToIconAndTextAndAlphaSteps() {
        // Each row holds a state value, the expected toggle icon and the expected status string;
        // style 5 is expected to draw with the Material_Light theme.
        WidgetBase prefs = WidgetBase.createForSize(4);
        prefs.style = 5;
        prefs.alpha = 0x50;
        APState state = new APState();
        int[][] expected = {
            {1, WidgetResources.WidgetTheme.Material_Light.offNormalIcon, R.string.widget_disabled},
            {2, WidgetResources.WidgetTheme.Material_Light.onPressedIcon, R.string.widget_enabling_wifi},
            {3, WidgetResources.WidgetTheme.Material_Light.offPressedIcon, R.string.widget_disabling_wifi},
            {12, WidgetResources.WidgetTheme.Material_Light.onNormalIcon, R.string.widget_authenticating},
            {16, WidgetResources.WidgetTheme.Material_Light.onNormalIcon, R.string.widget_failed},
            {10, WidgetResources.WidgetTheme.Material_Light.onNormalIcon, R.string.widget_enabled_no_conn},
        };
        for (int[] row : expected) {
            state.state = row[0];
            // The built RemoteViews are applied into a view with no parent, so the icon, text and
            // background can be read directly.
            View view = WifiWidgetProvider.buildViews(context, prefs, state).apply(context, null);
            ImageView toggle = view.findViewById(R.id.toggle);
            assertEquals(row[1], shadowOf(toggle.getDrawable()).getCreatedFromResId());
            assertEquals(context.getString(row[2]), ((TextView) view.findViewById(R.id.wifi_status)).getText().toString());
            // 0x50 rounds to the fourth of the eight transparency steps.
            assertEquals(R.drawable.appwidget_bg_mat_light_al3, shadowOf(view.findViewById(R.id.wifi_widget).getBackground()).getCreatedFromResId());
        }
    }

    @Test
    public void deletingWidgetsDropsTheirPrefs() {
        int id = wifiWidget3x1();
        // Deleting the 3x1 widget is expected to drop the prefs that wifiWidget3x1 saved.
        new WifiWidget_3x1().onDeleted(context, new int[] {id});
        assertFalse(WidgetBase.createForSize(3).loadWidgetPrefs(context, id));

        ApWidgetState state = new ApWidgetState();
        state.networkSsid = "Home";
        state.securityCode = 3;
        // The state is saved under id 9 without creating a widget, so onDeleted is expected to
        // need only the id.
        state.save(context, 9);
        assertEquals(3, widgetState(9).securityCode);
        new ApStateWidget().onDeleted(context, new int[] {9});
        assertFalse(new ApWidgetState().load(context, 9));
    }
}
