/*
 * Reads and writes static IP and HTTP proxy settings for saved networks through reflection on
 * hidden WifiConfiguration fields (ipAssignment, proxySettings, linkProperties) and the
 * android.net LinkAddress, ProxyProperties and RouteInfo classes. The constructor resolves every
 * field, class, constructor and method up front and throws if a lookup fails, which lets
 * NetworkOptions.create fall back. The get methods read item.config once and cache the result on
 * the item. The set methods clear that cache, fill a new WifiConfiguration with just its networkId
 * set through the matching apply method, save it, and cache what was written. The reset methods
 * ignore their config and reconnect the network.
 */
package org.ixtero.WifiManager;

import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;

import org.ixtero.WifiManager.APList.Item;

class NetworkOptionsHoneycomb extends NetworkOptions {
 /**
  * The enum values are kept as the constants themselves, so the ipAssignment and proxySettings
  * values read later can be compared by identity.
  */
 private final Field ipAssignmentField;
    private final Class<?> ipAssignmentType;
    private final Enum<?> staticIpValue;
    private final Enum<?> dhcpIpValue;
    private final Enum<?>[] ipAssignmentValues;
    private final Field proxySettingsField;
    private final Class<?> proxySettingsType;
    private final Enum<?> proxyNoneValue;
    private final Enum<?> proxyStaticValue;
    private final Enum<?>[] proxySettingsValues;
    private final Class<?> linkAddressClass;
    private final Constructor<?> linkAddressCtor;
    private final Method linkAddressGetAddress;
    private final Method linkAddressGetPrefix;
    private final Class<?> proxyPropertiesClass;
    private final Constructor<?> proxyPropertiesCtor;
    private final Method proxyGetHost;
    private final Method proxyGetPort;
    private final Method proxyGetExclusions;
    private final Field linkPropertiesField;
    private final Class<?> linkPropertiesClass;
    private final Constructor<?> linkPropertiesCtor;
    private final Method addLinkAddressMethod;
    private final Method getLinkAddressesMethod;
    private final Method addDnsMethod;
    private final Method getDnsesMethod;
    private final Method setHttpProxyMethod;
    private final Method getHttpProxyMethod;
    private final Class<?> routeInfoClass;
    private final Constructor<?> routeInfoCtor;
    private final Method getGatewayMethod;
    private final Method addRouteMethod;
    private final Method getRoutesMethod;
    
    // Hidden WifiConfiguration fields and android.net classes are reached through reflection
    NetworkOptionsHoneycomb(final Connector networkConnector) throws ClassNotFoundException, NoSuchFieldException, NoSuchMethodException {
        super(networkConnector);
        this.ipAssignmentField = WifiConfiguration.class.getDeclaredField("ipAssignment");
        this.ipAssignmentType = this.ipAssignmentField.getType();
        // getEnumConstants returns null for a non-enum type; the loop below then throws
        // NullPointerException, which create catches like the declared exceptions.
        this.ipAssignmentValues = (Enum<?>[])this.ipAssignmentType.getEnumConstants();
        Enum<?> staticValue = null;
        Enum<?> dhcpValue = null;
        // Names match case-insensitively; a constant that is not found leaves its value null
        // instead of failing construction.
        for (final Enum<?> value : this.ipAssignmentValues) {
            final String name = value.name();
            if (name.equalsIgnoreCase("STATIC")) {
                staticValue = value;
            }
            else if (name.equalsIgnoreCase("DHCP")) {
                dhcpValue = value;
            }
        }
        this.staticIpValue = staticValue;
        this.dhcpIpValue = dhcpValue;
        this.proxySettingsField = WifiConfiguration.class.getDeclaredField("proxySettings");
        this.proxySettingsType = this.proxySettingsField.getType();
        this.proxySettingsValues = (Enum<?>[])this.proxySettingsType.getEnumConstants();
        Enum<?> noneValue = null;
        Enum<?> staticProxyValue = null;
        for (final Enum<?> value : this.proxySettingsValues) {
            final String name = value.name();
            if (name.equalsIgnoreCase("NONE")) {
                noneValue = value;
            }
            else if (name.equalsIgnoreCase("STATIC")) {
                staticProxyValue = value;
            }
        }
        this.proxyNoneValue = noneValue;
        this.proxyStaticValue = staticProxyValue;
        this.linkAddressClass = Class.forName("android.net.LinkAddress");
        // LinkAddress is built from an address and an int prefix length; the two getters read them
        // back in readIpConfig.
        this.linkAddressCtor = this.linkAddressClass.getConstructor(InetAddress.class, Integer.TYPE);
        this.linkAddressGetAddress = this.linkAddressClass.getDeclaredMethod("getAddress");
        this.linkAddressGetPrefix = this.linkAddressClass.getDeclaredMethod("getNetworkPrefixLength");
        this.proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
        this.proxyPropertiesCtor = this.proxyPropertiesClass.getConstructor(String.class, Integer.TYPE, String.class);
        this.proxyGetHost = this.proxyPropertiesClass.getDeclaredMethod("getHost");
        this.proxyGetPort = this.proxyPropertiesClass.getDeclaredMethod("getPort");
        this.proxyGetExclusions = this.proxyPropertiesClass.getDeclaredMethod("getExclusionList");
        this.linkPropertiesField = WifiConfiguration.class.getDeclaredField("linkProperties");
        this.linkPropertiesClass = this.linkPropertiesField.getType();
        this.linkPropertiesCtor = this.linkPropertiesClass.getConstructor();
        // getDeclaredMethod finds only methods declared on the LinkProperties class itself, not
        // inherited ones, and throws NoSuchMethodException when one is absent.
        this.addLinkAddressMethod = this.linkPropertiesClass.getDeclaredMethod("addLinkAddress", this.linkAddressClass);
        this.getLinkAddressesMethod = this.linkPropertiesClass.getDeclaredMethod("getLinkAddresses");
        this.addDnsMethod = this.linkPropertiesClass.getDeclaredMethod("addDns", InetAddress.class);
        this.getDnsesMethod = this.linkPropertiesClass.getDeclaredMethod("getDnses");
        this.setHttpProxyMethod = this.linkPropertiesClass.getDeclaredMethod("setHttpProxy", this.proxyPropertiesClass);
        this.getHttpProxyMethod = this.linkPropertiesClass.getDeclaredMethod("getHttpProxy");
        this.routeInfoClass = Class.forName("android.net.RouteInfo");
        // RouteInfo is created from the gateway address alone.
        this.routeInfoCtor = this.routeInfoClass.getDeclaredConstructor(InetAddress.class);
        this.getGatewayMethod = this.routeInfoClass.getDeclaredMethod("getGateway");
        this.addRouteMethod = this.linkPropertiesClass.getDeclaredMethod("addRoute", this.routeInfoClass);
        this.getRoutesMethod = this.linkPropertiesClass.getDeclaredMethod("getRoutes");
    }
    
    /**
     * Returns null for unconfigured items. The result is cached in item.address. EMPTY
     * stands for non-static assignment, missing or invalid link properties, or a reflection error,
     * and that fallback is cached too.
     */
    @Override
    public AddressConfig getIpConfig(final Item item) {
        // Unsaved networks have no config to read, which matches supportsIp returning false for
        // them.
        if (!item.known) {
            return null;
        }
        if (item.address != null) {
            return item.address;
        }
        AddressConfig addrConfig = AddressConfig.EMPTY;
        final WifiConfiguration config = item.config;
        if (config != null) {
            try {
                // Identity comparison works because enum constants are singletons; any assignment
                // other than STATIC, such as DHCP, keeps EMPTY.
                if (this.ipAssignmentField.get(config) == this.staticIpValue) {
                    final Object linkProps = this.linkPropertiesField.get(config);
                    if (linkProps != null) {
                        final AddressConfig readConfig = this.readIpConfig(linkProps);
                        if (readConfig != null && readConfig.isValid()) {
                            addrConfig = readConfig;
                        }
                    }
                }
            }
            catch (Exception x) {
                FileLogger.logWarning("NetworkOptionsHoneycomb", "Error getting ip assignment info", x);
            }
        }
        // Because EMPTY is cached too, a failed or non-static read is not retried until
        // item.address is cleared, as setIpConfig does.
        item.address = addrConfig;
        return addrConfig;
    }
    
    @Override
    public boolean supportsIp(final Item item) {
        // Every saved network is treated as supporting static IP, with no per-network check.
        return item.known;
    }
    
    @Override
    public boolean setIpConfig(final Item item, final AddressConfig config) {
        // Cleared first so that if apply fails the cache stays empty and the next getIpConfig
        // rereads item.config.
        item.address = null;
        // A new configuration carrying just the network id; applyIpConfig writes the IP fields
        // into it before it is saved.
        final WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.networkId = item.networkId;
        if (this.applyIpConfig(wifiConfig, config)) {
            if (this.connector instanceof ConnectorBase) {
                ((ConnectorBase)this.connector).saveNetwork(wifiConfig);
            }
            else {
                // Without a ConnectorBase the change is written with updateNetwork and then
                // persisted with saveConfiguration.
                this.wifiManager.updateNetwork(wifiConfig);
                this.wifiManager.saveConfiguration();
            }
            // Caches what was just saved, so the next getIpConfig returns it without reading
            // through reflection.
            item.address = AddressConfig.orDefault(config);
            return true;
        }
        return false;
    }
    
    @Override
    public void resetIpConfig(final Item item, final AddressConfig config) {
        // The config argument is not used; the network is dropped and reconnected instead.
        this.reconnect(item);
    }
    
    @Override
    public boolean applyIpConfig(final WifiConfiguration wifiConfig, final AddressConfig config) {
        // Any reflection failure below is logged and reported as false.
        try {
            // Both null and the EMPTY instance, compared by identity, mean DHCP.
            // linkProperties is then left untouched.
            if (config == null || config == AddressConfig.EMPTY) {
                this.ipAssignmentField.set(wifiConfig, this.dhcpIpValue);
            }
            else {
                // An existing LinkProperties object is extended; a new empty one is created only
                // when the field is null.
                Object linkProps = this.linkPropertiesField.get(wifiConfig);
                if (linkProps == null) {
                    linkProps = this.linkPropertiesCtor.newInstance();
                }
                // The assignment becomes STATIC before the addresses are parsed, so a parse
                // failure below returns false with the field already changed; setIpConfig then
                // saves nothing.
                this.ipAssignmentField.set(wifiConfig, this.staticIpValue);
                final InetAddress addr = AddressConfig.parseAddress(config.address);
                final InetAddress gateway = AddressConfig.parseAddress(config.gateway);
                final InetAddress dns1 = AddressConfig.parseAddress(config.dns1);
                final InetAddress dns2 = AddressConfig.parseAddress(config.dns2);
                // Address, gateway and first DNS are required; the second DNS is optional and is
                // skipped when it does not parse.
                if (addr == null || gateway == null || dns1 == null) {
                    return false;
                }
                final int prefix = config.getPrefixLength();
                // The address and its prefix length, such as 24, become one LinkAddress; the
                // gateway below becomes a RouteInfo added as a route.
                final Object newAddr = this.linkAddressCtor.newInstance(addr, prefix);
                this.addLinkAddressMethod.invoke(linkProps, newAddr);
                this.addDnsMethod.invoke(linkProps, dns1);
                if (dns2 != null) {
                    this.addDnsMethod.invoke(linkProps, dns2);
                }
                if (this.addRouteMethod != null) {
                    final Object gwAddr = this.routeInfoCtor.newInstance(gateway);
                    this.addRouteMethod.invoke(linkProps, gwAddr);
                }
                // Writing the object back is needed when it was newly created above; an existing
                // object was already changed in place.
                this.linkPropertiesField.set(wifiConfig, linkProps);
            }
            return true;
        }
        catch (Exception x) {
            FileLogger.logWarning("NetworkOptionsHoneycomb", "Error setting IP address", x);
            return false;
        }
    }
    
    @Override
    public boolean supportsProxy(final Item item) {
        // Same rule as supportsIp: every saved network qualifies.
        return item.known;
    }
    
    /**
     * Same caching rules as getIpConfig, with ProxyConfig.EMPTY as the fallback for non-static
     * settings, missing data or errors.
     */
    @Override
    public ProxyConfig getProxyConfig(final Item item) {
        if (!item.known) {
            return null;
        }
        if (item.proxy != null) {
            return item.proxy;
        }
        ProxyConfig proxyConfig = ProxyConfig.EMPTY;
        final WifiConfiguration config = item.config;
        if (config != null) {
            try {
                // Only a STATIC proxy setting is read; NONE and any other value keep
                // ProxyConfig.EMPTY.
                if (this.proxySettingsField.get(config) == this.proxyStaticValue) {
                    final Object linkProps = this.linkPropertiesField.get(config);
                    if (linkProps != null) {
                        final ProxyConfig readConfig = this.readProxyConfig(linkProps);
                        if (readConfig != null && readConfig.isValid()) {
                            proxyConfig = readConfig;
                        }
                    }
                }
            }
            catch (Exception x) {
                FileLogger.logWarning("NetworkOptionsHoneycomb", "Error getting proxy info", x);
            }
        }
        item.proxy = proxyConfig;
        return proxyConfig;
    }
    
    @Override
    public boolean setProxy(final Item item, final ProxyConfig config) {
        // Clearing, applying, saving and caching follow the same order as in setIpConfig.
        item.proxy = null;
        final WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.networkId = item.networkId;
        if (this.applyProxy(wifiConfig, config)) {
            if (this.connector instanceof ConnectorBase) {
                ((ConnectorBase)this.connector).saveNetwork(wifiConfig);
            }
            else {
                this.wifiManager.updateNetwork(wifiConfig);
                this.wifiManager.saveConfiguration();
            }
            item.proxy = ProxyConfig.orDefault(config);
            return true;
        }
        return false;
    }
    
    @Override
    public void resetProxy(final Item item, final ProxyConfig config) {
        this.reconnect(item);
    }
    
    @Override
    public boolean applyProxy(final WifiConfiguration wifiConfig, final ProxyConfig config) {
        try {
            // Null, or the EMPTY instance by identity, turns the proxy off and leaves
            // linkProperties untouched.
            if (config == null || config == ProxyConfig.EMPTY) {
                this.proxySettingsField.set(wifiConfig, this.proxyNoneValue);
            }
            else {
                Object linkProps = this.linkPropertiesField.get(wifiConfig);
                if (linkProps == null) {
                    linkProps = this.linkPropertiesCtor.newInstance();
                }
                this.proxySettingsField.set(wifiConfig, this.proxyStaticValue);
                // An empty host or a port of 0 is rejected after the setting has already turned
                // static.
                if (TextUtils.isEmpty(config.host) || config.port == 0) {
                    return false;
                }
                // Null exclusions are passed as an empty exclusion string.
                final Object proxyProps = this.proxyPropertiesCtor.newInstance(config.host, config.port, (config.exclusions != null) ? config.exclusions : "");
                // The proxy is stored on the same LinkProperties object that carries any static IP
                // data, so IP and proxy settings share one object.
                this.setHttpProxyMethod.invoke(linkProps, proxyProps);
                this.linkPropertiesField.set(wifiConfig, linkProps);
            }
            return true;
        }
        catch (Exception x) {
            FileLogger.logWarning("NetworkOptionsHoneycomb", "Error setting proxy config", x);
            return false;
        }
    }
    
    /**
     * Only the first link address, the first two DNS servers and the first route's gateway are
     * read, in iteration order. For example, DNS servers A, B and C give dns1 A and dns2 B, and C
     * is ignored. Fields with nothing to read stay at their AddressConfig defaults, and the
     * isValid check in getIpConfig decides whether the result is used.
     */
    private AddressConfig readIpConfig(final Object linkProps) throws IllegalAccessException, InvocationTargetException {
        final AddressConfig addrConfig = new AddressConfig();
        final Collection<?> addrs = (Collection<?>)this.getLinkAddressesMethod.invoke(linkProps);
        final Collection<?> dnses = (Collection<?>)this.getDnsesMethod.invoke(linkProps);
        final Iterator<?> it = addrs.iterator();
        if (it.hasNext()) {
            final Object addr = it.next();
            addrConfig.address = AddressConfig.formatAddress((InetAddress)this.linkAddressGetAddress.invoke(addr));
            // The prefix length is converted by formatPrefixLength before it is stored as netmask.
            addrConfig.netmask = AddressConfig.formatPrefixLength((int)this.linkAddressGetPrefix.invoke(addr));
        }
        final Iterator<?> dt = dnses.iterator();
        if (dt.hasNext()) {
            addrConfig.dns1 = AddressConfig.formatAddress((InetAddress)dt.next());
        }
        if (dt.hasNext()) {
            addrConfig.dns2 = AddressConfig.formatAddress((InetAddress)dt.next());
        }
        if (this.getRoutesMethod != null) {
            final Collection<?> routes = (Collection<?>)this.getRoutesMethod.invoke(linkProps);
            final Iterator<?> rt = routes.iterator();
            if (rt.hasNext()) {
                final Object route = rt.next();
                addrConfig.gateway = AddressConfig.formatAddress((InetAddress)this.getGatewayMethod.invoke(route));
            }
        }
        return addrConfig;
    }
    
    /**
     * Reverse of applyProxy. A null proxy makes invoke throw, which getProxyConfig catches and
     * turns into EMPTY.
     */
    private ProxyConfig readProxyConfig(final Object linkProps) throws IllegalAccessException, InvocationTargetException {
        final ProxyConfig config = new ProxyConfig();
        final Object proxyProps = this.getHttpProxyMethod.invoke(linkProps);
        config.host = (String)this.proxyGetHost.invoke(proxyProps);
        // getPort returns a boxed Integer, which the int cast unboxes.
        config.port = (int)this.proxyGetPort.invoke(proxyProps);
        config.exclusions = (String)this.proxyGetExclusions.invoke(proxyProps);
        return config;
    }
    
    private void reconnect(final Item item) {
        // Disconnects first, then reconnects through the connector rather than through WifiManager
        // directly, so the connector's own connect handling applies.
        this.wifiManager.disconnect();
        this.connector.connectToNetwork(item.networkId, item.ssid);
    }
}
