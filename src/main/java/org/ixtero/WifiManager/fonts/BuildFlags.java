package org.ixtero.WifiManager.fonts;

/** Build-time switches; this is a release build. */
public class BuildFlags {

	public static boolean isDebug() {
		return false;
	}
}
