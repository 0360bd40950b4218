/*
 * Restricts a text field to digits and dots through one shared listener, created on the first
 * getInstance call.
 */
package org.ixtero.WifiManager;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/** Lets digits and dots into an IPv4 address field. */
public class IpKeyListener extends NumberKeyListener {

	private static final char[] ACCEPTED = "0123456789.".toCharArray();
	private static IpKeyListener instance;

	public static synchronized IpKeyListener getInstance() {
		if (instance == null) {
			instance = new IpKeyListener();
		}
		return instance;
	}

	@Override
	protected char[] getAcceptedChars() {
		return ACCEPTED;
	}

	@Override
	public int getInputType() {
		// The phone class brings up a numeric keypad, while the accepted characters still decide
		// what gets in.
		return InputType.TYPE_CLASS_PHONE;
	}
}
