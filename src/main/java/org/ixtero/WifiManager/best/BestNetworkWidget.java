/*
 * Provides the best-network home screen widget. Update requests are passed to WidgetUpdater as
 * lists of widget ids, and each deleted widget has its stored WidgetState removed. buildViews
 * turns a widget's saved style into a layout, wires the settings and toggle clicks, and sets icons
 * from the Wi-Fi state and from whether the switcher is active.
 */
package org.ixtero.WifiManager.best;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.RemoteViews;

import org.ixtero.WifiManager.FileLogger;
import org.ixtero.WifiManager.R;
import org.ixtero.WifiManager.RemoteViewsAlpha;
import org.ixtero.WifiManager.WidgetResources;
import org.ixtero.WifiManager.WidgetUpdater;

public class BestNetworkWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Nothing is drawn here; the ids are handed to WidgetUpdater.
		WidgetUpdater.sendBestWidgetIds(context, appWidgetIds);
	}


	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		FileLogger.logInfo("BestNetworkWidget", "onDeleted, appWidgetIds.length = " + String.valueOf(appWidgetIds.length));
		for (int id : appWidgetIds) {
			// State is kept per widget id, so each removed id is cleared on its own.
			WidgetState.deleteState(context, id);
		}
	}

	// Update a single widget
	public static void updateWidget(Context context, int appWidgetId) {
		// Same path as onUpdate, limited to one widget.
		WidgetUpdater.sendBestWidgetIds(context, new int[] { appWidgetId });
	}

	public static RemoteViews buildViews(Context context, WidgetState prefs, boolean isActive, int wifiState) {
		WidgetResources.WidgetLayout layout = resolveLayout(prefs);

		// When WidgetResources.enabled is set, the two plain Holo layouts are swapped for the
		// Material layout of the same shade; 2in1 layouts stay as resolved.
		if (WidgetResources.enabled) {
			switch (layout) {
				case Holo_Light_Best_1x1:
					layout = WidgetResources.WidgetLayout.Material_Light_Best_1x1;
					break;
				case Holo_Dark_Best_1x1:
					layout = WidgetResources.WidgetLayout.Material_Dark_Best_1x1;
					break;
			}
		}

		RemoteViews views = new RemoteViews(context.getPackageName(), layout.layoutId);

		RemoteViewsAlpha.applyAlpha(views, R.id.wifi_widget, prefs.alpha, layout.backgrounds);

		//Launch settings button
		if ((layout.flags & 0x800) != 0) {
			Intent settingsIntent = BestNetworkSwitcher.createSettingsIntent(context);
			views.setOnClickPendingIntent(R.id.launch_button, PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		// currState is true only when the switcher is active and Wi-Fi is fully enabled, so
		// enabling and disabling count as off. With request code 0 and FLAG_UPDATE_CURRENT, every
		// widget shares one broadcast PendingIntent, whose extra is replaced by the latest build.
		Intent toggleIntent = new Intent("org.ixtero.WifiManager.TOGGLE_BEST_ACTION");
		toggleIntent.setPackage(context.getPackageName());
		toggleIntent.putExtra("currState", isActive && (wifiState == WifiManager.WIFI_STATE_ENABLED));
		PendingIntent togglePendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Toggle elements
		if ((layout.flags & 0x10000) != 0) {
			// When the layout's flags contain 0x10000, the whole widget is the toggle target;
			// otherwise only the toggle view is.
			views.setOnClickPendingIntent(R.id.wifi_widget, togglePendingIntent);
		}
		else {
			views.setOnClickPendingIntent(R.id.toggle, togglePendingIntent);
		}

		applyIcons(context, views, layout.theme, isActive, wifiState);
		return views;
	}

	/**
	 * Style 2 and style 5 give light layouts, style 4 gives Material dark, and any other value
	 * gives Holo dark; twoInOne picks the 2in1 variant of each.
	 */
	private static WidgetResources.WidgetLayout resolveLayout(WidgetState prefs) {
		switch (prefs.style) {
			case 2:
				return prefs.twoInOne ? WidgetResources.WidgetLayout.Holo_Light_Best_1x1_2in1 : WidgetResources.WidgetLayout.Holo_Light_Best_1x1;
			default:
				return prefs.twoInOne ? WidgetResources.WidgetLayout.Holo_Dark_Best_1x1_2in1 : WidgetResources.WidgetLayout.Holo_Dark_Best_1x1;
			case 4:
				return prefs.twoInOne ? WidgetResources.WidgetLayout.Material_Dark_Best_1x1_2in1 : WidgetResources.WidgetLayout.Material_Dark_Best_1x1;
			case 5:
				return prefs.twoInOne ? WidgetResources.WidgetLayout.Material_Light_Best_1x1_2in1 : WidgetResources.WidgetLayout.Material_Light_Best_1x1;
		}
	}

	private static void applyIcons(Context context, RemoteViews views, WidgetResources.WidgetTheme theme, boolean isActive, int wifiState) {
		// The off icon is used for an inactive switcher and for every Wi-Fi state other than
		// enabled, enabling or disabling; the pressed icons mark the two transitional states.
		int icon = theme.offNormalIcon;
		if (isActive) {
			switch (wifiState) {
				case WifiManager.WIFI_STATE_ENABLED: {
					icon = theme.onNormalIcon;
					break;
				}

				case WifiManager.WIFI_STATE_ENABLING: {
					icon = theme.offPressedIcon;
					break;
				}

				case WifiManager.WIFI_STATE_DISABLING: {
					icon = theme.onPressedIcon;
					break;
				}
			}
		}

		int bestIcon = theme.bestIcon;

		views.setImageViewResource(R.id.toggle, icon);
		// A zero bestIcon is not a resource, so widget_icon keeps what the layout defines.
		if(bestIcon != 0)
		   views.setImageViewResource(R.id.widget_icon, bestIcon);
	}

}
