/*
 * Keeps the per-widget settings of the four size variants of the Wi-Fi toggle widget on top of
 * WidgetPrefs. Each setting is a key in one preferences file, named by the setting plus the widget
 * id. createForSize maps kinds 1 to 4 to a subclass. Subclasses supply the layout, theme, action,
 * kind and status drawing, while the extra hooks do nothing by default.
 */
package org.ixtero.WifiManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

/**
 * The stored settings of one Wi-Fi on/off widget, and what differs between the four sizes.
 */
public abstract class WidgetBase extends WidgetPrefs {

	static final String PREFS_NAME = "WifiWidgetPrefs";

	public int signalStyle;
	public boolean showDescription;

	protected WidgetBase() {
		super(PREFS_NAME);
	}

	/**
	 * Any kind outside 1 to 4 returns null, so callers must check the result.
	 */
	public static WidgetBase createForSize(int kind) {
		switch (kind) {
			case 1:
				return new WifiWidget_1x1.WidgetPrefs1x1();
			case 2:
				return new WifiWidget_2x1.WidgetPrefs2x1();
			case 3:
				return new WifiWidget_3x1.WidgetPrefs3x1();
			case 4:
				return new WifiWidget_4x1.WidgetPrefs4x1();
			default:
				return null;
		}
	}

	@Override
	public boolean loadWidgetPrefs(Context context, int widgetId) {
		// The base settings load first; when that fails, this widget's own keys are not read and
		// the fields keep their current values.
		if (!super.loadWidgetPrefs(context, widgetId)) {
			return false;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// For example, widget 42 reads "SignalStyle42"; missing keys give style 0 and no
		// description.
		signalStyle = prefs.getInt("SignalStyle" + widgetId, 0);
		showDescription = prefs.getBoolean("ShowDescription" + widgetId, false);
		return true;
	}

	@Override
	public void saveWidgetPrefs(Context context, int widgetId) {
		// commit writes synchronously, and only then does the base class save its own part.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putInt("SignalStyle" + widgetId, signalStyle)
				.putBoolean("ShowDescription" + widgetId, showDescription)
				.commit();
		super.saveWidgetPrefs(context, widgetId);
	}

	public static void deleteWidget(Context context, int widgetId) {
		deleteWidgetPrefs(context, PREFS_NAME, widgetId);
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.remove("SignalStyle" + widgetId)
				.remove("ShowDescription" + widgetId)
				.commit();
	}

	/** The legacy layout, used when getThemeStyle() gives null. */
	public abstract int getLayoutId();

	public abstract WidgetResources.WidgetLayout getThemeStyle();

	public void applyExtras(Context context, RemoteViews views) {
	}

	public abstract void setStatus(Context context, RemoteViews views, int statusId, int connectedFormatId, String ssid);

	public void applyStateExtras(Context context, RemoteViews views, APState state) {
	}

	public abstract String getActionName();

	public abstract int getWidgetKind();

	public boolean showsSignal() {
		return true;
	}

	/** The link speed, and 5 GHz, while connected; empty otherwise. */
	protected void updateSpeedViews(Context context, RemoteViews views, APState state) {
		String text = "";
		// Only state 15 shows a speed; goodLink then appends ", 5 GHz" to the formatted speed.
		if (state.state == 15) {
			text = WifiUtils.formatLinkSpeed(state.linkSpeed);
			if (state.goodLink) {
				text += ", 5 GHz";
			}
		}
		views.setTextViewText(R.id.wifi_speed, text);
	}
}
