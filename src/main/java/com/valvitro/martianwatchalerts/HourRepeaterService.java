/*
 * Sends the hour-repeater settings to the watch through a bound SpwatchService. It does this on
 * each start of the service, but only while the spwatch_service flag in receiver_preferences is
 * true. On first use, onStartCommand binds and parks the start intent in pendingIntent, and
 * onServiceConnected then runs handleIntent; once mBound is true, later starts call handleIntent
 * directly. handleIntent reads the default preferences and writes either a settings packet or a
 * one-byte off packet with command 73.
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
import android.util.Log;

import java.nio.ByteBuffer;

public class HourRepeaterService extends Service {
	/**
	 * Set by onServiceConnected and only used while mBound is true.
	 */
	SpwatchService mService;
	boolean mBound = false;
	private static String TAG = "HourlyRepeaterService";
	
	/**
	 * Start intent that waits for the bind to finish; a second start before the connection arrives
	 * replaces it, and it is cleared once handled.
	 */
	private Intent pendingIntent = null;
	
	@Override
	public IBinder onBind(Intent intent) {
      // Return null because service can't be bound to.
      return null;
	}
  
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Unbinding only when bound keeps unbindService from being called with a connection that
	    // was never registered, which it rejects with an IllegalArgumentException.
	    if (mBound) {
	      unbindService(mConnection);
	      mBound = false;
	    }
  	}
  
  	@SuppressWarnings("null")
	private void handleIntent (Intent intent) {

		SharedPreferences prefs = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
		Boolean spwatch = prefs.getBoolean("spwatch_service", false);
		if (spwatch == true)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			Boolean hourRepeater = settings.getBoolean("hour_repeater", false);
			if (hourRepeater == true)
			{
				String minutes = settings.getString("hour_repeater_minutes", "0");
				String startTime = settings.getString("hour_repeater_active_from", "6:00");
				String endTime = settings.getString("hour_repeater_active_to", "23:00");
				String[] separatedStart = startTime.split(":"); 
				String[] separatedEnd = endTime.split(":");
				int minutesValue = Integer.parseInt(minutes);
				int startHoursValue = Integer.parseInt(separatedStart[0]);
				int endHoursValue = Integer.parseInt(separatedEnd[0]);
				String message = settings.getString("hour_repeater_label", "");
				// The watch gets the last active hour rather than the end time: "23:00" sends 22,
				// and "0:00" wraps to 23. Only the hour part of each time is used, so minutes are
				// dropped.
				if (endHoursValue == 0)
					endHoursValue = 23;
				else
					endHoursValue = endHoursValue - 1;
				Log.d(TAG, "Modified start = " + startHoursValue + " modified end = " + endHoursValue);
				// Three header bytes plus one byte for the trailing null; the size comes from the
				// untruncated label, so a label cut to 15 bytes still fits.
				ByteBuffer repeaterBuffer = ByteBuffer.allocate(1 + 3 + message.getBytes().length);
                repeaterBuffer.put((byte) minutesValue);
                repeaterBuffer.put((byte) startHoursValue);
                repeaterBuffer.put((byte) endHoursValue);
                // The label is cut to at most 15 bytes.
                while (message.getBytes().length > 15)
                	message = message.substring(0, message.length() - 1);
                message = message + "\0";
                repeaterBuffer.put(message.getBytes());
				// If the connection has dropped, the packet is neither sent nor kept for later.
				if (mBound)
					mService.writeToTheWatch(73, repeaterBuffer.array(), repeaterBuffer.position());
			} else
			{
				// With hour_repeater off, a single byte of 128 goes out in place of the settings.
				ByteBuffer offBuffer = ByteBuffer.allocate(1);
				offBuffer.put((byte) 128);
				
				if (mBound)
					mService.writeToTheWatch(73, offBuffer.array(), offBuffer.array().length);
			}
		}
	}
  	
  	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
  		SharedPreferences prefs = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
		Boolean spwatch = prefs.getBoolean("spwatch_service", false);
		if (spwatch == true)
		{
			if (!mBound) {
				Intent bIntent = new Intent(this, SpwatchService.class);
				pendingIntent = intent;
				bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
			} else {
      handleIntent(intent);
			}
		}
		// A sticky restart passes a null intent; when that start triggers a bind, the null
		// pendingIntent makes onServiceConnected skip handleIntent.
		return Service.START_STICKY;
  	}
  
	private ServiceConnection mConnection = new ServiceConnection() {
		 @Override
		 public void onServiceConnected(ComponentName className,
				 	IBinder service) {
		      // We've bound to SpwatchService, cast the IBinder and get the SpwatchService instance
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
