package org.ixtero.WifiManager.controller;

import android.net.wifi.WifiInfo;
import android.os.Build;

public class SignalLevel {

	/** The link frequency in MHz, 0 where unknown. */
	public static int frequencyOf(WifiInfo info) {
		if (info == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return 0;
		}
		return Math.max(info.getFrequency(), 0);
	}
}
