/*
 * Abstract base for handlers of Wi-Fi screen events. attach() stores the owning activity in a
 * package-visible field that subclasses can read. Each abstract method receives one kind of event,
 * such as state changes, scan and list updates, or menu actions.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

public abstract class WifiControlCallbacks {
  WifiControlActivity activity;

  public void attach(WifiControlActivity activity, View view) {
    this.activity = activity;
  }

  public abstract void onStateChanged(final Context context, APState state);
  public abstract void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);
  public abstract void onScanUpdated(WifiStateMonitor wifiStateMonitor, APList scanState);
  public abstract void onWifiEvent(AdHelper.NativeAdRenderer adHelper);
  public abstract void onListUpdated(AppSettings appSettings, APList apList);
  public abstract void onEnabledChanged(boolean enabled);
  public abstract boolean onMenuItemSelected(MenuItem item);
}
