/*
 * Finds the configured network with the same networkId and, when there is one, overlays only the
 * fields the partial config sets onto a config built from it, then hands that merged config to the
 * base shadow's updateNetwork. A field counts as set when it is non-null, differs from a fresh
 * WifiConfiguration's default, or, for security, when key management is non-empty. Related fields
 * move together as groups. A partial config whose id matches no stored network goes to the base
 * method as it is.
 */
package org.ixtero.WifiManager;

import android.net.IpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * The host's updateNetwork: a device merges the fields that a partial config sets into the stored
 * network, where Robolectric's ShadowWifiManager replaces the whole network with the partial one.
 */
@Implements(WifiManager.class)
public class MergingShadowWifiManager extends ShadowWifiManager {

    @Implementation
    @Override
    protected int updateNetwork(WifiConfiguration partial) {
        WifiConfiguration stored = null;
        // The loop does not stop at the first match, so if two stored entries share an id, the
        // last one is used.
        for (WifiConfiguration config : getConfiguredNetworks()) {
            if (config.networkId == partial.networkId) {
                stored = config;
            }
        }
        if (stored == null) {
            return super.updateNetwork(partial);
        }
        // A fresh config supplies the defaults for priority and status, so a partial value equal
        // to the default is treated as not set and the stored value stays.
        WifiConfiguration blank = new WifiConfiguration();
        // The merge starts from every field of the stored network; only the checks below replace
        // any of them.
        WifiConfiguration merged = new WifiConfiguration(stored);
        if (partial.SSID != null) {
            // hiddenSSID has no unset value of its own, so it is taken together with the SSID.
            merged.SSID = partial.SSID;
            merged.hiddenSSID = partial.hiddenSSID;
        }
        if (partial.BSSID != null) {
            merged.BSSID = partial.BSSID;
        }
        if (partial.priority != blank.priority) {
            merged.priority = partial.priority;
        }
        if (partial.status != blank.status) {
            merged.status = partial.status;
        }
        // The whole security group is replaced at once, so the result never combines the partial's
        // key management with the stored network's ciphers or keys.
        if (!partial.allowedKeyManagement.isEmpty()) {
            merged.allowedKeyManagement = partial.allowedKeyManagement;
            merged.allowedProtocols = partial.allowedProtocols;
            merged.allowedAuthAlgorithms = partial.allowedAuthAlgorithms;
            merged.allowedPairwiseCiphers = partial.allowedPairwiseCiphers;
            merged.allowedGroupCiphers = partial.allowedGroupCiphers;
            merged.preSharedKey = partial.preSharedKey;
            merged.wepKeys = partial.wepKeys;
            merged.enterpriseConfig = partial.enterpriseConfig;
        }
        // UNASSIGNED means the partial left IP settings alone; otherwise the assignment and its
        // static configuration are replaced together.
        if (partial.getIpAssignment() != IpConfiguration.IpAssignment.UNASSIGNED) {
            merged.setIpAssignment(partial.getIpAssignment());
            merged.setStaticIpConfiguration(partial.getStaticIpConfiguration());
        }
        // Proxy settings and the HTTP proxy follow the same rule: both are replaced, or neither.
        if (partial.getProxySettings() != IpConfiguration.ProxySettings.UNASSIGNED) {
            merged.setProxySettings(partial.getProxySettings());
            merged.setHttpProxy(partial.getHttpProxy());
        }
        return super.updateNetwork(merged);
    }
}
