package org.ixtero.WifiManager.fonts;

import android.app.backup.BackupManager;
import android.content.Context;

/** Tells the system backup manager that the backed-up prefs changed. */
public class BackupHelper {

	public static void dataChanged(Context context) {
		new BackupManager(context).dataChanged();
	}

	public static void requestBackup(Context context) {
		dataChanged(context);
	}

	public static void notifyRestored(Context context) {
		dataChanged(context);
	}
}
