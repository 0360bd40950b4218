/*
 * Reads and writes the EAP settings of a WifiConfiguration through its enterpriseConfig. The eap
 * and phase2 keys are translated between the platform's method indexes and their names, with
 * phase2 names carrying an "auth=" prefix. Every other key is passed by its enum name to the
 * generic field getter and setter.
 */
package org.ixtero.WifiManager;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

/** EAP values kept in WifiConfiguration.enterpriseConfig (API 18 and later). */
class EapCompatApi18 extends EapCompat {

	private static final String AUTH_PREFIX = "auth=";

	EapCompatApi18() {
	}

	@Override
	public boolean hasEnterpriseValue(WifiConfiguration config, EapKey key) {
		// Every key except private_key is reported as available.
		return key != EapKey.private_key;
	}

	@Override
	public String getEnterpriseValue(WifiConfiguration config, EapKey key) {
		WifiEnterpriseConfig enterprise = config.enterpriseConfig;
		switch (key) {
			case eap: {
				int method = enterprise.getEapMethod();
				// An index outside the names table yields an empty string rather than throwing.
				return method >= 0 && method < WifiEnterpriseConfig.Eap.strings.length ? WifiEnterpriseConfig.Eap.strings[method] : "";
			}
			case phase2: {
				int method = enterprise.getPhase2Method();
				// Only indexes from 1 upward give a name, and it comes back prefixed, so index 0
				// reads as "" and not as a bare "auth=".
				return method > 0 && method < WifiEnterpriseConfig.Phase2.strings.length
						? AUTH_PREFIX + WifiEnterpriseConfig.Phase2.strings[method] : "";
			}
			default:
				return enterprise.getFieldValue(key.name());
		}
	}

	@Override
	public void setEnterpriseValue(WifiConfiguration config, EapKey key, String value) {
		WifiEnterpriseConfig enterprise = config.enterpriseConfig;
		switch (key) {
			case eap:
				enterprise.setEapMethod(indexOf(WifiEnterpriseConfig.Eap.strings, value));
				break;
			case phase2: {
				// The prefix is optional on input, so "auth=X" and "X" look up the same name.
				String name = value != null && value.startsWith(AUTH_PREFIX) ? value.substring(AUTH_PREFIX.length()) : value;
				int method = indexOf(WifiEnterpriseConfig.Phase2.strings, name);
				// A name not in the table, including null, falls back to Phase2.NONE.
				enterprise.setPhase2Method(method < 0 ? WifiEnterpriseConfig.Phase2.NONE : method);
				break;
			}
			default:
				enterprise.setFieldValue(key.name(), value);
				break;
		}
	}

	private static int indexOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
