/*
 * Fans each Wi-Fi screen event out to a list of registered handlers while itself acting as one
 * handler, so a caller can hold a single WifiControlCallbacks and reach many. Handlers are called
 * in the order they were added. Every void event reaches all of them, while menu selection stops
 * at the first handler that claims the item.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WifiControlDispatcher extends WifiControlCallbacks {
  /**
   * Duplicates are allowed, so a handler added twice is called twice per event, and remove() drops
   * only its first occurrence. Adding or removing a handler from inside a callback during dispatch
   * can make the for-each iterator throw ConcurrentModificationException.
   */
  private List<WifiControlCallbacks> callbacks = new ArrayList<>();

  public void addCallbacks(WifiControlCallbacks callbacks) {
    this.callbacks.add(callbacks);
  }
  public void removeCallbacks(WifiControlCallbacks callbacks) {
    this.callbacks.remove(callbacks);
  }

  @Override
  public void onListUpdated(AppSettings appSettings, APList apList) {
    for (WifiControlCallbacks wifiControlCallbacks: callbacks)
      wifiControlCallbacks.onListUpdated(appSettings, apList);
  }

  @Override
  public void onEnabledChanged(boolean enabled) {
    for (WifiControlCallbacks wifiControlCallbacks: callbacks)
      wifiControlCallbacks.onEnabledChanged(enabled);
  }

  @Override
  public void onScanUpdated(WifiStateMonitor wifiStateMonitor, APList scanState) {
    for (WifiControlCallbacks wifiControlCallbacks: callbacks)
      wifiControlCallbacks.onScanUpdated(wifiStateMonitor, scanState);
  }

  @Override
  public void onStateChanged(Context context, APState state) {
    for (WifiControlCallbacks wifiControlCallbacks: callbacks)
      wifiControlCallbacks.onStateChanged(context, state);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    for (WifiControlCallbacks wifiControlCallbacks: callbacks)
      wifiControlCallbacks.onCreateContextMenu(menu, view, menuInfo);
  }

  @Override
  public boolean onMenuItemSelected(MenuItem item) {
    for (WifiControlCallbacks wifiControlCallbacks: callbacks) {
      boolean selected = wifiControlCallbacks.onMenuItemSelected(item);
      if (selected)
        return true;
    }
    return false;
  }

  @Override
  public void onWifiEvent(AdHelper.NativeAdRenderer adHelper) {
    for (WifiControlCallbacks wifiControlCallbacks: callbacks)
      wifiControlCallbacks.onWifiEvent(adHelper);
  }
}
