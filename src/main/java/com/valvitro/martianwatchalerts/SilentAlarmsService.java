/*
 * Sends every enabled silent alarm to the watch as one packet through a bound SpwatchService, and
 * only while the "spwatch_service" flag in "receiver_preferences" is set. The first start binds
 * and parks the intent; the connection callback then calls handleIntent, and later starts call it
 * directly. handleIntent reads all rows from SilentAlarmsDatabase and encodes each enabled one
 * with the stored vibration intensity. It writes the result under command 0x48, or a single zero
 * byte when no alarm is enabled.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.util.Vector;

public class SilentAlarmsService extends Service {
	private static String TAG = "SilentAlarmService";
    /**
     * One enabled alarm: the repeat value from column 3, its minute of the day, and its
     * NUL-terminated label; compareTo orders alarms by minute.
     */
    public class SilentAlarm implements Comparable<Object> {
        public int repeats;
        public long minute;
        public String label;
        
        public SilentAlarm(int daysOfTheWeek, long targetMinute, String title){
            repeats = daysOfTheWeek;
            minute = targetMinute;
            label = title;
        }
        public int compareTo(Object another) {
            SilentAlarm other = (SilentAlarm) another;
            return ((minute < other.minute) ? -1 : ((minute > other.minute) ? 1 : 0));
        }
    }
    
    SpwatchService mService;
    boolean mBound = false;
	private Intent pendingIntent = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        
    }
	
	/**
	 * The intent's contents are not read, so each call sends the current state of the database.
	 */
	private void handleIntent(Intent intent){
		SharedPreferences settings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
        if (settings.getBoolean("spwatch_service", false)) {
        	settings = PreferenceManager.getDefaultSharedPreferences(this);
        	
        	Vector<SilentAlarm> alarms = new Vector<SilentAlarm>();
        	
        	int buffLength = 0;
        	
        	SilentAlarmsDatabase db = new SilentAlarmsDatabase(this);
        	Cursor cursor = db.getSilentAlarmsCursor();
        	
        	if(cursor.moveToFirst()) {
            	do {
            		if(cursor.getInt(1) == 1) {
                		String silentAlarmTime = cursor.getString(2);
                		String[] separatedTime = silentAlarmTime.split(":");
                		int hourOfDay = Integer.parseInt(separatedTime[0]);
                		int minute = Integer.parseInt(separatedTime[1]);
                		// For example, "07:30" gives 7 × 60 + 30 = 450.
                		long minute_of_the_day = (hourOfDay * 60) + minute;
                		String label = cursor.getString(4);
                		// When the encoded label is longer than 15 bytes, its last character is
                		// removed once before the terminator is added.
                		if (label.getBytes().length>15) {
                    		label = label.substring(0, label.length() - 1);
                    	}
                    	label = label + "\0";

                		SilentAlarm newAlarm = new SilentAlarm(cursor.getInt(3), minute_of_the_day, label);
                		alarms.add(newAlarm);
                    	// Each record is 4 fixed bytes (repeat value, two minute bytes, intensity)
                    	// plus the label bytes including the NUL, so the buffer is sized exactly.
                    	buffLength += label.getBytes().length + 4;                		
            		}
            	} while(cursor.moveToNext());
            }
        	
        	db.close();

            if(!alarms.isEmpty()) {
	        	
                ByteBuffer buf = ByteBuffer.allocate(buffLength);

            	for(SilentAlarm eachAlarm: alarms) {
	            	buf.put((byte)eachAlarm.repeats);
	            	// The minute of day is written high byte first, so 450 becomes 0x01 then 0xC2.
	            	buf.put((byte)(eachAlarm.minute >> 8));
	            	buf.put((byte)(eachAlarm.minute & 0xff));
	            	
	        		int newBuzzerIntensity = settings.getInt("silent_alarms_vibration_intensity", 10);
	        		// The app and the watch use 0 and 15 the other way round
		        	if(newBuzzerIntensity == 0) {
	        			newBuzzerIntensity = 15;
	        		}
	        		else if(newBuzzerIntensity == 15){
	        			newBuzzerIntensity = 0;
	        		}
	        		
	        		// The same intensity goes into every record; 0 and 15 swap, while values such
	        		// as 10 pass through unchanged.
	        		buf.put((byte) newBuzzerIntensity);
	        		
	            	buf.put(eachAlarm.label.getBytes());

        		}
	        
		        if(mBound) {
		        	mService.writeToTheWatch(0x48, buf.array(), buf.array().length);
		        }
            } else {
            	// With no enabled alarm, one zero byte is sent under the same command.
            	byte[] dataToWrite = new byte[1];
	        	ByteBuffer buf = ByteBuffer.allocate(1);
	        	dataToWrite[0] = 0x0;
	        	buf.put(dataToWrite);
	        	if(mBound) {
	        		mService.writeToTheWatch(0x48, buf.array(), buf.array().length);
	        	}
            }
        }
	}
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        
        boolean spwatch_on = getSharedPreferences("receiver_preferences", MODE_PRIVATE).getBoolean("spwatch_service", false);
        
        // With the flag off, nothing is bound and nothing is sent.
        if (spwatch_on) {
            if (!mBound) {
                Intent bIntent = new Intent(this, SpwatchService.class);
                // Only the latest intent is parked, and because handleIntent rereads the database,
                // the packet still reflects current data.
                pendingIntent = intent;
                bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
                
            } else {
            	handleIntent(intent);
            } 
        }
        return START_STICKY;
    }

    
    /** Callbacks for service binding, passed to bindService(). */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to SpwatchService, cast the IBinder and get the SpwatchService instance
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            mService = binder.getService();
            // mBound is set before handleIntent runs so that its writes to the watch go through.
            mBound = true;
            if(pendingIntent != null) {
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
