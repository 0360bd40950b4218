/*
 * Shows a dialog asking the user to turn location on when the secure location mode setting reads
 * as off. The shown flag limits the automatic prompt in update to once until setShown clears it,
 * while promptIfDisabled shows the dialog whenever location is off and dismisses it otherwise. The
 * dialog is created lazily and reused by both paths.
 */
package org.ixtero.WifiManager.compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;

import org.ixtero.WifiManager.DlgMarshEnableLocation;
import org.ixtero.WifiManager.fonts.DialogUtils;

@TargetApi(Build.VERSION_CODES.M)
class LocationSettingsPrompt extends MarshCompat {

	private Context context;
	private Dialog dialog;
	/**
	 * Set only by update or setShown; promptIfDisabled leaves it unchanged.
	 */
	private boolean shown;
	

	LocationSettingsPrompt(Context aContext) {
		context = aContext;
	}

	// true only when the location mode setting reads as off
	private boolean isLocationOff() {
		int mode = -1;
		try { 
			// A failed read leaves -1, which differs from LOCATION_MODE_OFF, so an error counts as
			// location being on.
			mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, -1);
		} catch(Exception e) {
		}
		return mode == Settings.Secure.LOCATION_MODE_OFF;
	}
	
	@Override
	public void update(boolean aRequestDlgHideAtOnce, boolean aKeepHiddenIfPreviouslyQuit) {
		if (aRequestDlgHideAtOnce) {
			dialog = DialogUtils.dismiss(dialog);
		} else if (!aKeepHiddenIfPreviouslyQuit) {
			if (!shown && isLocationOff()) {
				shown = true;
				if (dialog == null) {
					dialog = new DlgMarshEnableLocation(context);
				}
				dialog.show();
			}
		}
	}

	public boolean promptIfDisabled() {
		if (isLocationOff()) {
			if (dialog == null) {
				dialog = new DlgMarshEnableLocation(context);
			}
			dialog.show();
			return true;
		} else {
			dialog = DialogUtils.dismiss(dialog);
		}
		return false;
	}
	
	public boolean isShown() {
		return shown;
	}
	
	public void setShown(boolean aShown) {
		shown = aShown;
	}

	@Override
	public void dismiss() {
		dialog = DialogUtils.dismiss(dialog);
		
	}


}
