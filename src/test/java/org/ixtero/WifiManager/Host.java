/*
 * Test helpers standing in for the device and the user: they fill the Robolectric Wi-Fi shadow
 * with saved networks and scans, start the main activity, find rows in its RecyclerView, open
 * context menus and menu items, and press dialog buttons. The helpers that act end with settle,
 * which runs the main looper and gives background threads real time, so callers can assert as soon
 * as a call returns. config and row search the live state on every call rather than caching it.
 */
package org.ixtero.WifiManager;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

/** The host's part in the tests: the radio's networks, the main screen, taps on rows and dialogs. */
public final class Host {

    private Host() {
    }

    /**
     * Each test is a new process on a device: the app's process-wide instances start empty, as
     * they would, instead of keeping the previous test's application.
     */
    public static void freshProcess() {
        // The worker thread is quit before its static field is cleared, so the previous test's
        // thread stops instead of running on unreferenced.
        android.os.HandlerThread thread = ReflectionHelpers.getStaticField(WidgetUpdateThread.class, "instance");
        if (thread != null) {
            thread.quit();
        }
        ReflectionHelpers.setStaticField(WidgetUpdateThread.class, "instance", null);
        // Nulls the cached static instances so nothing from the previous test's application
        // carries over.
        ReflectionHelpers.setStaticField(WidgetUpdateReceiver.class, "sharedPrefs", null);
        ReflectionHelpers.setStaticField(AdvancedOptions.class, "instance", null);
        ReflectionHelpers.setStaticField(org.ixtero.WifiManager.best.BestNetworkSwitcher.class, "sInstance", null);
    }

    /** Runs the widget update service for each start request, as the system does, and waits for its worker. */
    public static void runWidgetService() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Five rounds, each draining every queued start request and then settling, so requests
        // queued while an earlier round settles are run too.
        for (int round = 0; round < 5; round++) {
            android.content.Intent intent;
            // Start ids count from 1 within each round; intents for other services are still taken
            // off the queue, and dropped.
            int startId = 1;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (WidgetUpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildService(WidgetUpdateService.class, intent).create().startCommand(0, startId++);
                }
            }
            settle();
        }
    }

    public static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    /** An open network saved by this app, as a device records it. */
    public static int saveNetwork(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is stored quoted, matching what config(String) looks for.
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // creatorName is set to this app's package so the entry reads as created by this app;
        // DialogsTest uses another package for the opposite case.
        config.creatorName = RuntimeEnvironment.getApplication().getPackageName();
        return wifi().addNetwork(config);
    }

    /**
     * Linear search of the shadow's saved networks; null when no entry has this id.
     */
    public static WifiConfiguration config(int networkId) {
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            if (config.networkId == networkId) {
                return config;
            }
        }
        return null;
    }

    /**
     * Matches the quoted form of the SSID; null when none matches, which ConnectTest uses to check
     * a forget.
     */
    public static WifiConfiguration config(String ssid) {
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /**
     * Lets the main looper run, 100 ms of its clock at a time, while the background threads (the
     * network loader, the widget updater, the services' workers) get real time to answer.
     */
    public static void settle() {
        // 20 steps advance the looper clock by 2 seconds in all and sleep about 0.5 seconds of
        // real time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the final sleep let background threads post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static WifiControlActivity startMain(android.net.wifi.ScanResult... extraScans) {
        // Scans are given before the activity is built so its first load already sees them.
        Start.giveRadioNetworks(RuntimeEnvironment.getApplication());
        for (android.net.wifi.ScanResult scan : extraScans) {
            Start.addScan(wifi(), scan);
        }
        WifiControlActivity activity = Robolectric.buildActivity(WifiControlActivity.class).setup().get();
        settle();
        return activity;
    }

    /** The rows of the network list in order, each scrolled into view in turn. */
    public static List<View> rows(WifiControlActivity activity) {
        RecyclerView list = activity.findViewById(R.id.network_list_list_view);
        List<View> rows = new ArrayList<>();
        // A RecyclerView binds holders only near the visible area, so each position is scrolled to
        // and settled before its holder is read; positions still without a holder are skipped.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            settle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                rows.add(holder.itemView);
            }
        }
        return rows;
    }

    public static List<String> names(WifiControlActivity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) {
            // Rows without an SSID view add no name.
            TextView name = row.findViewById(R.id.wifi_ap_ssid);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    public static View row(WifiControlActivity activity, String ssid) {
        RecyclerView list = activity.findViewById(R.id.network_list_list_view);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            settle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            // Rows without an SSID view are passed over; the first row whose SSID text equals the
            // name is returned.
            TextView name = holder == null ? null : holder.itemView.findViewById(R.id.wifi_ap_ssid);
            if (name != null && ssid.equals(name.getText().toString())) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row for " + ssid);
    }

    /** The shown dialog whose message is this text. */
    public static AlertDialog dialogSaying(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView view = dialog.findViewById(android.R.id.message);
            // getShownDialogs also lists dialogs shown earlier, so the isShowing check skips
            // dismissed ones.
            if (dialog.isShowing() && view != null && message.equals(view.getText().toString())) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("no dialog saying " + message);
    }

    public static AlertDialog tap(WifiControlActivity activity, String ssid) {
        row(activity, ssid).performClick();
        settle();
        // A row tap opens the action dialog, which the activity keeps under DIALOG_ID_ACTION.
        return (AlertDialog) dialog(activity, WifiControlActivity.DIALOG_ID_ACTION);
    }

    public static Dialog dialog(WifiControlActivity activity, int id) {
        // Finds a dialog the activity created for this id; the assert fails the test when there is
        // none.
        Dialog dialog = shadowOf(activity).getDialogById(id);
        assertNotNull(dialog);
        return dialog;
    }

    /** Picks an entry of a row's context menu, as a long press and a choice do. */
    public static void contextMenu(WifiControlActivity activity, String ssid, int itemId) {
        View row = row(activity, ssid);
        RecyclerView list = activity.findViewById(R.id.network_list_list_view);
        // The fake item hands back an AdapterContextMenuInfo with the row, its adapter position
        // and item id, as a real long press would supply.
        int position = list.getChildAdapterPosition(row);
        final AdapterView.AdapterContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(row, position, list.getAdapter().getItemId(position));
        activity.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        settle();
    }

    /** A device tells the app when its saved networks change; Robolectric does not. */
    public static void networksChanged(WifiControlActivity activity) {
        activity.sendBroadcast(new android.content.Intent(WifiManager.NETWORK_IDS_CHANGED_ACTION));
        settle();
    }

    public static void menu(WifiControlActivity activity, int itemId) {
        // Selects an options menu item as if picked from the menu, then settles.
        shadowOf(activity).clickMenuItem(itemId);
        settle();
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    public static void press(AlertDialog dialog, int which) {
        // Clicks the button view itself, so the dialog's own click handling and dismissal run.
        dialog.getButton(which).performClick();
        settle();
    }
}
