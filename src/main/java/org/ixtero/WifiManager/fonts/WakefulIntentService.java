/*
 * Pairs a shared, reference-counted partial wake lock with IntentService work. sendWakefulWork
 * acquires the lock before starting the service, and onHandleIntent releases it after
 * doWakefulWork, even when that throws.
 */
package org.ixtero.WifiManager.fonts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/** An IntentService that keeps the CPU awake from sendWakefulWork until doWakefulWork returns. */
public abstract class WakefulIntentService extends IntentService {

	private static PowerManager.WakeLock lock;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WifiManager:WakefulIntentService");
			lock.setReferenceCounted(true);
		}
		return lock;
	}

	public static void sendWakefulWork(Context context, Intent intent) {
		getLock(context).acquire();
		// When startService returns null, no service runs that could release this count, so it is
		// released here at once.
		if (context.startService(intent) == null) {
			getLock(context).release();
		}
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock wakeLock = getLock(this);
			// The isHeld check guards the release, because releasing a lock that is not held
			// throws.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}
}
