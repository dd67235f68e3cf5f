/*
 * Forwards a new-multimedia-message notice to the watch through a bound SpwatchService, unless a
 * do-not-disturb window covers the current time. On first use, onStartCommand binds and keeps the
 * start intent in pendingIntent until onServiceConnected runs handleIntent; once bound, starts go
 * straight to handleIntent. handleIntent applies the quiet-hours check and calls sendToWatch.
 * sendToWatch builds the payload, may queue it with NotificationRecordService, and one second
 * later writes to the watch and starts text-to-speech. Nothing is sent while the spwatch_service
 * flag in receiver_preferences is false.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Calendar;

public class MMSService extends Service {
	public static final String mmsTAG = "MMSService";
	/**
	 * Set by sendToWatch when tts is on, and read by the delayed runnable when it starts a speech
	 * service.
	 */
	String ttsMessage = null;
	
	@Override
	public IBinder onBind(Intent intent) {
	  // Return null because service can't be bound to.
	  return null;
	}
	
	SpwatchService mService;
	boolean mBound = false;
	
	/**
	 * A second start before the bind completes replaces this intent.
	 */
	private Intent pendingIntent = null;

	@Override
	public void onDestroy() {
	   super.onDestroy();
	   // Skipped when never bound, since unbindService rejects a connection that was never
	   // registered.
	   if (mBound) {
	     unbindService(mConnection);
	     mBound = false;
	   }
	}

	private void handleIntent (Intent intent) {
	   SharedPreferences prefs = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
	   Boolean spwatch = prefs.getBoolean("spwatch_service", false);
	   if (spwatch == true)
	   {
	     SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	     Boolean doNotDisturb = settings.getBoolean("do_not_disturb", false);
	     if (doNotDisturb == true)
	     {
	       Calendar rightNow = Calendar.getInstance();
	       String disturbFrom = settings.getString("disturb_from", null);
	       String disturbTo = settings.getString("disturb_to", null);
	       // If either bound is missing, the quiet hours do not apply and the notice is sent.
	       if ((disturbFrom != null) && (disturbTo != null))
	       {
         String[] separatedStart = disturbFrom.split(":"); 
      		 String[] separatedEnd = disturbTo.split(":");
      		 // Both bounds are set on today's date; a window that crosses midnight, such as
      		 // 22:00 to 7:00, holds the times after its start or before its end.
      		 Calendar calendarStart = Calendar.getInstance();
      		 // Each time needs an hour and a minute part split by a colon, or the parse or the [1]
      		 // index throws; seconds and milliseconds stay those of the moment each Calendar was
      		 // made.
      		 calendarStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separatedStart[0]));
          calendarStart.set(Calendar.MINUTE, Integer.parseInt(separatedStart[1]));
          Calendar calendarEnd = Calendar.getInstance();
          calendarEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separatedEnd[0]));
          calendarEnd.set(Calendar.MINUTE, Integer.parseInt(separatedEnd[1]));
          // With 22:00 to 7:00 the start is not before the end, so the or-test applies: 23:30 is
          // after the start and stays silent, while 12:00 matches neither and is sent. With 13:00
          // to 15:00, 14:10 falls inside and stays silent.
          if (calendarStart.before(calendarEnd)
                  ? (rightNow.after(calendarStart) && rightNow.before(calendarEnd))
                  : (rightNow.after(calendarStart) || rightNow.before(calendarEnd)))
          {
            // Do not disturb
          }
          else
            sendToWatch(intent);
	       }
	       else
	 	       sendToWatch(intent);
	     }
	     else
	 	     sendToWatch(intent);
	   }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
	
	     SharedPreferences prefs = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
	     boolean spwatch = prefs.getBoolean("spwatch_service", false);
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
	
	   // A sticky restart passes a null intent, which is stored as pendingIntent, so
	   // onServiceConnected then skips handleIntent.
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

	public void sendToWatch(Intent intent)
	{
		final ByteBuffer bufArray;

		
		SharedPreferences prefs = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
		boolean spwatch = prefs.getBoolean("spwatch_service", false);
		if (spwatch == true)
		{
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
			Boolean textMessageOn = settings.getBoolean("text_message", false);
			if (textMessageOn == true)
			{
				Bundle extras = null;
				String notification;
				// A null intent makes getExtras throw a NullPointerException, which is caught
				// here; extras then stays null, and nothing is sent, as when the intent carries no
				// extras.
				try
				{
					extras = intent.getExtras();
				} catch (Exception e) {
					Log.e(mmsTAG, "Media message service exception = " + e.getMessage());
				}
				if (extras != null)
				{
					Boolean tts = settings.getBoolean("tts", false);
					notification ="New multimedia message.";
					
					// The trailing null ends up in both the watch payload and ttsMessage.
					notification = notification +"\0";
					
					if (tts == true)
						ttsMessage = notification;
					
					// Two header bytes plus the 24-byte text with its terminator make a 26-byte
					// buffer.
					bufArray = ByteBuffer.allocate(2 + notification.getBytes().length);

					bufArray.put((byte) 0x93);
					bufArray.put((byte) 0x20);
				    bufArray.put(notification.getBytes());
				    // Firmware 2.0 or later that reports being connected also gets the full
				    // payload queued with NotificationRecordService, with the default buzzer
				    // pattern.
				    if ((settings.getFloat("firmware_version", 0) >= 2.0)
				    	&& (settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))))
					{
						Intent queuedNotifIntent = new Intent(getApplication(), NotificationRecordService.class);
						queuedNotifIntent.putExtra("store_notif", true);
						queuedNotifIntent.putExtra("notif_data", bufArray.array());
						queuedNotifIntent.putExtra("notif_data_length", bufArray.array().length);
						queuedNotifIntent.putExtra("vibration_pattern", "buzzer_default");
						startService(queuedNotifIntent);
					}
				    // A Handler made without a Looper uses the calling thread's, and both paths
				    // into sendToWatch run on the service's main thread, so the runnable runs
				    // there after 1000 ms.
				    Handler handler = new Handler();
				    handler.postDelayed(new Runnable() {
				         public void run() {
				        	 	if (mBound)
				        	 	{
				        	 		
				        	 			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MMSService.this);
											// Firmware is read again when the runnable runs. For
											// 2.0 or later it writes command 5 with one zero byte;
											// for older firmware it writes command 40 with the
											// whole payload.
											if (pref.getFloat("firmware_version", 0) >= 2.00)
											{
										  	byte [] tempSend = {0};
										  	
										  	mService.writeToTheWatch(5, tempSend, tempSend.length);
											} else
											{
						        	 		mService.writeToTheWatch(40, bufArray.array(), bufArray.array().length);
											}
				        	 			
				        	 	}
	
				         		// tts is read again here, while ttsMessage was set only if tts was
				         		// true when the payload was built.
				         		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
				         		Boolean tts = settings.getBoolean("tts", false);
				         		if (tts == true)
				         		{
				         			// The speech service is picked by the device's API level, and
				         			// both get the same tts_message extra.
				         			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				         			{
						         		Intent speechService = new Intent(getApplication(), NewSpeechFileService.class);
						         		speechService.putExtra("tts_message", ttsMessage);
						         		startService(speechService);
				         			} else
				         			{
				         				Intent speechService = new Intent(getApplication(), OldSpeechFileService.class);
						         		speechService.putExtra("tts_message", ttsMessage);
						         		startService(speechService);
				         			}
				         		}
				         }
				    }, 1000);
				}
				
			}
		}
	}
}
