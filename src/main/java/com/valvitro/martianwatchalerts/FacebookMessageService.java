/*
 * An IntentService that, on its worker thread, checks for a network connection and a stored
 * facebook_token. It then binds to SpwatchService when the spwatch_service receiver preference is
 * on, and shows a toast otherwise. The connection callback only records the service and sets
 * mBound; nothing is sent to the watch here. onDestroy unbinds if the connection was made.
 */
package com.valvitro.martianwatchalerts;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.widget.Toast;

public class FacebookMessageService extends IntentService {
			
	SpwatchService mService;
    boolean mBound = false;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to SpwatchService, cast the IBinder and get the SpwatchService instance
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;


        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public FacebookMessageService() {
        super("FacebookMessageService");
    }
	
	 @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Unbind from the service
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
	}
	
	public boolean isOnline() {
	    ConnectivityManager connMgr = (ConnectivityManager) 
	            getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    return (networkInfo != null && networkInfo.isConnected());
	}	
    @SuppressLint("SimpleDateFormat")
	@Override
    protected void onHandleIntent(Intent intent) {
    	
    	// Each condition ends the handling silently when it is unmet: offline, or without a token,
    	// nothing happens.
    	if (isOnline() == true) {	

    		// Check that user is logged in    		
    		SharedPreferences facebookPreferences = getSharedPreferences("facebook_preferences", MODE_PRIVATE);
    		// A null default makes a missing token count as not logged in.
    		String facebookToken = facebookPreferences.getString("facebook_token", null);
    		
    		if (facebookToken != null) {
    		
				SharedPreferences receiverSettings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
	    		Boolean spwatch_on = receiverSettings.getBoolean("spwatch_service", false);
	    		    		
	    		if (spwatch_on == true) {				
		    		// Bind to SpwatchService
		            Intent bIntent = new Intent(this, SpwatchService.class);
		            // BIND_WAIVE_PRIORITY keeps this binding from raising the importance of the
		            // SpwatchService process.
		            bindService(bIntent, mConnection, Context.BIND_WAIVE_PRIORITY);
		            
		        }
		        else {
		        	Toast.makeText(getApplication(), getResources().getString(R.string.ask_login_facebook), Toast.LENGTH_LONG).show();
		        }
    		}
    	}
    }      
}
