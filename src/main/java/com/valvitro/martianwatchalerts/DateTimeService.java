package com.valvitro.martianwatchalerts;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.valvitro.martianwatchalerts.SpwatchService.LocalBinder;

import java.util.Calendar;

/*
 * This class uses only 1 command: it sends the current date and time to the watch.
 * It needs to be enabled in the app first.
 */

public class DateTimeService extends IntentService{

	volatile SpwatchService mService;
	volatile boolean mBound = false;

	/**
	 * IntentService needs a no-argument constructor; the string only names its worker thread.
	 */
	public DateTimeService() {
		super("DateTimeService");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mBound){
			unbindService(mConnection);
			mBound = false;
		}
	}

	//Services connection to the context of SpwatchService
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to SpwatchService, cast the IBinder and get the SpwatchService instance
	        LocalBinder binder = (LocalBinder) service;
	        mService = binder.getService();
	        mBound = true;
	        handleBind();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;

		}
	};

	//Here we send an update to the watch setting the date and time
	private void handleBind(){
		// The flag is checked again here because it may have changed between the bind request and
		// this callback.
		SharedPreferences settings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
    	boolean spwatch_on = settings.getBoolean("spwatch_service", false);
    	if(spwatch_on){
    		Calendar calendar = Calendar.getInstance();
    		// The watch takes a two-digit year, so 2024 becomes 24 and Calendar's zero-based month
    		// 0 becomes 1.
    		int year = calendar.get(Calendar.YEAR) - 2000;
    		int month = calendar.get(Calendar.MONTH) + 1;
    		int day = calendar.get(Calendar.DAY_OF_MONTH);
    		int hour = calendar.get(Calendar.HOUR_OF_DAY);
    		int minute = calendar.get(Calendar.MINUTE);
    		int second = calendar.get(Calendar.SECOND);

    		// Six bytes in the order year, month, day, hour, minute, second; every value fits in
    		// one byte.
    		byte[] buffer = {(byte)year,(byte)month,(byte)day,(byte)hour,(byte)minute,(byte)second};
    		if(mBound){
    			mService.writeToTheWatch(41, buffer, buffer.length);
    			// Unbinding right after the single write lets SpwatchService drop this client,
    			// since this service sends only one command.
    			unbindService(mConnection);
    			mBound = false;
    		}
    	}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences settings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
    	boolean spwatch_on = settings.getBoolean("spwatch_service", false);
    	if(spwatch_on){
    		// Bind to SpwatchService
    		Intent bIntent = new Intent(this, SpwatchService.class);
    		// The bind is asynchronous and the write happens in handleBind, on the main thread;
    		// the service stops when this returns, so the worker waits for the bind.
    		bindService(bIntent, mConnection, Context.BIND_WAIVE_PRIORITY);
    		try {
    			for (int i = 0; i < 100 && mService == null; i++) Thread.sleep(20);
    		} catch (InterruptedException e) {
    			// the write is then dropped
    		}
    	}

	}

}
