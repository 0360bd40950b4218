package org.ixtero.WifiManager;

import java.util.List;

/**
 * A source of networks that replaces the radio. Nothing installs one, so the radio is used.
 */
public abstract class NetworkSource {

	/** The active source, or null when the radio is used. */
	public static NetworkSource getInstance() {
		return null;
	}

	public abstract List<APList.Item> getItems();

	public abstract boolean isTestMode();

	public abstract boolean isActive();

	public abstract String displayName();
}
