/*
 * Implements NetworkOptions with no IP or proxy support. Getters return null, setters and apply
 * methods return false, and the reset methods do nothing; none of them touches the Item or the
 * WifiConfiguration passed in.
 */
package org.ixtero.WifiManager;

import android.net.wifi.WifiConfiguration;

import org.ixtero.WifiManager.APList.Item;

class NullNetworkOptions extends NetworkOptions {

	NullNetworkOptions(Connector connector) {
		super(connector);
	}

	/**
	 * Null is also what LollipopNetworkOptions returns for networks that are not known.
	 */
	@Override
	public AddressConfig getIpConfig(Item item) {
		return null;
	}

	@Override
	public boolean supportsIp(Item item) {
		return false;
	}

	@Override
	public boolean setIpConfig(Item item, AddressConfig ipConfig) {
		return false;
	}

	@Override
	public void resetIpConfig(Item item, AddressConfig ipConfig) {
	}

	@Override
	public boolean applyIpConfig(WifiConfiguration wc, AddressConfig ipConfig) {
		return false;
	}

	@Override
	public ProxyConfig getProxyConfig(Item item) {
		return null;
	}

	@Override
	public boolean supportsProxy(Item item) {
		return false;
	}

	@Override
	public boolean setProxy(Item item, ProxyConfig proxyConfig) {
		return false;
	}

	@Override
	public void resetProxy(Item item, ProxyConfig proxyConfig) {
	}

	@Override
	public boolean applyProxy(WifiConfiguration wc, ProxyConfig proxyConfig) {
		return false;
	}


}
