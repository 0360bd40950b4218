/*
 * Configures the tether widget through SimpleWidgetConfigActivity hooks. It refuses and closes on
 * devices without tethering, supplies TetherWidgetPrefs, enables the legacy and blue icon styles,
 * and refreshes the new widget after its initial update.
 */
package org.ixtero.WifiManager;

public class WifiTetherWidgetConfigActivity extends SimpleWidgetConfigActivity {

	@Override
	protected boolean checkIsSupported() {
		if (!WifiApHelper.isTetherSupported(this)) {
			WifiUtils.showToast(this, R.string.tether_not_supported);
			// The activity is finished before false is returned.
			finish();
			return false;
		}
		return true;
	}
	
	@Override
	protected WidgetPrefs makeWidgetPrefs() {
		return new TetherWidgetPrefs();
	}

	@Override
	protected void postInitialUpdate(int appWidgetId) {
		WifiTetherWidget.refreshWidget(this, appWidgetId);
	}

	@Override
	protected boolean shouldEnableLegacyStyle() {
		return true;
	}
	
	@Override
	protected boolean shouldEnableBlueIconsStyle() {
		return true;
	}
}
