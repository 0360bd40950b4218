/*
 * Backs up and restores two SharedPreferences files through the platform backup framework, using
 * one helper per file. Each phase is logged. After an entity keyed AdvancedPrefs is restored,
 * AdvancedOptions reloads the options.
 */
package org.ixtero.WifiManager;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class WifiBackupAgent extends BackupAgentHelper {
	
	@Override
	public void onCreate() {
		// The first argument is the helper key and the last is the preferences file name.
		PrefsHelper.registerHelper("advanced_prefs", this, "AdvancedPrefs");
		PrefsHelper.registerHelper("priority_networks", this, "BestNetworkSwitcher");
	}
	
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		FileLogger.logInfo("WifiBackupAgent", "onBackup");
		super.onBackup(oldState, data, newState);
	}
	
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		FileLogger.logInfo("WifiBackupAgent", "onRestore");
		super.onRestore(data, appVersionCode, newState);
	}

	/**
	 * A SharedPreferencesBackupHelper that adds logging and reloads options after a restore.
	 */
	private static class PrefsHelper extends SharedPreferencesBackupHelper {
		final Context context;
		final String prefsKey;

		/**
		 * The helper is registered under restoreKey, and the same string is kept as prefsKey for
		 * the log lines.
		 */
		static void registerHelper(String restoreKey, BackupAgentHelper helper, String prefsName) {
			BackupHelper backupHelper = new PrefsHelper(restoreKey, helper, prefsName);
			helper.addHelper(restoreKey, backupHelper);
		}

		PrefsHelper(String prefsKey, Context context, String prefsName) {
			super(context, prefsName);
			this.context = context;
			this.prefsKey = prefsKey;
		}

		@Override
		public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
				ParcelFileDescriptor newState) {
			FileLogger.logInfo("WifiBackupAgent", "performBackup %s", prefsKey);
			super.performBackup(oldState, data, newState);
			FileLogger.logInfo("WifiBackupAgent", "performBackup %s done", prefsKey);
		}

		@Override
		public void restoreEntity(BackupDataInputStream data) {
			String key = data.getKey();
			FileLogger.logInfo("WifiBackupAgent", "restoreEntity %s : %s", prefsKey, key);
			super.restoreEntity(data);
			FileLogger.logInfo("WifiBackupAgent", "restoreEntity %s : %s done", prefsKey, key);
			if (key != null) {
				// Runs after super.restoreEntity has written the data, so the reload sees the
				// restored values.
				if (key.equals("AdvancedPrefs")) {
					AdvancedOptions.reloadRestored(context);
				}
			}
		}
	}
}
