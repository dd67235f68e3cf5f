/*
 * Keeps the watch's periodic data fresh by scheduling repeating alarms that start CalendarService,
 * DateTimeService, WorldClockService and OpenWeatherService. On the first start while the
 * spwatch_service preference is on, onStartCommand binds to SpwatchService and registers a local
 * broadcast receiver for three toggle actions. It then creates the PendingIntents and arms the
 * alarms chosen in the default preferences. The receiver later arms or cancels one alarm per
 * toggle. When a feature is switched off, it also starts the matching cancel service so the watch
 * clears that feature. onDestroy unbinds and unregisters the receiver.
 */
package com.valvitro.martianwatchalerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

public class FeatureUpdateService extends Service {
	private static final String TAG = "FeatureUpdateService";
	/**
	 * Set in onStartCommand before any alarm is armed; the receiver uses it for every toggle.
	 */
	private AlarmManager am;	
	
	private PendingIntent mCalendarAlarm;
	private PendingIntent mDateTimeAlarm;
	private PendingIntent mWeatherAlarm;
	private PendingIntent mWorldClockAlarm;
	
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
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmReceiver);        
	}
	
	/**
	 * Each toggle broadcast carries a boolean extra; a missing extra counts as off, so the alarm
	 * is cancelled and the cancel service started.
	 */
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver()
    {
       @Override
       public void onReceive(Context context, Intent intent) {
    	   String action = intent.getAction();

	   
	       if (action.equals("toggleCalendar"))	{
	    	// enable/disable the repeating alarm
				boolean calendarAlarmOn = intent.getBooleanExtra("calendarOn", false);
				if (calendarAlarmOn == true) {
					
					// With ELAPSED_REALTIME, a trigger of 0 is already in the past, so the first
					// run comes at once and then roughly every 600000 ms (ten minutes), inexactly
					// batched by the system.
					am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, 600000, mCalendarAlarm);
				}
				else {
					am.cancel(mCalendarAlarm);
					
					// Cancel the calendar on the watch
					Intent cancelCalendarIntent = new Intent(FeatureUpdateService.this, CancelCalendarService.class);
					startService(cancelCalendarIntent);
							        
				}
	       }
	       else if (action.equals("toggleWorldClock")) {
	    	// enable/disable the repeating alarm
				boolean worldClockAlarmOn = intent.getBooleanExtra("worldClockOn", false);
				if (worldClockAlarmOn == true) {
			        Intent updateWorldClockIntent = new Intent(FeatureUpdateService.this, WorldClockService.class);
			        startService(updateWorldClockIntent);
					// World clock refresh every 300000 ms (five minutes), after the immediate
					// start above.
					am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, 300000, mWorldClockAlarm);
				}
				else {
					am.cancel(mWorldClockAlarm);
					
					// Cancel the world clock on the watch
					Intent cancelWorldClockIntent = new Intent(FeatureUpdateService.this, CancelWorldClockService.class);
					startService(cancelWorldClockIntent);

					// Update time on the watch
					Intent updateDateTimeIntent = new Intent(FeatureUpdateService.this, DateTimeService.class);
					startService(updateDateTimeIntent);
				}
	       }
	       else if (action.equals("toggleWeather")) {
	    	// enable/disable the repeating alarm
				boolean hourlyWeatherOn = intent.getBooleanExtra("weatherOn", false);
				if (hourlyWeatherOn == true) {
					// Update hourly weather on the watch immediately
					Intent updateHourlyWeatherIntent = new Intent(FeatureUpdateService.this, OpenWeatherService.class);									
					startService(updateHourlyWeatherIntent);
					am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_HOUR, mWeatherAlarm);
				}
				else {
					am.cancel(mWeatherAlarm);
					
					// Cancel the hourly weather on the watch
					Intent cancelHourlyWeatherIntent = new Intent(FeatureUpdateService.this, CancelWeatherService.class);
					startService(cancelHourlyWeatherIntent);
				}
	       }
       }
    };  
	
	private void handleIntent(Intent intent) {			
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		
		SharedPreferences receiverSettings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
		Boolean spwatch_on = receiverSettings.getBoolean("spwatch_service", false);
		
		if (spwatch_on == true) {
			// Setup runs only while unbound; later starts, with mBound true, skip it.
			if (mBound == false) {
				// Bind to SpwatchService
	            Intent bIntent = new Intent(this, SpwatchService.class);
	            pendingIntent = intent;
	            bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);				
	            // Unregistering first keeps the receiver from holding duplicate filters when a
	            // second start arrives before the connection sets mBound.
	            LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmReceiver);
	            LocalBroadcastManager.getInstance(this).registerReceiver(alarmReceiver, new IntentFilter("toggleCalendar"));
	            LocalBroadcastManager.getInstance(this).registerReceiver(alarmReceiver, new IntentFilter("toggleWorldClock"));
	            LocalBroadcastManager.getInstance(this).registerReceiver(alarmReceiver, new IntentFilter("toggleWeather"));
		        
				am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);		
				
				// Initialize the alarms
				Intent calendarIntent = new Intent(this, CalendarService.class);
				// Request code 0 is shared, but each Intent names a different component, so the
				// four PendingIntents stay distinct, and the toggles cancel the same ones armed
				// here.
				mCalendarAlarm = PendingIntent.getService(this, 0, calendarIntent, 0);
				
				Intent dateTimeIntent = new Intent(this, DateTimeService.class);
				mDateTimeAlarm = PendingIntent.getService(this, 0, dateTimeIntent, 0);
				
				Intent worldClockIntent = new Intent(this, WorldClockService.class);
				mWorldClockAlarm = PendingIntent.getService(this, 0, worldClockIntent, 0);
				
				Intent hourlyWeatherIntent = new Intent(this, OpenWeatherService.class);
				// This extra rides only on the alarm's intent; the toggle's immediate start
				// carries none.
				hourlyWeatherIntent.putExtra("hourly_weather", true);
				mWeatherAlarm = PendingIntent.getService(this, 0, hourlyWeatherIntent, 0);
				
				
				// The date and time alarm is armed unconditionally, every 21600000 ms (six hours).
				am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, 21600000, mDateTimeAlarm);				
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				// The defaults differ: calendar is off unless set, while world_clock and weather
				// default to on.
				Boolean calendarAlarmOn = settings.getBoolean("calendar", false);
				if (calendarAlarmOn == true) {									 	
					am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, 600000, mCalendarAlarm);					 
				}
				Boolean worldClockAlarmOn = settings.getBoolean("world_clock", true);
				if (worldClockAlarmOn == true) {
					am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, 300000, mWorldClockAlarm);					
				}
				
		        
				Boolean hourlyWeatherOn = settings.getBoolean("weather", true);
				if (hourlyWeatherOn == true) {																								
					am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_HOUR, mWeatherAlarm);
				}
			}
			else {
				handleIntent(intent);
			}
		}
		return START_STICKY;
	}

}
