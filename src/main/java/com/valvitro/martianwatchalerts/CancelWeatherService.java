package com.valvitro.martianwatchalerts;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Clears the weather data on the watch with an empty 0x2A message, then unbinds.
 */
public class CancelWeatherService  extends IntentService {
	volatile SpwatchService mService;
	volatile boolean mBound = false;
	public CancelWeatherService() {
		super("CancelWeatherService");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbind from the service
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	private void handleBind() {
		SharedPreferences receiver_pref = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE); 
		boolean spwatch_on = receiver_pref.getBoolean("spwatch_service", false);
		if (spwatch_on == false || mBound == false) {
			return;
		}
		
        // A null buffer with length zero is how the cancel services send an empty payload.
        mService.writeToTheWatch(0x2A, null, 0); 
        // Unbind from the service
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences receiver_pref = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE); 
		boolean spwatch_on = receiver_pref.getBoolean("spwatch_service", false);
		if (spwatch_on == false) return;
		
		Intent bIntent = new Intent(this, SpwatchService.class);
		bindService(bIntent, mConnection, BIND_NOT_FOREGROUND);	
		// The service stops when this returns: the worker waits for the bind, whose callback
		// on the main thread sends the message.
		try {
			for (int i = 0; i < 100 && mService == null; i++) Thread.sleep(20);
		} catch (InterruptedException e) {
			// the message is then dropped
		}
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
					handleBind();
				}

				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					mBound = false;
				}
	};

}
