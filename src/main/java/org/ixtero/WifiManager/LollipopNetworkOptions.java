/*
 * Reads and writes static IP and HTTP proxy settings of saved Wi-Fi networks through reflective
 * handles to hidden WifiConfiguration, IpConfiguration, StaticIpConfiguration and LinkAddress
 * members. The constructor resolves all of these handles once. Reads go from an Item's
 * WifiConfiguration through readIpConfig or readProxyInfo into AddressConfig or ProxyConfig
 * values, which are then cached on the Item. Writes fill a fresh WifiConfiguration that carries
 * only the network id, using applyIpConfig or applyProxy, save it through the connector or
 * WifiManager, and cache the applied value. The reset methods disconnect the item's network and
 * connect to it again.
 */
package org.ixtero.WifiManager;

import android.annotation.TargetApi;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.text.TextUtils;

import org.ixtero.WifiManager.APList.Item;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * Static IP and proxy settings through the hidden API 21
 * IpConfiguration / StaticIpConfiguration members, accessed by reflection.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopNetworkOptions extends NetworkOptions {

	// API internals
	private Class<?> ipAssignmentClass;
	/**
	 * Holds every constant of the hidden IpAssignment enum. The constructor picks STATIC and DHCP
	 * from it by case-insensitive name.
	 */
	private Enum<?>[] ipAssignmentValues;
	/**
	 * These constants are compared with == against what getIpAssignment returns, which works
	 * because enum constants are singletons.
	 */
	private Enum<?> staticIpAssignment; private Enum<?> dhcpIpAssignment;

	private Class<?> staticIpConfigClass;
	/**
	 * applyIpConfig writes these StaticIpConfiguration fields directly and readIpConfig reads
	 * them: ipAddress holds a LinkAddress, gateway an InetAddress, and dnsServers a List.
	 */
	private Field ipAddressField;
	private Field gatewayField;
	private Field dnsServersField;

	private Method getStaticIpMethod;
	private Method setStaticIpMethod;
	private Method getIpAssignmentMethod;
	private Method setIpAssignmentMethod;

	private Class<?> linkAddressClass;
	/**
	 * A LinkAddress pairs an InetAddress with a prefix length. This public (InetAddress, int)
	 * constructor builds one, and getAddress and getPrefixLength take it apart again.
	 */
	private Constructor<?> linkAddressConstructor;
	private Method getAddressMethod;
	private Method getPrefixLengthMethod;

	private Class<?> proxySettingsClass;
	private Enum<?>[] proxySettingsValues;
	private Enum<?> staticProxySetting; private Enum<?> noProxySetting;
	private Method getProxySettingsMethod;
	private Method setProxySettingsMethod;
	private Method getHttpProxyMethod;
	private Method setHttpProxyMethod;

	/**
	 * Resolves each reflective handle up front and throws on the first class, field or method it
	 * cannot find. The order matters: the setters are looked up by parameter type, so
	 * ipAssignmentClass, staticIpConfigClass and proxySettingsClass must be loaded before them.
	 */
	@SuppressWarnings("unchecked")
	LollipopNetworkOptions(Connector connector)
			throws ClassNotFoundException, NoSuchFieldException,
			NoSuchMethodException {
		super(connector);

		ipAssignmentClass = Class.forName("android.net.IpConfiguration$IpAssignment");
		ipAssignmentValues = ((Class<Enum<?>>)ipAssignmentClass).getEnumConstants();

		for (Enum<?> value : ipAssignmentValues) {
			String name = value.name();
			if (name.equalsIgnoreCase("STATIC")) {
				staticIpAssignment = value;
			} else if (name.equalsIgnoreCase("DHCP")) {
				dhcpIpAssignment = value;
			}
		}

        staticIpConfigClass = Class.forName("android.net.StaticIpConfiguration");
        ipAddressField = staticIpConfigClass.getDeclaredField("ipAddress");
        gatewayField = staticIpConfigClass.getDeclaredField("gateway");
        dnsServersField = staticIpConfigClass.getDeclaredField("dnsServers");

        getStaticIpMethod = WifiConfiguration.class.getDeclaredMethod("getStaticIpConfiguration");
        setStaticIpMethod = WifiConfiguration.class.getDeclaredMethod("setStaticIpConfiguration", staticIpConfigClass);
        getIpAssignmentMethod = WifiConfiguration.class.getDeclaredMethod("getIpAssignment");
        setIpAssignmentMethod = WifiConfiguration.class.getDeclaredMethod("setIpAssignment", ipAssignmentClass);

        linkAddressClass = Class.forName("android.net.LinkAddress");
        // getConstructor finds only public constructors. The getDeclared* lookups also find
        // non-public members, but only those declared on that class itself.
        linkAddressConstructor = linkAddressClass.getConstructor(InetAddress.class, Integer.TYPE);
        getAddressMethod = linkAddressClass.getDeclaredMethod("getAddress");
        getPrefixLengthMethod = linkAddressClass.getDeclaredMethod("getPrefixLength");

        proxySettingsClass = Class.forName("android.net.IpConfiguration$ProxySettings");
        proxySettingsValues = ((Class<Enum<?>>)proxySettingsClass).getEnumConstants();

		for (Enum<?> value : proxySettingsValues) {
			String name = value.name();
			if (name.equalsIgnoreCase("STATIC")) {
				staticProxySetting = value;
			} else if (name.equalsIgnoreCase("NONE")) {
				noProxySetting = value;
			}
		}

		getProxySettingsMethod = WifiConfiguration.class.getDeclaredMethod("getProxySettings");
		setProxySettingsMethod = WifiConfiguration.class.getDeclaredMethod("setProxySettings", proxySettingsClass);
		getHttpProxyMethod = WifiConfiguration.class.getDeclaredMethod("getHttpProxy");
		setHttpProxyMethod = WifiConfiguration.class.getDeclaredMethod("setHttpProxy", ProxyInfo.class);

        FileLogger.logInfo("NetworkOptionsLollipop", "API21 initialization done");
	}

	/**
	 * Returns null for networks that are not known, and the Item's cached address if it has one.
	 * Otherwise it returns EMPTY, unless the assignment is STATIC and the StaticIpConfiguration
	 * reads back valid; a DHCP network, for example, yields EMPTY. The result, EMPTY included, is
	 * stored in item.address, so later calls skip reflection until setIpConfig clears it.
	 */
	@Override
	public AddressConfig getIpConfig(Item item) {
		if (!item.known) {
			return null;
		}

		if (item.address != null) {
			// Cached
			return item.address;
		}

		AddressConfig out = AddressConfig.EMPTY;
		Object value;

        WifiConfiguration wc = item.config;

        if (wc != null) {
			try {
				value = getIpAssignmentMethod.invoke(wc);
				if (value == staticIpAssignment) {
					value = getStaticIpMethod.invoke(wc);
					if (value != null) {
						AddressConfig t = readIpConfig(value);
						if (t != null && t.isValid()) {
							out = t;
						}
					}
				}
			} catch (Exception x) {
				// A reflection failure here, including a ClassCastException thrown from
				// readIpConfig, is logged, and EMPTY is still cached.
				FileLogger.logWarning("NetworkOptionsLollipop", "Error getting ip assignment info", x);
			}
		}

		item.address = out;
		return out;
	}

	/**
	 * True exactly when getIpConfig would return a non-null value.
	 */
	@Override
	public boolean supportsIp(Item item) {
		return item.known;
	}

	@Override
	public boolean setIpConfig(Item item, AddressConfig ipConfig) {
		// The cache is cleared first, so after a failed apply the next getIpConfig reads
		// item.config again.
		item.address = null;

		// The blank config gets only networkId, and applyIpConfig fills it; item.config itself is
		// never edited.
		WifiConfiguration wc = new WifiConfiguration();
        wc.networkId = item.networkId;

		if (applyIpConfig(wc, ipConfig)) {
			// ConnectorBase connectors save through their own saveNetwork, whose result is not
			// checked here. Other connectors use WifiManager.updateNetwork, which returns a
			// negative id on failure, followed by saveConfiguration.
			if (connector instanceof ConnectorBase) {
				((ConnectorBase)connector).saveNetwork(wc);
			} else {
				// A failed update saves nothing, so nothing is cached either.
				if (wifiManager.updateNetwork(wc) < 0) {
					return false;
				}
				wifiManager.saveConfiguration();
			}

			// Caches the applied value so the next getIpConfig returns it without reflection.
			item.address  = AddressConfig.orDefault(ipConfig);
			return true;
		}

		return false;
	}

	@Override
	public void resetIpConfig(Item item, AddressConfig ipConfig) {
		disconnectAndReconnect(item);
	}

	/**
	 * Null, or the EMPTY instance compared by identity, only switches the assignment to DHCP. Any
	 * other value needs address, gateway and dns1 to parse; otherwise it returns false and wc gets
	 * no new static config. It returns false as well after logging any reflection error.
	 */
	@Override
	public boolean applyIpConfig(WifiConfiguration wc, AddressConfig ipConfig) {
		try {
			if (ipConfig == null || ipConfig == AddressConfig.EMPTY) {
				setIpAssignmentMethod.invoke(wc, dhcpIpAssignment);

			} else {
				Object s = getStaticIpMethod.invoke(wc);
				// A fresh WifiConfiguration can have no StaticIpConfiguration, so one is made with
				// the class's no-arg constructor.
				if (s == null) s = staticIpConfigClass.newInstance();

				InetAddress ip = AddressConfig.parseAddress(ipConfig.address);
				InetAddress gw = AddressConfig.parseAddress(ipConfig.gateway);
				InetAddress dns1 = AddressConfig.parseAddress(ipConfig.dns1);
				InetAddress dns2 = AddressConfig.parseAddress(ipConfig.dns2);

				if (ip != null && gw != null && dns1 != null) {
					// The prefix length is stored in the LinkAddress together with the address;
					// readIpConfig turns it back into out.netmask.
					int prefixLength = ipConfig.getPrefixLength();
					Object info = linkAddressConstructor.newInstance(ip, prefixLength);
					ipAddressField.set(s, info);
					gatewayField.set(s, gw);
					// The dnsServers list is cleared and refilled in place, with dns1 first and
					// then dns2 when it parsed. If the field does not hold a List, the servers are
					// left as they were.
					Object cur = dnsServersField.get(s);
					if (cur instanceof List<?>) {
						@SuppressWarnings("unchecked")
						List<InetAddress> dnsList = (List<InetAddress>)cur;
						dnsList.clear();
						if (dns1 != null) dnsList.add(dns1);
						if (dns2 != null) dnsList.add(dns2);
					}
					setStaticIpMethod.invoke(wc, s);
					setIpAssignmentMethod.invoke(wc, staticIpAssignment);
				} else {
					return false;
				}
			}

			return true;
		} catch (Exception x) {
			FileLogger.logWarning("NetworkOptionsLollipop", "Error setting IP address", x);
		}

		return false;
	}


	@Override
	public boolean supportsProxy(Item item) {
		return item.known;
	}

	/**
	 * Uses the same caching scheme as getIpConfig, but on item.proxy. The result is EMPTY unless
	 * proxy settings are STATIC and getHttpProxy returns a ProxyInfo that reads back valid.
	 */
	@Override
	public ProxyConfig getProxyConfig(Item item) {
		if (!item.known) {
			return null;
		}

		if (item.proxy != null) {
			return item.proxy;
		}

		ProxyConfig out = ProxyConfig.EMPTY;
		Object value;
		WifiConfiguration wc = item.config;

		if (wc != null) {
			try {
				value = getProxySettingsMethod.invoke(wc);
				if (value == staticProxySetting) {
					value = getHttpProxyMethod.invoke(wc);
					if (value instanceof ProxyInfo) {
						ProxyConfig t = readProxyInfo((ProxyInfo)value);
						if (t != null && t.isValid()) {
							out = t;
						}
					}
				}
			} catch (Exception x) {
				FileLogger.logWarning("NetworkOptionsLollipop", "Error getting proxy info", x);
			}
		}

		item.proxy = out;
		return out;
	}

	@Override
	public boolean setProxy(Item item, ProxyConfig proxyConfig) {
		// Cleared first, as in setIpConfig, so a failed apply or update leaves no stale proxy
		// cached.
		item.proxy = null;

		WifiConfiguration wc = new WifiConfiguration();
		wc.networkId = item.networkId;

		if (applyProxy(wc, proxyConfig)) {
			if (connector instanceof ConnectorBase) {
				((ConnectorBase)connector).saveNetwork(wc);
			} else {
				// A failed update saves nothing, so nothing is cached either.
				if (wifiManager.updateNetwork(wc) < 0) {
					return false;
				}
				wifiManager.saveConfiguration();
			}

			// Caches the applied value so the next getProxyConfig skips reflection.
			item.proxy = ProxyConfig.orDefault(proxyConfig);

			return true;
		}

		return false;
	}

	@Override
	public void resetProxy(Item item, ProxyConfig proxyConfig) {
		disconnectAndReconnect(item);
	}

	/**
	 * Null, or the EMPTY instance, sets the proxy settings to NONE and leaves any ProxyInfo on wc
	 * untouched. Otherwise it builds a direct ProxyInfo, sets STATIC and attaches the ProxyInfo.
	 * It returns false only after logging an exception.
	 */
	@Override
	public boolean applyProxy(WifiConfiguration wc, ProxyConfig proxyConfig) {
		try {
			if (proxyConfig == null || proxyConfig == ProxyConfig.EMPTY) {
				setProxySettingsMethod.invoke(wc, noProxySetting);

			} else {
				List<String> exclusions = null;

				if (!TextUtils.isEmpty(proxyConfig.exclusions)) {
					exclusions = new ArrayList<String>();

					// Splits on commas, trims each piece and drops empty pieces. For example, "
					// a.com, ,b.org" gives [a.com, b.org], because the " " piece trims to empty.
					TextUtils.SimpleStringSplitter ss = new TextUtils.SimpleStringSplitter(',');
					ss.setString(proxyConfig.exclusions);
					for (String s : ss) {
						if (!TextUtils.isEmpty(s)) {
							s = s.trim();
							if (!TextUtils.isEmpty(s)) {
								exclusions.add(s);
							}
						}
					}
				}

				ProxyInfo pi;
				// If the exclusions string holds only blanks and commas, the list is non-null but
				// empty, and the three-argument builder still gets used.
				if (exclusions != null) {
					pi = ProxyInfo.buildDirectProxy(
							proxyConfig.host,
							proxyConfig.port,
							exclusions);
				} else {
					pi = ProxyInfo.buildDirectProxy(
							proxyConfig.host,
							proxyConfig.port);
				}

				setProxySettingsMethod.invoke(wc, staticProxySetting);
				setHttpProxyMethod.invoke(wc, pi);
			}

			return true;
		} catch (Exception x) {
			FileLogger.logWarning("NetworkOptionsLollipop", "Error setting proxy config", x);
		}

		return false;
	}

	/**
	 * Copies a StaticIpConfiguration into a new AddressConfig as strings. Address and netmask are
	 * set only together, and a missing or mistyped part leaves that field at its default. Only the
	 * first two DNS servers are kept, in list order.
	 */
	private AddressConfig readIpConfig(Object s)
		throws IllegalAccessException, InvocationTargetException {
		AddressConfig out = new AddressConfig();

		Object val = ipAddressField.get(s);
		if (val != null) {
			Object addr = getAddressMethod.invoke(val);
			Object prefix = getPrefixLengthMethod.invoke(val);

			if (addr instanceof InetAddress && prefix instanceof Integer) {
				out.address = AddressConfig.formatAddress((InetAddress)addr);
				out.netmask = AddressConfig.formatPrefixLength((Integer)prefix);
			}
		}

		val = gatewayField.get(s); 
		if (val instanceof InetAddress) {
			out.gateway = AddressConfig.formatAddress((InetAddress)val);
		}

		val = dnsServersField.get(s);
		if (val instanceof List<?>) {
			Iterator<?> i = ((List<?>)val).iterator();
			// The casts expect InetAddress elements. Any other element type throws
			// ClassCastException, which propagates to getIpConfig's catch.
			if (i.hasNext()) out.dns1 = AddressConfig.formatAddress((InetAddress)i.next());
			if (i.hasNext()) out.dns2 = AddressConfig.formatAddress((InetAddress)i.next());
		}

		return out;
	}

	/**
	 * The reverse of applyProxy: non-empty exclusions are joined with commas, and exclusions stay
	 * unset if none remain.
	 */
	private ProxyConfig readProxyInfo(ProxyInfo pi) {
		ProxyConfig out = new ProxyConfig();

		if (pi != null) {
			out.host = pi.getHost();
			out.port = pi.getPort();

			// For example, [a.com, "", b.org] becomes "a.com,b.org". Empty entries are skipped
			// before a separator is added, so no doubled commas appear.
			String[] l = pi.getExclusionList();
			if (l != null && l.length != 0) {
				StringBuilder sb = new StringBuilder();

				for (String s : l) {
					if (!TextUtils.isEmpty(s)) {
						if (sb.length() != 0) sb.append(",");
						sb.append(s);
					}
				}

				if (sb.length() != 0) {
					out.exclusions = sb.toString();
				}
			}
		}

		return out;
	}

	/**
	 * Both reset methods end here, whatever config they were given.
	 */
	private void disconnectAndReconnect(Item item) {
		wifiManager.disconnect();
		connector.connectToNetwork(item.networkId, item.ssid);
	}

}
