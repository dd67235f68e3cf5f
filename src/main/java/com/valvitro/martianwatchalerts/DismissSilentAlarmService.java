/*
 * When the "spwatch_service" flag in "receiver_preferences" is set, each start sends command 72
 * with no payload to the watch through SpwatchService. If the service is not yet bound, the start
 * intent waits in pendingIntent and is replayed from onServiceConnected; once bound, later starts
 * write at once. The binding lasts until onDestroy releases it.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.valvitro.martianwatchalerts.SpwatchService.LocalBinder;

public class DismissSilentAlarmService extends Service{

	SpwatchService mService;
	boolean mBound = false;
	/**
	 * Holds only the latest start intent that is waiting for the bind; a second start before the
	 * connection arrives replaces it, so one write follows.
	 */
	private Intent pendingIntent = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mBound){
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent){
	    return null;
    }
	
	//Services connection to the context of SpwatchService
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to SpwatchService, cast the IBinder and get the SpwatchService instance
	        LocalBinder binder = (LocalBinder) service;
	        mService = binder.getService();
	        mBound = true;
        	if(pendingIntent != null){
        		handleIntent(pendingIntent);
        		pendingIntent = null;
        	}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}
	};

	//Cancel silent alarm
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		SharedPreferences settings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
    	boolean spwatch_on = settings.getBoolean("spwatch_service", false);
    	if(spwatch_on){
	    	if(!mBound){
	    		// Bind to SpwatchService
	    		Intent bIntent = new Intent(this, SpwatchService.class);
        		// Stored before bindService so that the connection callback, which arrives later,
        		// finds it.
        		pendingIntent = intent;
	    		bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
	    	}else{
	    		handleIntent(intent);
	    	}
    	}

    	// Lets the system restart the service after it has been killed.
    	return START_STICKY;
	}

	private void handleIntent(Intent intent){
		// After onServiceDisconnected clears mBound, writes are skipped.
		if(mBound){
			mService.writeToTheWatch(72, null, 0);
		}
	}
}
