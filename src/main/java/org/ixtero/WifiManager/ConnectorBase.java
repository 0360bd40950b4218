/*
 * Adds saveNetwork, which takes a full WifiConfiguration, to the Connector operations.
 */
package org.ixtero.WifiManager;

import android.net.wifi.WifiConfiguration;

abstract class ConnectorBase extends Connector {

    ConnectorBase(ConnectorHost host) {
        super(host);
    }

    public abstract boolean saveNetwork(WifiConfiguration config);
}
