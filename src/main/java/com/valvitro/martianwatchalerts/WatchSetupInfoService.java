package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

/**
 * Service helper class that sends setup information to the watch.
 * 
 * @see Service
 */
public class WatchSetupInfoService extends Service {
	
	/*
	 * Constants
	 */
	
	/**
	 * This tag is used for debugging and error logging purposes
	 */
	private final static String TAG = "WatchSetupInfoService";
	
	/*
	 * Fields
	 */
	
	// For communicating with Spwatch service
    SpwatchService mService;
    boolean mBound = false;
    // Pending intent
    private Intent pendingIntent = null;
	
	/**
     * This method is being executed automatically during destruction of the service.
     *
     * @see Service#onDestroy()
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
	 * See {@link Service#onBind(Intent)}
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	/**
	 * This method is responsible for binding to the Spwatch service and for 
	 * starting the process of handling the intent.
	 * 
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
	        	// Any earlier unhandled intent is replaced; the write happens once the connection
	        	// completes.
	        	pendingIntent = intent;
	        	// See definition of mConnection
	        	bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
	        }
	        else {
	        	handleIntent(intent);
	        }
    	}
    	
        return Service.START_STICKY;
    }
	
	
	/**
	 * This method is creating a buffer to be sent to the watch and is solely relying on calling
	 * <code>writeToTheWatch</code> method from <code>SpwatchService</code> in order to
	 * send the buffer to the watch.
	 * 
	 * @param intent The <code>Intent</code> associated with specific information.
	 * This parameter is currently not used.
	 * 
	 * @see SpwatchService#writeToTheWatch
	 */
	private void handleIntent(Intent intent) {
    	//Build the data buffer
        byte[] request = new byte[1];
        request[0]=0;
    	// Always sends the one-byte payload {0} with command 45; the intent's contents are
    	// ignored.
    	mService.writeToTheWatch(45, request, request.length);
    }
}
