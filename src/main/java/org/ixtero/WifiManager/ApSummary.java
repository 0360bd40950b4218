package org.ixtero.WifiManager;

import android.text.TextUtils;

/*
 * Summary state for an existing Wi-Fi configuration
 */
public class ApSummary {
  /**
   * EMPTY has a null ssid and networkId 0, so isValid() returns false for it.
   */
  public static final ApSummary EMPTY = new ApSummary();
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

  public static ApSummary orDefault(ApSummary summary) {
    if (summary == null)
      return EMPTY;
    return summary;
  }
}
