/*
 * App widget provider for the tether toggle. It hands update requests to WidgetUpdater, deletes
 * each removed widget's stored state, and forwards access point state broadcasts. buildViews turns
 * a widget's preferences and a status into RemoteViews. It picks a themed layout for style codes
 * 1, 2, 4 and 5, or a legacy layout otherwise, then applies transparency, status icons and click
 * intents. A tap on the toggle broadcasts TOGGLE_TETHER_ACTION to this package, which
 * WidgetUpdateReceiver handles.
 */
package org.ixtero.WifiManager;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.RemoteViews;

public class WifiTetherWidget extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		WidgetUpdater.sendTetherWidgetIds(context, appWidgetIds);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		for (int id : appWidgetIds) {
			// Removes each deleted widget's saved preferences so no stale state remains.
			TetherWidgetPrefs.deleteState(context, id);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		if (intent != null) {
			FileLogger.logInfo("WifiTetherWidget", "onReceive Intent: %s", intent);
			
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
					// Passes -1 as the status rather than reading the state from the broadcast.
					WidgetUpdater.sendTetherUpdate(context, -1);
				}
			}
		}
	}

	/**
	 * Refreshes a single widget, for example right after it has been configured.
	 */
	public static void refreshWidget(Context context, int appWidgetId) {
		int[] appWidgetIds = new int[] { appWidgetId };
		WidgetUpdater.sendTetherWidgetIds(context, appWidgetIds);
	}
	
	// Builds the widget views and attaches the click PendingIntents
	public static RemoteViews buildViews(Context context, TetherWidgetPrefs widgetPrefs,
			int status) {
		// This is null for style codes outside 1, 2, 4 and 5 (such as legacy 0 and blue 3), which
		// selects the fallback branch.
		WidgetResources.WidgetLayout layout = pickLayout(widgetPrefs);
		if (layout != null) {
			// When WidgetResources.enabled is set, the plain Holo 1x1 layouts become their
			// Material counterparts; the 2in1 variants are left unchanged.
			if (WidgetResources.enabled) {
				switch (layout) {
				case Holo_Light_Tether_1x1:
					layout = WidgetResources.WidgetLayout.Material_Light_Tether_1x1;
					break;
				case Holo_Dark_Tether_1x1:
					layout = WidgetResources.WidgetLayout.Material_Dark_Tether_1x1;
					break;
				}
			}
			
			// Create RemoteViews Object
            RemoteViews updateViews = new RemoteViews(
            		context.getPackageName(),
            		layout.layoutId);

            RemoteViewsAlpha.applyAlpha(updateViews, R.id.wifi_widget,
            		widgetPrefs.alpha, layout.backgrounds);
            
            // Launch settings button
            if ((layout.flags & 0x400) != 0) {
            	updateViews.setOnClickPendingIntent(R.id.launch_button, PendingIntent.getActivity(
            			context, 0, WifiApHelper.getTetherSettingsIntent(context), 0));
            }
            
            // Create intent and PendingIntent
            Intent launchIntent = new Intent("org.ixtero.WifiManager.TOGGLE_TETHER_ACTION");
            // Limits delivery to this app's own receivers.
            launchIntent.setPackage(context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
            		context,
            		0,
            		launchIntent,
            		0);
            
            // Layouts with bit 0x10000 set make the whole widget the toggle target; all others use
            // only the toggle view.
            if ((layout.flags & 0x10000) != 0) {
	            updateViews.setOnClickPendingIntent(R.id.wifi_widget, pendingIntent);
            }
            else {
            	updateViews.setOnClickPendingIntent(R.id.toggle, pendingIntent);
            }
            
            // Icons come from the theme of the final layout, including any Material substitution
            // made above.
            applyIcons(context, updateViews, layout.theme, status);
            
            return updateViews;
		}
		else {
			// Fallback: legacy layouts
			RemoteViews updateViews = new RemoteViews(
            		context.getPackageName(),
            		fallbackLayout(widgetPrefs));
			
			// Legacy layouts have no background list of their own, so they use
			// btWidgetBackgrounds.
			RemoteViewsAlpha.applyAlpha(updateViews, R.id.wifi_widget,
            		widgetPrefs.alpha, WidgetResources.btWidgetBackgrounds);
			
			applyIcons(context, updateViews, WidgetResources.WidgetTheme.Legacy, status);
			
			// Create intent and PendingIntent
            Intent launchIntent = new Intent("org.ixtero.WifiManager.TOGGLE_TETHER_ACTION");
            launchIntent.setPackage(context.getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
            		context,
            		0,
            		launchIntent,
            		0);
            
            // In a two-in-one legacy widget, the toggle view flips tethering and taps anywhere
            // else open tether settings.
            updateViews.setOnClickPendingIntent(R.id.toggle, pendingIntent);
            
            if (widgetPrefs.twoInOne) {
    			updateViews.setOnClickPendingIntent(R.id.wifi_widget, PendingIntent.getActivity(
    					context, 0, WifiApHelper.getTetherSettingsIntent(context), 0));
    		}

            // This runs after applyIcons, so for styles 0 and 3 these selectors replace any tether
            // icon the Legacy theme set.
            switch (widgetPrefs.style) {
            case 0:
            	updateViews.setImageViewResource(R.id.widget_icon,
            			R.drawable.grey_tether_icon_selector);
            	break;
            
            case 3:
            	updateViews.setImageViewResource(R.id.widget_icon,
            			R.drawable.blue_tether_icon_selector);
            	break;
            }
            
            return updateViews;
		}
	}
	
	/**
	 * Maps style codes to layouts: 1 and 2 give Holo dark and light, 4 and 5 give Material dark
	 * and light, each in its 2in1 form when twoInOne is set.
	 */
	private static WidgetResources.WidgetLayout pickLayout(TetherWidgetPrefs widgetPrefs) {
		switch (widgetPrefs.style) {
		case 2:
			return widgetPrefs.twoInOne ? WidgetResources.WidgetLayout.Holo_Light_Tether_1x1_2in1 : WidgetResources.WidgetLayout.Holo_Light_Tether_1x1;
		case 1:
			return widgetPrefs.twoInOne ? WidgetResources.WidgetLayout.Holo_Dark_Tether_1x1_2in1 : WidgetResources.WidgetLayout.Holo_Dark_Tether_1x1;
		case 5:
			return widgetPrefs.twoInOne ? WidgetResources.WidgetLayout.Material_Light_Tether_1x1_2in1 : WidgetResources.WidgetLayout.Material_Light_Tether_1x1;
		case 4:
			return widgetPrefs.twoInOne ? WidgetResources.WidgetLayout.Material_Dark_Tether_1x1_2in1 : WidgetResources.WidgetLayout.Material_Dark_Tether_1x1;
		}
		return null;
	}
	
	/**
	 * Picks one of four legacy layouts from the two flags, for example twoInOne with no label
	 * gives tetherwidget_nolabel_1x1_2in1.
	 */
	private static int fallbackLayout(TetherWidgetPrefs widgetPrefs) {
		if (widgetPrefs.twoInOne) {
			return widgetPrefs.showLabel ? R.layout.tetherwidget_1x1_2in1 : R.layout.tetherwidget_nolabel_1x1_2in1;
		}
		else {
			return widgetPrefs.showLabel ? R.layout.tetherwidget_1x1 : R.layout.tetherwidget_nolabel_1x1;
		}
	}
	
	/**
	 * The status is compared against WifiManager's WIFI_STATE constants. For example,
	 * WIFI_STATE_ENABLED selects onNormalIcon, while an unmatched value such as -1 falls to the
	 * default offNormalIcon.
	 */
	private static void applyIcons(Context context, RemoteViews updateViews,
			WidgetResources.WidgetTheme theme, int status) {
		int toggleIcon;
		switch (status) {
		case WifiManager.WIFI_STATE_ENABLING:
			// 'is enabling/waiting'
			toggleIcon = theme.onPressedIcon;
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			// 'is on, hint to turn off'
			toggleIcon = theme.onNormalIcon;
			break;
		case WifiManager.WIFI_STATE_DISABLING:
			toggleIcon = theme.offPressedIcon;
			break;
		case WifiManager.WIFI_STATE_DISABLED:
		default:
			// 'is off, hint to turn on'
			toggleIcon = theme.offNormalIcon;
			break;
		}
		updateViews.setImageViewResource(R.id.toggle, toggleIcon);
		
		// A zero tetherIcon leaves the icon that the layout already defines.
		if (theme.tetherIcon != 0) {
			updateViews.setImageViewResource(R.id.widget_icon, theme.tetherIcon);
		}
	}
}
