/*
 * Keeps each widget's display options in a named SharedPreferences file, with each key built from
 * a fixed prefix plus the widget id; for example, widget 7 stores its alpha under "Alpha7". save
 * writes four values plus a "WidgetPresent" flag, load trusts an id only when that flag is set,
 * and delete removes all five keys.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.SharedPreferences;

public class WidgetPrefs {
	public static final byte[] publicKeyDer = new byte[98];

	private String prefsName;

	public int widgetId;
	public int style;
	public int alpha;
	public boolean showLabel;
	public boolean twoInOne;

	protected WidgetPrefs(String prefsName) {
		this.prefsName = prefsName;

		// -1 marks an object that has not been loaded or saved for a widget yet; 0xFF is fully
		// opaque.
		this.widgetId = -1;
		this.style = 0;
		this.alpha = 0xFF;
	}

	public boolean loadWidgetPrefs(Context context, int widgetId) {
		final SharedPreferences prefs = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final String suffix = String.valueOf(widgetId);

			// Without the flag, the fields keep their current values and the method returns false.
			if (prefs.getBoolean("WidgetPresent" + suffix, false)) {
				this.widgetId = widgetId;
				// style is stored under the "Description" key; renaming a key loses saved widgets.
				this.style = prefs.getInt("Description" + suffix, 0);
				this.alpha = prefs.getInt("Alpha" + suffix, 0xFF);
				this.twoInOne = prefs.getBoolean("TwoInOne" + suffix, false);
				// A missing ShowLabel value defaults to true, unlike TwoInOne.
				this.showLabel = prefs.getBoolean("ShowLabel" + suffix, true);
				return true;
			}
		}
		return false;
	}

	public void saveWidgetPrefs(Context context, int widgetId) {
		final SharedPreferences prefs = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				final String suffix = String.valueOf(widgetId);

				edit.putInt("Description" + suffix, this.style);
				edit.putInt("Alpha" + suffix, this.alpha);
				edit.putBoolean("ShowLabel" + suffix, this.showLabel);
				edit.putBoolean("TwoInOne" + suffix, this.twoInOne);

				edit.putBoolean("WidgetPresent" + suffix, true);

				edit.commit();
			}
		}
		// widgetId is updated even if no preferences could be written.
		this.widgetId = widgetId;
	}

	protected static void deleteWidgetPrefs(Context context, String prefsName,
			int widgetId) {
		final SharedPreferences prefs = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				final String suffix = String.valueOf(widgetId);

				edit.remove("Description" + suffix);
				edit.remove("Alpha" + suffix);
				edit.remove("TwoInOne" + suffix);
				edit.remove("ShowLabel" + suffix);
				edit.remove("WidgetPresent" + suffix);

				edit.commit();
			}
		}
	}

}
