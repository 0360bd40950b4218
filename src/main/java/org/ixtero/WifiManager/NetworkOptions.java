/*
 * Abstract access to per-network static IP and HTTP proxy settings for APList items, with paired
 * methods to check support, read, save, reset and write into a given WifiConfiguration. create
 * chooses the implementation by API level and falls back to NullNetworkOptions when the chosen
 * constructor throws. Each instance keeps the connector plus that connector's Context and
 * WifiManager.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import org.ixtero.WifiManager.APList.Item;

public abstract class NetworkOptions {
/**
 * On API 19, for example, the Honeycomb class is tried, and if its reflection lookups throw, the
 * warning is logged and NullNetworkOptions is returned instead. API 21 and above try
 * LollipopNetworkOptions the same way.
 */
public static NetworkOptions create(final Connector connector) {
        NetworkOptions ret = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                ret = new LollipopNetworkOptions(connector);
            } catch (Exception e) {
                FileLogger.logWarning("NetworkOptions", "Can't get API21+ methods, falling back on API5", e);
            }
        } else {
            try {
                ret = new NetworkOptionsHoneycomb(connector);
            } catch (Exception e) {
                FileLogger.logWarning("NetworkOptions", "Can't get API11+ methods, falling back on API5", e);
            }
        }
        if (ret == null) {
            ret = new NullNetworkOptions(connector);
        }
        return ret;
    }
    
    public abstract AddressConfig getIpConfig(final Item item);
    
    public abstract boolean supportsIp(final Item item);
    
    public abstract boolean setIpConfig(final Item item, final AddressConfig addressConfig);
    
    public abstract void resetIpConfig(final Item item, AddressConfig addressConfig);
    
    public abstract boolean applyIpConfig(final WifiConfiguration wifiConfiguration, final AddressConfig addressConfig);
    
    public abstract boolean supportsProxy(final Item item);
    
    public abstract ProxyConfig getProxyConfig(final Item item);
    
    public abstract boolean setProxy(final Item item, final ProxyConfig proxy);
    
    public abstract void resetProxy(final Item item, final ProxyConfig proxy);
    
    public abstract boolean applyProxy(final WifiConfiguration wifiConfiguration, ProxyConfig proxy);
    
    protected Connector connector;
    protected Context context;
    protected WifiManager wifiManager;
    
    /**
     * Reads the connector's context and wifiManager fields directly, so they must already be set
     * when the connector calls create.
     */
    protected NetworkOptions(final Connector connector) {
        this.connector = connector;
        this.context = connector.context;
        this.wifiManager = connector.wifiManager;
    }
}
