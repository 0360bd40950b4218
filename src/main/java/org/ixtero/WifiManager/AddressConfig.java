package org.ixtero.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** A static IPv4 setting: address, netmask, gateway and two DNS servers, as dotted text. */
public class AddressConfig {

	/** DHCP: no static address. Compared by identity. */
	public static final AddressConfig EMPTY = new AddressConfig();

	public String address;
	public String netmask;
	public String gateway;
	public String dns1;
	public String dns2;

	/** Address, netmask, gateway and the first DNS are set and parse; the second DNS is optional. */
	public boolean isValid() {
		return parseAddress(address) != null && getPrefixLength() >= 0 && parseAddress(gateway) != null
				&& parseAddress(dns1) != null && (dns2 == null || dns2.trim().isEmpty() || parseAddress(dns2) != null);
	}

	/** The netmask as a prefix length ("255.255.255.0" is 24), or -1 when it is no netmask. */
	public int getPrefixLength() {
		InetAddress mask = parseAddress(netmask);
		if (mask == null) {
			return -1;
		}
		int bits = 0;
		boolean ended = false;
		for (byte b : mask.getAddress()) {
			for (int i = 7; i >= 0; i--) {
				boolean set = (b >> i & 1) != 0;
				if (set && ended) {
					return -1;
				}
				if (set) {
					bits++;
				} else {
					ended = true;
				}
			}
		}
		return bits;
	}

	public String describe() {
		return address + "/" + getPrefixLength();
	}

	/** A numeric IPv4 address, or null for blank or malformed text; never a name lookup. */
	public static InetAddress parseAddress(String text) {
		if (text == null) {
			return null;
		}
		String[] parts = text.trim().split("\\.", -1);
		if (parts.length != 4) {
			return null;
		}
		byte[] bytes = new byte[4];
		for (int i = 0; i < 4; i++) {
			if (!parts[i].matches("\\d{1,3}")) {
				return null;
			}
			int value = Integer.parseInt(parts[i]);
			if (value > 255) {
				return null;
			}
			bytes[i] = (byte) value;
		}
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException x) {
			return null;
		}
	}

	public static String formatAddress(InetAddress address) {
		return address != null ? address.getHostAddress() : null;
	}

	/** 24 gives "255.255.255.0". */
	public static String formatPrefixLength(int prefixLength) {
		int mask = prefixLength <= 0 ? 0 : -1 << (32 - Math.min(prefixLength, 32));
		return (mask >>> 24) + "." + (mask >>> 16 & 0xff) + "." + (mask >>> 8 & 0xff) + "." + (mask & 0xff);
	}

	/** EMPTY for null, else the argument. */
	public static AddressConfig orDefault(AddressConfig config) {
		return config != null ? config : EMPTY;
	}
}
