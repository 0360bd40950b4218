/*
 * Encodes bytes as standard Base64 text on a single line, with no line breaks.
 */
package org.ixtero.WifiManager;

import android.util.Base64;

public class Base64Util {

	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
