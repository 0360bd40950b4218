/*
 * Reads and writes EAP settings through public WifiConfiguration fields named like the EapKey
 * constants. Each such field holds an object whose value() and setValue(String) methods are called
 * by reflection.
 */
package org.ixtero.WifiManager;

import android.net.wifi.WifiConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/** EAP values kept in WifiConfiguration's hidden EnterpriseField members (before API 18). */
class EapCompatLegacy extends EapCompat {

	EapCompatLegacy() {
	}

	private static Field fieldOf(EapKey key) {
		try {
			// Looks up a public field whose name matches the enum constant exactly, and returns
			// null when none exists.
			return WifiConfiguration.class.getField(key.name());
		} catch (NoSuchFieldException x) {
			return null;
		}
	}

	@Override
	public boolean hasEnterpriseValue(WifiConfiguration config, EapKey key) {
		return fieldOf(key) != null;
	}

	@Override
	public String getEnterpriseValue(WifiConfiguration config, EapKey key) throws IllegalAccessException, InvocationTargetException {
		// hasEnterpriseValue must be true for the key, because a null from fieldOf is dereferenced
		// here.
		Object field = fieldOf(key).get(config);
		try {
			return (String) field.getClass().getMethod("value").invoke(field);
		} catch (NoSuchMethodException x) {
			// A field object without the expected accessor is reported as IllegalAccessException,
			// so callers handle a single reflection failure type.
			throw new IllegalAccessException(x.toString());
		}
	}

	@Override
	public void setEnterpriseValue(WifiConfiguration config, EapKey key, String value) throws IllegalAccessException, InvocationTargetException {
		Object field = fieldOf(key).get(config);
		try {
			field.getClass().getMethod("setValue", String.class).invoke(field, value);
		} catch (NoSuchMethodException x) {
			throw new IllegalAccessException(x.toString());
		}
	}
}
