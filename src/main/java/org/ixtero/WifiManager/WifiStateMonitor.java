/*
 * Tracks the device's Wi-Fi connection by receiving system Wi-Fi broadcasts and folding them into
 * one APState that it owns and changes in place. register() must run first to start receiving and
 * to seed the state from the WifiManager. onReceive turns each action into changes on the state,
 * checks any pending expected scan, and then hands the same APState to the listener. While a
 * NetworkSource instance exists, broadcasts are ignored and updateFromRadio() drives the state
 * instead.
 */
package org.ixtero.WifiManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/*
 * Receives Wi-Fi state information updates
 */
public class WifiStateMonitor extends BroadcastReceiver {
  public interface WifiStateListener {
    void onUpdateWifiState(APState state);
    void onReloadNetworks();
    void onExpectedScanCleared();
  }

  private WifiStateListener listener;

  public APState getState() { return state; }
  private final WifiManager wifiManager;

  private final APState state;

  /**
   * Constructor
   */
  public WifiStateMonitor(final Context context) {
    wifiManager = WifiUtils.getWifiManager(context);
    state = new APState();
  }

  /**
   * Register the receiver on the context
   */
  public void register(final Context context) {
    IntentFilter intf = new IntentFilter();
    intf.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    intf.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    intf.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    intf.addAction(WifiManager.RSSI_CHANGED_ACTION);
    intf.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
    intf.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");

    context.registerReceiver(this, intf);

    /* init */
    state.previousState = -1;
    // Sticky broadcasts delivered right after registration are skipped in onReceive, so the
    // starting state is read directly from the WifiManager here instead.
    state.refreshState(wifiManager);
  }

  /**
   * Unregister the receiver on the context
   */
  public void unregister(final Context context) {
    context.unregisterReceiver(this);
  }
  public void setListener(WifiStateListener listener) { this.listener = listener; }
  public void clearListener(WifiStateListener listener) { this.listener = null; }

  /**
   * Apply the given network source to the state
   */
  public void updateFromRadio(final NetworkSource networkSource, final Context context) {
    state.applyTestState(networkSource);
  }

  public void updateState(int networkId, String ssid) {
    state.setExpectedScan(networkId, ssid);
  }

  /**
   * The listener is notified only when clearExpectedScan() returns true, so the call is silent
   * otherwise.
   */
  public void checkExpectedScan() {
    if (state.clearExpectedScan() && null != listener)
      listener.onExpectedScanCleared();
  }

  /**
   * Broadcast receiver for Wi-Fi state change
   */
  @Override
  public void onReceive(Context context, Intent intent) {

    /* ignore broadcasts while a network source is set */
    if (null != NetworkSource.getInstance())
      return;

    // Skips the broadcast replayed at registration, so only broadcasts sent after register()
    // change the state.
    if (isInitialStickyBroadcast())
      return;

    String action = intent.getAction();
    if (action == null)
      return;

    // This runs before any branch, so even an RSSI or network-ID update leaves previousState equal
    // to state.
    state.previousState = state.state;

    if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
      int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
      FileLogger.logInfo("APStateWatcher", "() WifiManager.WIFI_STATE_CHANGED_ACTION, state = %d, mState = %s", wifiState, state);
      // Disabling and disabled also clear ssid and bssid, while enabling only sets state.
      // WIFI_STATE_UNKNOWN or any other value leaves the state unchanged, and a missing extra
      // defaults to WIFI_STATE_DISABLED.
      switch (wifiState) {
        case WifiManager.WIFI_STATE_DISABLING:
          // switch off
          state.state = 3;
          state.ssid = null;
          state.bssid = null;
          break;

        case WifiManager.WIFI_STATE_DISABLED:
          state.state = 1;
          state.ssid = null;
          state.bssid = null;
          break;

        case WifiManager.WIFI_STATE_ENABLING:
          state.state = 2;
          break;

        case WifiManager.WIFI_STATE_ENABLED:
          // ENABLED only advances state from 2, which ENABLING sets, to 10. Any other current
          // value, such as 13 after an authentication error, is kept.
          if (state.state == 2)
            state.state = 10;
          break;

        case WifiManager.WIFI_STATE_UNKNOWN:
        default:
          break;
      }
    } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
      final NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      NetworkInfo.State networkStatus = netInfo.getState();
      NetworkInfo.DetailedState detailedState = netInfo.getDetailedState();
      FileLogger.logInfo("APStateWatcher", "() WifiManager.NETWORK_STATE_CHANGED_ACTION, state = %s, detailedState = %s, mState = %s",
                                            networkStatus, detailedState, state);
      final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      state.initFromDetailedState(wifiInfo, detailedState);
    } else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
      final int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
      // An authentication failure keeps whichever ssid, bssid and non-negative network id the
      // connection info still reports, then forces state to 13 regardless of the supplicant state.
      if (error == WifiManager.ERROR_AUTHENTICATING) {
        // grab the networkId in any case.
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (null != wifiInfo) {
          String ssid = wifiInfo.getSSID();
          if (null != ssid && ssid.length() != 0)
            state.ssid = WifiUtils.unquote(ssid);
          String bssid = wifiInfo.getBSSID();
          if (null != bssid && bssid.length() != 0)
            state.bssid = bssid;
          int networkid = wifiInfo.getNetworkId();
          if (networkid >= 0)
            state.networkId = networkid;
        }
        state.state = 13;
      } else {
          SupplicantState supplState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
          NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supplState);
          FileLogger.logInfo("APStateWatcher", "() SUPPLICANT_STATE_CHANGED_ACTION, detailedState = %s, supplState = %s, mState = %s",
                  detailedState, supplState, state);
          final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
          state.initFromDetailedState(wifiInfo, detailedState);
      }
    } else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
      // ignore placeholder RSSI values
      final int updatedRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1);
      // -1 is also the default when the extra is absent, so a broadcast without an RSSI leaves
      // rssi unchanged.
      if (updatedRssi != -1 && updatedRssi != -127 && updatedRssi != -200)
        state.rssi = updatedRssi;

    } else if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)
            || action.equals("android.net.wifi.LINK_CONFIGURATION_CHANGED")) {
      if (null != listener)
        listener.onReloadNetworks();
    }

    // This runs before the listener update below, so onExpectedScanCleared() reaches the listener
    // ahead of onUpdateWifiState() for the same broadcast.
    if (state.state != 10)
      checkExpectedScan();

    // The listener receives the monitor's own APState instance each time, the same object that
    // getState() returns.
    if (null != listener)
      listener.onUpdateWifiState(state);
  }
}
