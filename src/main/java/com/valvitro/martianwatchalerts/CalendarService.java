package com.valvitro.martianwatchalerts;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

/**
 * Builds the watch's time-sync and upcoming-reminder payloads, binding to SpwatchService first and
 * keeping the intent that arrived before the bind completed.
 */
public class CalendarService extends IntentService {
	private static final String TAG = "CalendarService";

	/**
	 * These indexes must match the column order of INSTANCE_PROJECTION; reordering one without the
	 * other reads the wrong columns.
	 */
	private static final int 	PROJECTION_ID_INDEX 		= 0,
								PROJECTION_BEGIN_INDEX 	= 1,
								PROJECTION_TITLE_INDEX 	= 2,						
								PROJECTION_DATE_START 	= 3;
	public static final String[] INSTANCE_PROJECTION = new String[] {				
		CalendarContract.Instances.EVENT_ID,
		CalendarContract.Instances.BEGIN,
		CalendarContract.Instances.TITLE,
		CalendarContract.Instances.DTSTART
	};
	SpwatchService mService;
	volatile boolean mBound = false;

	public CalendarService() {
		super("CalendarService");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbind from the service
		if (mBound || pendingIntent != null) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	private Intent pendingIntent = null;	  
  
	/**
	 * Runs only once bound; the quiet-hours check decides between clearing the watch's calendar
	 * and sending a fresh update.
	 */
	private void handleIntent(Intent intent) {
		SharedPreferences receiver_pref = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE); 
		boolean spwatch_on = receiver_pref.getBoolean("spwatch_service", false);
		if (spwatch_on == false) return;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean do_not_disturb = settings.getBoolean("do_not_disturb", false);
		if (do_not_disturb) {
			// check time and see if we need to cancel it or send calendar update
			Calendar now = Calendar.getInstance();
			String disturb_from = settings.getString("disturb_from", null);
			String disturb_to = settings.getString("disturb_to", null); 
			// check the time
			if (disturb_from == null || disturb_to == null) {
				sendCalendarUpdate();
			} else {
				// Times are stored as "HH:MM"; a value without a colon or with non-digits throws
				// here and ends the intent.
				String[] separated_from = disturb_from.split(":");
				String[] separated_to = disturb_to.split(":");
				Calendar start = Calendar.getInstance();
				start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separated_from[0]));
				start.set(Calendar.MINUTE, Integer.parseInt(separated_from[1]));
				Calendar end = Calendar.getInstance();
				end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separated_to[0]));
				end.set(Calendar.MINUTE, Integer.parseInt(separated_to[1]));
				// the quiet period may run past midnight
				boolean inQuietPeriod = start.before(end)
						? (now.after(start) && now.before(end))
						: (now.after(start) || now.before(end));
				// Example: from 22:00 to 07:00 has start after end, so 23:30 or 06:00 counts as
				// quiet while 12:00 does not.
				if (inQuietPeriod) {
					// now we need to cancel it
					Intent cancel = new Intent(this, CancelCalendarService.class);
					startService(cancel);
				} else {
					sendCalendarUpdate();
				}
			}		
		} else {
			sendCalendarUpdate();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onHandleIntent(Intent intent) {
		
		SharedPreferences receiver_pref = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE); 
		boolean spwatch_on = receiver_pref.getBoolean("spwatch_service", false);
		
		if (spwatch_on == false) {
			return;
		}
		
		// Binding is asynchronous, so the intent is parked and replayed from onServiceConnected.
		if (!mBound) {
			Intent bIntent = new Intent(this, SpwatchService.class);
			pendingIntent = intent;
			bindService(bIntent, mConnection, BIND_NOT_FOREGROUND);
			// The service stops when this returns: the worker waits for the bind, whose callback
			// on the main thread handles the parked intent.
			try {
				for (int i = 0; i < 100 && !mBound; i++) Thread.sleep(20);
			} catch (InterruptedException e) {
				// the parked intent is then dropped
			}
		} else {
			handleIntent(intent);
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
	
	/**
	 * Sorted by date, then alarm time in minutes since midnight, so the earliest reminders fit
	 * into the size-limited payload first.
	 */
	public class CReminder implements Comparable<Object>{
		public int year, month, day, alarmTime, startOffset;
	    public String title;
	    
	    public CReminder(int y, int m, int d, int alarmTime, int startOffset, String title) {
	        this.year = y;
	        this.month = m;
	        this.day = d;
	        this.alarmTime = alarmTime;
	        this.startOffset = startOffset;
	        this.title = title;
	    }
		@Override
		public int compareTo(Object another) {
			CReminder other = (CReminder) another;
			// Tomorrow's reminders come after today's.
			int date = (year * 13 + month) * 32 + day;
			int otherDate = (other.year * 13 + other.month) * 32 + other.day;
			if (date != otherDate) {
				return date < otherDate ? -1 : 1;
			}
			return (alarmTime < other.alarmTime ? -1 : (alarmTime > other.alarmTime ? 1 : 0));
		}
	};
	@SuppressLint("NewApi")
	public void sendCalendarUpdate() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {   
			int year, month, day, hour, minute, second;
			Calendar cal = Calendar.getInstance();
			// Year is sent as an offset from 2000 and month as 1..12; each field must fit in one
			// byte.
			year = cal.get(Calendar.YEAR) - 2000;
			month = cal.get(Calendar.MONTH) + 1;
			day = cal.get(Calendar.DAY_OF_MONTH);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			second = cal.get(Calendar.SECOND);
			byte[] buffer = new byte[6];
			buffer[0] = (byte)year;
			buffer[1] = (byte)month;
			buffer[2] = (byte)day;
			buffer[3] = (byte)hour;
			buffer[4] = (byte)minute;
			buffer[5] = (byte)second;
			Calendar tmpCal = Calendar.getInstance(); 
			tmpCal.set(tmpCal.get(Calendar.YEAR), tmpCal.get(Calendar.MONTH), day, hour, minute, second);
			long startMillis = tmpCal.getTimeInMillis(); 			
			// The instance query covers now through twelve hours ahead.
			tmpCal.add(Calendar.HOUR_OF_DAY, 12); //look for 12 hours in advance
			long endMillis = tmpCal.getTimeInMillis(); 
			
			ContentResolver cr = getContentResolver();
			Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon(); 
			ContentUris.appendId(builder, startMillis); 
			ContentUris.appendId(builder, endMillis); 
			Cursor cur = cr.query(builder.build(), INSTANCE_PROJECTION,  null, null, null);
			Vector<CReminder> reminders = new Vector<CReminder>();
			
		    while (cur.moveToNext()) { 
		    	// using long beacuse it expects long value here otherwise it mismatches 
		    	long eventID = cur.getLong(PROJECTION_ID_INDEX);
		    	long beginVal = cur.getLong(PROJECTION_BEGIN_INDEX);
		    	String title = cur.getString(PROJECTION_TITLE_INDEX);
		    	// An event with no title is skipped like one with an empty title.
		    	if (title == null || title.equalsIgnoreCase(""))
		    		continue;
		    		else
		    			// Watch screen is small so event title has to be small
		    			if (title.length() > 40) {
		    				// Long titles are cut to 39 characters plus a NUL, giving 40
		    				// characters; every title sent ends with NUL so the watch can split
		    				// records.
		    				title = title.substring(0, 39) + '\0';
		    			} else {
		    				title = title + '\0';
		    			}
		    	long dtStart = cur.getLong(PROJECTION_DATE_START);
		    	Calendar now = Calendar.getInstance();		    	
                Calendar reminderTime = Calendar.getInstance();
                reminderTime.setTimeInMillis(beginVal);
                Calendar eventStart = Calendar.getInstance();
                                                                
                eventStart.setTimeInMillis(dtStart);            
                                                                
                //Reminders                     
                Cursor rCursor = getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
                                new String[]{CalendarContract.Reminders.EVENT_ID,CalendarContract.Reminders.MINUTES},
                                null,
                                null,
                                CalendarContract.Reminders.MINUTES);
				// The reminder query has no selection, so every reminder is scanned and matched to
				// this event by ID.
				while(rCursor.moveToNext()){                    
				         if(eventID == rCursor.getLong(0)){  
				             int startOffset = rCursor.getInt(1);
				             // The reminder's own date and minute of its day: event at 14:30 with a
				             // 15-minute reminder gives 14*60+30-15 = 855, and one for an event after
				             // midnight falls on the next day. Only reminders still ahead are kept.
				             reminderTime.setTimeInMillis(beginVal - startOffset * 60000L);
				             int alarmTime = reminderTime.get(Calendar.HOUR_OF_DAY) * 60 + reminderTime.get(Calendar.MINUTE);
				             if (reminderTime.after(now)) {
				            	 CReminder newReminder = new CReminder(reminderTime.get(Calendar.YEAR) - 2000, reminderTime.get(Calendar.MONTH) + 1, reminderTime.get(Calendar.DAY_OF_MONTH), alarmTime, startOffset, title);
				                 reminders.add(newReminder);
				             }
				         }
				} 
                rCursor.close(); 
		    }
			cur.close();
			CReminder[] reminderArray = new CReminder[reminders.size()];
			int length = 0;
			int counter = 0;
			reminders.toArray(reminderArray);
			//sort the vector
			Arrays.sort(reminderArray);
			if (!reminders.isEmpty()) {
				//check length and keep only first 100 bytes of data
				for (CReminder e: reminderArray) {	
					// The check happens before adding a record, so the total can exceed 100 bytes
					// by up to one record.
					if (length >= 100) {
						break;
					}			
					// Seven header bytes per record: year, month, day, two bytes of alarm time and
					// two of offset, high byte first.
					length += 7;
					length += e.title.getBytes().length;
					counter++;
				}
			}
			if (!reminders.isEmpty()) {
				// The buffer is sized from the same records counted above, so exactly counter
				// records fill it.
				ByteBuffer buf = ByteBuffer.allocate(length);
				int storeCounter = 0;
				for (CReminder e: reminderArray) {
					if (counter == storeCounter) {
						break;
					}
					buf.put((byte)e.year);
					buf.put((byte)e.month);
					buf.put((byte)e.day);
					buf.put((byte)(e.alarmTime >> 8));
					buf.put((byte)(e.alarmTime & 0xFF));
					buf.put((byte)(e.startOffset >> 8));
					buf.put((byte)(e.startOffset & 0xFF));
					buf.put(e.title.getBytes());
					storeCounter++;
				}	
				//update time
				if (mBound) {
		        	// Time is sent before events, and neither is sent when there are no reminders.
		        	mService.writeToTheWatch(0x29, buffer, buffer.length); // 41
		        	//update events
		        	mService.writeToTheWatch(0x2B, buf.array(), buf.array().length); // 43
		        }
				return;
			}  
		}
	}
	
	

	public String byteToHexString(byte val) {
        return Integer.toHexString((val >> 4) & 0xF) + Integer.toHexString(val & 0xF);
	}
}
