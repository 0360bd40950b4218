/*
 * Connects the activity's Wi-Fi callbacks to a radar view. attach looks up the view and wires the
 * help button, and later callbacks pass settings, scan results or connection state into that view.
 * attach must run before any callback, because every callback uses radarView.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

public class ScanRadarPanel extends WifiControlCallbacks {
    private ScanRadarView radarView;

    @Override
    public void attach(WifiControlActivity activity, View parent) {
        super.attach(activity, parent);

        this.radarView = (ScanRadarView) parent.findViewById(R.id.scan_radar_view);

        // The help button is looked up on the activity, not inside parent.
        activity.findViewById(R.id.button_radar_help).setOnClickListener(
                this::showRadarHelp);
    }

    private void showRadarHelp(View view) {
        this.activity.showDialogRadarHelp();
    }

    @Override
    public void onListUpdated(AppSettings settings, APList apList) {
        this.radarView.setSettings(settings);
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        // Turning Wi-Fi on clears the radar's old networks. invalidate runs in both cases so
        // turning it off also redraws.
        if (enabled) {
            this.radarView.resetNetworkList();
        }
        this.radarView.invalidate();
    }

    @Override
    public void onScanUpdated(WifiStateMonitor wifiMonitor, APList targetList) {
        this.radarView.setNetworkInformation(wifiMonitor.getState(), targetList);
    }

    @Override
    public void onStateChanged(Context context, APState wifiState) {
        this.radarView.updateWifiState(wifiState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onWifiEvent(AdHelper.NativeAdRenderer renderer) {
    }

}
