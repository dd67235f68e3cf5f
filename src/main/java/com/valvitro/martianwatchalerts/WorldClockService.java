/*
 * Runs as a started Android service that sends the current date and time of a user-chosen city to
 * a watch, through a bound SpwatchService. Each onStartCommand binds to SpwatchService if the
 * "spwatch_service" flag is set and not already bound, then replaces any pending one-shot timer
 * task with a new one due in one second. On the Timer thread, sendWorldClockUpdate turns the
 * "time_zone" preference into a time zone ID and short label. It packs the zone's local time plus
 * that label into bytes and writes them only if the binding is up by then. onDestroy cancels the
 * timer and unbinds, so no send happens after the service is torn down.
 */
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
 * The CITY_NAME_* values are positions in the R.array.city_names resource, so their order must
 * match that array. Entries 30 to 48 are reached with bare numbers in sendWorldClockUpdate.
 */
public class WorldClockService extends Service {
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
	
	/**
	 * One Timer means one background thread, shared by every task this service schedules. It is
	 * cancelled in onDestroy.
	 */
	private Timer timer = new Timer();
	/**
	 * Holds the pending one-shot task so the next start can cancel it before scheduling a
	 * replacement.
	 */
	private WorldClockUpdateTask task = new WorldClockUpdateTask();
	
	/**
	 * Set in onServiceConnected and read from the Timer thread. It is only used while mBound is
	 * true.
	 */
	SpwatchService mService;
	boolean mBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast only works when SpwatchService runs in this process and returns its
			// LocalBinder from onBind.
			SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// mService keeps its old reference, but with mBound false sendWorldClockUpdate stops
			// writing to it.
			mBound = false;
		}
	};
 
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();

		
		// Unbinds only when the connection callback has marked the service as bound.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		SharedPreferences prefs = getSharedPreferences("receiver_preferences",
				Context.MODE_PRIVATE);
		
		// Defaults to false, so with no stored flag the service never binds and updates are built
		// but not sent.
		boolean spwatch_on = prefs.getBoolean("spwatch_service", false);
		
		// Skips the bind when the connection already reports bound, so repeated starts don't stack
		// bindings.
		if (spwatch_on && !mBound) {
			Intent bIntent = new Intent(this, SpwatchService.class);
			// BIND_NOT_FOREGROUND stops the binding from raising SpwatchService to foreground
			// scheduling priority.
			bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
		}
		
		// A TimerTask cannot be scheduled twice, so a fresh instance is needed. Cancelling the old
		// one first means several starts within a second give a single send. Cancelling the
		// initial never-scheduled task does nothing harmful.
		task.cancel();
		task = new WorldClockUpdateTask();
		// One-shot with a 1000 ms delay on the Timer thread. A bind requested just above can
		// complete before the send. If it hasn't, this update is dropped.
		timer.schedule(task, 1000);
		
		
		// START_STICKY asks the system to recreate the service after it is killed. It may then
		// call this method with a null intent, which is fine because the intent is never read.
		return START_STICKY;
	}
	
	/**
	 * Builds and sends one world clock message. It looks up the stored city name, picks a time
	 * zone ID and label, reads the current time in that zone, and writes a date/time block
	 * followed by the label and a zero byte.
	 */
	private void sendWorldClockUpdate() {
		Calendar c;
		int length = 0;
		
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplication());
		
		String[] cityArray = getResources().getStringArray(R.array.city_names);
		
		String ianaName;
		String abbreviatedName;
		
		// Missing preference falls back to the name of the local entry. That entry has no branch
		// of its own, so it ends in the final else.
		String cityName = settings.getString("time_zone", cityArray[CITY_NAME_LOCAL]);
		if (cityName != null) {
			Resources cur = getResources();
			
			// Names are compared case-insensitively against the resource entries, and the first
			// match wins.
			if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_UTC])) {
				ianaName = "UTC";
				abbreviatedName = "UTC";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_LONDON])) {
				ianaName = "Europe/London";
				abbreviatedName = "LON";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_PARIS])) {
				ianaName = "Europe/Paris";
				abbreviatedName = "PAR";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_ROME])) {
				ianaName = "Europe/Rome";
				abbreviatedName = "ROM";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_CAIRO])) {
				ianaName = "Africa/Cairo";
				abbreviatedName = "CAI";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_ISTANBUL])) {
				ianaName = "Asia/Istanbul";
				abbreviatedName = "IST";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_MOSCOW])) {
				ianaName = "Europe/Moscow";
				abbreviatedName = "MOW";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_KUWAIT])) {
				ianaName = "Asia/Kuwait";
				abbreviatedName = "KWI";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_DUBAI])) {
				ianaName = "Asia/Dubai";
				abbreviatedName = "DXB";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_KARACHI])) {
				ianaName = "Asia/Karachi";
				abbreviatedName = "KHI";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_DACCA])) {
				ianaName = "Asia/Dacca";
				abbreviatedName = "DAC";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_BANGKOK])) {
				ianaName = "Asia/Bangkok";
				abbreviatedName = "BKK";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_SINGAPORE])) {
				ianaName = "Asia/Singapore";
				abbreviatedName = "SIN";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_HONG_KONG])) {
				ianaName = "Asia/Hong_Kong";
				abbreviatedName = "HKG";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_TOKYO])) {
				ianaName = "Asia/Tokyo";
				abbreviatedName = "TO";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_SYDNEY])) {
				ianaName = "Australia/Sydney";
				abbreviatedName = "SYD";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_AUCKLAND])) {
				ianaName = "Pacific/Auckland";
				abbreviatedName = "AKL";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_HONOLULU])) {
				ianaName = "Pacific/Honolulu";
				abbreviatedName = "HNL";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_ANCHORAGE])) {
				ianaName = "America/Anchorage";
				abbreviatedName = "ANC";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_LA])) {
				ianaName = "America/Los_Angeles";
				abbreviatedName = "LAX";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_DENVER])) {
				ianaName = "America/Denver";
				abbreviatedName = "DEN";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_CHICAGO])) {
				ianaName = "America/Chicago";
				abbreviatedName = "CHI";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_MEXICO_CITY])) {
				ianaName = "America/Mexico_City";
				abbreviatedName = "MEX";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_NEW_YORK])) {
				ianaName = "America/New_York";
				abbreviatedName = "NYC";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_MONTREAL])) {
				ianaName = "America/Montreal";
				abbreviatedName = "YUL";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_CARACAS])) {
				ianaName = "America/Caracas";
				abbreviatedName = "CCS";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_BUENOS_AIRES])) {
				ianaName = "America/Argentina/Buenos_Aires";
				abbreviatedName = "BUE";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_BRISBANE])) {
				ianaName = "Australia/Brisbane";
				abbreviatedName = "AEST";
			} else if (cityName.equalsIgnoreCase(cityArray[CITY_NAME_TEHRAN])) {
				ianaName = "Asia/Tehran";

				// The abbreviation depends on whether daylight saving time is in effect.
				TimeZone tz = TimeZone.getTimeZone(ianaName);
				// The daylight test uses the current instant, which is also what the calendar
				// below reads.
				Date d = new Date();
				if (tz.inDaylightTime(d)) {
					abbreviatedName = "IRDT";
				} else {
					abbreviatedName = "IRST";
				}

			} else if (cityName.equalsIgnoreCase(cityArray[30])) {
				ianaName = "Africa/Addis_Ababa";
				abbreviatedName = "ADD";
			} else if (cityName.equalsIgnoreCase(cityArray[31])) {
				ianaName = "Europe/Athens";
				abbreviatedName = "ATH";
			} else if (cityName.equalsIgnoreCase(cityArray[32])) {
				ianaName = "Asia/Shanghai";
				abbreviatedName = "BJG";
			} else if (cityName.equalsIgnoreCase(cityArray[33])) {
				ianaName = "Europe/Berlin";
				abbreviatedName = "BER";
			} else if (cityName.equalsIgnoreCase(cityArray[34])) {
				ianaName = "America/Bogota";
				abbreviatedName = "BOG";
			} else if (cityName.equalsIgnoreCase(cityArray[35])) {
				ianaName = "Asia/Calcutta";
				abbreviatedName = "CAL";
			} else if (cityName.equalsIgnoreCase(cityArray[36])) {
				ianaName = "America/Halifax";
				abbreviatedName = "HLX";
			} else if (cityName.equalsIgnoreCase(cityArray[37])) {
				ianaName = "Africa/Harare";
				abbreviatedName = "HRE";
			} else if (cityName.equalsIgnoreCase(cityArray[38])) {
				ianaName = "Asia/Jakarta";
				abbreviatedName = "JKT";
			} else if (cityName.equalsIgnoreCase(cityArray[39])) {
				ianaName = "Africa/Lagos";
				abbreviatedName = "LAG";
			} else if (cityName.equalsIgnoreCase(cityArray[40])) {
				ianaName = "Europe/Lisbon";
				abbreviatedName = "LIS";
			} else if (cityName.equalsIgnoreCase(cityArray[41])) {
				ianaName = "America/Lima";
				abbreviatedName = "LIM";
			} else if (cityName.equalsIgnoreCase(cityArray[42])) {
				ianaName = "Asia/Manila";
				abbreviatedName = "MNL";
			} else if (cityName.equalsIgnoreCase(cityArray[43])) {
				ianaName = "America/Santiago";
				abbreviatedName = "SAN";
			} else if (cityName.equalsIgnoreCase(cityArray[44])) {
				ianaName = "America/Sao_Paulo";
				abbreviatedName = "SAO";
			} else if (cityName.equalsIgnoreCase(cityArray[45])) {
				ianaName = "Asia/Seoul";
				abbreviatedName = "SEL";
			} else if (cityName.equalsIgnoreCase(cityArray[46])) {
				ianaName = "Asia/Taipei";
				abbreviatedName = "TPE";
			} else if (cityName.equalsIgnoreCase(cityArray[47])) {
				ianaName = "America/Toronto";
				abbreviatedName = "TOR";
			} else if (cityName.equalsIgnoreCase(cityArray[48])) {
				ianaName = "America/Vancouver";
				abbreviatedName = "VNC";
			} else {
				// Covers the local entry and any unrecognised name. It uses the device's default
				// zone with an empty label, so only the zero terminator follows the time.
				String timeZone = TimeZone.getDefault().getID();
				abbreviatedName = "";
				ianaName = timeZone;
			}
		
			TimeZone tz = TimeZone.getTimeZone(ianaName);
			// A GregorianCalendar built with only a zone starts at the current time as seen in
			// that zone.
			c = new GregorianCalendar(tz);
			
			// Year is stored as an offset from 2000, for example 2024 → 24, which fits a signed
			// byte for years 2000 to 2127. Calendar.MONTH is zero-based, so +1 gives 1 to 12.
			byte year = (byte) (c.get(Calendar.YEAR) - 2000);
			byte month = (byte) (c.get(Calendar.MONTH)+1);
			byte day = (byte) c.get(Calendar.DAY_OF_MONTH);
			byte hour = (byte) c.get(Calendar.HOUR_OF_DAY);
			byte minute = (byte) c.get(Calendar.MINUTE);
			byte second = (byte) c.get(Calendar.SECOND);
			
			// Sized well above the largest message here: 6 time bytes, at most 4 label bytes and
			// one terminator, 11 bytes in all.
			ByteBuffer buf = ByteBuffer.allocate(64);
			
			buf.put(year);
			buf.put(month);
			buf.put(day);
			buf.put(hour);
			buf.put(minute);
			buf.put(second);
			// buf.array() hands over the whole 64-byte backing array, so length is what tells
			// writeToTheWatch how many bytes are meaningful.
			length += 6;
			
			// Every branch above assigns abbreviatedName, so this block runs each time.
			if (abbreviatedName != null) {
				// The labels are ASCII, so the byte count equals length(). For example, "LON" adds
				// 3 bytes plus the zero byte, giving length 6 + 4 = 10.
				buf.put(abbreviatedName.getBytes());
				buf.put((byte)0);
				length += abbreviatedName.length() + 1;
			} 
			
			// When not bound, the message is discarded and nothing retries it until the next
			// onStartCommand.
			if (mBound) {
				// 41 is the world clock message type
				mService.writeToTheWatch(41, buf.array(), length);
			}
		}
	}
	
	/**
	 * An inner class so the Timer thread can call the outer service's sendWorldClockUpdate.
	 */
	class WorldClockUpdateTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer's thread, not the main thread, while the binding callbacks that
			// set mBound run on the main thread.
			sendWorldClockUpdate();	
		}

	}
}
