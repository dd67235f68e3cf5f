/*
 * Sends a fixed two-byte message to the watch through SpwatchService, but only when the
 * "spwatch_service" receiver preference is on. The first start stores its intent and binds;
 * onServiceConnected then handles it, and later starts while bound are handled at once. Handling
 * ignores what the intent carries: it commits "security check" as passcode_action and writes bytes
 * 2 and 0 with code 75.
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

import java.nio.ByteBuffer;

public class RestrictionControlInfoService extends Service
{
	SpwatchService mService;
	boolean mBound = false;
	
	private static String TAG = "RestrictionControlInfoService";
	/**
	 * Holds the start intent until the bind completes; a second start before then replaces it, so
	 * only the latest is handled.
	 */
	private Intent pendingIntent = null;

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// If the connection never arrived, mBound is false and no unbind is made.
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
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();		
		// Committed before the write, so passcode_action already reads "security check" when the
		// watch is written to.
		editor.putString("passcode_action", "security check");
		editor.commit();
		
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.put((byte)2);
		buf.put((byte)0);
		mService.writeToTheWatch(75, buf.array(), buf.array().length);
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
}
