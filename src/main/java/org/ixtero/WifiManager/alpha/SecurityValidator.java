/*
 * Lets a listener ask whether the current security input is complete.
 */
package org.ixtero.WifiManager.alpha;

public interface SecurityValidator {
	public boolean isValid();
}
