/*
 * Configures a best-network widget through the shared SimpleWidgetConfigActivity flow with the
 * legacy and blue-icon styles turned off, stores its settings as WidgetState, and draws the widget
 * once through BestNetworkWidget.updateWidget.
 */
package org.ixtero.WifiManager.best;

import org.ixtero.WifiManager.SimpleWidgetConfigActivity;
import org.ixtero.WifiManager.WidgetPrefs;

public class BestNetworkWidgetConfigActivity extends SimpleWidgetConfigActivity {

    @Override
    protected boolean shouldEnableLegacyStyle() {
        return false;
    }

    @Override
    protected boolean shouldEnableBlueIconsStyle() {
        return false;
    }

    @Override
    protected void postInitialUpdate(int appWidgetId) {
        BestNetworkWidget.updateWidget(this, appWidgetId);
    }

    @Override
    protected WidgetPrefs makeWidgetPrefs() {
        return new WidgetState();
    }
}
