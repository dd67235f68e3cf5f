/*
 * Counts failed passcode attempts reported through the "success" extra and sets the
 * "restriction_penalty" preference on the third failure in a row. RestrictionControlActivity
 * checks that preference before opening a dialog. When the "spwatch_service" receiver preference
 * is on, the first start while unbound resets the count, stores the intent and binds to
 * SpwatchService, and the intent is handled once connected. PenaltyEndTask clears the penalty five
 * minutes later on the timer's thread.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class RestrictionPenaltyService extends Service
{
	SpwatchService mService;
	boolean mBound = false;
	
	private static String TAG = "RestrictionPenaltyService";
	private Intent pendingIntent = null;

	/**
	 * Replaced each time a penalty starts, since a TimerTask cannot be scheduled twice.
	 */
	private PenaltyEndTask task = new PenaltyEndTask();
	private Timer timer = new Timer();
	/**
	 * Consecutive failures; reset by a success, by PenaltyEndTask, and when a new bind is
	 * requested.
	 */
	private int count;
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mBound)
		{
			unbindService(mConnection);
			mBound = false;
		}
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to SpwatchService, cast the IBinder and get the SpwatchService instance
			SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;

			if (pendingIntent != null )
			{
				handleIntent(pendingIntent);

				pendingIntent = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			mBound = false;
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flag, int startId)
	{
		SharedPreferences receiver_preferences = this.getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE);

		boolean spwatch_on = receiver_preferences.getBoolean("spwatch_service", false);

		if (spwatch_on)
		{
			if (!mBound)
			{
				pendingIntent = intent;
				count = 0;

				Intent bIntent = new Intent(this, SpwatchService.class);
				bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);

			}
			else
			{
				handleIntent(intent);
			}
		}

		return START_STICKY;
	}

	private void handleIntent(Intent intent)
	{
		// A missing extra counts as a failure.
		boolean success = intent.getBooleanExtra("success", false);
		
		if( success )
		{
			count = 0;
		}
		else
		{
			count++;
			
			// For example, failures 1 and 2 show tries_2_left and tries_1_left, and the third sets
			// the penalty and schedules its end. A fourth or later failure shows too_many_tries
			// again but does not restart the timer, so the penalty still ends five minutes after
			// the third.
			if( count >= 3 )
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = settings.edit();		
				editor.putBoolean("restriction_penalty", true);
				editor.commit();
				
				Toast message = Toast.makeText(getApplication(), getResources().getString(R.string.too_many_tries), Toast.LENGTH_SHORT);
				message.setGravity(Gravity.CENTER, 0, 0);
				message.show();
				if( count == 3 )
				{
					// Cancelling the previous task, even one never scheduled, keeps only one end
					// task pending; 5*60*1000 is 300000 ms.
					task.cancel();	
					task = new PenaltyEndTask();
					timer.schedule(task, 5*60*1000);
				}
			}
			else if( count < 3 )
			{
				Toast message;
				if( count == 1 )
					message = Toast.makeText(getApplication(), getResources().getString(R.string.tries_2_left), Toast.LENGTH_SHORT);
				else
					message = Toast.makeText(getApplication(), getResources().getString(R.string.tries_1_left), Toast.LENGTH_SHORT);				
				message.setGravity(Gravity.CENTER, 0, 0);
				message.show();
			}
		}
	}


	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	class PenaltyEndTask extends TimerTask 
	{
		public void run() 
		{
			
		// Runs on the Timer's background thread; the cleared flag takes effect at the activity's
		// next tap.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RestrictionPenaltyService.this);
		SharedPreferences.Editor editor = settings.edit();		
		editor.putBoolean("restriction_penalty", false);
		editor.commit();

		// The next failure after the penalty starts again at one and shows tries_2_left.
		count = 0;
	    }
	}
}
