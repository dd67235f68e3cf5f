package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Started service that turns ringing-phone intents into a call record for
 * NotificationRecordService. It binds to SpwatchService the same way OpenWeatherService does.
 */
public class PhoneStateService extends Service {		
	
	private static String TAG = " PhoneStateService";
	// Bluetooth Variables
	SpwatchService mService;
    boolean mBound = false;     	
	// Other variables
	private final LinkedList<Intent> pendingIntents = new LinkedList<Intent>();	
		
		@Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }
		
		@Override
	    public void onDestroy() {
	        super.onDestroy();

	        // Unbind from the service
	        if (mBound) {
	        	this.unbindService(mConnection);
	            mBound = false;
	        }
	    }
		
		@Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
		    	// Check if the watch service is enabled
		    	SharedPreferences appPref = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
		    	// Create a boolean variable to read the preference to the sp watch service       	
		    	boolean spwatch_service_on = appPref.getBoolean("spwatch_service", false);    
		    	// The first start only binds. The intent is handled later, in onServiceConnected.
		    	if (spwatch_service_on) {			
					if (!mBound) {
						// Create the intent to SpwatchService class
						Intent bIntent = new Intent(PhoneStateService.this, SpwatchService.class);	    				
						// Save the pending intent, after any that came before it; a sticky
						// restart's null intent has nothing to handle
						if (intent != null) pendingIntents.add(intent);	    				
						// Bind to the service 
						bindService(bIntent, mConnection, BIND_NOT_FOREGROUND);    				    			
					} else {
						handleIntent(intent);	    				
					}
		    	}	    	
		        return START_STICKY;
			}	
		
		/**
		 * An intent without a state extra would throw on state.equals. Only the ringing state is
		 * acted on.
		 */
		private void handleIntent(Intent intent) {	
	    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PhoneStateService.this);
	    	
	    	// Check if the watch service is enabled
	    	SharedPreferences appPref = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
	    	// Create a boolean variable to read the preference to the sp watch service       	
	    	boolean spwatch_service_on = appPref.getBoolean("spwatch_service", false);    
	    	if (spwatch_service_on) {			
				if (!mBound) {
					// Create the intent to SpwatchService class
					Intent bIntent = new Intent(PhoneStateService.this, SpwatchService.class);	    				
					// Bind to the service 
					bindService(bIntent, mConnection, BIND_NOT_FOREGROUND);    				    			
				}
	    	}	    	
	    	
			// Retrieve the extras of the intent
			Bundle extras = intent.getExtras();
			// Check if there are any extras
			if (extras != null) {
				// Retrieve the extra state
				String state = extras.getString(TelephonyManager.EXTRA_STATE);
				// Check if we are ringing
				if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					// Check if we want to notify about phone calls
					boolean notifyPhoneCalls = sharedPref.getBoolean("incoming_call", false);
					// Check if we want to notify about phone calls
					if (notifyPhoneCalls) {						
						// Retrieve the number from the extras
							String num = intent.getStringExtra("incoming_number");
							// A null incoming number is treated as a private caller and sent as
							// "Private".
							if(num !=null)
							{
							// Contact name variable
							String cName;
							// Retrieve the contact name
							String contactName = getContactDisplayNameByAddr(num);
							// Create the data to send to the watch
							if (contactName != null) cName = contactName;
							else cName = num;	
							
							cName += "\0";
							// Create the data byte buffer
							ByteBuffer buf = ByteBuffer.allocate(cName.getBytes().length+2);
							buf.put((byte)0xA1);
							buf.put((byte)0x20);
							buf.put(cName.getBytes());
							// buf1 is filled here but never sent.
							ByteBuffer buf1 = ByteBuffer.allocate(cName.getBytes().length);
							buf1.put(cName.getBytes());
							
								// Check if we can send information to the watch
							boolean canSend = false;
								// Retrieve the connection status
								String connectionStatus = sharedPref.getString("connection_status", "Connection Status");
								// Check the connection status
								if (connectionStatus.equalsIgnoreCase(getResources().getString(R.string.connected))) {
									// Update the flag
									canSend = true;
								} else {
									// Update the flag
									canSend = false;
								}	
						
								// Send information to the watch if we can
								if (canSend) {
									// Intent to send the record
									Intent serviceIntent = new Intent(getApplication(), NotificationRecordService.class);
									// Put extras
									serviceIntent.putExtra("store_phone_call", true);
									serviceIntent.putExtra("notif_data", buf.array());
									serviceIntent.putExtra("notif_data_length", buf.array().length);
									serviceIntent.putExtra("vibration_pattern", "buzzer_call");	
							
									// start the service
									startService(serviceIntent);					
								}
							}
							else
							{
								Log.d(TAG, "Might be a private number");
								String cName = "Private";

								cName += "\0";
								ByteBuffer buf = ByteBuffer.allocate(cName.getBytes().length+2);
								buf.put((byte)0xA1);
								buf.put((byte)0x20);
								buf.put(cName.getBytes());
								boolean canSend = false;
								// Retrieve the connection status
								String connectionStatus = sharedPref.getString("connection_status", "Connection Status");
								// Check the connection status
								if (connectionStatus.equalsIgnoreCase(getResources().getString(R.string.connected))) {
									// Update the flag
									canSend = true;
								} else {
									// Update the flag
									canSend = false;
								}	
						
								// Send information to the watch if we can
								if (canSend) {
									// Intent to send the record
									Intent serviceIntent = new Intent(getApplication(), NotificationRecordService.class);
									// Put extras
									serviceIntent.putExtra("store_phone_call", true);
									serviceIntent.putExtra("notif_data", buf.array());
									serviceIntent.putExtra("notif_data_length", buf.array().length);
									serviceIntent.putExtra("vibration_pattern", "buzzer_call");	
							
									// start the service
									startService(serviceIntent);					
								}
				
							} 
                       } 
				}
			}
			
		}
		
		// Callback that establishes the connection with the bluetooth service
		private ServiceConnection mConnection = new ServiceConnection() {
	    	
	    	/* Called when the connection with the service is established */
	        public void onServiceConnected(ComponentName className, IBinder service) {      	
	            // Because we have bound to an explicit service that is running 
	        	// in our own process, we can cast its IBinder to a concrete class 
	        	// and directly access it.        	
	            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
	            mService = binder.getService();            
	            // Update the flag to indicate that it is bound now              
	            mBound = true;                        
	            // Process the pending intents, in order
	            while (!pendingIntents.isEmpty()) {
	            	handleIntent(pendingIntents.poll());
	            }            
	        }
	        
	        /* Called when the connection with the service disconnects unexpectedly */
	        public void onServiceDisconnected(ComponentName className) {
	        	// Update the flag to indicate it is not bound anymore
	            mBound = false;
	        }
	    };
	
	   
			/**
			 * Returns the display name of the first contact matching the number, or null when none
			 * matches. The cursor is closed on both paths.
			 */
			public String getContactDisplayNameByAddr(String address) {
			    String contactDisplayName = null;
			    Uri personUri = null;
			    Cursor cur = null;
			        personUri = Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address) );
			        cur = getApplication().getContentResolver().query(personUri,
			                                             new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME},
			                                             null,
			                                             null,
			                                             null);
			        if ( cur.moveToFirst() ) {
			          contactDisplayName = cur.getString( cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME) );
			          cur.close();
			        } else {
			          contactDisplayName = null;
			          cur.close();
			        }
			    return contactDisplayName;
			}				
}
