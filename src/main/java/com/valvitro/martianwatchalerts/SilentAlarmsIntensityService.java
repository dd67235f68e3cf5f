package com.valvitro.martianwatchalerts;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;

/**
 * Sends only the vibration intensity to the watch, as command 0x3c with a two-byte payload: a zero
 * byte, then the intensity.
 */
public class SilentAlarmsIntensityService extends IntentService {

    SpwatchService mService;
    volatile boolean mBound = false;
	private Intent pendingIntent = null;
	
	public SilentAlarmsIntensityService() {
		super("SilentAlarmsIntensityService");
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (mBound || pendingIntent != null) {
            unbindService(mConnection);
            mBound = false;
        }
    }
		
	@Override
    protected void onHandleIntent(final Intent intent) {
		
		// Check to see if spwatch service is active
		boolean spwatch_on = getSharedPreferences("receiver_preferences", MODE_PRIVATE).getBoolean("spwatch_service", false);
		
		// The first intent is kept while the bind completes, and onServiceConnected runs it again
		// once mService is set.
		if (spwatch_on && !mBound) {
            Intent bIntent = new Intent(this, SpwatchService.class);
            pendingIntent = intent;
            
            // Bind with spwatchService
            bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
            // The service stops when this returns: the worker waits for the bind, whose callback
            // on the main thread handles the parked intent.
            try {
                for (int i = 0; i < 100 && !mBound; i++) Thread.sleep(20);
            } catch (InterruptedException e) {
                // the parked intent is then dropped
            }
            
        } else if(intent.getBooleanExtra("save", false)) {
        	return;
        	
        } else {
             		
    		int intensity = PreferenceManager.getDefaultSharedPreferences(this).getInt("silent_alarms_vibration_intensity", 10);
    		// The app and the watch use 0 and 15 the other way round
    		if (intensity == 15) {
    			intensity = 0;
    		} else if (intensity == 0) {
    			intensity = 15;
    		}

    		ByteBuffer buf = ByteBuffer.allocate(2);

    		// the first byte is not read by the watch
    		buf.put((byte) 0);
    		buf.put((byte) intensity);

    		// If spwatch is off, nothing is bound and nothing is written.
    		if (mBound) {
    			mService.writeToTheWatch(0x3c, buf.array(), buf.array().length);
    		} 		
    		
        }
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
            	onHandleIntent(pendingIntent);
            	pendingIntent = null;
            }
            
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;

        }
    };
}
