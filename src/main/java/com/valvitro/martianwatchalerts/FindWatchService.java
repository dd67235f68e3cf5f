/*
 * Asks the watch to signal its location by sending a single command through SpwatchService. When
 * the spwatch_service preference is on, the first start binds and stores the intent in
 * pendingIntent, which onServiceConnected passes to handleIntent. Later starts call handleIntent
 * directly. onDestroy unbinds.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

public class FindWatchService extends Service {
	SpwatchService mService;
	boolean mBound = false;
	
	private Intent pendingIntent = null;
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // We've bound to SpwatchService, cast the IBinder and get the SpwatchService instance
	        SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
	        mService = binder.getService();
	        mBound = true;
	        
	        // Check if we have a pending intent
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
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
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
	
	private void handleIntent(Intent intent) {
		SharedPreferences receiverSettings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
		Boolean spwatch_on = receiverSettings.getBoolean("spwatch_service", false);
		// Rechecked here because the stored intent is handled only when the connection arrives,
		// possibly after the setting has changed.
		if (spwatch_on == true) {
			// Send command to find watch
			if (mBound) { 
				// Send command to watch
		        mService.writeToTheWatch(0x38, null, 0);				        
			}		

		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	

		SharedPreferences receiverSettings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
		Boolean spwatch_on = receiverSettings.getBoolean("spwatch_service", false);
		
		if (spwatch_on == true) {
			if (mBound == false) {			
	            // Bind to SpwatchService
	            Intent bIntent = new Intent(this, SpwatchService.class);
	            // Only the latest start intent is held; a second start before the connection
	            // arrives replaces it and calls bindService again.
	            pendingIntent = intent;
	            bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
			}
			else {
				handleIntent(intent);
			}
		}
		// A recreated start with a null intent stores null in pendingIntent, so the connection
		// callback sends nothing.
		return START_STICKY;
	}
}
