package org.ixtero.WifiManager;

import android.text.TextUtils;

/*
 * Static proxy setting of an existing Wi-Fi configuration
 */
public class ProxyConfig {
  /**
   * EMPTY has a null host and port 0, so isValid() returns false for it.
   */
  public static final ProxyConfig EMPTY = new ProxyConfig();
  public String host;
  public int port;
  public String exclusions;

  public boolean isValid() {
    return !TextUtils.isEmpty(host) && port != 0;
  }

  /**
   * A null host is written as "null".
   */
  public String describe() { return  new StringBuilder(64).append(this.host).append(" : ").append(this.port).toString(); }

  public static ProxyConfig orDefault(ProxyConfig proxy) {
    if (proxy == null)
      return EMPTY;
    return proxy;
  }
}
