package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends the current date, time and a short zone abbreviation for the chosen city to the watch
 * through SpwatchService.
 */
public class WorldClockService extends Service {
	/**
	 * These constants are positions in R.array.city_names and must match its order.
	 */
	public static final int CITY_NAME_LOCAL = 0;
	public static final int CITY_NAME_UTC = 1;
	public static final int CITY_NAME_LONDON = 2;
	public static final int CITY_NAME_PARIS = 3;
	public static final int CITY_NAME_ROME = 4;
	public static final int CITY_NAME_CAIRO = 5;
	public static final int CITY_NAME_ISTANBUL = 6;
	public static final int CITY_NAME_MOSCOW = 7;
	public static final int CITY_NAME_KUWAIT = 8;
	public static final int CITY_NAME_DUBAI = 9;
	public static final int CITY_NAME_TEHRAN = 10;
	public static final int CITY_NAME_KARACHI = 11;
	public static final int CITY_NAME_DACCA = 12;
	public static final int CITY_NAME_BANGKOK = 13;
	public static final int CITY_NAME_SINGAPORE = 14;
	public static final int CITY_NAME_HONG_KONG = 15;
	public static final int CITY_NAME_TOKYO = 16;
	public static final int CITY_NAME_BRISBANE = 17;
	public static final int CITY_NAME_SYDNEY = 18;
	public static final int CITY_NAME_AUCKLAND = 19;
	public static final int CITY_NAME_HONOLULU = 20;
	public static final int CITY_NAME_ANCHORAGE = 21;
	public static final int CITY_NAME_LA = 22;
	public static final int CITY_NAME_DENVER = 23;
	public static final int CITY_NAME_CHICAGO = 24;
	public static final int CITY_NAME_MEXICO_CITY = 25;
	public static final int CITY_NAME_NEW_YORK = 26;
	public static final int CITY_NAME_MONTREAL = 27;
	public static final int CITY_NAME_CARACAS = 28;
	public static final int CITY_NAME_BUENOS_AIRES = 29;
	
	private Timer timer = new Timer();
	private MyTimerTask task = new MyTimerTask();
	
	SpwatchService mService;
	boolean mBound = false;

	/**
	 * Receives the in-process binder of SpwatchService, which is used to push messages to the
	 * watch.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The service reference is left in place but mBound gates every use of it.
			mBound = false;
		}
	};
 
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();

		
		// Unbinding only when bound, since unbinding a connection that is not registered throws.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Started-only service; clients cannot bind to it.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		SharedPreferences prefs = getSharedPreferences("receiver_preferences",
				Context.MODE_PRIVATE);
		
		boolean spwatch_on = prefs.getBoolean("spwatch_service", false);
		
		// Binding only when the preference is on and not already bound avoids stacking several
		// bindings on the same connection.
		if (spwatch_on && !mBound) {
			Intent bIntent = new Intent(this, SpwatchService.class);
			// BIND_NOT_FOREGROUND keeps this binding from raising the bound service to foreground
			// priority.
			bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
		}
		
		// Cancelling the pending task before scheduling a new one means repeated start commands
		// within a second produce a single update, not one per call.
		task.cancel();
		task = new MyTimerTask();
		// One-shot delay of one second, which also gives a binding requested just above time to
		// connect before the update checks mBound.
		timer.schedule(task, 1000);
		
		
		// START_STICKY asks the system to recreate the service after it is killed, which re-runs
		// this method and sends a fresh update.
		return START_STICKY;
	}
	
	private void sendWorldClockUpdate() {
		Calendar c;
		int length = 0;
		
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplication());
		
		String[] cityArray = getResources().getStringArray(R.array.city_names);
		
		String ianaName;
		String abbrevatedName;
		
		// The stored preference holds a display name, not an index, so matching depends on the
		// text of R.array.city_names at each fixed position.
		String cityName = settings.getString("time_zone", cityArray[0]);
		if (cityName != null) {
			Resources cur = getResources();
			
			// Each branch compares against a fixed slot of the city array; reordering that
			// resource changes which zone a saved name maps to.
			if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_UTC])) {
				ianaName = "UTC";
				abbrevatedName = "UTC";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_LONDON])) {
				ianaName = "Europe/London";
				abbrevatedName = "LON";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_PARIS])) {
				ianaName = "Europe/Paris";
				abbrevatedName = "PAR";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_ROME])) {
				ianaName = "Europe/Rome";
				abbrevatedName = "ROM";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_CAIRO])) {
				ianaName = "Africa/Cairo";
				abbrevatedName = "CAI";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_ISTANBUL])) {
				ianaName = "Asia/Istanbul";
				abbrevatedName = "IST";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_MOSCOW])) {
				ianaName = "Europe/Moscow";
				abbrevatedName = "MOW";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_KUWAIT])) {
				ianaName = "Asia/Kuwait";
				abbrevatedName = "KWI";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_DUBAI])) {
				ianaName = "Asia/Dubai";
				abbrevatedName = "DXB";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_KARACHI])) {
				ianaName = "Asia/Karachi";
				abbrevatedName = "KHI";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_DACCA])) {
				ianaName = "Asia/Dacca";
				abbrevatedName = "DAC";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_BANGKOK])) {
				ianaName = "Asia/Bangkok";
				abbrevatedName = "BKK";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_SINGAPORE])) {
				ianaName = "Asia/Singapore";
				abbrevatedName = "SIN";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_HONG_KONG])) {
				ianaName = "Asia/Hong_Kong";
				abbrevatedName = "HKG";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_TOKYO])) {
				ianaName = "Asia/Tokyo";
				abbrevatedName = "TO";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_SYDNEY])) {
				ianaName = "Australia/Sydney";
				abbrevatedName = "SYD";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_AUCKLAND])) {
				ianaName = "Pacific/Auckland";
				abbrevatedName = "AKL";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_HONOLULU])) {
				ianaName = "Pacific/Honolulu";
				abbrevatedName = "HNL";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_ANCHORAGE])) {
				ianaName = "America/Anchorage";
				abbrevatedName = "ANC";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_LA])) {
				ianaName = "America/Los_Angeles";
				abbrevatedName = "LAX";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_DENVER])) {
				ianaName = "America/Denver";
				abbrevatedName = "DEN";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_CHICAGO])) {
				ianaName = "America/Chicago";
				abbrevatedName = "CHI";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_MEXICO_CITY])) {
				ianaName = "America/Mexico_City";
				abbrevatedName = "MEX";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_NEW_YORK])) {
				ianaName = "America/New_York";
				abbrevatedName = "NYC";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_MONTREAL])) {
				ianaName = "America/Montreal";
				abbrevatedName = "YUL";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_CARACAS])) {
				ianaName = "America/Caracas";
				abbrevatedName = "CCS";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_BUENOS_AIRES])) {
				ianaName = "America/Argentina/Buenos_Aires";
				abbrevatedName = "BUE";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_BRISBANE])) {
				ianaName = "Australia/Brisbane";
				abbrevatedName = "AEST";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_TEHRAN])) {
				// Tehran is the only city whose abbreviation is picked by checking daylight time
				// at the moment of sending.
				ianaName = "Asia/Tehran";

				// The abbreviation depends on whether daylight saving time is in effect.
				TimeZone tz = TimeZone.getTimeZone(ianaName);
				Date d = new Date();
				if (tz.inDaylightTime(d)) {
					abbrevatedName = "IRDT";
				} else {
					abbrevatedName = "IRST";
				}

			} else if (cityName.equalsIgnoreCase(cityArray[30])) {
				ianaName = "Africa/Addis_Ababa";
				abbrevatedName = "ADD";
			} else if (cityName.equalsIgnoreCase(cityArray[31])) {
				ianaName = "Europe/Athens";
				abbrevatedName = "ATH";
			} else if (cityName.equalsIgnoreCase(cityArray[32])) {
				ianaName = "Asia/Shanghai";
				abbrevatedName = "BJG";
			} else if (cityName.equalsIgnoreCase(cityArray[33])) {
				ianaName = "Europe/Berlin";
				abbrevatedName = "BER";
			} else if (cityName.equalsIgnoreCase(cityArray[34])) {
				ianaName = "America/Bogota";
				abbrevatedName = "BOG";
			} else if (cityName.equalsIgnoreCase(cityArray[35])) {
				ianaName = "Asia/Calcutta";
				abbrevatedName = "CAL";
			} else if (cityName.equalsIgnoreCase(cityArray[36])) {
				ianaName = "America/Halifax";
				abbrevatedName = "HLX";
			} else if (cityName.equalsIgnoreCase(cityArray[37])) {
				ianaName = "Africa/Harare";
				abbrevatedName = "HRE";
			} else if (cityName.equalsIgnoreCase(cityArray[38])) {
				ianaName = "Asia/Jakarta";
				abbrevatedName = "JKT";
			} else if (cityName.equalsIgnoreCase(cityArray[39])) {
				ianaName = "Africa/Lagos";
				abbrevatedName = "LAG";
			} else if (cityName.equalsIgnoreCase(cityArray[40])) {
				ianaName = "Europe/Lisbon";
				abbrevatedName = "LIS";
			} else if (cityName.equalsIgnoreCase(cityArray[41])) {
				ianaName = "America/Lima";
				abbrevatedName = "LIM";
			} else if (cityName.equalsIgnoreCase(cityArray[42])) {
				ianaName = "Asia/Manila";
				abbrevatedName = "MNL";
			} else if (cityName.equalsIgnoreCase(cityArray[43])) {
				ianaName = "America/Santiago";
				abbrevatedName = "SAN";
			} else if (cityName.equalsIgnoreCase(cityArray[44])) {
				ianaName = "America/Sao_Paulo";
				abbrevatedName = "SAO";
			} else if (cityName.equalsIgnoreCase(cityArray[45])) {
				ianaName = "Asia/Seoul";
				abbrevatedName = "SEL";
			} else if (cityName.equalsIgnoreCase(cityArray[46])) {
				ianaName = "Asia/Taipei";
				abbrevatedName = "TPE";
			} else if (cityName.equalsIgnoreCase(cityArray[47])) {
				ianaName = "America/Toronto";
				abbrevatedName = "TOR";
			} else if (cityName.equalsIgnoreCase(cityArray[48])) {
				ianaName = "America/Vancouver";
				abbrevatedName = "VNC";
			} else {
				String timeZone = TimeZone.getDefault().getID();
				String[] parse = timeZone.split("/");
				abbrevatedName = "";
				ianaName = timeZone;
			}
		
			TimeZone tz = TimeZone.getTimeZone(ianaName);
			c = new GregorianCalendar(tz);
			
			// Year is sent as an offset from 2000 in one byte, so 2024 goes out as 24; years
			// outside 1872..2127 wrap when cast.
			byte year = (byte) (c.get(Calendar.YEAR) - 2000);
			// Calendar months are zero-based, so January (0) is sent as 1.
			byte month = (byte) (c.get(Calendar.MONTH)+1);
			byte day = (byte) c.get(Calendar.DAY_OF_MONTH);
			byte hour = (byte) c.get(Calendar.HOUR_OF_DAY);
			byte minute = (byte) c.get(Calendar.MINUTE);
			byte second = (byte) c.get(Calendar.SECOND);
			
			// 64 bytes holds the 6 date-time bytes plus an abbreviation and its terminator of up
			// to 57 bytes; only the first length bytes are sent.
			ByteBuffer buf = ByteBuffer.allocate(64);
			
			buf.put(year);
			buf.put(month);
			buf.put(day);
			buf.put(hour);
			buf.put(minute);
			buf.put(second);
			length += 6;
			
			// The abbreviation follows the time as a zero-terminated string; an empty abbreviation
			// still adds the single terminator byte, giving length 7.
			if (abbrevatedName != null) {
				buf.put(abbrevatedName.getBytes());
				buf.put((byte)0);
				// Length counts chars, which matches getBytes() only while the abbreviation is
				// single-byte text such as these ASCII codes.
				length += abbrevatedName.length() + 1;
			} 
			
			// Without a live binding the update is dropped rather than queued; the next start
			// command triggers a new attempt.
			if (mBound) {
				// 41 is the world clock message type
				mService.writeToTheWatch(41, buf.array(), length);
			}
		}
	}
	
	/**
	 * Timer task that runs the world clock update on the Timer's background thread.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			sendWorldClockUpdate();	
		}

	}
}
