package org.ixtero.WifiManager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;

public class WifiUtils {
	private static long cachedAndroidId;

	/**
	 * Whether the device needs special handling. Only reads the product name and always
	 * reports false.
	 */
	public static boolean isSpecialDevice() {
		String product = Build.PRODUCT;
		return false;
    }

	/**
	 * Show a toast string from an int resource ID and an set of replacement arguments
	 *
	 * @param context a context
	 * @param resId resource ID, to call Context.getString()
	 * @param args For Context.getString
	 */
	public static void showToast(Context context, int resId, Object... args) {
		String s = context.getString(resId, args);
		Toast.makeText(context, s, Toast.LENGTH_LONG).show();
	}

	/**
	 * Show a toast string from an int resource ID
	 *
	 * @param context a context
	 * @param resId resource ID, to call Context.getString()
	 */
	public static void showToast(Context context, int resId) {
		String s = context.getString(resId);
		Toast.makeText(context, s, Toast.LENGTH_LONG).show();
	}

	/**
	 * Show a toast string from a string variable
	 *
	 * @param context a context
	 * @param text string to show
	 */
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Show a long toast with the address switch layout and formatted text
	 *
	 * @param context a context
	 * @param formatString format for String.format
	 * @param args format arguments
	 */
	public static void showAddressSwitchToast(Context context, String formatString, Object... args) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.address_switch_toast, null);

		TextView textView = (TextView) view.findViewById(R.id.toast_text);
		textView.setText(String.format(formatString, args));

		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.show();
	}

	/**
	 * Convert auth feature constant to string value
	 *
	 * @param context a context
	 * @param kind auth feature kind (0 open, 1 WEP, 2 WPA, 3 EAP)
	 * @return name string
	 */
	public static String getAuthFeatureName(Context context, int kind) {
		switch (kind) {
		case 0:
			return context.getString(R.string.auth_features_open);
		case 1:
			return context.getString(R.string.auth_features_wep);
		case 2:
			return context.getString(R.string.auth_features_wpa);
		case 3:
			return context.getString(R.string.auth_features_eap);
		}
		// Unknown kinds give an empty string, not null.
		return "";
	}

	/**
	 * Return signal strength (percentage or dBm) as string
	 *
	 * @param level signal level
	 * @param format 1 for dBm, 2 for percent
	 * @return string, e.g. "-60 dBm" or "60 %"
	 */
	public static String formatSignal(int level, int format) {
		if (format == 1) {
			return String.valueOf(level) + " dBm";
		}
		if (format == 2) {
			return String.valueOf(signalPercent(level)) + " %";
		}
		// Any format other than 1 or 2 yields an empty string.
		return "";
	}

	/**
	 * Get signal strength drawable
	 *
	 * @param level signal level
	 * @param arr level drawable array
	 * @return correct drawable for signal level
	 */
	public static Drawable getSignalDrawable(int level, Drawable[] arr) {
		// The array needs at least four drawables, weakest first. The -55/-70/-85 thresholds are
		// repeated in signalIconRes and signalLevel and must change together.
		if (level >= -55) {
			return arr[3];
		}
		if (level >= -70) {
			return arr[2];
		}
		if (level >= -85) {
			return arr[1];
		}
		return arr[0];
	}

	/**
	 * Format IPv4 address into string
	 *
	 * @param ip address
	 * @return address string
	 */
	public static String formatIpAddress(int ip) {
		return Formatter.formatIpAddress(ip);
	}

	/**
	 * Format link speed string. Values above 3500 are shown as 54.
	 *
	 * @param rate link speed (Mbps)
	 * @return rate string (with Mbps)
	 */
	public static String formatLinkSpeed(int rate) {
		if (rate > 3500) {
			rate = 54;
		}
		return String.valueOf(rate) + " Mbps";
	}

	/**
	 * Calculate channel from frequency
	 *
	 * @param freq frequency (MHz)
	 * @return channel (0 if not known)
	 */
	public static int channelFromFrequency(int freq) {
		// The 5 GHz lookup runs first. Frequencies in 4900..5900 that it cannot map fall through
		// to the 2.4 GHz table and end up as 0.
		if (freq >= 4900 && freq <= 5900) {
			int channel = channelFromFrequency5(freq);
			if (channel > 0) {
				return channel;
			}
		}

		int channel = 0;

		// 2.4 GHz
		switch (freq) {
		case 2412:
			channel = 1;
			break;
		case 2417:
			channel = 2;
			break;
		case 2422:
			channel = 3;
			break;
		case 2427:
			channel = 4;
			break;
		case 2432:
			channel = 5;
			break;
		case 2437:
			channel = 6;
			break;
		case 2442:
			channel = 7;
			break;
		case 2447:
			channel = 8;
			break;
		case 2452:
			channel = 9;
			break;
		case 2457:
			channel = 10;
			break;
		case 2462:
			channel = 11;
			break;
		case 2467:
			channel = 12;
			break;
		case 2472:
			channel = 13;
			break;
		case 2484:
			channel = 14;
			break;
		}

		return channel;
	}

	private static int channelFromFrequency5(int freq) {
		// 4.9 GHz
		if (freq >= 4915 && freq <= 4980) {
			// Integer division: 4920 gives 184, and an off-grid value rounds down to the channel
			// below.
			return 183 + (freq - 4915) / 5;
		}

		// 5 GHz, lower range
		if (freq >= 5170 && freq <= 5320) {
			// e.g. 5180 gives 34 + 2 = 36.
			return 34 + (freq - 5170) / 5;
		}

		// 5 GHz, upper range
		if (freq >= 5500 && freq <= 5825) {
			// e.g. 5500 gives 100 and 5745 gives 149.
			return 100 + (freq - 5500) / 5;
		}

		// -1 tells the caller to try the 2.4 GHz table.
		return -1;
	}

	/**
	 * Channel width
	 *
	 * @param value channelWidth
	 * @return string representation
	 */
	public static String formatChannelWidth(int value) {
		StringBuilder result = new StringBuilder();

		// Value 4 is shown as "80+ MHz". Every other value not listed returns null, so callers
		// must handle null.
		switch (value) {
		case 0:
			result.append(20);
			break;
		case 1:
			result.append(40);
			break;
		case 2:
			result.append(80);
			break;
		case 4:
			result.append(80).append("+");
			break;
		default:
			return null;
		}

		result.append(" ").append("MHz");
		return result.toString();
	}

	/**
	 * Extract value from quoted string
	 *
	 * @param s quoted string
	 * @return value
	 */
	public static String unquote(String s) {
		if (s != null) {
			int l = s.length();
			// At least three characters are required, so a lone quote or a string of just two
			// quotes is returned unchanged.
			if (l >= 3 && s.charAt(0) == '"' && s.charAt(l - 1) == '"') {
				s = s.substring(1, l - 1);
			}
		}
		return s;
	}

	/**
	 * Quote a string
	 *
	 * @param s valid unquoted string
	 * @return valid quoted string
	 */
	public static String quote(String s) {
		if (s != null) {
			return "\"" + s + "\"";
		}
		return null;
	}

	/**
	 * Compare if two strings are exactly equal. Assume that null string is equal to null string.
	 *
	 * @param s1 left expression
	 * @param s2 right expression
	 * @return are equal
	 */
	public static boolean equalsIgnoreNull(String s1, String s2) {
		if (s1 == null && s2 == null) {
			return true;
		}
		if (s1 != null && s2 != null) {
			return s1.equals(s2);
		}
		return false;
	}

	/**
	 * Trimmed string conversion for input charSequence
	 *
	 * @param input
	 * @return trimmed string
	 */
	public static String trimToNull(CharSequence input) {
		// Whitespace-only input also yields null, so callers only ever get null or non-blank text.
		if (input != null && input.length() != 0) {
			String ret = input.toString().trim();
			if (ret.isEmpty()) {
				return null;
			}
			return ret;
		}
		return null;
	}

	/**
	 * Read raw resource text file contents (UTF-8 encoding)
	 *
	 * @param context a context
	 * @param id resource ID
	 * @return resource data (null on failure)
	 */
	public static CharSequence readRawResourceText(Context context, int id) {
		InputStream is = context.getResources().openRawResource(id);

		try {
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			try {
				BufferedReader br = new BufferedReader(isr);
				StringBuilder sb = new StringBuilder();

				String line;
				while ((line = br.readLine()) != null) {
					// Every line, the last one included, ends with '\n'. The original line
					// endings, including "\r\n", are not kept.
					sb.append(line).append('\n');
				}
				return sb;
			} catch (IOException x) {
				return null;
			} finally {
				try {
					is.close();
				} catch (IOException x) {
				}
			}
		} catch (UnsupportedEncodingException x) {
			return null;
		}
	}

	/**
	 * Builds styled text based on text resource data. This handles the following markups: <br>
	 * 1. A line starting with "* " loses the prefix and is in bold <br>
	 * 2. A line starting with "- " loses the prefix <br>
	 * Anything else is handled as a plain text
	 *
	 * @param context a context
	 * @param id resource ID
	 * @return styled resource data (null on failure)
	 */
	public static CharSequence readRawResourceStyledText(Context context, int id) {
		InputStream is = context.getResources().openRawResource(id);

		try {
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			try {
				BufferedReader br = new BufferedReader(isr);
				SpannableStringBuilder sb = new SpannableStringBuilder();

				String line;
				while ((line = br.readLine()) != null) {
					StyleSpan span = null;

					if (line.startsWith("* ")) {
						span = new StyleSpan(Typeface.BOLD);
						line = line.substring(2);
					} else
						if (line.startsWith("- ")) {
							line = line.substring(2);
						}

					// The start offset is taken before appending, so the span covers exactly the
					// stripped line.
					int start = span != null ? sb.length() : -1;
					sb.append(line);
					if (span != null) {
						sb.setSpan(span, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					// The newline is added after setSpan so bold never covers the line break. With
					// SPAN_EXCLUSIVE_EXCLUSIVE, text later inserted at either edge is not bold.
					sb.append('\n');
				}
				return sb;
			} catch (IOException x) {
				return null;
			} finally {
				try {
					is.close();
				} catch (IOException x) {
				}
			}
		} catch (UnsupportedEncodingException x) {
			return null;
		}
	}

	/**
	 * Get the device's ANDROID_ID parsed as a hex number, cached after the first call.
	 * A fixed fallback id is used when it is missing or shorter than 16 characters.
	 *
	 * @param context
	 * @return id as long
	 */
	public static long getAndroidIdLong(Context context) {
		synchronized (WifiUtils.class) {
			// 0 doubles as "not yet computed". The lock matters because the digits are shifted
			// straight into the shared static field.
			if (cachedAndroidId == 0L) {
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				// A missing id, or one shorter than 16 characters, is replaced by the fixed
				// fallback.
				if (androidId == null || androidId.length() < 16) {
					androidId = "682e549c9774d56d";
				}

				// Each character adds one hex digit, and 16 digits fill the long. Longer ids shift
				// out their leading digits, so only the last 16 count. Characters outside 0-9, a-f
				// and A-F still shift but add 0. For example, "1a" would give 0x1A = 26.
				for (int i = 0, l = androidId.length(); i < l; i++) {
					cachedAndroidId <<= 4;

					int temp = androidId.charAt(i);
					if (temp >= 'A' && temp <= 'F') {
						cachedAndroidId |= (temp - 'A') + 10;
					} else
						if (temp >= 'a' && temp <= 'f') {
							cachedAndroidId |= (temp - 'a') + 10;
						} else
							if (temp >= '0' && temp <= '9') {
								cachedAndroidId |= (temp - '0');
							}
				}
			}
			return cachedAndroidId;
		}
	}

	/**
	 * Set visibility of views based on list of IDs
	 *
	 * @param parent parent container to search
	 * @param ids view IDs
	 * @param isVisible desired visibility of items
	 */
	public static void setVisibleByIds(View parent, int[] ids, boolean isVisible) {
		// Hidden means GONE, so the view also gives up its layout space.
		setVisibilityByIds(parent, ids, isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Set visibility of views based on list of IDs
	 *
	 * @param parent parent container to search
	 * @param ids view IDs
	 * @param visibility desired visibility
	 */
	public static void setVisibilityByIds(View parent, int[] ids, int visibility) {
		for (int id : ids) {
			View view = parent.findViewById(id);
			// IDs not found under parent are skipped without error.
			if (view != null) {
				view.setVisibility(visibility);
			}
		}
	}

	/**
	 * Set visibility of a view based on its ID
	 *
	 * @param parent parent container to search
	 * @param id view ID
	 * @param visibility desired visibility
	 */
	public static void setVisibilityById(View parent, int id, int visibility) {
		View view = parent.findViewById(id);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Set enabled of views based on list of IDs
	 *
	 * @param parent parent container to search
	 * @param ids resource IDs
	 * @param isEnabled desired enabled of items
	 */
	public static void setEnabledByIds(View parent, int[] ids, boolean isEnabled) {
		for (int id : ids) {
			View view = parent.findViewById(id);
			if (view != null) {
				view.setEnabled(isEnabled);
			}
		}
	}

	/**
	 * Set enabled and visible of menu item based on resource id
	 *
	 * @param menu menu to search
	 * @param id resource ID
	 * @param isEnabled is enabled
	 * @param isVisible is visible
	 */
	public static void setMenuItemState(Menu menu, int id, boolean isVisible, boolean isEnabled) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setVisible(isVisible);
			// A hidden item is always disabled, whatever isEnabled says. In the arguments,
			// isVisible comes before isEnabled.
			item.setEnabled(isVisible && isEnabled);
		}
	}

	/**
	 * Retrieve WifiManager instance
	 *
	 * @param context
	 * @return WifiManager object
	 */
	public static WifiManager getWifiManager(Context context) {
		// Goes through the application context, so the service is not obtained from the passed-in
		// activity.
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Encode parameter by UTF-8 encoding
	 *
	 * @param s parameter to encode
	 * @return encoded string
	 */
	public static String urlEncode(String s) {
		if (s != null) {
			try {
				return URLEncoder.encode(s, "utf-8");
			} catch (Exception x) {
			}
		}
		return null;
	}

	/**
	 * Decode parameter by UTF-8 encoding
	 *
	 * @param s parameter to decode
	 * @return decoded string
	 */
	public static String urlDecode(String s) {
		if (s != null) {
			try {
				// Any failure, such as a malformed %-sequence, returns null, the same as a null
				// input.
				return URLDecoder.decode(s, "utf-8");
			} catch (Exception x) {
			}
		}
		return null;
	}

	public interface Predicate<T> {
		boolean test(T t);
	}

	/**
	 * Keeps only the items the predicate accepts. Removal goes through the iterator, so the
	 * collection must support Iterator.remove.
	 */
	public static <T> void filterInPlace(Collection<T> target, Predicate<T> predicate) {
		for (Iterator<T> iterator = target.iterator(); iterator.hasNext();) {
			if (!predicate.test(iterator.next())) {
				iterator.remove();
			}
		}
	}

	/**
	 * Test ConnectivityManager to determine if the phone has mobile connectivity
	 *
	 * @param context
	 * @return true if the system supports mobile connectivity
	 */
	public static boolean isMobileSupported(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			try {
				// isNetworkSupported is found by reflection. If it is missing, throws, or returns
				// a non-Boolean, mobile is reported as supported. The same happens when there is
				// no ConnectivityManager.
				Method method = ConnectivityManager.class.getMethod("isNetworkSupported",
						Integer.TYPE);
				Object result = method.invoke(connectivityManager, ConnectivityManager.TYPE_MOBILE);
				if (result instanceof Boolean) {
					return (Boolean) result;
				}
			} catch (Exception x) {
				FileLogger.logWarning("Util", "Cannot determine if has mobile connection", x);
			}
		}
		return true;
	}

	/**
	 * Apply window flags and theme from setting to an activity
	 *
	 * @param activity
	 */
	public static void applyTheme(Activity activity) {
		Window window = activity.getWindow();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		boolean isFloating = window.isFloating();

		// The theme must be set before the activity inflates its views. A stored 0, which is also
		// the default, picks light, and any other value picks dark.
		if (activity.getSharedPreferences("org.ixtero.WifiControl.Prefs",
				Context.MODE_PRIVATE).getInt("managerThemeNew", 0) == 0) {
			// Floating windows and pre-Lollipop devices always get the DialogWhenLarge variant.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isFloating) {
				activity.setTheme(R.style.ThemeCompat_Light);
			} else {
				activity.setTheme(R.style.ThemeCompat_DialogWhenLarge_Light);
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !isFloating) {
				activity.setTheme(R.style.ThemeCompat_Dark);
			} else {
				activity.setTheme(R.style.ThemeCompat_DialogWhenLarge_Dark);
			}
		}
	}

	public static int signalPercent(int level) {
		// Maps -100 dBm to 0 and -50 dBm to 100 in steps of 2 per dBm, clamped. For example, -70
		// gives 60 and -120 gives 0.
		int value = (level + 100) * 2;
		if (value < 0) {
			value = 0;
		} else
			if (value > 100) {
				value = 100;
			}

		return value;
	}
	
	/**
	 * Uses the same thresholds as getSignalDrawable, with signal_new_4 for the strongest signal.
	 */
	public static int signalIconRes(int level) {
		if (level >= -55) {
			return R.drawable.signal_new_4;
		}
		if (level >= -70) {
			return R.drawable.signal_new_3;
		}
		if (level >= -85) {
			return R.drawable.signal_new_2;
		}
		return R.drawable.signal_new_1;
	}
	
	/**
	 * Returns 4 for the strongest signal and 1 for the weakest, with the same thresholds as
	 * getSignalDrawable.
	 */
	public static int signalLevel(int level) {
		if (level >= -55) {
			return 4;
		}
		if (level >= -70) {
			return 3;
		}
		if (level >= -85) {
			return 2;
		}
		return 1;
	}
	
}
