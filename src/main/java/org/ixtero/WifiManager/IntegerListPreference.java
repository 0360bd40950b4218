/*
 * Stores a list preference's chosen value as an int in shared preferences while ListPreference
 * itself keeps working with strings. parse turns text into an int and falls back to 0.
 * persistString and getPersistedString convert at the storage boundary, and callChangeListener
 * hands listeners an Integer.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/** A ListPreference whose values are stored as ints, and whose change listener gets an Integer. */
public class IntegerListPreference extends ListPreference {

	public IntegerListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getIntValue() {
		return parse(getValue(), 0);
	}

	public void setIntValue(int value) {
		setValue(String.valueOf(value));
	}

	public CharSequence getEntryText() {
		return getEntry();
	}

	@Override
	protected boolean persistString(String value) {
		// A null value persists nothing and returns false; text that does not parse is stored as
		// 0, so "abc" becomes 0.
		return value != null && persistInt(parse(value, 0));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// Without a stored entry the caller's default string comes back unchanged, so
		// getPersistedInt is only reached when the key exists.
		if (!getSharedPreferences().contains(getKey())) {
			return defaultReturnValue;
		}
		return String.valueOf(getPersistedInt(parse(defaultReturnValue, 0)));
	}

	@Override
	protected boolean callChangeListener(Object newValue) {
		return super.callChangeListener(newValue instanceof String ? Integer.valueOf(parse((String) newValue, 0)) : newValue);
	}

	private static int parse(String text, int def) {
		try {
			return text != null ? Integer.parseInt(text.trim()) : def;
		} catch (NumberFormatException x) {
			return def;
		}
	}
}
