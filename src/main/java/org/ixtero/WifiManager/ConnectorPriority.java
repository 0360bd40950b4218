/*
 * Connects to a saved network by giving it a priority above every other configured network, saving
 * the configuration, and then enabling it with the others disabled. It uses only public
 * WifiManager calls. Disconnect and forget first disable or remove the network, then re-enable the
 * other networks. After each successful change the configuration is saved and the host is asked to
 * refresh its network list. addAndConnect is not supported.
 */
package org.ixtero.WifiManager;

import android.net.wifi.WifiConfiguration;

import java.util.Collections;
import java.util.List;

/**
 * Connects by raising a configured network's priority above all other
 * configured networks and then enabling it, using only the public
 * {@link android.net.wifi.WifiManager} APIs.
 */
class ConnectorPriority extends Connector {

    ConnectorPriority(ConnectorHost host) {
        super(host);
    }

    @Override
    public void shutdown() {
    }

    @Override
    public boolean connectToNetwork(int netId, String ssid) {
        List<WifiConfiguration> configs = getConfiguredNetworks();

        // Starting at 0 means that with no other networks the target gets priority 1.
        int maxPriority = 0;
        for (WifiConfiguration config : configs) {
            if (config.networkId != netId) {
                maxPriority = Math.max(maxPriority, config.priority);
            }
        }

        // Set the current network to +1, and renumber if we run past 100k
        maxPriority++;
        // Example: another network at priority 100000 makes this 100001, so all other networks are
        // renumbered instead.
        if (maxPriority > 100000) {
            maxPriority = reassignPriorities(configs, netId);
        }

        // A fresh config carrying only the id, enabled status and new priority.
        WifiConfiguration tmpConfig = new WifiConfiguration();

        tmpConfig.status = WifiConfiguration.Status.ENABLED;
        tmpConfig.networkId = netId;
        tmpConfig.priority = maxPriority;

        wifiManager.updateNetwork(tmpConfig);

        FileLogger.logInfo("ConnectorPriority", String.format("New priority for network [%s, %d] is %d", ssid, netId, maxPriority));

        wifiManager.saveConfiguration();
        host.connectorUpdateNetworks();

        // Passing true disables all other networks; the follow-up scan and scan state happen only
        // when enabling succeeds.
        if (wifiManager.enableNetwork(netId, true)) {
            host.connectorStartScan(3000);
            host.connectorSetScanState(netId, ssid);
            return true;
        }
        return false;
    }

    @Override
    public boolean disconnectNetwork(int netId) {
        if (wifiManager.disableNetwork(netId)) {
            enableOtherNetworks(getConfiguredNetworks(), netId);
            wifiManager.saveConfiguration();
            host.connectorUpdateNetworks();
            return true;
        }
        return false;
    }

    @Override
    public boolean disconnectNetworkAsync(int netId, ConnectCallback callback) {
        // disconnectNetwork is synchronous, so the callback fires before this method returns.
        if (callback != null) {
            if (disconnectNetwork(netId)) {
                callback.onDone(true, 0);
                return true;
            }
            callback.onDone(false, -1);
            return false;
        } else {
            return disconnectNetwork(netId);
        }
    }


    @Override
    public boolean addAndConnect(WifiConfiguration config, String ssid) {
        // Not supported by this connector.
        return false;
    }

    @Override
    public boolean forgetNetwork(int networkId) {
        if (wifiManager.removeNetwork(networkId)) {
            enableOtherNetworks(getConfiguredNetworks(), networkId);
            wifiManager.saveConfiguration();
            host.connectorUpdateNetworks();
            return true;
        }
        return false;
    }


    private static int comparePriority(WifiConfiguration c1, WifiConfiguration c2) {
        // Ascending order: negative when c1 has the lower priority.
        return c1.priority - c2.priority;
    }

    /** Renumbers all other networks 1..n by priority and returns n + 1. */
    private int reassignPriorities(List<WifiConfiguration> configs, int skip) {
        // Sorts the caller's list in place, so configs stays reordered afterwards.
        Collections.sort(configs, (c1, c2) -> comparePriority(c1, c2));

        int i = 0;
        for (WifiConfiguration c : configs) {
            if (c.networkId != skip) {
                WifiConfiguration tmp = new WifiConfiguration();

                tmp.networkId = c.networkId;
                tmp.priority = i + 1;
                wifiManager.updateNetwork(tmp);
                i++;
            }
        }
        // Example: three other networks at 5, 90000 and 100000 become 1, 2 and 3, and this returns
        // 4 for the target.
        return i + 1;
    }

    /** Re-enables (without connecting) every other network not already enabled. */
    private void enableOtherNetworks(List<WifiConfiguration> configs, int skip) {
        for (WifiConfiguration c : configs) {
            // Re-enabled with disableOthers false, so no connection is forced.
            if (c.networkId != skip && c.status != WifiConfiguration.Status.ENABLED) {
                wifiManager.enableNetwork(c.networkId, false);
            }
        }
    }
}
