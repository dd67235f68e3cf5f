/*
 * Refreshes the watch connection status about one second after each start. When the
 * "spwatch_service" preference is on and no binding exists, a start binds to SpwatchService. It
 * then replaces any pending StatusUpdateTask, so a burst of starts produces one refresh after the
 * last. The timer thread runs sendConnectionStatus, which hands the work to SpwatchService when
 * bound and otherwise records and broadcasts a disconnected status itself.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectionStatusService extends Service {
	SpwatchService mService;
	/**
	 * Shared by every start; onDestroy cancels it, which drops any refresh still waiting.
	 */
	private Timer timer = new Timer();
	private StatusUpdateTask task = new StatusUpdateTask();
	boolean mBound = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
		// Unbind from the service
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		SharedPreferences receiver_pref = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE); 
		boolean spwatch_on = receiver_pref.getBoolean("spwatch_service", false);
		
		if (spwatch_on && !mBound) {
			Intent bIntent = new Intent(this, SpwatchService.class);
			bindService(bIntent, mConnection, BIND_NOT_FOREGROUND);
		}
		
		// A TimerTask can be scheduled only once, so the old one is cancelled and a fresh instance
		// is scheduled. The one-second delay also gives a new bind time to complete.
		task.cancel();
		task = new StatusUpdateTask();
		timer.schedule(task, 1000);
		return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	class StatusUpdateTask extends TimerTask {
	    public void run() {
	    	sendConnectionStatus();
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
				}

				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					mBound = false;
				}
	};
	
	private void sendConnectionStatus() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (mBound) {
			// A lost watch link resets the service state to STATE_NONE before status and notification are
			// refreshed.
			if (mService.isConnected() == false) mService.setState(SpwatchService.STATE_NONE);
			mService.updateStatus();
	    	mService.updateNotification();	    		    			    	
		} else {
			// When unbound, including when a bind has not finished within the delay, the localized
			// "disconnected" text is saved as "connection_status" and sent in a local broadcast
			// with action "updateConnectionStatus".
			String name = getResources().getString(R.string.disconnected);
			SharedPreferences.Editor moreEditor = settings.edit();
	    	moreEditor.putString("connection_status", name);
			moreEditor.commit();
			Intent connectionIntent = new Intent(this, HomeActivity.class);
			// setting action for it
			connectionIntent.setAction("updateConnectionStatus");
			connectionIntent.putExtra("connection_status", name);
		    LocalBroadcastManager.getInstance(this).sendBroadcast(connectionIntent);
		}
    	
	}
	
}
