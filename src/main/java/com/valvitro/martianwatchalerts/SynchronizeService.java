/*
 * Runs a synchronisation with the watch each time it is started, once SpwatchService is bound.
 * onStartCommand checks the spwatch_service flag, binds if needed and parks the start intent in
 * pendingIntent until onServiceConnected replays it through handleIntent. handleIntent starts
 * helper services chosen by preferences, sends a fixed series of writes plus the current date and
 * time, starts status services, then broadcasts askForNotification locally.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Calendar;

public class SynchronizeService extends Service {
	private final static String TAG = "SynchronizeService";
	
	SpwatchService mService;
	boolean mBound = false;
	private Intent pendingIntent = null;
	
	private ServiceConnection mConnection = new ServiceConnection() {        
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
	        mService = binder.getService();
	        mBound = true;	        
	        // Replays the intent that arrived before binding finished, then clears it so a later
	        // reconnect does not run it again.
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
	public void onDestroy() 
	{
		super.onDestroy();
		// Unbinds only if a connection was made, since mBound stays false until onServiceConnected
		// runs.
		if (mBound) { unbindService(mConnection); mBound = false; }
	}

    private void handleIntent(Intent intent) {
    	// synchronize service started
    	Log.d(TAG, "Synchronize watch.");
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
    	if (settings.getBoolean("tts", false)) {
        	// API 15 and later start NewSpeechFileService, older devices OldSpeechFileService;
        	// with tts off neither starts.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        		startService(new Intent(this, NewSpeechFileService.class));
        	}
        	else {
        		startService(new Intent(this, OldSpeechFileService.class));
        	}        	
        }
    	startService(new Intent(this, FeatureUpdateService.class));    	
		startService(new Intent(this, ConnectionStatusService.class));
		if (settings.getBoolean("google_now", false)) {startService(new Intent(this, SCOAudioService.class));}
		// weather and world_clock default to on, google_now to off.
		if (settings.getBoolean("weather", true)) {startService(new Intent(this, OpenWeatherService.class));}
		try
		{
			// Waits one second after starting the helper services before writing; an interrupt
			// only prints the trace and the writes go ahead.
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		byte[] versionQuery = {0};
		// Each write is guarded separately, so a connection lost mid-sequence leaves the rest
		// unsent.
		if(mBound) { mService.writeToTheWatch(54, versionQuery, versionQuery.length); }
		byte[] data = {2,(byte) 0xba};
		if(mBound) { mService.writeToTheWatch(13, data, data.length); }
		byte[] data4 = {(byte) 0xff};
		if(mBound) { mService.writeToTheWatch(60, data4, data4.length); }
		byte[] data1 = {2,(byte) 0xb1};
		if(mBound) { mService.writeToTheWatch(13, data1, data1.length); }
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1 (March, 2, is sent as 3); the year goes as
		// its offset from 2000, and every field is narrowed to one byte.
		int year = c.get(Calendar.YEAR)-2000;
		int month = c.get(Calendar.MONTH)+1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		byte[] dateTime = {(byte) year,(byte) month,(byte) day,(byte) hour, (byte) minute, (byte) second};
		if(mBound) { mService.writeToTheWatch(41, dateTime, dateTime.length); }
		if (settings.getBoolean("world_clock", true)) {	startService(new Intent(this, WorldClockService.class)); }
		startService(new Intent(this, WatchSetupInfoService.class));
		startService(new Intent(this, BatteryLowService.class));
		startService(new Intent(this, BuzzerConfigInfoService.class));
		startService(new Intent(this, SilentAlarmDNDStatusService.class));
		startService(new Intent(this, CheckBatteryService.class));
		
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		// A local broadcast reaches only receivers in this app process registered for the
		// askForNotification action.
		Intent result_intent = new Intent(this, HomeFragment.class);
    	result_intent.setAction("askForNotification");
		result_intent.putExtra("ask_accessibility", true);
    	LocalBroadcastManager.getInstance(this).sendBroadcast(result_intent);
    	
    }

	@Override
    public int onStartCommand(Intent intent, int flag, int startId) {  
		SharedPreferences receiver_settings = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE);
		boolean spwatch_on = receiver_settings.getBoolean("spwatch_service", false);
		if (spwatch_on) {
			if(!mBound) {				
				Intent bIntent = new Intent(this, SpwatchService.class);
				pendingIntent = intent;
				bindService(bIntent, mConnection,Context.BIND_NOT_FOREGROUND);
			}
			else {
				handleIntent(intent);
			}		
		}
	    // START_STICKY is returned even when spwatch_service is off and nothing was done.
	    return START_STICKY;
    }	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
