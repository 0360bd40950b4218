/*
 * Dispatches broadcasts by their action. Wi-Fi state changes and the app's own update action
 * refresh the widgets. The widget on/off actions and the tether toggle go through
 * runWithConfirmation, which reads a preference to decide whether to run the action, ask first, or
 * ignore it. Boot, API on/off and best-switcher actions go straight to WidgetUpdateThread. In the
 * confirm case, the intent comes back through ToggleConfirmActivity marked as confirmed.
 */
package org.ixtero.WifiManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

public class WidgetUpdateReceiver extends BroadcastReceiver {
	/**
	 * Loaded lazily once and shared by every receiver instance; the class lock guards the first
	 * load.
	 */
	private static SharedPreferences sharedPrefs;
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			
			if (intentAction != null) {
				if (intentAction.equals(WifiManager.RSSI_CHANGED_ACTION) ||
					intentAction.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) ||
					intentAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
					intentAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
					intentAction.equals("org.ixtero.WifiManager.UPDATE_WIDGETS_ACTION")) {
					
					// Only RSSI_CHANGED_ACTION carries a signal level; every other action passes
					// 0.
					int rssi = (intentAction.equals(WifiManager.RSSI_CHANGED_ACTION) ? intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0) : 0);
					WidgetUpdater.sendWifiWidgetsUpdate(context, rssi);
					
					// Refresh the best-network widgets when Wi-Fi state changed (on/off etc.)
					if (intentAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
						WidgetUpdater.sendBestWidgetsUpdate(context);
					}
					
					// Forget the networks marked for it when the Wi-Fi radio has just been turned on
					if (intentAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
						// A missing extra reads as -1, which never equals WIFI_STATE_ENABLED.
						int newState = intent.getIntExtra(
								WifiManager.EXTRA_WIFI_STATE,
								-1);
						int prevState = intent.getIntExtra(
								WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
								-1);
						
						// Fires only on a transition into the enabled state, not on repeated
						// enabled broadcasts.
						if (newState == WifiManager.WIFI_STATE_ENABLED &&
								prevState != WifiManager.WIFI_STATE_ENABLED) {
							WidgetUpdater.sendSavedNetworksUpdate(context);
						}
					}
				}
				else if (intentAction.equals("org.ixtero.WifiManager.ON_OFF_ACTION_1x1") ||
						intentAction.equals("org.ixtero.WifiManager.ON_OFF_ACTION_2x1") ||
						intentAction.equals("org.ixtero.WifiManager.ON_OFF_ACTION_3x1") ||
						intentAction.equals("org.ixtero.WifiManager.ON_OFF_ACTION_4x1")) {
					runWithConfirmation(context, intent, R.string.widget_toggle_confirm_wifi,
							new ConfirmAction() {
								
								@Override
								public void onToggleConfirmed() {
									toggleWifi(context);
								}
							});
				}
				else if (intentAction.equals("org.ixtero.WifiManager.TOGGLE_TETHER_ACTION")) {
					// On devices without tethering support, the user gets a toast and no
					// confirmation step runs.
					if (!WifiApHelper.isTetherSupported(context)) {
						WifiUtils.showToast(context, R.string.tether_not_supported);
						return;
					}
					
					runWithConfirmation(context, intent, R.string.widget_toggle_confirm_tether,
							new ConfirmAction() {
								
								@Override
								public void onToggleConfirmed() {
									toggleTether(context);
								}
							});
				}
				else if (intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
					WidgetUpdateThread.updateApStateWidgets(context);
				}
				else if (intentAction.equals("org.ixtero.WifiManager.ON_API_ACTION")) {
					WidgetUpdateThread.enableWifi(context);
				}
				else if (intentAction.equals("org.ixtero.WifiManager.OFF_API_ACTION")) {
					WidgetUpdateThread.disableWifi(context);
				}
				else if (intentAction.equals("org.ixtero.WifiManager.TOGGLE_BEST_ACTION")) {
					// The widget sends its current switch state; the receiver applies the
					// opposite.
					boolean currState = intent.getBooleanExtra("currState", false);
					WidgetUpdateThread.enableBestSwitcher(context, !currState);
				}
			}
		}
	}
	
	private static void toggleWifi(Context context) {
		WidgetUpdateThread.toggleWifi(context);
	}
	
	private static void toggleTether(Context context) {
		WidgetUpdateThread.toggleTethering(context);
	}
	
	// Confirmation handling
	private interface ConfirmAction {
		void onToggleConfirmed();
	}
	
	/**
	 * With prefWidgetAction 1, the action runs only once the intent carries Confirmed=true;
	 * otherwise the confirm screen opens. With 2, only a toast is shown. With 0 or any other
	 * value, the action runs immediately.
	 */
	private void runWithConfirmation(Context context, Intent intent, int confirmStrResId,
			ConfirmAction action) {
		synchronized (WidgetUpdateReceiver.class) {
			// Ensures the preferences are loaded only once even if several broadcasts arrive
			// together. The read below happens outside the lock.
			if (sharedPrefs == null) {
				sharedPrefs = context.getApplicationContext().getSharedPreferences(
						"org.ixtero.WifiControl.Prefs", Context.MODE_PRIVATE);
			}
		}
		
		int confirm = sharedPrefs.getInt("prefWidgetAction", 0);
		switch (confirm) {
		case 1:
			// ask for confirmation first
			if (!intent.getBooleanExtra("Confirmed", false)) {
				// Copies the intent so that its action and extras are kept, then adds the marker
				// that skips this step on the second pass.
				Intent modIntent = new Intent(intent);
				modIntent.putExtra("Confirmed", true);
				
				Intent confirmIntent = new Intent(context, ToggleConfirmActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is required because the receiver's context is not an
				// activity.
				confirmIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK);
				confirmIntent.putExtra(ToggleConfirmActivity.EXTRA_CONFIRMED_INTENT, modIntent);
				confirmIntent.putExtra(ToggleConfirmActivity.EXTRA_MESSAGE,
						context.getString(confirmStrResId));
				
				context.startActivity(confirmIntent);
				return;
			}
			// The intent was already confirmed, so execution falls through to run the action.
			break;
		case 2:
			// ignored
			WifiUtils.showAddressSwitchToast(context,
					context.getString(R.string.widget_toggle_confirm_ignore_toast));
			return;
		}
		
		// NORMAL RUN
		action.onToggleConfirmed();
	}
}
