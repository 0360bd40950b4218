/*
 * Draws the Wi-Fi toggle widgets and handles their lifecycle. onUpdate and updateWidget pass
 * widget ids and kind on to WidgetUpdater, and onDeleted removes each widget's stored settings.
 * buildViews turns a WidgetBase and the current APState into RemoteViews. It picks a themed or
 * legacy layout, wires the toggle and optional launcher clicks, and then fills in the toggle icon,
 * status text, signal and size-specific extras.
 */
package org.ixtero.WifiManager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The Wi-Fi on/off widgets: updates go through WidgetUpdateService, which draws them with
 * buildViews.
 */
public abstract class WifiWidgetProvider extends AppWidgetProvider {

	public abstract WidgetBase getWidgetInfo();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The kind from getWidgetInfo tells the updater which size variant these ids belong to.
		WidgetUpdater.sendWifiWidgetIds(context, appWidgetIds, getWidgetInfo().getWidgetKind());
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		for (int appWidgetId : appWidgetIds) {
			WidgetBase.deleteWidget(context, appWidgetId);
		}
	}

	public static void updateWidget(Context context, WidgetBase widgetPrefs, int appWidgetId) {
		WidgetUpdater.sendWifiWidgetIds(context, new int[] { appWidgetId }, widgetPrefs.getWidgetKind());
	}

	public static RemoteViews buildViews(Context context, WidgetBase widgetPrefs, APState state) {
		final String pkg = context.getPackageName();
		WidgetResources.WidgetLayout layout = widgetPrefs.getThemeStyle();
		RemoteViews views;
		WidgetResources.WidgetTheme theme;
		// A null theme layout falls back to the legacy layout id and background set and uses the
		// Legacy theme; only this path calls applyExtras.
		if (layout != null) {
			views = new RemoteViews(pkg, layout.layoutId);
			RemoteViewsAlpha.applyAlpha(views, R.id.wifi_widget, widgetPrefs.alpha, layout.backgrounds);
			theme = layout.theme;
		} else {
			views = new RemoteViews(pkg, widgetPrefs.getLayoutId());
			RemoteViewsAlpha.applyAlpha(views, R.id.wifi_widget, widgetPrefs.alpha, WidgetResources.btWidgetBackgrounds);
			theme = WidgetResources.WidgetTheme.Legacy;
			widgetPrefs.applyExtras(context, views);
		}

		Intent toggleIntent = new Intent(widgetPrefs.getActionName());
		toggleIntent.setPackage(pkg);
		PendingIntent toggle = PendingIntent.getBroadcast(context, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// With flag bit 0x10000 the whole widget toggles Wi-Fi; otherwise, and for every legacy
		// layout, only the toggle view does.
		boolean wholeWidget = layout != null && (layout.flags & 0x10000) != 0;
		views.setOnClickPendingIntent(wholeWidget ? R.id.wifi_widget : R.id.toggle, toggle);

		// Themed layouts take the launcher option from flag bit 0x8000 and legacy ones from the
		// stored twoInOne setting. The launch click goes on launch_button for themed layouts and
		// on the whole widget for legacy ones.
		boolean twoInOne = layout != null ? (layout.flags & 0x8000) != 0 : widgetPrefs.twoInOne;
		if (twoInOne) {
			Intent launch = new Intent(context, WifiControlActivity.class);
			launch.setAction(Intent.ACTION_MAIN);
			launch.addCategory(Intent.CATEGORY_LAUNCHER);
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			views.setOnClickPendingIntent(layout != null ? R.id.launch_button : R.id.wifi_widget,
					PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		int toggleIcon;
		// States 1, 2 and 3 pick fixed icons; any other state uses the on icon from 10 upward and
		// the off icon below that, so 15 gives onNormalIcon and 0 gives offNormalIcon.
		switch (state.state) {
			case 1:
				toggleIcon = theme.offNormalIcon;
				break;
			case 2:
				toggleIcon = theme.onPressedIcon;
				break;
			case 3:
				toggleIcon = theme.offPressedIcon;
				break;
			default:
				toggleIcon = state.state >= 10 ? theme.onNormalIcon : theme.offNormalIcon;
				break;
		}
		views.setImageViewResource(R.id.toggle, toggleIcon);

		String name = state.ssid;
		// A description stored for the current network replaces the SSID; with none, the SSID
		// stays.
		if (widgetPrefs.showDescription) {
			String description = AdvancedOptions.getDescription(
					AdvancedOptions.getInstance(context).resolveOption(state.ssid, state.bssid));
			if (description != null) {
				name = description;
			}
		}

		int statusId;
		// -1 means no connected format; only state 15 sets one.
		int connectedFormatId = -1;
		switch (state.state) {
			case 1:
				statusId = R.string.widget_disabled;
				break;
			case 2:
				statusId = R.string.widget_enabling_wifi;
				break;
			case 3:
				statusId = R.string.widget_disabling_wifi;
				break;
			case 11:
				statusId = R.string.widget_connecting;
				break;
			case 12:
				statusId = R.string.widget_authenticating;
				break;
			case 14:
				statusId = R.string.widget_getting_ip;
				break;
			case 15:
				statusId = R.string.widget_connected;
				connectedFormatId = R.string.widget_connected_arg;
				break;
			case 16:
				statusId = R.string.widget_failed;
				break;
			case 17:
				statusId = R.string.widget_disconnecting;
				break;
			default:
				statusId = R.string.widget_enabled_no_conn;
				break;
		}
		widgetPrefs.setStatus(context, views, statusId, connectedFormatId, name);

		if (widgetPrefs.showsSignal()) {
			// An rssi of -200 counts as no reading, so the icon falls back to index 0 and the text
			// is empty.
			boolean connected = state.state == 15 && state.rssi != -200;
			views.setImageViewResource(R.id.wifi_signal, theme.signalIcons[connected ? WifiUtils.signalLevel(state.rssi) : 0]);
			// Styles 1 (dBm) and 2 (%) show the signal as text in place of the icon.
			boolean asText = widgetPrefs.signalStyle == 1 || widgetPrefs.signalStyle == 2;
			views.setViewVisibility(R.id.wifi_signal, asText ? View.GONE : View.VISIBLE);
			views.setTextViewText(R.id.wifi_signal_text, connected ? WifiUtils.formatSignal(state.rssi, widgetPrefs.signalStyle) : "");
		}

		widgetPrefs.applyStateExtras(context, views, state);
		return views;
	}
}
