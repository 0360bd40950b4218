package org.ixtero.WifiManager;

import android.content.Context;
import android.content.Intent;

/**
 * Each sender packs a WorkItem, tags it with an action code and starts WidgetUpdateService. The
 * codes 0xa through 0x32 must match the ones the service reads back.
 */
public class WidgetUpdater {

    /**
     * The widget id travels in the rssi field, so the service must read it from there for action
     * 0xa.
     */
    public static void sendWidgetIdUpdate(Context context, int widgetId) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        workItem.rssi = widgetId;
        startUpdateService(context, workItem, 0xa);
    }

    public static void sendWidgetIdsWithValue(Context context, int[] widgetIds, int widgetState) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        workItem.widgetIds = widgetIds;
        workItem.kind = widgetState;
        startUpdateService(context, workItem, 0x15);
    }

    public static void sendWidgetIds(Context context, int[] widgetIds) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        workItem.widgetIds = widgetIds;
        startUpdateService(context, workItem, 0x16);
    }

    /**
     * Sets tetherState to -1 alongside the ids. This is the only sender here that sets tetherState
     * together with widgetIds.
     */
    public static void sendWidgetIdsReset(Context context, int[] widgetIds) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        workItem.widgetIds = widgetIds;
        workItem.tetherState = -1;
        startUpdateService(context, workItem, 0x17);
    }

    /**
     * The single widget id travels in the tetherState field, not in widgetIds.
     */
    public static void sendWidgetIdValue(Context context, int widgetId) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        workItem.tetherState = widgetId;
        startUpdateService(context, workItem, 0x18);
    }

    /**
     * The ids array is stored by reference; this code does not copy it.
     */
    public static void sendWidgetIdsRefresh(Context context, int[] widgetIds) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        workItem.widgetIds = widgetIds;
        startUpdateService(context, workItem, 0x21);
    }

    /**
     * Sends an empty WorkItem. The target widgets are conveyed by the action code alone, with no
     * ids.
     */
    public static void sendUpdateAll(Context context) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        startUpdateService(context, workItem, 0x22);
    }

    public static void sendRefreshAll(Context context) {
        WidgetUpdateThread.WorkItem workItem = new WidgetUpdateThread.WorkItem();
        startUpdateService(context, workItem, 0x32);
    }

    /**
     * Shared by every sender. The action code is written into the intent together with the
     * WorkItem fields before the service is started.
     */
    private static void startUpdateService(Context context, WidgetUpdateThread.WorkItem workItem, int action) {
        Intent intent = new Intent(context, WidgetUpdateService.class);
        workItem.writeToIntent(intent, action);
        context.startService(intent);
    }

}
