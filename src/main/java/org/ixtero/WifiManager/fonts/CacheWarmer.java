package org.ixtero.WifiManager.fonts;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.ixtero.WifiManager.R;

/** The access-point vendor table (OUI prefix to maker), read once from a raw resource. */
public class CacheWarmer {

	private static CacheWarmer instance;

	private final Map<String, String> vendors = new HashMap<>();

	private CacheWarmer(Context context) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.oui), StandardCharsets.US_ASCII))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() > 7 && !line.startsWith("#")) {
					vendors.put(line.substring(0, 6), line.substring(7).trim());
				}
			}
		} catch (IOException x) {
			// an unreadable table shows no vendors
		}
	}

	public static synchronized CacheWarmer getInstance(Context context) {
		if (instance == null) {
			instance = new CacheWarmer(context.getApplicationContext());
		}
		return instance;
	}

	public static void preload(Context context) {
		getInstance(context);
	}

	/** The vendor of the access point with this BSSID, or null. */
	public String lookup(String bssid) {
		if (bssid == null) {
			return null;
		}
		String hex = bssid.replace(":", "").replace("-", "").toUpperCase(Locale.US);
		if (hex.length() != 12 || !hex.matches("[0-9A-F]+")) {
			return null;
		}
		return vendors.get(hex.substring(0, 6));
	}
}
