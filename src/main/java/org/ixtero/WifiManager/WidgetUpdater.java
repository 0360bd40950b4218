/*
 * Static entry points that turn widget refresh requests into intents for WidgetUpdateService,
 * keeping no state of their own. Each method builds a fresh WorkItem, fills only the fields its
 * action needs and passes it to startUpdateService, so the action code rather than the filled
 * fields tells the receiver which update to run.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.Intent;

/**
 * Each sender packs a WorkItem, tags it with a WidgetUpdateThread action code and starts
 * WidgetUpdateService.
 */
public class WidgetUpdater {

    /**
     * Carries only rssi; widgetIds and kind keep whatever defaults WorkItem gives them.
     */
    public static void sendWifiWidgetsUpdate(Context context, int rssi) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        workItem.rssi = rssi;
        startUpdateService(context, workItem, WidgetUpdateThread.WHAT_WIFI_WIDGET_UPDATE);
    }

    /**
     * Unlike sendWifiWidgetsUpdate, this passes explicit widget IDs plus a kind and no rssi.
     */
    public static void sendWifiWidgetIds(Context context, int[] widgetIds, int kind) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        workItem.widgetIds = widgetIds;
        workItem.kind = kind;
        startUpdateService(context, workItem, WidgetUpdateThread.WHAT_WIFI_WIDGET_UPDATE_GENERIC);
    }

    public static void sendApWidgetIds(Context context, int[] widgetIds) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        workItem.widgetIds = widgetIds;
        startUpdateService(context, workItem, WidgetUpdateThread.WHAT_AP_WIDGET_UPDATE_GENERIC);
    }

    /**
     * Pins tetherState to -1 instead of taking it from the caller, so refreshes of specific IDs
     * always take the read-it-yourself path that sendTetherUpdate offers only as an option.
     */
    public static void sendTetherWidgetIds(Context context, int[] widgetIds) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        workItem.widgetIds = widgetIds;
        workItem.tetherState = -1;
        startUpdateService(context, workItem, WidgetUpdateThread.WHAT_TETHER_UPDATE_GENERIC);
    }

    /**
     * Updates every tether widget with the given tether state, -1 to read it live.
     */
    public static void sendTetherUpdate(Context context, int tetherState) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        workItem.tetherState = tetherState;
        startUpdateService(context, workItem, WidgetUpdateThread.WHAT_TETHER_UPDATE_1X1);
    }

    public static void sendBestWidgetIds(Context context, int[] widgetIds) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        workItem.widgetIds = widgetIds;
        startUpdateService(context, workItem, WidgetUpdateThread.WHAT_BEST_WIDGET_UPDATE_GENERIC);
    }

    /**
     * Sends an empty WorkItem, so the action code alone selects the update;
     * sendSavedNetworksUpdate below works the same way.
     */
    public static void sendBestWidgetsUpdate(Context context) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        startUpdateService(context, workItem, WidgetUpdateThread.WHAT_BEST_WIDGET_UPDATE_1X1);
    }

    public static void sendSavedNetworksUpdate(Context context) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        startUpdateService(context, workItem, WidgetUpdateThread.WHAT_UPDATE_SAVED_NETWORKS);
    }

    /**
     * Writes the work item into an explicit intent for WidgetUpdateService before starting the
     * service, so the payload is already in place when the intent is delivered; each call sends
     * its own separate intent.
     */
    private static void startUpdateService(Context context, WidgetUpdateThread.WorkItem workItem, int action) {
        Intent intent = new Intent(context, WidgetUpdateService.class);
        workItem.writeToIntent(intent, action);
        context.startService(intent);
    }

}
