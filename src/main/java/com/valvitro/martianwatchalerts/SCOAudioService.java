package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

public class SCOAudioService extends Service {


    SpwatchService mService;
	boolean mBound = false;
	/** The start that came before the bind, handled once it completes. */
	private Intent pendingIntent = null;

	// Handles the connection between this service and SpwatchService
	private ServiceConnection mConnection = new ServiceConnection() {
		/*
		 * (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to SpwatchService, cast the IBinder and get the SpwatchService instance
			SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
			
			mService = binder.getService();
			mBound = true;
			if (pendingIntent != null) {
				Intent intent = pendingIntent;
				pendingIntent = null;
				onStartCommand(intent, 0, 0);
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};


	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}


	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, int flag, int startId) {

		SharedPreferences settings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);

		boolean spwatch_on = settings.getBoolean("spwatch_service", false);

		if (spwatch_on) {

			//bind to the spwatchservice class so we can write data to the watch
			if (!mBound) {
				// bindService connects asynchronously, so mBound stays false for the rest of this
				// call: the intent is kept and handled again once the bind completes.
				pendingIntent = intent;
				Intent bIntent = new Intent(this, SpwatchService.class);
				bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
			} 

			if (mBound) {

				// Carries whether SCO audio is now on. A missing extra counts as off.
				boolean sco_state = intent.getBooleanExtra("sco_state", false);

				if (sco_state) {
					mService.setScoOn(true);

					// A nonzero value is a command byte held back until SCO came up. Zero means
					// nothing is waiting.
					if (mService.getWaitSco() != 0) {

						Runnable t = new Runnable() {
							@Override
							public void run() {

								byte[] buf = new byte[1];
								// The byte is read again when the runnable fires, so it is
								// whatever value is held 200 ms later.
								buf[0] = mService.getWaitSco();

								mService.writeToTheWatch(1, buf, 1);

								// Clearing to zero stops a later SCO-on event from sending the
								// same held byte twice.
								mService.setWaitSco((byte)0);

							}
						};

						// The held byte is sent 200 ms after SCO turns on, not straight away.
						new Handler().postDelayed(t, 200);
					}
				}
				else {
					mService.setScoOn(false);
				}
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed. It may then be
		// restarted with a null intent.
		return START_STICKY;
	}




	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	

}
