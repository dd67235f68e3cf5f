/*
 * Relays passcode enable and disable requests from RestrictionControlActivity to the watch through
 * SpwatchService, when the "spwatch_service" receiver preference is on. Start intents wait in
 * pendingIntent until the bind completes, then go through handleIntent, which needs both the
 * "passcode_action" and "passcode" extras. It commits the action to passcode_action and writes a
 * buffer with code 75: a leading 1 to enable or 0 to disable, then the passcode bytes.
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
import android.util.Log;

import java.nio.ByteBuffer;

public class RestrictionControlService extends Service
{
	SpwatchService mService;
	boolean mBound = false;
	
	private static String TAG = "RestrictionControlService";
	private Intent pendingIntent = null;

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
				// If several starts arrive before the connection, only the latest intent is kept,
				// and bindService is called again each time.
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
		String action = "";
		String passcode = "";
		
		// A null intent, as on a sticky restart, throws here; the catch logs it and both values
		// stay empty, which matches neither action.
		try
		{
			action = intent.getStringExtra("passcode_action");
			passcode = intent.getStringExtra("passcode");	
		}
		catch (NullPointerException e)
		{
			Log.e(TAG, e.getLocalizedMessage());
		}
	
		// A missing extra gives null, as with the activity's plain start in onCreate, so nothing
		// is sent.
		if( action != null &&
				passcode != null )
		{
			if( action.equalsIgnoreCase("enable passcode") )
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = settings.edit();		
				editor.putString("passcode_action", "enable passcode");
				editor.commit();
				
				// The buffer is sized passcode length plus two, and the whole array is sent: e.g.
				// "1234" gives six bytes, 1, the four digit characters, and a final zero left by
				// allocate.
				ByteBuffer buf = ByteBuffer.allocate(passcode.length()+2);
				buf.put((byte)1);
				buf.put(passcode.getBytes());
				mService.writeToTheWatch(75, buf.array(), buf.array().length);
			}
			else if( action.equalsIgnoreCase("disable passcode") )
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = settings.edit();		
				editor.putString("passcode_action", "disable passcode");
				editor.commit();
				
				ByteBuffer buf = ByteBuffer.allocate(passcode.length()+2);
				// Same layout as enabling, with 0 as the first byte.
				buf.put((byte)0);
				buf.put(passcode.getBytes());
				mService.writeToTheWatch(75, buf.array(), buf.array().length);				
			}
		}		
	}


	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}
}
