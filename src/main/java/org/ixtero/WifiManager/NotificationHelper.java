/*
 * Shows or removes the app's ongoing status notification for the current Wi-Fi state, taking its
 * options either from an AppSettings object or from saved preferences. Both entry points feed
 * postNotification. It cancels the notification when the icon option is off, and otherwise picks
 * icon, title, text, ticker and sub-text from the state code. Static lastState and notifiedSsid,
 * guarded by lock, record what was last shown, so a repeated state can be posted without a ticker.
 * On devices before Lollipop, the connected state can add a large icon drawn into one shared
 * bitmap with a coloured signal bar.
 */
package org.ixtero.WifiManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;

public class NotificationHelper {
	
	/**
	 * Uses options already loaded into settings; notifyState reads the same four options from
	 * preferences instead.
	 */
	public static void notifyFromParams(Context context, AppSettings settings, APState state) {
		postNotification(context, settings.notificationIcon, settings.notificationState,
				settings.notificationMinPriority, settings.signalType,
				state);
	}

	/**
	 * These defaults match the preference defaults, so a null prefs object means icon off, state
	 * on, normal priority and signal type 0.
	 */
	public static void notifyState(Context context, APState state) {
		boolean notification_icon = false;
		boolean notification_state = true;
		boolean notification_min_priority = false;
		int signal_type = 0;

		SharedPreferences prefs = context.getSharedPreferences("org.ixtero.WifiControl.Prefs", Context.MODE_PRIVATE);
		if (prefs != null) {
			notification_icon = prefs.getBoolean("managerNotificationIcon", false);
			notification_state = prefs.getBoolean("managerNotificationState", true);
			notification_min_priority = prefs.getBoolean("managerNotificationMinPriority", false);
			signal_type = prefs.getInt("managerSignalTypeNew", 0);
		}

		postNotification(context, notification_icon, notification_state, notification_min_priority, signal_type, state);
	}

	/**
	 * With notification_icon false, it cancels id 1972 and leaves lastState and notifiedSsid
	 * unchanged. With it true, it posts under the same id, replacing any earlier notification.
	 */
	private static void postNotification(Context context, 
			boolean notification_icon, boolean notification_state, boolean notification_min_priority,
			int signal_type, APState state) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (notification_icon) {
			// Without the state option only the bare icon is shown
			if (!notification_state) {
				state = null;
			}

			Intent intent = new Intent(context, WifiControlActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			// FLAG_UPDATE_CURRENT reuses any existing PendingIntent for request code 0 and updates
			// it with this intent's extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			String ssid = null;
			String ip = null;
			int smallIcon = 0;

			// Resolved outside the lock. AdvancedOptions can supply a custom icon, which is used
			// only when connected, and a description that replaces the SSID both as title and as
			// notifiedSsid.
			if (state != null) {
				ssid = state.ssid;
				AdvancedOptions options = AdvancedOptions.getInstance(context);
				AdvancedOptions.AdvancedItem ro = options.resolveOption(ssid, state.bssid);
				smallIcon = options.getIconId(ro);
				if (AdvancedOptions.getDescription(ro) != null) {
					ssid = ro.description;
				}
			}

			int icon = 0;
			Bitmap bitmap = null;
			String title = null;
			String details = null;
			CharSequence message = null;
			CharSequence ticker = null;

			// Holding the lock keeps the reads of lastState and notifiedSsid together with their
			// update at the end of the block, so concurrent callers do not interleave.
			synchronized (lock) {
				if (state != null) {
					title = context.getString(R.string.app_name);

					switch (state.state) {
					case 3:
						// Disabling wifi
						icon = R.drawable.status_icon_v14_disabled;
						ticker = context.getString(R.string.widget_disabling_wifi);
						message = ticker;
						// The ticker shows only when the state is entered; a repeated post of the
						// same state has a null ticker.
						if (lastState == 3) {
							ticker = null;
						}
						break;

					case 1:
						// Wifi disabled
						icon = R.drawable.status_icon_v14_disabled;
						message = context.getString(R.string.widget_disabled);
						ticker = null;
						break;

					case 2:
						// Enabling wifi
						icon = R.drawable.status_icon_v14_enabled;
						ticker = context.getString(R.string.widget_enabling_wifi);
						message = ticker;
						if (lastState == 2) {
							ticker = null;
						}
						break;

					case 11:
						// Connecting
						icon = R.drawable.status_icon_v14_enabled;
						message = context.getString(R.string.widget_connecting);
						if (ssid != null) {
							title = ssid;
						}
						break;

					case 12:
						// Authenticating
						icon = R.drawable.status_icon_v14_enabled;
						message = context.getString(R.string.widget_authenticating);
						if (ssid != null) {
							title = ssid;
						}
						break;

					case 14:
						// Obtaining an IP address
						icon = R.drawable.status_icon_v14_enabled;
						message = context.getString(R.string.widget_getting_ip);
						if (ssid != null) {
							title = ssid;
						}
						break;

					case 15:
						// Connected
						ip = Formatter.formatIpAddress(state.ipAddress);
						icon = smallIcon != 0 ? smallIcon : R.drawable.status_icon_v14_connected;
						message = context.getString(R.string.widget_connected_arg, ip);
						if (ssid != null) {
							title = ssid;
							// A ticker appears on a new connection, or when the shown name has
							// changed since the last post, for example moving from one SSID to
							// another while staying in state 15.
							if (lastState != 15
									|| !WifiUtils.equalsIgnoreNull(notifiedSsid, ssid)) {
								ticker = context.getString(R.string.widget_connected_arg, ssid);
							}
							// With a link-local address, the IP inside the message is drawn in
							// 0xffffbb33, and the icon switches to the private one, replacing any
							// custom icon.
							if (state.hasLinkLocalAddress()) {
								if (ip != null) {
									String s = message.toString();
									int ix = s.indexOf(ip);
									if (ix >= 0) {
										int ixe = ix + ip.length();
										if (ixe <= s.length()) {
											SpannableStringBuilder styled = new SpannableStringBuilder(message);
											styled.setSpan(new ForegroundColorSpan(0xffffbb33),
													ix, ixe, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
											message = styled;
										}
									}
								}
								icon = R.drawable.status_icon_v14_private;
							}
							// The level bitmap is built only when rssi is not -200, the level is 1
							// to 4, and the device runs an SDK older than Lollipop.
							if (state.rssi != -200) {
								int signal = WifiUtils.signalLevel(state.rssi);
								if (signal >= 1 && signal <= 4) {
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
										bitmap = createLevelIcon(context, icon, signal);
									}
								}
							}

							StringBuilder sb = new StringBuilder();
							java.util.Formatter f = new java.util.Formatter(sb);

							// Type 0 becomes 1 here; the change stays local to this call.
							if (signal_type == 0) {
								signal_type = 1;
							}

							// Sub-text takes the form "<linkSpeed> Mbps[, 5 GHz], <signal>", for
							// example "72 Mbps, 5 GHz, " followed by the formatSignal text when
							// goodLink is set.
							f.format("%d %s", state.linkSpeed, "Mbps");

							if (state.goodLink) {
								sb.append(", ");
								sb.append("5 GHz");
							}

							sb.append(", ");
							sb.append(WifiUtils.formatSignal(state.rssi, signal_type));

							details = sb.toString();
							f.close();
						}
						break;

					case 17:
						// Disconnecting
						icon = R.drawable.status_icon_v14_enabled;
						message = context.getString(R.string.widget_disconnecting);
						if (ssid != null) {
							title = ssid;
						}
						break;

					case 16:
						// Connection failed
						icon = R.drawable.status_icon_v14_error;
						message = context.getString(R.string.widget_failed);
						if (ssid != null) {
							title = ssid;
						}
						break;	

					default:
						icon = R.drawable.status_icon_v14_enabled;
						message = context.getString(R.string.widget_enabled_no_conn);
						break;
					}

				} else {
					// With no state, either because none was given or because the state option hid
					// it, a generic app-name notification is shown, and the remembered state is
					// reset to -1 below.
					icon = R.drawable.status_icon_v14_disabled;
					message = context.getString(R.string.notification_icon_message);
					title = context.getString(R.string.app_name);
					ticker = context.getString(R.string.app_name);
				}

				if (state != null) {
					lastState = state.state;
					notifiedSsid = ssid;
				} else {
					lastState = -1;
					notifiedSsid = null;
				}
			}

			android.support.v4.app.NotificationCompat.Builder note = new android.support.v4.app.NotificationCompat.Builder(context);
			note.setSmallIcon(icon);
			note.setTicker(ticker);
			note.setWhen(System.currentTimeMillis());
			note.setContentTitle(title);
			note.setContentText(message);
			note.setContentIntent(contentIntent);
			if (details != null) {
				note.setSubText(details);
			}
			if (bitmap != null) {
				note.setLargeIcon(bitmap);
			}
			if (notification_min_priority) {
				note.setPriority(Notification.PRIORITY_MIN);
			}

			Notification notification = note.build();
			// FLAG_NO_CLEAR and FLAG_ONGOING_EVENT stop the user from clearing the notification.
			notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

			nm.notify(1972, notification);

		} else {
			nm.cancel(1972);
		}
	}

	/**
	 * Indexed directly by signal level, which the only caller limits to 1 to 4.
	 */
	private static final int[] levelColors = { 0, 0xffcc0000, 0xffff8800, 0xffffbb33, 0xff99cc00 };

	/**
	 * These are created once and reused, so each createLevelIcon call redraws the same bitmap and
	 * returns the same object.
	 */
	private static Bitmap iconBitmap;
	private static Canvas iconCanvas;
	private static Paint iconPaint;
	private static int iconSize;
	private static int iconLevelSize;

	/**
	 * Clears the shared bitmap, centres the base drawable on it, then paints a full-width bar of
	 * iconLevelSize pixels along the bottom in the level colour. For example, a 64 px icon with a
	 * 6 px bar fills rows 58 to 63.
	 */
	private static Bitmap createLevelIcon(Context context, int icon, int level) {
		Resources res = context.getResources();

		// Sizes are read from resources on first use; an iconSize of 0 marks them as not yet
		// loaded.
		if (iconSize == 0) {
			iconSize = res.getDimensionPixelSize(R.dimen.notification_icon_size);
			iconLevelSize = res.getDimensionPixelSize(R.dimen.notification_icon_level_size);
		}
		if (iconCanvas == null) {
			iconBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
			iconCanvas = new Canvas(iconBitmap);
		}
		if (iconPaint == null) {
			iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			iconPaint.setStyle(Paint.Style.FILL);
		}

		// CLEAR mode wipes the previous drawing to transparent before redrawing.
		iconCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

		Drawable base = res.getDrawable(icon);
		int w = base.getIntrinsicWidth();
		int h = base.getIntrinsicHeight();
		// Integer centring: a 48 px drawable in a 64 px icon starts at offset 8.
		int x0 = (iconSize - w) / 2;
		int y0 = (iconSize - h) / 2;

		base.setBounds(x0, y0, x0 + w, y0 + h);
		base.draw(iconCanvas);

		iconPaint.setColor(levelColors[level]);
		iconCanvas.drawRect(0, iconSize - iconLevelSize, iconSize, iconSize, iconPaint);

		return iconBitmap;
	}

	/**
	 * A lastState of -1 means nothing has been posted yet, or the last post had no state.
	 */
	private static final Object lock = new Object();
	private static int lastState = -1;
	private static String notifiedSsid = null;

}
