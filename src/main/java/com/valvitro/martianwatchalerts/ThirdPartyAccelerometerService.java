/*
 * Forwards an accelerometer setting from each start intent to the watch as one write. Each intent
 * is handled on the IntentService worker thread: it binds SpwatchService when spwatch_service is
 * on, waits for the binding, then builds a payload whose layout depends on whether
 * firmware_version exceeds 1.26. A timeout of -1 or a missing extra turns streaming off, 0 to 65
 * turns it on, and any other value stops the service without writing.
 */
package com.valvitro.martianwatchalerts;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class ThirdPartyAccelerometerService extends IntentService {
	SpwatchService mService;
	/**
	 * Volatile because the connection callback sets it on the main thread while onHandleIntent
	 * polls it on the worker thread.
	 */
	volatile boolean mBound = false;
	private ServiceConnection mConnection = new ServiceConnection() {        
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
	        mService = binder.getService();
	        mBound = true;
	    }
	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        mBound = false;
	    }
	};
	public ThirdPartyAccelerometerService() {
		super("ThirdPartyAccelerometerService");
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if (mBound) { unbindService(mConnection); mBound = false; }
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		SharedPreferences receiver_settings = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE);
		boolean spwatch_on = receiver_settings.getBoolean("spwatch_service", false);
		if (spwatch_on) {
			// Binding is asynchronous: this worker thread waits for the connection, made on the
			// main thread, before the writes below.
			Intent bIntent = new Intent(this, SpwatchService.class);
			if (!mBound) bindService(bIntent, mConnection,Context.BIND_NOT_FOREGROUND);
			try {
				// Polls every 20 ms for at most 100 rounds, about two seconds; if still unbound,
				// the guarded writes below are skipped.
				for (int i = 0; i < 100 && !mBound; i++) Thread.sleep(20);
			} catch (InterruptedException e) {
				// the writes below are then skipped
			}
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing firmware_version reads as 0 and takes the shorter payload in the else branch.
		if (settings.getFloat("firmware_version", 0) > 1.26f) {
			if (settings.getBoolean("accelerometer_data", false)) {
				int data_timeout = intent.getIntExtra("accelerometer_timeout", -1);
				int poll_rate = intent.getIntExtra("accelerometer_poll_rate", 2);
				// Clamps the poll rate to 2 to 255 so it fits one unsigned byte; 300 becomes 255
				// and 0 becomes 2.
				if (poll_rate < 2) {poll_rate = 2;}
				if (poll_rate > 255) {poll_rate = 255;}
				float sampling_rate = intent.getFloatExtra("accelerometer_sampling_rate", 50);
				byte sample_byte;
				// Exact float matches pick a byte with one code in each nibble: 1.56 gives 3<<4|10
				// = 58, while the default 50 or any unlisted rate falls through to 2<<4|2 = 34.
				if (sampling_rate == 1.56f) {sample_byte = 3 << 4 | 10;}
				else if (sampling_rate == 6.25f) {sample_byte = 3 << 4 | 2;}
				else if (sampling_rate == 12.5f) {sample_byte = 2 << 4 | 10;}
				else if (sampling_rate == 100.0f) {sample_byte = 1 << 4 | 10;}
				else if (sampling_rate == 200.0f) {sample_byte = 1 << 4 | 2;}
				else {sample_byte = 2 << 4 | 2;}
				boolean tap_mode = intent.getBooleanExtra("tap_mode", false);
				if (data_timeout == -1) {
					byte[] data = {0};
					if(mBound) { mService.writeToTheWatch(39, data, data.length); }
				}
				else if (data_timeout >= -1 && data_timeout <= 65) {
					// Tap mode sends a fixed eleven-byte payload that keeps only the timeout and
					// ignores poll_rate and sample_byte.
					if (tap_mode == true) {
						byte[] data = {1, (byte) data_timeout, 8, 0x55, 0x28, 0x28, 0x30, 8, 40, 0, 0};
						if(mBound) { mService.writeToTheWatch(39, data, data.length); }
					}
					else {
						byte[] data = {1, (byte) data_timeout, (byte) poll_rate, sample_byte, 0};
						if(mBound) { mService.writeToTheWatch(39, data, data.length); }
					}
				}
				else {stopSelf();}
			}
		}
		else {
			if (settings.getBoolean("accelerometer_data", false)) {
				int data_timeout = intent.getIntExtra("accelerometer_timeout", -1);
				if (data_timeout == -1) {
					byte[] data = {0};
					if(mBound) { mService.writeToTheWatch(39, data, data.length); }
				}
				else if (data_timeout >= -1 && data_timeout <= 65) {
					// This firmware branch sends only the timeout and a fixed third byte, ignoring
					// the poll-rate, sampling and tap extras.
					byte[] data = {1, (byte) data_timeout, 25};
					if(mBound) { mService.writeToTheWatch(39, data, data.length); }
				}
				else {stopSelf();}
			}			
		}			
	}
}
