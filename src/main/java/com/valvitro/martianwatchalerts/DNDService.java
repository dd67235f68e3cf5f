/*
 * Switches the watch's do-not-disturb state on or off from the "isOn" extra of each start, and
 * switches the leash off or back on to match. Like the other watch services, it binds to
 * SpwatchService on the first start, parks that intent and handles it from the connection
 * callback. Later starts are handled directly while bound. The "dnd_leash_was_on" preference is
 * shared with DNDLeashOffActivity and records that the leash was switched off for DND.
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

public class DNDService extends Service {
	SpwatchService mService;
	boolean mBound = false;
	private Intent pendingIntent = null;		  
	@Override
	public IBinder onBind(Intent intent) {
		// We do not allow binding 
		return null;
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy();
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	private void handleIntent(Intent intent) {
		SharedPreferences receiver_pref = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE); 
		boolean spwatch_on = receiver_pref.getBoolean("spwatch_service", false);
		// Checked again because a parked intent is handled later, after the preference may have
		// changed.
		if (spwatch_on == false) return;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing extra counts as off.
		if (intent.getBooleanExtra("isOn", false)) {
			// turn on
			byte[] dndState = {0x01};
			 if (mBound) {
				 // Command 0x4C carries 1 for on and 0 for off. The leash steps below run even
				 // when this write is skipped because the service is unbound.
				 mService.writeToTheWatch(0x4C, dndState, dndState.length);
				 
			 }
			// With "Leash off while DND is on" the leash goes off as DNDLeashOffActivity turns it off.
			if (settings.getBoolean("dnd_auto_leash_off", false) && settings.getBoolean("leash", false)) {
				startService(new Intent(this, WatchSettingsService.class).setAction("turn_off_leash").putExtra("leash_off", true));
				settings.edit().putBoolean("dnd_leash_was_on", true).commit();
			}
		} else {
			// turn off
			byte[] dndState = {0x00};
			if (mBound) {
		        mService.writeToTheWatch(0x4C, dndState, dndState.length);
			}
			// A leash that DND turned off goes back on.
			if (settings.getBoolean("dnd_leash_was_on", false)) {
				startService(new Intent(this, WatchSettingsService.class).setAction("turn_off_leash").putExtra("leash_off", false));
				settings.edit().putBoolean("dnd_leash_was_on", false).commit();
			}
		}	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		SharedPreferences receiver_pref = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE); 
		boolean spwatch_on = receiver_pref.getBoolean("spwatch_service", false);
		if (spwatch_on == false) return START_STICKY;
		
		// Only the most recent start that is waiting for the bind is kept.
		if (!mBound) {
			Intent bIntent = new Intent(this, SpwatchService.class);
			pendingIntent = intent;
			bindService(bIntent, mConnection, BIND_NOT_FOREGROUND);
		} else {
			handleIntent(intent);
		}
		
		return START_STICKY;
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
