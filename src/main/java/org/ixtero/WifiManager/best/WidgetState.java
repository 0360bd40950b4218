/*
 * Keeps the best-network widget's settings through WidgetPrefs in their own preferences file;
 * deleteState removes one widget's entries from that file.
 */
package org.ixtero.WifiManager.best;

import android.content.Context;

import org.ixtero.WifiManager.WidgetPrefs;

/** The stored settings of one best-network widget. */
public class WidgetState extends WidgetPrefs {

	private static final String PREFS_NAME = "BestNetworkWidgetPrefs";

	public WidgetState() {
		super(PREFS_NAME);
	}

	public static void deleteState(Context context, int widgetId) {
		deleteWidgetPrefs(context, PREFS_NAME, widgetId);
	}
}
