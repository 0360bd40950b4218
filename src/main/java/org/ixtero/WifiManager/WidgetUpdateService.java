/*
 * Turns each start intent into a WidgetUpdateThread work item and queues it, passing the service
 * and its startId along. When the intent is null or no work item can be built from it, the service
 * stops for that start right away.
 */
package org.ixtero.WifiManager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WidgetUpdateService extends Service {
	
	@Override
	public void onCreate() {
		FileLogger.logInfo("WidgetUpdateService", "onCreate");
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		FileLogger.logInfo("WidgetUpdateService", "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		FileLogger.logInfo("WidgetUpdateService", "onStart: %s", intent);

		if (intent != null) {
			WidgetUpdateThread.WorkItem workItem = WidgetUpdateThread.WorkItem.fromIntent(intent, this, startId);
			if (workItem != null) {
				WidgetUpdateThread.enqueueWorkItem(this, workItem);
				return;
			}
		}

		// stopSelf(startId) stops the service only if no newer start has arrived since.
		stopSelf(startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through start intents.
		return null;
	}
}
