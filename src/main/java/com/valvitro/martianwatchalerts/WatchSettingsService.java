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

import java.util.Arrays;

/**
 * Service helper class that sends the watch settings to the watch.
 * 
 * @see Service
 */
public class WatchSettingsService extends Service {
	
	/*
	 * Constants
	 */
	/**
	 * This tag is used for debugging and error logging purposes
	 */
	private final static String TAG = "WatchSettingsService";
	
	/*
	 * Fields
	 */
	// For communicating with Spwatch service
    SpwatchService mService;
    boolean mBound = false;
    // Text to speech
    String ttsMessage = null;
    // Leash flag
    boolean leash;
    // Pending intent
    private Intent pendingIntent = null;
    
    
    /**
     * This method is being executed automatically during destruction of the service
     * 
     **/
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Unbind from the service
    	if (mBound) {
    		unbindService(mConnection);
    		mBound = false;
    	}
    }
    
    
    /**
     * Defines callbacks for service binding, passed to <code>Context.bindService</code>
     * 
     * @see ServiceConnection#onServiceConnected(ComponentName name, IBinder service)
     * @see ServiceConnection#onServiceDisconnected(ComponentName name)
     */
    private ServiceConnection mConnection = new ServiceConnection() {
    	
    	/**
    	 * See {@link ServiceConnection#onServiceConnected(ComponentName name, IBinder service)}
    	 */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            
            // If there is any pending intent then handle it now
            if (pendingIntent != null) {
            	handleIntent(pendingIntent);
            	pendingIntent = null;
            }
        }

        /**
         * See {@link ServiceConnection#onServiceDisconnected(ComponentName name)}
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    
    
    /**
     * This method is being used to handle the actual work of sending watch settings
     * to the watch. It gets called by <code>onStartCommand</code> method.
     * 
     * @param intent A field of type <code>Intent</code> containing relevant information 
     * associated with this operation.
     */
    private void handleIntent(Intent intent) {
    	// Build the data buffer
    	SharedPreferences settings = this.getSharedPreferences("receiver_preferences", MODE_PRIVATE);
    	if (settings.getBoolean("spwatch_service", false)) {
			settings = PreferenceManager.getDefaultSharedPreferences(this);
			// Save leash state in preferences
			SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("leash", leash);
	        editor.commit();
	        
	        String watch_settings_string = settings.getString("watch_settings", "");
	        String[] dateFormatArray = getResources().getStringArray(R.array.date_format);
	        String[] timeFormatArray = getResources().getStringArray(R.array.time_format);
			byte[] stored_buffer = hexStringToByteArray(watch_settings_string);
			// Layout: byte 0 is the fixed value 1, and the stored watch bytes follow from index 1,
			// shifted by one. Bytes 1 to 4 are then overwritten with values built from
			// preferences; bytes 1 and 2 always are, so they exist before the watch sent any.
			byte[] watch_buffer = new byte[Math.max(stored_buffer.length, 2)+1];
			int i = 1;
			for (byte b : stored_buffer) {
				watch_buffer[i] = b;
				i++;
			}
			watch_buffer[0] = 1;
			// languages
	        String[] languageArray = getResources().getStringArray(R.array.language);
	        // If the stored language matches no entry, j ends at languageArray.length, and that
	        // value is sent.
	        String language = settings.getString("language", languageArray[0]);
			int j =0;
			// The old Chinese language string maps to index 4
			if (!language.equalsIgnoreCase(getResources().getString(R.string.chinese_old))) {
				for (String s : languageArray) {
					if (s.equalsIgnoreCase(language))
						break;
					j++;
				}
			}
			else
				j=4;
			watch_buffer[1] = (byte)j;
			// Parameters that the watch settings uses
			int flags = settings.getBoolean("led", false) ? 1 : 0;
	    	flags += leash ? 2 : 0;
	    	flags += settings.getBoolean("gesture", false) ? 4 : 0;
	    	if (settings.getBoolean("a2dp", false)) {
	    		flags += 8;
	    		flags += 128;
	    	}
	    	if (settings.getBoolean("voice_answer", false)) {
	    		flags += 16;
	    	}
	    	String dateString = settings.getString("date_format", dateFormatArray[0]);
	        if (dateString.equalsIgnoreCase(dateFormatArray[1])) {
	        	flags += 32;
	        }
	        String timeString = settings.getString("time_format", timeFormatArray[0]);
	        if (timeString.equalsIgnoreCase(timeFormatArray[1])) {
	        	flags += 64;
	        }
	    	watch_buffer[2] = (byte) flags;
	    	
	    	// Send data to the watch
	    	if (settings.getFloat("firmware_version", 0) >= 2) {
	    		Log.d(TAG, "Save settings for new firmware");
	    		int index = 3;
	    		// See if we have a copy of the byte buffer from the watch
	    		if (stored_buffer.length >= 3) {
	    			if (settings.getBoolean("no_sms_limit", false)) {
                		Log.d(TAG, "no_sms_limit is on");
                	}
	    			else {
                		Log.d(TAG, "no_sms_limit is off");
	    			}
	    			int moreFlags = settings.getBoolean("no_sms_limit", false) ? 2 : 0;
	    			moreFlags += settings.getBoolean("google_now", false) ? 64 : 0;
	    			moreFlags += settings.getBoolean("phone_answering", false) ? 128 : 0;
	    			// scroll_speed sits at bits 2 and 3 and scroll_delay at bits 4 and 5. Values
	    			// above 3 spill into the next field, because the bits are added without
	    			// masking.
	    			moreFlags += settings.getInt("scroll_speed", 0) * 4;
	    			moreFlags += settings.getInt("scroll_delay", 0) * 16;
	    			watch_buffer[3] = (byte)moreFlags;
	    			index++;
	    		}
	    		if (stored_buffer.length >= 4) {
	    			// Notification buzzer repeat
                	int notificationSettings = settings.getBoolean("repeat_notification_buzzer", false) ? 1 : 0;
                	// Bold numbers
                	notificationSettings += settings.getBoolean("bold_numbers", false) ? 2 : 0;
                	watch_buffer[4] = (byte)notificationSettings;
                	index++;
	    		}
	    		// Copy the remaining settings from the watch
	    		if (watch_settings_string != null &&
	    				(stored_buffer != null) &&
	    				(stored_buffer.length > index-1)) {
	    			// stored_buffer[k] goes to watch_buffer[k+1], keeping the one-byte offset from
	    			// the start marker.
	    			for (int k=index-1; k<stored_buffer.length; k++) {
	    				watch_buffer[k+1] = stored_buffer[k];
	    			}
	    		}
	    		
	    		if (mBound) {
		        	// When the service is not bound, the buffer is built and leash is saved, but
		        	// nothing is sent.
		        	mService.writeToTheWatch(45, watch_buffer, watch_buffer.length);
		        }
	        }
	        else if (settings.getFloat("firmware_version", 0) > 1.26f) {
	        	Log.d(TAG, "Save settings for old firmware");
	        	
	        	if (settings.getBoolean("no_sms_limit", false)) {
            		Log.d(TAG, "no_sms_limit is on");
            	}
            	else {
            		Log.d(TAG, "no_sms_limit is off");
            	}
            	int moreFlags = settings.getBoolean("no_sms_limit", false) ? 2 : 0;
    			moreFlags += settings.getBoolean("google_now", false) ? 64 : 0;
    			moreFlags += settings.getBoolean("phone_answering", false) ? 128 : 0;
    			moreFlags += settings.getInt("scroll_speed", 0) * 4;
    			moreFlags += settings.getInt("scroll_delay", 0) * 16;
    			// Byte 3 is always written here, also before the watch sent any settings.
    			if (watch_buffer.length < 4) watch_buffer = Arrays.copyOf(watch_buffer, 4);
    			watch_buffer[3] = (byte)moreFlags;
    			
    			if (mBound) {
		        	mService.writeToTheWatch(45, watch_buffer, watch_buffer.length);
		        }
	        }
	        else {
	        	if (mBound) {
		        	mService.writeToTheWatch(45, watch_buffer, watch_buffer.length);
		        }
	        }
    	}
    }
    
    
    /**
	 * See {@link Service#onStartCommand(Intent, int, int)}
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Only if the spwatch service is turned on, only then do the following
		boolean spwatch_on = false;
        
        SharedPreferences settings2 = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
    	spwatch_on = settings2.getBoolean("spwatch_service", false);
    	if (spwatch_on) {
	    	// If we have no contact with the spwatch service then stake a reference
	        if (!mBound) {
	        	Intent bIntent = new Intent(this, SpwatchService.class);
	        	// Only the latest intent is kept while binding; it is handled once
	        	// onServiceConnected runs, with leash set as the bound paths below set it.
	        	pendingIntent = intent;
	        	leash = (intent != null && "turn_off_leash".equals(intent.getAction()))
	        			? !intent.getBooleanExtra("leash_off", false)
	        			: PreferenceManager.getDefaultSharedPreferences(this).getBoolean("leash", false);
	        	// See definition of mConnection
	        	bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
	        }
	        else if (intent != null && "turn_off_leash".equals(intent.getAction())) {
	        	if (intent.getBooleanExtra("leash_off", false)) {
	        		leash = false;
	        		handleIntent(intent);
	        	}
	        	else {
	        		leash = true;
	        		handleIntent(intent);
	        	}
	        }
	        else {
	        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	        	leash = preferences.getBoolean("leash", false);
	        	handleIntent(intent);
	        }
    	}
    	
        // START_STICKY lets the system restart the service with a null intent, which is why the
        // action check tests for null.
        return Service.START_STICKY;
    }
	
	
	/**
	 * See {@link Service#onBind(Intent)}
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	/**
     * This method is responsible for converting a string to an array of bytes.
     * 
     * @param s The string we want to convert to an array of bytes.
     * 
     * @return The array of bytes we have obtained from the conversion of the input string.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Expects an even number of hex digits. An odd length throws on charAt(i+1), and a non-hex
        // character gives digit -1, which corrupts the byte. For example, "0a1F" becomes {10, 31}.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
}
