package org.ixtero.WifiManager.fonts;

import android.app.Dialog;

public class DialogUtils {

	/** Dismisses the dialog if there is one; returns null so callers can clear their field. */
	public static Dialog dismiss(Dialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
		return null;
	}
}
