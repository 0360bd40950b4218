/*
 * Runs wifi, tethering and widget work on one background looper thread that starts on first use.
 * The static entry points wrap a request code and an optional WorkItem into a Message. postMessage
 * creates the thread and both handlers on the first call, drops matching requests still queued,
 * and sends the message. On the worker, handleWorkerMessage branches on the code: it changes wifi
 * or hotspot state, or rebuilds views for each widget whose prefs load. The starting service's
 * start id is then released. Error text goes to a second handler on the main looper, which shows
 * it as a toast.
 */
package org.ixtero.WifiManager;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.ixtero.WifiManager.best.BestNetworkSwitcher;
import org.ixtero.WifiManager.best.BestNetworkWidget;
import org.ixtero.WifiManager.best.WidgetState;

public class WidgetUpdateThread extends HandlerThread
  {
    private static final String LOG_TAG = "WidgetUpdateThread";

    /**
     * Request codes serve as both Message.what and WorkItem.what. They must stay distinct, because
     * handleWorkerMessage compares them one by one and removeMessages drops queued work by code.
     */
    private static final int WHAT_TOGGLE_WIFI = 0;


    private static final int WHAT_TOGGLE_AP = 1;

    // Enable the best network switcher
    private static final int WHAT_BEST_SWITCHER_ENABLE = 2;

    // Disable the best network switcher
    private static final int WHAT_BEST_SWITCHER_DISABLE = 3;

    /**
     * Only distinctness matters here: disable is 6 and enable is 5, and nothing depends on their
     * order.
     */
    private static final int WHAT_SET_WIFI_DISABLED = 6;

    private static final int WHAT_SET_WIFI_ENABLED = 5;
    // Update all widgets using data from a workItem.
    static final int WHAT_WIFI_WIDGET_UPDATE = 10;

    /**
     * Updates only the ids carried in the WorkItem, using a layout picked from its kind.
     */
    static final int WHAT_WIFI_WIDGET_UPDATE_GENERIC = 21;
    // Update the given AP state widgets
    static final int WHAT_AP_WIDGET_UPDATE_GENERIC = 22;
    /**
     * The generic variant uses the WorkItem's ids; the 1x1 variant below looks up every
     * WifiTetherWidget id itself.
     */
    static final int WHAT_TETHER_UPDATE_GENERIC = 23;
    static final int WHAT_TETHER_UPDATE_1X1 = 24;

    /**
     * Same split as the tether codes: GENERIC uses the WorkItem's ids, while 1X1 queries every
     * BestNetworkWidget id.
     */
    static final int WHAT_BEST_WIDGET_UPDATE_GENERIC = 33;
    static final int WHAT_BEST_WIDGET_UPDATE_1X1 = 34;

    /**
     * Only refreshes the notification from a fresh state read; updateApStateWidgets posts this
     * code.
     */
    private static final int WHAT_UPDATE_AP_STATE_NOTIFICATION = 40;
    /**
     * Package-visible so other classes can set it as WorkItem.what; it rebuilds the forget list
     * from saved networks.
     */
    static final int WHAT_UPDATE_SAVED_NETWORKS = 50;
    /**
     * Sent only to uiHandler, whose queue is separate from the worker's, so it cannot collide with
     * the worker codes.
     */
    private static final int WHAT_SHOW_TOAST = 22136;
    /**
     * The instance and both handlers are assigned together, once, under the class lock in
     * postMessage. This class never clears them.
     */
    private static WidgetUpdateThread instance;
    private static Handler workerHandler;
    private static Handler uiHandler;
    /**
     * Holds the application context, not the caller's context, so the long-lived thread keeps no
     * reference to an activity or service.
     */
    private Context appContext;

    /**
     * Returns at once; the toggle itself runs later on the worker thread.
     */
    public static void toggleWifi(Context context)
      {
        WidgetUpdateThread.postMessage(context, WHAT_TOGGLE_WIFI, null);
      }

    public static void toggleTethering(Context context)
      {
        WidgetUpdateThread.postMessage(context, WHAT_TOGGLE_AP, null);
      }

    // Asynchronously enable or disable the best network switcher
    public static void enableBestSwitcher(Context context, boolean enable)
      {
        WidgetUpdateThread.postMessage(context,
          enable ? WHAT_BEST_SWITCHER_ENABLE : WHAT_BEST_SWITCHER_DISABLE, null);
      }

    public static void enableWifi(Context context)
      {
        WidgetUpdateThread.postMessage(context, WHAT_SET_WIFI_ENABLED, null);
      }

    public static void disableWifi(Context context)
      {
        WidgetUpdateThread.postMessage(context, WHAT_SET_WIFI_DISABLED, null);
      }

    public static void updateApStateWidgets(Context context)
      {
        WidgetUpdateThread.postMessage(context, WHAT_UPDATE_AP_STATE_NOTIFICATION, null);
      }

    /**
     * workItem.what selects the request. The item travels as Message.obj so the handler can read
     * its data, and so dispatchWorkerMessage can call stopSelf for its start id.
     */
    public static void enqueueWorkItem(Context context, WorkItem workItem)
      {
        WidgetUpdateThread.postMessage(context, workItem.what, workItem);
      }

    /**
     * The first call constructs and starts the thread. HandlerThread.getLooper blocks until the
     * new thread has prepared its looper, so workerHandler is always built on a live looper. Later
     * calls skip the whole block.
     */
    private static void postMessage(Context context, int what, final WorkItem workItem)
      {
        synchronized (WidgetUpdateThread.class)
          {
            if (WidgetUpdateThread.instance == null)
              {
                WidgetUpdateThread.instance = new WidgetUpdateThread(context);

                WidgetUpdateThread.instance.start();
                Looper looper = WidgetUpdateThread.instance.getLooper();
                WidgetUpdateThread.workerHandler = new Handler(looper,
                  (Message m) -> WidgetUpdateThread.dispatchWorkerMessage(m));
                looper = Looper.getMainLooper();
                WidgetUpdateThread.uiHandler = new Handler(looper,
                  (Message m) -> WidgetUpdateThread.dispatchUiMessage(m));
              }
          }

        FileLogger.logInfo(LOG_TAG, "enqueueWorkItem: %s", workItem);

        // Removing both codes means only the most recent enable or disable request survives. For
        // example, enable then disable in quick succession leaves just the disable.
        if ((what == WHAT_BEST_SWITCHER_ENABLE) ||
          (what == WHAT_BEST_SWITCHER_DISABLE))
          {
            // Remove all preceding requests to enable/disable
            workerHandler.removeMessages(WHAT_BEST_SWITCHER_ENABLE);
            workerHandler.removeMessages(WHAT_BEST_SWITCHER_DISABLE);
          }
        else if ((what == WHAT_WIFI_WIDGET_UPDATE) ||
          (what == WHAT_TETHER_UPDATE_1X1) ||
          (what == WHAT_BEST_WIDGET_UPDATE_1X1))
          {
            // Only one request to update all widgets
            workerHandler.removeMessages(what);
          }
        else if ((what == WHAT_TOGGLE_WIFI) || (what == WHAT_TOGGLE_AP) ||
          (what == WHAT_SET_WIFI_ENABLED) || (what == WHAT_SET_WIFI_DISABLED))
          {
            workerHandler.removeMessages(what);
          }

        // Any code not listed above is queued without removing anything, so generic updates with
        // different id sets all run.
        Message message = workerHandler.obtainMessage(what, workItem);

        workerHandler.sendMessage(message);
      }

    /**
     * Unwraps the WorkItem and calls the instance handler. Returning true tells the Handler the
     * message was consumed.
     */
    private static boolean dispatchWorkerMessage(Message message)
      {
        WorkItem workItem = (WorkItem) message.obj;

        // Any exception is logged rather than thrown, so one failing request does not stop the
        // looper from handling the next one.
        try
          {
            WidgetUpdateThread.instance.handleWorkerMessage(message.what, workItem);
          }
        catch (Exception ex)
          {
            FileLogger.logWarning(LOG_TAG, "onWorkerThreadMessage", ex);
          }
        finally
          {
            // The finally block runs even when handling threw, so the service that queued the item
            // is released for its start id. A startId of 0 or less skips stopSelf. Nulling the
            // field drops the item's reference to the service.
            if (workItem != null && workItem.service != null)
              {
                if (workItem.startId > 0)
                  {
                    FileLogger.logInfo(LOG_TAG,
                      "Calling stopSelf for %s", workItem.startId);
                    workItem.service.stopSelf(workItem.startId);
                  }
                workItem.service = null;
              }
          }

        return true;
      }

    /**
     * workItem is null for the simple requests (toggles, enable/disable, notification). It is read
     * only by the update branches, which need its rssi, kind, widget ids or tether state.
     */
    private void handleWorkerMessage(int what, WorkItem workItem)
      {
        FileLogger.logInfo(
          LOG_TAG, "handleWorkerThreadMessage: what = %d, workItem = %s", what, workItem);

        final WifiManager wifiManager = WifiUtils.getWifiManager(appContext);

        // Disabled becomes enabled, and enabled becomes disabled. Enabling, disabling and unknown
        // states are left alone.
        if (what == WHAT_TOGGLE_WIFI)
          {
            int wifiState = wifiManager.getWifiState();
            String error = null;

            try
              {
                // Example: state DISABLED first turns off any running hotspot, then enables wifi;
                // a false result from setWifiEnabled becomes a localized error toast. ENABLING and
                // DISABLING match neither branch and nothing happens.
                if (wifiState == WifiManager.WIFI_STATE_DISABLED)
                  {
                    /* Attempt AP off first */
                    WifiApHelper.disableWifiAp(wifiManager);

                    if (!wifiManager.setWifiEnabled(true))
                        error = appContext.getString(R.string.error_enabling_wifi);
                  }
                else if (wifiState == WifiManager.WIFI_STATE_ENABLED)
                  {
                    if (!wifiManager.setWifiEnabled(false))
                        error = appContext.getString(R.string.error_disabling_wifi);
                  }
              }
            catch (Exception ex)
              {
                // A thrown exception with a null message leaves error null, so no toast is shown
                // for it.
                error = ex.getMessage();
              }

            if (error != null)
                postToast(error);
          }
        else if (what == WHAT_SET_WIFI_ENABLED)
          {
            int wifiState = wifiManager.getWifiState();

            // Skipping ENABLED and ENABLING makes repeated enable requests harmless; the disable
            // branch below mirrors this.
            if (wifiState != WifiManager.WIFI_STATE_ENABLED && wifiState !=
              WifiManager.WIFI_STATE_ENABLING)
                wifiManager.setWifiEnabled(true);
          }
        else if (what == WHAT_SET_WIFI_DISABLED)
          {
            int wifiState = wifiManager.getWifiState();

            if (wifiState != WifiManager.WIFI_STATE_DISABLED && wifiState !=
              WifiManager.WIFI_STATE_DISABLING)
                wifiManager.setWifiEnabled(false);
          }
        else if (what == WHAT_TOGGLE_AP)
          {
            // Only two results act here: 2 pushes that state to the tether widgets at once, and 4
            // shows an error toast. Any other result does nothing in this branch.
            int wifiApState = WifiApHelper.toggleWifiAp(appContext);

            switch (wifiApState)
              {
                case 2:
                  WidgetUpdater.sendTetherUpdate(appContext, wifiApState);
                  break;
                case 4:
                  postToast(appContext.getString(R.string.tether_toggle_error));
                  break;
              }
          }
        else if ((what == WHAT_BEST_SWITCHER_ENABLE) ||
          (what == WHAT_BEST_SWITCHER_DISABLE))
          {
            // Enable and disable share one branch; the flag is true only for
            // WHAT_BEST_SWITCHER_ENABLE.
            BestNetworkSwitcher bestNetworkSwitcher = BestNetworkSwitcher.getInstance(appContext);
            bestNetworkSwitcher.setEnabled(what == WHAT_BEST_SWITCHER_ENABLE);
          }
        else if (what == WHAT_WIFI_WIDGET_UPDATE)
          {
            // One APState is built from the item's rssi and shared by the notification and every
            // widget size. Each updateWifiWidgets call returns the state it used, so the platform
            // is queried once per update.
            final int rssi = workItem.rssi;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
            APState apState = APState.fromWifiManager(wifiManager, rssi);

            NotificationHelper.notifyState(appContext, apState);

            apState = updateWifiWidgets(wifiManager, new WifiWidget_1x1.WidgetPrefs1x1(),
            appWidgetManager.getAppWidgetIds(
              new ComponentName(appContext, WifiWidget_1x1.class)),
              appWidgetManager, apState, rssi);
            apState = updateWifiWidgets(wifiManager, new WifiWidget_2x1.WidgetPrefs2x1(),
            appWidgetManager.getAppWidgetIds(
              new ComponentName(appContext, WifiWidget_2x1.class)),
              appWidgetManager, apState, rssi);
            apState = updateWifiWidgets(wifiManager, new WifiWidget_3x1.WidgetPrefs3x1(),
            appWidgetManager.getAppWidgetIds(
              new ComponentName(appContext, WifiWidget_3x1.class)),
              appWidgetManager, apState, rssi);
            apState = updateWifiWidgets(wifiManager, new WifiWidget_4x1.WidgetPrefs4x1(),
            appWidgetManager.getAppWidgetIds(
              new ComponentName(appContext, WifiWidget_4x1.class)),
              appWidgetManager, apState, rssi);
            // AP state widgets get the same apState, so they never trigger another state read.
            ApWidgetState apWidgetState = new ApWidgetState();
            updateApWidgets(wifiManager, apWidgetState,
              appWidgetManager.getAppWidgetIds(
                new ComponentName(appContext, ApStateWidget.class)),
              appWidgetManager, apState, rssi);
          }
        else if (what == WHAT_WIFI_WIDGET_UPDATE_GENERIC)
          {
            final int rssi = workItem.rssi;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);

            // Passing null for apState lets updateWifiWidgets read the state only if some widget's
            // prefs load. If createForSize gives null for the kind, nothing is updated.
            updateWifiWidgets(wifiManager, WidgetBase.createForSize(workItem.kind),
              workItem.widgetIds, appWidgetManager, null, rssi);
          }
        else if (what == WHAT_AP_WIDGET_UPDATE_GENERIC)
          {
            final int rssi = workItem.rssi;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
            ApWidgetState apWidgetState = new ApWidgetState();

            updateApWidgets(wifiManager, apWidgetState, workItem.widgetIds, appWidgetManager,
              null, rssi);
          }
        else if ((what == WHAT_TETHER_UPDATE_GENERIC) ||
          (what == WHAT_TETHER_UPDATE_1X1))
          {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
            // GENERIC uses the ids in the WorkItem; the 1x1 code refreshes every WifiTetherWidget
            // currently placed.
            int appWidgetIds[] = what == WHAT_TETHER_UPDATE_GENERIC ? workItem.widgetIds :
              appWidgetManager.getAppWidgetIds(
                new ComponentName(appContext, WifiTetherWidget.class));
            TetherWidgetPrefs widgetPrefs = new TetherWidgetPrefs();

            // A tetherState of -1 (the fromIntent default) makes updateTetherWidgets read the
            // hotspot state itself.
            updateTetherWidgets(wifiManager, widgetPrefs, appWidgetIds, appWidgetManager,
              workItem.tetherState);
          }
        else if ((what == WHAT_BEST_WIDGET_UPDATE_GENERIC) ||
          (what == WHAT_BEST_WIDGET_UPDATE_1X1))
          {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);
            int appWidgetIds[] = what == WHAT_BEST_WIDGET_UPDATE_GENERIC ? workItem.widgetIds :
              appWidgetManager.getAppWidgetIds(
                new ComponentName(appContext, BestNetworkWidget.class));
            WidgetState widgetState = new WidgetState();

            updateBestNetworkWidgets(wifiManager, widgetState, appWidgetIds, appWidgetManager);
          }
        else if (what == WHAT_UPDATE_AP_STATE_NOTIFICATION)
          {
            // The rssi argument is 0 because no widget is drawn here, only the notification.
            APState apState = APState.fromWifiManager(wifiManager, 0);

            NotificationHelper.notifyState(appContext, apState);
          }
        else if (what == WHAT_UPDATE_SAVED_NETWORKS)
          {
            // workItem is not used here, so this code can be posted with or without one.
            updateSavedNetworks(wifiManager);
          }
        FileLogger.logInfo(LOG_TAG, "handleMessage done");
      }

    /**
     * Reloads the same widgetBase for each id and builds that id's views before the next load, so
     * one object serves all ids. apState is filled on the first widget whose prefs load and
     * returned, so callers can pass it to the next widget size. If no prefs load and none was
     * passed in, null comes back.
     */
    private APState updateWifiWidgets(
      WifiManager wifiManager, WidgetBase widgetBase, int[] appWidgetIds,
      AppWidgetManager appWidgetManager, APState apState, final int rssi)
      {
        if (widgetBase != null && appWidgetIds != null && appWidgetIds.length != 0)
          {
            FileLogger.logInfo(LOG_TAG, "runWifiWidgetUpdates for %s, state = %s, ids = %s",
              widgetBase, apState, Arrays.toString(appWidgetIds));

            for (int appWidgetId : appWidgetIds)
              {
                if (widgetBase.loadWidgetPrefs(appContext, appWidgetId))
                  {
                    if (apState == null)
                        apState = APState.fromWifiManager(wifiManager, rssi);

                    appWidgetManager.updateAppWidget(appWidgetId,
                      WifiWidgetProvider.buildViews(appContext, widgetBase, apState));
                    FileLogger.logInfo(LOG_TAG, "runWifiWidgetUpdates, updated widget %d",
                                         appWidgetId);
                  }
                else
                  {
                    FileLogger.logInfo(LOG_TAG, "runWifiWidgetUpdates, failed to load prefs for %d", appWidgetId);
                  }
              }
          }

        return apState;
      }

    private APState updateApWidgets(
      WifiManager wifiManager, ApWidgetState widgetBase, int[] appWidgetIds,
      AppWidgetManager appWidgetManager, APState apState, final int rssi)
      {
        // There is no length check here; an empty array simply skips the loop. A null apState is
        // resolved lazily, as in updateWifiWidgets.
        if (widgetBase != null && appWidgetIds != null)
          {
            for (int appWidgetId : appWidgetIds)
              {
                if (widgetBase.load(appContext, appWidgetId))
                  {
                    if (apState == null)
                        apState = APState.fromWifiManager(wifiManager, rssi);

                    appWidgetManager.updateAppWidget(appWidgetId,
                      ApStateWidget.createViews(appContext, widgetBase, apState));
                  }
              }
          }

        return apState;
      }

    private void updateTetherWidgets(
      WifiManager wifiManager, TetherWidgetPrefs widgetPrefs, int[] appWidgetIds,
      AppWidgetManager appWidgetManager, int tetherState)
      {
        // The tether state is read at most once per call: the parameter is overwritten on the
        // first loaded widget. If that read returns -1, it is tried again for the next widget.
        if (widgetPrefs != null && appWidgetIds != null)
          {
            for (int appWidgetId : appWidgetIds)
              {
                if (widgetPrefs.loadWidgetPrefs(appContext, appWidgetId))
                  {
                    if (tetherState == -1)
                        tetherState = WifiApHelper.getWifiApStateValue(wifiManager);

                    appWidgetManager.updateAppWidget(appWidgetId,
                      WifiTetherWidget.buildViews(appContext, widgetPrefs, tetherState));
                  }
              }
          }
      }

    private void updateBestNetworkWidgets(
      WifiManager wifiManager, WidgetState widgetPrefs, int[] appWidgetIds,
      AppWidgetManager appWidgetManager)
      {
        if (widgetPrefs != null && appWidgetIds != null)
          {
            // Both values are read lazily, once per call. WIFI_STATE_UNKNOWN marks wifiState as
            // not yet read, so an unknown state is queried again for each widget.
            Boolean enabled = null;
            int wifiState = WifiManager.WIFI_STATE_UNKNOWN;

            for (int appWidgetId : appWidgetIds)
              {
                if (widgetPrefs.loadWidgetPrefs(appContext, appWidgetId))
                  {
                    if (enabled == null)
                      {
                        BestNetworkSwitcher bestNetworkSwitcher =
                          BestNetworkSwitcher.getInstance(appContext);

                        enabled = bestNetworkSwitcher.isEnabled();
                      }

                    if (wifiState == WifiManager.WIFI_STATE_UNKNOWN)
                        wifiState = wifiManager.getWifiState();

                    appWidgetManager.updateAppWidget(appWidgetId,
                      BestNetworkWidget.buildViews(appContext, widgetPrefs, enabled, wifiState));
                  }
              }
          }
      }

    /**
     * Does nothing when the forget store is empty, so the platform's configured networks are only
     * queried when there is something to match.
     */
    private void updateSavedNetworks(WifiManager wifiManager)
      {
        ForgetStore forgetStoreManager = ForgetStore.getInstance(appContext);
        Collection<ForgetStore.ForgetEntry> savedEntries = forgetStoreManager.entries();

        if (!savedEntries.isEmpty())
          {
            APList currentList = new APList(appContext);
            // A null result from getConfiguredNetworks skips the rebuild, so the forget store is
            // left unchanged.
            List<WifiConfiguration> savedConfigs = wifiManager.getConfiguredNetworks();

            if (savedConfigs != null)
              {
                // Only the saved configurations are supplied; the other three inputs are passed as
                // null.
                currentList.rebuild(savedConfigs, null, null, null);

                // forgetWhenCycled picks the stored entries to drop given the rebuilt list, and
                // those are removed from the store.
                forgetStoreManager.forget(currentList.forgetWhenCycled(savedEntries));
              }
          }
      }

    /**
     * Sends the text to the main-thread handler, so the toast is created on the main looper rather
     * than on the worker.
     */
    private void postToast(final String text)
      {
        Message message = uiHandler.obtainMessage(WHAT_SHOW_TOAST, text);
        uiHandler.sendMessage(message);
      }

    /**
     * Runs on the main looper; returning true marks the message as handled.
     */
    private static boolean dispatchUiMessage(Message message)
      {
        WidgetUpdateThread.instance.handleUiMessage(message);

        return true;
      }

    private void handleUiMessage(Message message)
      {
        if (message.what == WHAT_SHOW_TOAST)
            showToast((String) message.obj);
      }

    private void showToast(String text)
      {
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
      }

    /**
     * Private, so the only instance is the one postMessage creates; the thread name is visible in
     * thread dumps.
     */
    private WidgetUpdateThread(Context context)
      {
        super("Wifi Widget Updater");
        appContext = context.getApplicationContext();
      }

    /**
     * Carries one request's data between an Intent and the worker. The service and startId fields
     * let the worker stop the starting service once the request is done.
     */
    static class WorkItem
      {
        // Make it possible to support manual stopSelf() calls
        public Service service;
        /**
         * Set by fromIntent. Only values above 0 lead to a stopSelf call in dispatchWorkerMessage.
         */
        public int startId;
        public int what;
        /**
         * Passed to WidgetBase.createForSize to choose the wifi widget layout for generic updates.
         */
        public int kind;
        /**
         * Signal strength handed to APState.fromWifiManager when widget state is built.
         */
        public int rssi;
        /**
         * Null when the intent had no "widgetIds" extra; the update methods then skip all work.
         */
        public int[] widgetIds;
        public int tetherState;

        /**
         * Writes the what argument rather than the field, so the same item can be sent under a
         * different code. The extra keys here must match those read in fromIntent.
         */
        public void writeToIntent(Intent intent, int what)
          {
            intent.putExtra("what", what);
            intent.putExtra("wifiWidgetKind", kind);
            intent.putExtra("rssi", rssi);
            intent.putExtra("widgetIds", widgetIds);
            intent.putExtra("tetherState", tetherState);
          }

        /**
         * service and startId come from the caller because writeToIntent never puts them in the
         * intent.
         */
        public static WorkItem fromIntent(Intent intent, Service service, int startId)
          {
            WorkItem workItem = new WorkItem();

            workItem.service = service;
            workItem.startId = startId;
            // A missing "what" defaults to 0, which is WHAT_TOGGLE_WIFI. A missing tetherState
            // defaults to -1, meaning the tether state is read live.
            workItem.what = intent.getIntExtra("what", 0);
            workItem.kind = intent.getIntExtra("wifiWidgetKind", 0);
            workItem.rssi = intent.getIntExtra("rssi", 0);
            workItem.widgetIds = intent.getIntArrayExtra("widgetIds");
            workItem.tetherState = intent.getIntExtra("tetherState", -1);

            return workItem;
          }

        @Override
        public String toString()
          {
            // Used by the log calls in postMessage and handleWorkerMessage. super.toString
            // supplies the class name and identity hash.
            return new StringBuilder(super.toString()).
              append(", service = ").append(service).
              append(", startId = ").append(startId).
              append(", what = ").append(what).
              append(", kind = ").append(kind).
              append(", rssi = ").append(rssi).
              append(", widgetIds = ").append(Arrays.toString(widgetIds)).
              append(", tetherState = ").append(tetherState).
              toString();
          }
      }
  }
