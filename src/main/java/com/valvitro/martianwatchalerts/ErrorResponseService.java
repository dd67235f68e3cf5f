/*
 * Forwards an error message to the watch through the bound SpwatchService when the spwatch_service
 * receiver preference is on. onStartCommand binds on first use and parks the start intent in
 * pendingIntent. onServiceConnected then replays that intent through handleIntent, and later
 * starts go to handleIntent directly while mBound is true. handleIntent packs the message into a
 * byte frame and, one second later, sends a one-byte buffer and then the frame as two writes.
 * onDestroy unbinds.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import java.nio.ByteBuffer;

public class ErrorResponseService extends Service {
	SpwatchService mService;
	boolean mBound = false;
	
	private Intent pendingIntent = null;
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {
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
	}
	
	private void handleIntent(Intent intent) {
		
		// The preference is checked again here because a parked intent is handled only when the
		// connection arrives, possibly after the setting has changed.
		SharedPreferences receiverSettings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
		Boolean spwatch_on = receiverSettings.getBoolean("spwatch_service", false);
		
		if (spwatch_on == true) {
			String message = intent.getStringExtra("error_message");
			if (message != null) {				
				final ByteBuffer hideBuf = ByteBuffer.allocate(1);
				hideBuf.put((byte)0);
				
				// The frame length is the body bytes plus 14: thirteen header bytes, the body, and
				// a closing zero. For "Hi" that is 2 + 14 = 16 bytes. getBytes uses the default
				// charset, so non-ASCII text can take more bytes than characters.
				final ByteBuffer buf = ByteBuffer.allocate(message.getBytes().length+14);
				buf.put((byte) 1);
				buf.put((byte) 0);
				buf.put((byte) 0);
				buf.put((byte) 0);
				buf.put((byte) 0);
				buf.put((byte) 0);
				buf.put((byte) 0);
				buf.put((byte) 0);
				buf.put((byte) 0);
				buf.put((byte) 0);
				buf.put((byte) 0);
				buf.put((byte) 0x13);
				buf.put((byte) 0x88);				
				buf.put(message.getBytes()); // Body
				buf.put((byte) 0);
	            
	            // The Handler is tied to the calling thread's looper, the main thread here, so the
	            // delayed writes run there; mBound is checked at run time because the connection
	            // can drop during the delay.
	            Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
				     public void run() {
				    	 if (mBound) {
				    		 	mService.writeToTheWatch(36, hideBuf.array(), hideBuf.array().length);
				                mService.writeToTheWatch(24, buf.array(), buf.array().length);
				    	 }
				     }
				}, 1000);
			}
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	

		SharedPreferences receiverSettings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
		Boolean spwatch_on = receiverSettings.getBoolean("spwatch_service", false);
		
		if (spwatch_on == true) {
			if (mBound == false) {			
	            // Bind to SpwatchService
	            Intent bIntent = new Intent(this, SpwatchService.class);
	            pendingIntent = intent;
	            // Only the latest start intent is kept in pendingIntent until the connection
	            // arrives.
	            bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
			}
			else {
				handleIntent(intent);
			}
		}
		return START_STICKY;
	}
}
