/*
 * Creates the condensed sans-serif regular and bold typefaces once, on the first getInstance call,
 * and shares them through that one instance. The context argument plays no part in building them.
 */
package org.ixtero.WifiManager.fonts;

import android.content.Context;
import android.graphics.Typeface;

/** The typefaces the radar and the list draw with. */
public class AppContextProvider {

	private static final String FAMILY_NAME = "sans-serif-condensed";
	private static AppContextProvider instance;

	public final Typeface regularTypeface;
	public final Typeface boldTypeface;
	public final int boldStyleMask;

	private AppContextProvider() {
		regularTypeface = Typeface.create(FAMILY_NAME, Typeface.NORMAL);
		boldTypeface = Typeface.create(FAMILY_NAME, Typeface.BOLD);
		boldStyleMask = Typeface.BOLD;
	}

	/**
	 * Synchronized, so concurrent first calls build only one instance.
	 */
	public static synchronized AppContextProvider getInstance(Context context) {
		if (instance == null) {
			instance = new AppContextProvider();
		}
		return instance;
	}

	public static String getFamilyName() {
		return FAMILY_NAME;
	}
}
