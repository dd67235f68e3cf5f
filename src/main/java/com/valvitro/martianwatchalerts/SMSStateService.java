package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.LinkedList;

public class SMSStateService extends Service {

	public static final String sssTAG = "SMSStateService";
	SpwatchService mService;
	String ttsMessage = null;
	boolean mBound = false;
	private final LinkedList<Intent> pendingIntents = new LinkedList<Intent>();

	/**
	 * Binding is asynchronous, so work that arrives before the connection exists is parked in
	 * pendingIntents and run here.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to SpwatchService, cast the IBinder and get the SpwatchService instance
			SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			// If we were started with intents while unbound, handle them now, in order.
			while (!pendingIntents.isEmpty()) {
				handleIntent(pendingIntents.poll());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	/**
	 * Perform the actual work for an incoming intent once the service is bound.
	 * @param intent The intent to process.
	 */
	private void handleIntent(final Intent intent) {
		SharedPreferences settings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);

		boolean spwatch_on = settings.getBoolean("spwatch_service", false);

		if (spwatch_on) {

			SharedPreferences temp_settings = PreferenceManager.getDefaultSharedPreferences(this);
			boolean do_not_disturb_on = temp_settings.getBoolean("do_not_disturb", false);

			if (do_not_disturb_on) {

				Calendar now = Calendar.getInstance();

				String disturb_from = temp_settings.getString("disturb_from", null);
				String disturb_to = temp_settings.getString("disturb_to", null);

				if (disturb_from == null || disturb_to == null) {
					sendToWatch(intent);
				}
				else {

					String[] separated_time_from = disturb_from.split(":");
					String[] separated_time_to = disturb_to.split(":");

					Calendar from = Calendar.getInstance();
					// Settings are expected as "HH:mm". Only hour and minute are replaced, so the
					// rest of the date stays today's.
					from.set(Calendar.HOUR_OF_DAY,Integer.parseInt(separated_time_from[0]));
					from.set(Calendar.MINUTE, Integer.parseInt(separated_time_from[1]));

					Calendar to = Calendar.getInstance();
					to.set(Calendar.HOUR_OF_DAY,Integer.parseInt(separated_time_to[0]));
					to.set(Calendar.MINUTE, Integer.parseInt(separated_time_to[1]));

					boolean quiet;
					// If "to" is earlier in the day than "from", the window wraps past midnight.
					// For 22:00–07:00, 23:00 is quiet because it is after "from", and 06:00 is
					// quiet because it is before "to".
					if (to.before(from)) {
						// the quiet period runs past midnight
						quiet = now.after(from) || now.before(to);
					} else {
						// Both bounds are exclusive. A message at exactly the start or end minute
						// is sent.
						quiet = now.after(from) && now.before(to);
					}

					if (!quiet) {
						sendToWatch(intent);
					}
				}
			}
			else {
				sendToWatch(intent);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, int flag, int startId) {

		SharedPreferences settings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
		boolean spwatch_on = settings.getBoolean("spwatch_service", false);
		if (spwatch_on) {
			//bind to the SpwatchService class so we can write data to the watch
			if (!mBound) {
				// Held until onServiceConnected, which calls handleIntent with it.
				pendingIntents.add(intent);
				Intent bIntent = new Intent(this, SpwatchService.class);
				bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
			} 
			else {
				handleIntent(intent);
			}
		}
		return START_STICKY;
	}

	/**
	 * Checks to see if we should actually post a notification to the watch based on settings, then sends the actual message to the watch and TTS service
	 * @param intent The incoming intent
	 */
	public void sendToWatch(final Intent intent) {
		SharedPreferences settings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
		boolean spwatch_on = settings.getBoolean("spwatch_service", false);
		if (spwatch_on) {
			settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
			Boolean SMSOn = settings.getBoolean("text_message", false);
			if (SMSOn) {
				Bundle bundle = null;
				try {
					bundle = intent.getExtras();
				} catch (Exception e) {
					Log.e(SMSStateService.sssTAG, "SMS service exception: " + e.getMessage());
				}
				if (bundle != null) {
					// Get the SMS message and go through it.
					Object[] pdus = (Object[]) bundle.get("pdus");
					SmsMessage[] msgs = new SmsMessage[pdus.length];
					for (int i=0; i < msgs.length; i++) {
						msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						final String sender = msgs[i].getOriginatingAddress();
						String message = msgs[i].getMessageBody();
						// Falls back to the raw sender address when no contact matches.
						String personName = getContactDisplayNameByAddr(sender);
						String notif = new String();

						Boolean tts = settings.getBoolean("tts", false);

						if (personName != null) {
							notif = personName + ": ";
							if (tts) {
								// Each delayed runnable speaks its own part's text, taken below.
								ttsMessage = personName + " texted " + message;
							}
						}
						else {
							notif = sender + ": ";
							if (tts) {
								ttsMessage = sender + " texted " + message;
							}
						}
						notif += message;
						//chop too long strings
						if (notif.length() > 140) {
							// This keeps 139 characters, and the terminator added next makes 140.
							notif = notif.substring(0, 139); // 139 as n-th element is inclusive below, and I want to save the 140th spot for null.
						}
						notif += '\0';

						// Two header bytes come before the text. "Ann: hi" plus its terminator is
						// 8 bytes, so the buffer is 10.
						final ByteBuffer buf = ByteBuffer.allocate(notif.getBytes().length+2);
						// First byte 0x93, then a space, then the null-terminated text.
						buf.put((byte) 0x93);
						buf.put((byte)(' '));
						buf.put(notif.getBytes());

						// On firmware 2.0 or later, and only while the stored status matches the
						// "connected" string, the full payload is handed to
						// NotificationRecordService to be queued with the SMS vibration pattern.
						if (PreferenceManager.getDefaultSharedPreferences(getApplication()).getFloat("firmware_version", 0.0f) >= 2.0f && PreferenceManager.getDefaultSharedPreferences(this).getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
							Intent queuedNotifIntent = new Intent(getApplication(), NotificationRecordService.class);
							queuedNotifIntent.putExtra("store_notif", true);
							queuedNotifIntent.putExtra("notif_data", buf.array());
							queuedNotifIntent.putExtra("notif_data_length", buf.array().length);
							queuedNotifIntent.putExtra("vibration_pattern", "buzzer_sms");
							startService(queuedNotifIntent);
						}

						//send 1s delayed command to watch with actual notification code
						final String spoken = ttsMessage;
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// If the binding has dropped, nothing is written to the watch, but
								// the speech step below still runs.
								if (mBound) {
									// Firmware is read again when the runnable runs, so the branch
									// follows the value stored 1 s later.
									if (PreferenceManager.getDefaultSharedPreferences(SMSStateService.this).getFloat("firmware_version", 0.0f) >= 2.0f) {
										//2.0 firmware: the notification is queued through NotificationRecordService, only send command 5
										byte[] bb = new byte[1];
										bb[0] = 0;
										// Command 5 with a single zero byte. On 2.0 firmware the
										// payload itself goes only through the queue above.
										mService.writeToTheWatch(5, bb, bb.length);
									}
									else {
										//1.0 firmware; write directly to notification (0x28) command
										mService.writeToTheWatch(40, buf.array(), buf.array().length);
									}
								}

								SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
								boolean tts = settings.getBoolean("tts", false);

								if (tts) {
									// API level 15 and above use NewSpeechFileService. Older
									// levels use OldSpeechFileService.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
										Intent in = new Intent(getApplication(), NewSpeechFileService.class);
										in.putExtra("tts_message", spoken);
										startService(in);
									}
									else {
										Intent in = new Intent(getApplication(), OldSpeechFileService.class);
										in.putExtra("tts_message", spoken);
										startService(in);
									}
								}
							}
						}, 1000);
					}
				}
			}
		}
	}   

	/**
	 * Gets the contact display name of a contact based on his/her phone number
	 * @param address The phone number to look up
	 * @return A string containing the contact's name if one exists, or null if it does not
	 */
	public String getContactDisplayNameByAddr(String address) {
		// The number is URL-encoded because it is appended as a path segment of the PhoneLookup
		// filter URI.
		Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
		Cursor cur = getApplication().getContentResolver().query(personUri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		// Only the first matching contact's name is used. The cursor is closed on both paths.
		if (cur.moveToFirst()) {
			int nameIdx = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
			String name = cur.getString(nameIdx);
			cur.close();
			return name;
		} else {
			cur.close();
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
