package org.ixtero.WifiManager;

/** A task run once a check passes. */
public interface Callback {
	void call();
}
