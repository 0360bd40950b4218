/*
 * Abstract base for connecting to, disconnecting from, adding and forgetting saved Wi-Fi networks,
 * built around a ConnectorHost that supplies the Context and WifiManager and receives scan and
 * list-refresh requests. create picks ConnectorJellyBean and falls back to ConnectorPriority when
 * that constructor throws. connectWithBssid is the one shared operation: it may pin a BSSID
 * through addAndConnect or WifiManager.updateNetwork, then hands off to the subclass's
 * connectToNetwork. Each instance also owns a NetworkOptions built from itself for IP and proxy
 * settings.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

public abstract class Connector {
	   public interface ConnectorHost {
	        Context connectorGetContext();
	        WifiManager connectorGetWifiManager();
	        void connectorSetScanState(int networkId, String ssid);
	        void connectorStartScan(int delayMillis);
	        void connectorUpdateNetworks();
	    }
	
    /**
     * ret stays null only when the ConnectorJellyBean constructor throws; the warning is logged
     * and ConnectorPriority is used instead.
     */
    public static Connector create(final ConnectorHost host) {
        Connector ret = null;
        try {
            ret = new ConnectorJellyBean(host);
        } catch (Exception e) {
            FileLogger.logWarning("Connector", "Can't get API16 methods", e);
        }
        if (ret == null) {
            ret = new ConnectorPriority(host);
        }
        return ret;
    }
    
    public abstract void shutdown();
    
    public interface ConnectCallback {
        void onDone(final boolean success, final int reason);
    }

    public abstract boolean disconnectNetwork(final int networkId);
    
    public abstract boolean connectToNetwork(final int networkId, final String ssid);
    
    public abstract boolean disconnectNetworkAsync(final int networkId, final ConnectCallback callback);
    
    public abstract boolean addAndConnect(final WifiConfiguration config, final String ssid);
    
    public abstract boolean forgetNetwork(final int networkId);
    
    public boolean connectWithBssid(final int networkId, final String knownBssid, final boolean noBssid, final String ssid, final String bssid) {
        FileLogger.logInfo("Connector", "connectWithBssid: %d, %s, %b, %s", networkId, knownBssid, noBssid, bssid);
        String pinnedBssid;
        // With no known BSSID, the literal "any" in any letter case means no pin, so the plain
        // connect path below runs; with a known BSSID the given bssid is kept as it is.
        if (knownBssid == null && bssid != null && bssid.equalsIgnoreCase("any")) {
            pinnedBssid = null;
        } else {
            pinnedBssid = bssid;
        }
        if (!noBssid && !TextUtils.isEmpty(pinnedBssid)) {
            FileLogger.logInfo("Connector", "connectWithBssid: connecting %d with bssid %s", networkId, pinnedBssid);
            final WifiConfiguration config = new WifiConfiguration();
            config.networkId = networkId;
            config.BSSID = pinnedBssid;
            if (this.addAndConnect(config, ssid)) {
                return true;
            }
            // When addAndConnect fails, the config is written with updateNetwork, where a negative
            // id means failure and control falls through to an unchanged connect. A different id
            // means the saved list changed, so the host refreshes its networks before the connect
            // with the new id.
            final int newid = this.wifiManager.updateNetwork(config);
            if (newid >= 0) {
                if (newid != networkId) {
                    this.host.connectorUpdateNetworks();
                }
                return this.connectToNetwork(newid, ssid);
            }
        }
        FileLogger.logInfo("Connector", "connectWithBssid: connecting %d with no bssid update", networkId);
        return this.connectToNetwork(networkId, ssid);
    }
    
    protected final ConnectorHost host;
    protected final WifiManager wifiManager;
    protected final Context context;
    protected final NetworkOptions options;

    public NetworkOptions getOptions() {
        return this.options;
    }

    protected Connector(final ConnectorHost host) {
        this.host = host;
        this.wifiManager = host.connectorGetWifiManager();
        this.context = host.connectorGetContext();
        // NetworkOptions reads context and wifiManager from this connector, so both fields must be
        // assigned before this call.
        this.options = NetworkOptions.create(this);
    }

    protected List<WifiConfiguration> getConfiguredNetworks() {
        return this.wifiManager.getConfiguredNetworks();
    }
}
