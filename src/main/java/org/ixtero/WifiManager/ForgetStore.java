/*
 * Keeps a set of (SSID, security) entries, loaded from shared preferences when a store is built.
 * update changes only the in-memory set, and nothing is written until save or forget runs. Each
 * getInstance call builds a fresh store, so two stores do not see each other's unsaved changes.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/** The networks (SSID and security) to forget when Wi-Fi is cycled, kept in a prefs file. */
public class ForgetStore {

	private static final String PREFS_NAME = "ForgetWhenCycled";
	private static final String KEY_ENTRIES = "entries";

	public static class ForgetEntry {
		public String ssid;
		public int security;

		public ForgetEntry(String ssid, int security) {
			this.ssid = ssid;
			this.security = security;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ForgetEntry)) {
				return false;
			}
			ForgetEntry other = (ForgetEntry) o;
			// Two entries match only when both fields match, and two null SSIDs count as equal.
			return security == other.security && Objects.equals(ssid, other.ssid);
		}

		@Override
		public int hashCode() {
			return Objects.hash(ssid, security);
		}
	}

	private final SharedPreferences prefs;
	/**
	 * Keeps insertion order, so entries() lists entries in the order they were loaded or added.
	 */
	private final Set<ForgetEntry> entries = new LinkedHashSet<>();

	private ForgetStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		for (String value : prefs.getStringSet(KEY_ENTRIES, new HashSet<String>())) {
			// Values are stored as "security:ssid". Splitting at the first colon keeps any colons
			// in the SSID, so "2:a:b" gives security 2 and SSID "a:b". Values with no colon, or a
			// colon at position 0, are skipped.
			int split = value.indexOf(':');
			if (split > 0) {
				entries.add(new ForgetEntry(value.substring(split + 1), Integer.parseInt(value.substring(0, split))));
			}
		}
	}

	public static ForgetStore getInstance(Context context) {
		return new ForgetStore(context.getApplicationContext());
	}

	public Collection<ForgetEntry> entries() {
		// Returns a copy, so callers can iterate over it while passing its items to forget.
		return new ArrayList<>(entries);
	}

	public boolean contains(String ssid, int security) {
		return entries.contains(new ForgetEntry(ssid, security));
	}

	public void update(String ssid, int security, boolean on) {
		if (on) {
			entries.add(new ForgetEntry(ssid, security));
		} else {
			entries.remove(new ForgetEntry(ssid, security));
		}
	}

	/** Drops the handled entries and saves. */
	public void forget(Collection<ForgetEntry> handled) {
		entries.removeAll(handled);
		save();
	}

	public void save() {
		Set<String> values = new HashSet<>();
		for (ForgetEntry entry : entries) {
			values.add(entry.security + ":" + entry.ssid);
		}
		// The whole set is replaced by a new set, and apply writes it without blocking the caller.
		prefs.edit().putStringSet(KEY_ENTRIES, values).apply();
	}
}
