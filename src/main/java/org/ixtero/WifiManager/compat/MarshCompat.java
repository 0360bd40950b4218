/*
 * Version gate for the location prompt: create returns a LocationSettingsPrompt on Android M and
 * later and null on older releases, so callers must check for null before use.
 */
package org.ixtero.WifiManager.compat;

import android.content.Context;
import android.os.Build;

public abstract class MarshCompat {

	public static MarshCompat create(Context aContext) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return new LocationSettingsPrompt(aContext);
		} else {
			return null;
		}
	}

	public abstract void dismiss();

	public abstract boolean isShown();

	public abstract boolean promptIfDisabled();

	public abstract void setShown(boolean aShown);

	
	public abstract void update(boolean aRequestDlgHideAtOnce, boolean aKeepHiddenIfPreviouslyQuit);


}
