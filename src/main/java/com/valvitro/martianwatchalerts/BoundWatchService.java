package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Base of the services added beside CheckBatteryService and its kin, with the same pattern: while
 * the link is wanted ("spwatch_service"), bind SpwatchService, keep the start intent until the
 * bind comes up, then hand it to handleIntent with mService ready.
 */
public abstract class BoundWatchService extends Service {
	SpwatchService mService;
	boolean mBound = false;
	private Intent pendingIntent = null;

	/** Called on the main thread once bound. */
	protected abstract void handleIntent(Intent intent);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean spwatch_on = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE)
				.getBoolean("spwatch_service", false);
		// With the link preference off, the intent is dropped, not kept for later.
		if (!spwatch_on) return START_STICKY;
		if (mBound) {
			handleIntent(intent);
		} else {
			// Only the latest intent is kept; starts before the bind completes replace earlier
			// ones.
			pendingIntent = intent;
			// Without BIND_AUTO_CREATE the connection only comes up once SpwatchService is
			// running.
			bindService(new Intent(this, SpwatchService.class), mConnection, BIND_NOT_FOREGROUND);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((SpwatchService.LocalBinder) service).getService();
			mBound = true;
			if (pendingIntent != null) {
				Intent intent = pendingIntent;
				pendingIntent = null;
				handleIntent(intent);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// mService is left set, but mBound false makes the next start bind again.
			mBound = false;
		}
	};
}
