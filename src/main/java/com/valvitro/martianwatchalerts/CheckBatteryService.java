/*
 * Sends a one-byte battery command to the watch through the bound SpwatchService each time this
 * service is started, as long as the "spwatch_service" receiver preference is on. The first start
 * binds and parks its intent, and the connection callback replays it. Later starts write straight
 * away, since the binding lasts until onDestroy.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

public class CheckBatteryService extends Service {
	SpwatchService mService;
	boolean mBound = false;
	/**
	 * Start intent waiting for the bind to finish; a later start that arrives before the callback
	 * replaces it.
	 */
	private Intent pendingIntent = null;	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbind from the service
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	private void handleIntent(Intent intent) {		
		byte[] battery = {0x00};
        // Command 0x9 with a single zero byte; nothing is sent while the service is unbound.
        if (mBound) mService.writeToTheWatch(0x9, battery, battery.length);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		SharedPreferences receiver_pref = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE); 
		boolean spwatch_on = receiver_pref.getBoolean("spwatch_service", false);
		// The service stays sticky when switched off, so nothing is bound or sent.
		if (spwatch_on == false) return START_STICKY;

		if (!mBound) {
			Intent bIntent = new Intent(this, SpwatchService.class);
			pendingIntent = intent;
			bindService(bIntent, mConnection, BIND_NOT_FOREGROUND);
		} else {
			handleIntent(intent);
		}

		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
	
	private ServiceConnection mConnection = 
			new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName className,
						IBinder service) {
					// We've bound to SpwatchService, cast the IBinder and get its instance
					SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
					mService = binder.getService();
					mBound = true;
					if (pendingIntent != null) {
						handleIntent(pendingIntent);
						pendingIntent = null;
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					mBound = false;
				}
	};
	
}
