/*
 * Sets up FileLogger once when the application process starts.
 */
package org.ixtero.WifiManager;

import android.app.Application;

public class WifiApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		FileLogger.init(this);
	}
}
