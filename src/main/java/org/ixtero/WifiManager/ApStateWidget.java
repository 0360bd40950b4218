/*
 * Home-screen widget that shows whether the device is linked to one configured SSID and launches
 * the switcher activity when tapped. Updates are handed to WidgetUpdater. createViews and
 * setConnecting both draw through buildViews, which picks a layout and icon from the widget's
 * style and the state code. attachToggleIntent encodes the widget id in a data URI, and
 * processToggleAction parses it back when the broadcast arrives in onReceive.
 */
package org.ixtero.WifiManager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

public class ApStateWidget extends AppWidgetProvider {
    private static final String LOGTAG = "ApStateWidget";
    private static final String TOGGLE_ACTION = "org.ixtero.WifiManager.TOGGLE_ACTION";

    /**
     * Drawing is delegated to WidgetUpdater instead of being done here.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetUpdater.sendApWidgetIds(context, appWidgetIds);
    }

    /**
     * Removes the stored per-widget settings for each deleted id.
     */
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int deletedId : appWidgetIds) {
            ApWidgetState.delete(context, deletedId);
        }
    }

    public void onReceive(Context context, Intent intent) {
        // The super call comes first so the standard widget broadcasts still reach onUpdate and
        // onDeleted. Only the toggle action with a data URI is handled here.
        super.onReceive(context, intent);
        if (intent == null) {
            return;
        }
        FileLogger.logInfo(LOGTAG, "onReceive Intent: %s", intent);
        String action = intent.getAction();
        if (action != null && action.equals(TOGGLE_ACTION)) {
            Uri uri = intent.getData();
            if (uri != null) {
                processToggleAction(context, uri);
            }
        }
    }

    private static final void processToggleAction(Context context, Uri uri) {
        boolean isError = true;
        FileLogger.logInfo(LOGTAG, "processActionSwitch for %s", uri);
        String uriStr = uri.toString();
        FileLogger.logInfo(LOGTAG, "uri = %s", uri);
        int widgetId = -1;
        int prefixIx = uriStr.indexOf("//toggle/");
        if (prefixIx != -1) {
            int idStart = prefixIx + "//toggle/".length();
            int idEnd = uriStr.indexOf("/", idStart);
            if (idEnd > idStart) {
                try {
                    widgetId = Integer.parseInt(uriStr.substring(idStart, idEnd));
                } catch (NumberFormatException e) {
                }
            }
        }
        if (widgetId != -1) {
            ApWidgetState prefs = new ApWidgetState();
            if (prefs.load(context, widgetId)) {
                FileLogger.logInfo(LOGTAG, "widgetId = %d, ssid = %s", widgetId, prefs.networkSsid);
                try {
                    Intent intent = new Intent(context, ApStateWidgetSwitcherActivity.class);
                    intent.putExtra("widget_id", widgetId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    context.startActivity(intent);
                    isError = false;
                } catch (ActivityNotFoundException e) {
                }
            }
        }
        // Reached when the id can't be parsed, its settings fail to load, or the activity can't be
        // started.
        if (isError) {
            Toast.makeText(context, "Internal error", Toast.LENGTH_SHORT).show();
        }
    }

    public static void refreshWidget(Context context, ApWidgetState prefs, int widgetId) {
        WidgetUpdater.sendApWidgetIds(context, new int[]{widgetId});
    }

    public static void setConnecting(Context context, ApWidgetState prefs, boolean connecting) {
        // Draws without an APState: state 11 shows the progress view, while state 10 shows the
        // idle icon, and bssid is null in both cases.
        AppWidgetManager.getInstance(context).updateAppWidget(prefs.widgetId, buildViews(context, prefs, connecting ? 11 : 10, null));
    }

    public static RemoteViews createViews(Context context, ApWidgetState prefs, APState apState) {
        int state;
        String bssid;
        // The real state is shown only when the current SSID equals the widget's configured SSID.
        // Any other network, or none, is drawn as state 10 with no BSSID.
        if (apState.ssid == null || !apState.ssid.equals(prefs.networkSsid)) {
            state = 10;
            bssid = null;
        } else {
            state = apState.state;
            bssid = apState.bssid;
        }
        return buildViews(context, prefs, state, bssid);
    }

    private static RemoteViews buildViews(Context context, ApWidgetState prefs, int state, String bssid) {
        WidgetResources.WidgetLayout wl;
        int iconResId;
        // Styles 1, 2, 4 and 5 pick their own layouts. Style 3 and any unknown value fall back to
        // the legacy layout.
        switch (prefs.style) {
            case 1:
                wl = WidgetResources.WidgetLayout.Holo_Dark_ApSwitcher;
                break;
            case 2:
                wl = WidgetResources.WidgetLayout.Holo_Light_ApSwitcher;
                break;
            case 3:
            default:
                wl = WidgetResources.WidgetLayout.Legacy_ApSwitcher;
                break;
            case 4:
                wl = WidgetResources.WidgetLayout.Material_Dark_ApSwitcher;
                break;
            case 5:
                wl = WidgetResources.WidgetLayout.Material_Light_ApSwitcher;
                break;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), wl.layoutId);
        // Alpha is applied only when the layout's 0x100000 flag bit is set.
        if ((0x100000 & wl.flags) != 0) {
            RemoteViewsAlpha.applyAlpha(views, R.id.apstate_widget_top_level, prefs.alpha, wl.backgrounds);
        }
        // The progress view is shown only in states 11, 12 and 14.
        int progressVisibility = View.GONE;
        switch (state) {
            case 11:
            case 12:
            case 14:
                iconResId = R.drawable.apwidget_not_connected;
                progressVisibility = View.VISIBLE;
                break;
            case 15:
                iconResId = R.drawable.apwidget_connected_selector;
                break;
            default:
                iconResId = R.drawable.apwidget_not_connected_selector;
                break;
        }
        // Styles 4 and 5 swap in their Material drawables, keyed on which base icon was chosen.
        // Other styles keep the base icon.
        switch (prefs.style) {
            case 4:
                if (iconResId == R.drawable.apwidget_connected_selector) {
                    iconResId = R.drawable.apwidget_mat_dark_connected_selector;
                    break;
                } else if (iconResId == R.drawable.apwidget_not_connected) {
                    iconResId = R.drawable.apwidget_mat_dark_not_connected;
                    break;
                } else {
                    iconResId = R.drawable.apwidget_mat_dark_not_connected_selector;
                    break;
                }
            case 5:
                if (iconResId == R.drawable.apwidget_connected_selector) {
                    iconResId = R.drawable.apwidget_mat_light_connected_selector;
                    break;
                } else if (iconResId == R.drawable.apwidget_not_connected) {
                    iconResId = R.drawable.apwidget_mat_light_not_connected;
                    break;
                } else {
                    iconResId = R.drawable.apwidget_mat_light_not_connected_selector;
                    break;
                }
        }
        views.setImageViewResource(R.id.apstate_widget_icon, iconResId);
        // Label precedence runs from the configured SSID, to its advanced-option description when
        // enabled and non-null, to the NetworkSource display name, which overrides both when
        // present.
        String ssid = prefs.networkSsid;
        if (prefs.showDescription) {
            String description = AdvancedOptions.getDescription(AdvancedOptions.getInstance(context).resolveOption(ssid, bssid));
            if (description != null) {
                ssid = description;
            }
        }
        NetworkSource networkSource = NetworkSource.getInstance();
        if (networkSource != null) {
            ssid = networkSource.displayName();
        }
        views.setTextViewText(R.id.apstate_widget_label, ssid);
        views.setViewVisibility(R.id.apstate_widget_progress, progressVisibility);
        attachToggleIntent(context, views, prefs);
        return views;
    }

    private static void attachToggleIntent(Context context, RemoteViews views, ApWidgetState prefs) {
        // The URI must keep the "//toggle/<id>/" shape that processToggleAction parses. The id
        // ends at the first slash, so a slash inside the SSID does not affect parsing.
        Uri uri = Uri.parse("net_toggle_ssid://toggle/" + prefs.widgetId + "/" + prefs.networkSsid);
        Intent intent = new Intent(TOGGLE_ACTION, uri);
        intent.setPackage(context.getPackageName());
        FileLogger.logInfo(LOGTAG, "Attaching intent %s to widget id %d for network ssid \"%s\"", intent, prefs.widgetId, prefs.networkSsid);
        // The data URI is part of PendingIntent identity, so each widget id gets its own broadcast
        // even with request code 0. FLAG_UPDATE_CURRENT refreshes its extras in place.
        views.setOnClickPendingIntent(R.id.apstate_widget_top_level, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
}
