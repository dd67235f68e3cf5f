package com.valvitro.martianwatchalerts;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

/**
 * Service helper class for Twitter mentions. Currently it only reads the stored Twitter
 * credentials when an internet connection is available.
 * 
 * @see IntentService
 */
public class TwitterMentionService extends IntentService {
	
	/*
	 * Fields
	 */
    private static final String tMenTAG = "TwitterMentionService";
    
    // For communicating with Spwatch service
    SpwatchService mService;
    /**
     * Set only by the connection callbacks and cleared in onDestroy; no code in this service calls
     * bindService, so it stays false unless another caller binds through mConnection.
     */
    boolean mBound = false;
    
/**
 * Create TwitterMentionService object
 */
    public TwitterMentionService() {
        super("TwitterMentionService");
    }
    

    /**
 * This method is being executed automatically during destruction of the service
 *
 **/
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Unbind from the service
    	if (mBound) {
    		// Unbinding only while mBound is true avoids an exception from unbinding a connection
    		// that was never bound.
    		unbindService(mConnection);
    		mBound = false;
    	}
    }

    
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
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
     * This method takes care of checking if there is any internet connection available
     * 
     * @return <code>true</code> if there is any internet connection or <code>false</code> if there is not
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnected.
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Check if there is any internet connection
        if (isOnline()) {
        	String token;
        	String secret;
        	String consumerKey;
        	String consumerSecret;
        	// Each getString returns null when its key was never stored, so any of the four values
        	// may be null here.
        	SharedPreferences settings = getSharedPreferences("twitter_preferences", MODE_PRIVATE);
    		token = settings.getString("twitter_token", null);
    		secret = settings.getString("twitter_secret", null);
    		consumerKey = settings.getString("consumer_key", null);
    		consumerSecret = settings.getString("consumer_secret", null);
        }
    
    }
}
