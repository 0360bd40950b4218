package org.ixtero.WifiManager;

import android.text.TextUtils;

/*
 * Summary state for an existing Wi-Fi configuration
 */
public class ProxyConfig {
  /**
   * EMPTY has a null ssid and networkId 0, so isValid() returns false for it.
   */
  public static final ProxyConfig EMPTY = new ProxyConfig();
  public String ssid;
  public int networkId;
  public String bssid;

  public boolean isValid() {
    return !TextUtils.isEmpty(ssid) && networkId != 0;
  }

  /**
   * A null ssid is written as "null".
   */
  public String describe() { return  new StringBuilder(64).append(this.ssid).append(" : ").append(this.networkId).toString(); }

  public static ProxyConfig orDefault(ProxyConfig summary) {
    if (summary == null)
      return EMPTY;
    return summary;
  }
}
