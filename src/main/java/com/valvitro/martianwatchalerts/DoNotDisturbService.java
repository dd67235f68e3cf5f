package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.valvitro.martianwatchalerts.SpwatchService.LocalBinder;

import java.nio.ByteBuffer;
import java.util.Calendar;

/*
 * This class is for when the user decides to use the do not disturb feature that is built into the watch. 
 * The from and to values are hours:minutes in 24 hour time.
 * 
 * The DND is either sent to the watch as disabled (all zeros), or the time until the from value
 * is sent in milliseconds, followed by the duration until the to value. 
 */
public class DoNotDisturbService extends Service {

	SpwatchService mService;
	boolean mBound = false;
	private Intent pendingIntent = null;

	//Services connection to the context of SpwatchService
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to SpwatchService, cast the IBinder and get
			// the SpwatchService instance
			LocalBinder binder = (LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			if(pendingIntent != null){
				handleIntent(pendingIntent);
				pendingIntent = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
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
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}


	private void handleIntent(Intent intent) {
		SharedPreferences settings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
		boolean spwatch_on = settings.getBoolean("spwatch_service", false);
		if (spwatch_on) {
			settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
			if (settings.getBoolean("do_not_disturb", false)) {
				Calendar now = Calendar.getInstance();

				// Both times are stored as "H:m" strings; the Alerts tab stores both, the window it
				// shows, when the box is ticked. If either is missing, nothing is sent.
				String disturbFrom = settings.getString("disturb_from", null);
				String disturbTo = settings.getString("disturb_to", null);
				if (disturbFrom == null || disturbTo == null) {
					return;
				}
				String[] separatedFrom = disturbFrom.split(":");
				String[] separatedTo = disturbTo.split(":");

				Calendar start = Calendar.getInstance();

				start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separatedFrom[0]));
				start.set(Calendar.MINUTE, Integer.parseInt(separatedFrom[1]));

				Calendar end = Calendar.getInstance();

				end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separatedTo[0]));
				end.set(Calendar.MINUTE, Integer.parseInt(separatedTo[1]));

				// A window that crosses midnight, such as 22:00 to 06:00, ends the next day, or
				// began the day before while its end is still to come.
				if (!end.after(start)) {
					if (now.before(end)) {
						start.add(Calendar.DAY_OF_MONTH, -1);
					} else {
						end.add(Calendar.DAY_OF_MONTH, 1);
					}
				}
				// Once today's window is over, the next one is tomorrow's.
				if (!now.before(end)) {
					start.add(Calendar.DAY_OF_MONTH, 1);
					end.add(Calendar.DAY_OF_MONTH, 1);
				}

				long startDND = 0;
				
				// The start delay is 0 once the window has already started.
				if (now.before(start)) {
					
					 startDND = start.getTimeInMillis() - now.getTimeInMillis();

				} 

				long duration = end.getTimeInMillis() - start.getTimeInMillis();

				ByteBuffer buf = ByteBuffer.allocate(4);

				// Only the low 16 bits of each millisecond value are sent, high byte first; 300000
				// ms (5 minutes) is 0x493E0 and goes out as 0x93, 0xE0.
				buf.put((byte) (startDND >> 8));
				buf.put((byte) (0xff & startDND));
				buf.put((byte) (duration >> 8));
				buf.put((byte) (0xff & duration));

				if (mBound) {
					mService.writeToTheWatch(7, buf.array(), buf.array().length);
				}
			}else{
				// All four bytes zero tells the watch that do-not-disturb is off.
				ByteBuffer buf = ByteBuffer.allocate(4);

				buf.put((byte) 0x00);
				buf.put((byte) 0x00);
				buf.put((byte) 0x00);
				buf.put((byte) 0x00);

				if (mBound) {
					mService.writeToTheWatch(7, buf.array(), buf.array().length);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences settings = getSharedPreferences(
				"receiver_preferences", MODE_PRIVATE);
		boolean spwatch_on = settings.getBoolean("spwatch_service", false);
		if (spwatch_on) {
			if (!mBound) {
				// Bind to SpwatchService
				Intent bIntent = new Intent(this, SpwatchService.class);
				// The intent is kept so that handleIntent runs once onServiceConnected fires.
				pendingIntent = intent;
				bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
			} else {
				handleIntent(intent);
			}
		}
		return START_STICKY;
	}

}
