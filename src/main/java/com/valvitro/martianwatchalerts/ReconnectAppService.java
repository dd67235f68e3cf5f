/*
 * Restarts or quiets the watch link on request. Each start binds to SpwatchService when the
 * "spwatch_service" receiver preference is on, then reads a "reconnect" extra. If the extra is
 * true, it stops SpwatchService (when already bound) and starts it again three seconds later with
 * the client action. If false, it drops any pending restart and tells the bound service to cancel
 * its thread and refresh its notification.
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
import android.util.Log;

public class ReconnectAppService extends Service
{
	public static final String raTAG = "ReconnectAppService";

	SpwatchService mService;
	boolean mBound = false;
	/**
	 * Tracks the bind request apart from mBound, which turns true only when the connection
	 * callback delivers a non-null service.
	 */
	private boolean mBindAsked = false;

	protected Handler taskHandler = new Handler();

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Unbound whenever a bind was asked for, connected now or not.
		if (mBindAsked)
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

			if (mService != null)
			{
				mBound = true;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			mBound = false;
		}
	};

	/**
	 * The restart half of a reconnect: posted 3000 ms after the stop request, so SpwatchService is
	 * started again with HomeFragment.ACTION_BT_CLIENT three seconds after it was asked to stop.
	 */
	Runnable delayConnect = new Runnable()
	{
		public void run()
		{
			Intent i = new Intent(getApplicationContext(), SpwatchService.class);
			i.setAction(HomeFragment.ACTION_BT_CLIENT);
			startService(i);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flag, int startId)
	{
		SharedPreferences receiver_preferences = this.getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE);

		boolean spwatch_on = receiver_preferences.getBoolean("spwatch_service", false);

		if (spwatch_on)
		{
			Intent bIntent = new Intent(this, SpwatchService.class);
			bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
			mBindAsked = true;
		}

		// A null intent, as on a sticky restart, throws inside the try, is logged, and leaves
		// reconnect false, so the else branch runs.
		Boolean reconnect = false;

		try
		{
			reconnect = intent.getBooleanExtra("reconnect", false);
		}
		catch (Exception e)
		{
			Log.d(raTAG, "Reconnect service exception: " + e.getMessage());
		}

		if (reconnect)
		{
			// The connection callback arrives later on the main thread, so on the first start
			// after bindService mBound is still false and this step, like the one in the else
			// branch, is skipped.
			if (mBound)
			{
				Intent stopIntent = new Intent(this, SpwatchService.class);
				stopService(stopIntent);
			}

			taskHandler.postDelayed(delayConnect, 3000);
		}
		else
		{
			// Cancels a restart still waiting from an earlier reconnect, so a false request within
			// the three seconds stops it.
			taskHandler.removeCallbacks(delayConnect);

			if (mBound)
			{
				mService.cancelTheThread();
				mService.updateNotification();
			}
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
}
