package com.valvitro.martianwatchalerts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valvitro.martianvoicecommand.SpeechRecognizerService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Started service that holds the Bluetooth link to the watch: an RFCOMM (serial port profile)
 * socket, read by its own thread while connected. Other classes bind to it (without
 * BIND_AUTO_CREATE, so it runs only after HomeFragment's Connect or a reconnect started it) and
 * write through writeToTheWatch.
 *
 * Framing, the same in both directions: one byte command, two bytes payload length (high byte
 * first), then the payload.
 *
 * From the watch, a reply carries the command of the query it answers:
 * 54 firmware version {major, minor hundredths}; 45 watch settings {the settings record, laid
 * out as WatchSettingsService writes it after its leading 1}; 75 restriction {on, success};
 * 76 silent alarm and DND status {flags: 1 alarm ringing, 2 snoozed, 4 DND; expired alarms,
 * bit 0 the first}; 9 battery {level 0 to 5}; 50 file-system write {status, bytes written};
 * 0x1A pskey {key high, key low, data...}, the reply to COMMAND_PSKEY {key high, key low}.
 * Requests from the watch use numbers no outgoing command uses:
 * 0x60 show the waiting notification; 0x61 {N} history entry N; 0x62 {id, button} action
 * button pressed; 0x63 find phone; 0x64 lock phone; 0x66 Google Now; 0x68 voice command;
 * 0x69 {display} the second ("Home controls") menu; 0x6A {menu status, item} a choice in it;
 * 0x6B {byte} command-1 byte to send once SCO audio is up; 0x65 camera; 0x67 voice reply
 * screen; 0x6D {active} a call is active or not; 0x6E play the voicemail prompt; 0x6F end the
 * caller audio; 0x6C {data} caller audio: with data 0 the socket then carries audio both ways, so
 * the link stops reading frames until the phone sends the watch back to normal mode (0x3d {0}).
 * For the selected third-party app: 0x70 {button} a button pressed; 0x71 {x, y, z} an
 * accelerometer sample; 0x72 {item} a choice in its menu.
 * The local broadcast "silverplus.watch.status.check" is answered with "silverplus.watch.status".
 * Short frames and unknown commands are ignored.
 */
public class SpwatchService extends Service {

	private static final String TAG = "SpwatchService";

	/** The serial port profile's service UUID. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * STATE_CONNECTING is set when a connect starts. Only STATE_CONNECTED lets writes through.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private static final int NOTIFICATION_ID = 1;

	private final IBinder mBinder = new LocalBinder();
	/**
	 * The reader thread posts frames and link changes here, so handleFrame and status updates run
	 * on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Guards whole frames, so bytes from two writers never mix.
	 */
	private final Object mWriteLock = new Object();

	/**
	 * Replaced on every reconnect; writeToTheWatch and connectionLost compare against the current
	 * one.
	 */
	public ConnectThread mConnectThread;
	/**
	 * volatile because it is set on the main thread and read by writers on any thread.
	 */
	private volatile int mState = STATE_NONE;
	private boolean mScoOn = false;
	/**
	 * The byte from REQUEST_SCO_HOLD, stored until it is sent once SCO audio is up.
	 */
	private byte mWaitSco = 0;

	public class LocalBinder extends Binder {
		public SpwatchService getService() {
			return SpwatchService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** Answers the status question of VoicemailActivity. */
	private final BroadcastReceiver statusCheck = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(SpwatchService.this).sendBroadcast(new Intent(VoicemailActivity.SP_WATCH_STATUS)
					.putExtra(VoicemailActivity.SP_WATCH_STATUS_VALUE, getString(isConnected() ? R.string.connected : R.string.disconnected)));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered for the service's lifetime and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(statusCheck, new IntentFilter(VoicemailActivity.SP_WATCH_STATUS_CHECK));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only ACTION_BT_CLIENT connects. Other starts, including a sticky restart with a null
		// intent, only keep the service running.
		if (intent != null && HomeFragment.ACTION_BT_CLIENT.equals(intent.getAction())) {
			SharedPreferences bdaPrefs = getSharedPreferences("silverplus.prefs", Context.MODE_PRIVATE);
			String address = intent.getStringExtra(HomeFragment.BT_ADDRESS);
			// With no address given, the last one is used; a given address becomes the new last
			// one.
			if (address == null) {
				address = bdaPrefs.getString("last_bda", null);
			} else {
				bdaPrefs.edit().putString("last_bda", address).commit();
			}
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// A connected link is kept. While connecting, a new start drops the attempt and starts
			// over.
			if (address != null && adapter != null && !isConnected()) {
				reConnectThread(adapter.getRemoteDevice(address));
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusCheck);
		// Closes the socket and reports disconnected before the notification is removed.
		cancelTheThread();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	/** Drops any link and connects to the given device off the main thread. */
	public synchronized void reConnectThread(BluetoothDevice device) {
		// Cancelling sets the old thread's flag, so its pending callbacks do nothing.
		if (mConnectThread != null) mConnectThread.cancel();
		mConnectThread = new ConnectThread(device);
		// Set before start, so writes during the connect are dropped.
		mState = STATE_CONNECTING;
		mConnectThread.start();
	}

	/** Closes the link; the status becomes disconnected. */
	public synchronized void cancelTheThread() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		// Broadcasts only on a real change of state.
		if (mState != STATE_NONE) {
			mState = STATE_NONE;
			updateStatus();
		}
	}

	/**
	 * Sends one frame to the watch; data may be null when length is 0. Writes from several
	 * threads do not interleave.
	 */
	public void writeToTheWatch(int command, byte[] data, int length) {
		// Local copy, since another thread may replace mConnectThread during the write.
		ConnectThread thread = mConnectThread;
		if (mState != STATE_CONNECTED || thread == null) {
			Log.d(TAG, "Not connected, command " + command + " dropped");
			return;
		}
		// Sending normal mode {0} releases a reader paused for caller audio, so frames are read
		// again.
		if (command == 0x3d && length > 0 && data[0] == 0) thread.endAudio();
		// Header plus payload. Command 0x3C with {0x08} becomes {0x3C, 0x00, 0x01, 0x08}. The
		// length field holds at most 65535.
		byte[] frame = new byte[length + 3];
		frame[0] = (byte) command;
		frame[1] = (byte) (length >> 8);
		frame[2] = (byte) length;
		if (length > 0) System.arraycopy(data, 0, frame, 3, length);
		// Write and flush happen under one lock, so a frame goes out whole.
		synchronized (mWriteLock) {
			try {
				thread.mmOutStream.write(frame);
				thread.mmOutStream.flush();
			} catch (IOException e) {
				Log.e(TAG, "Write failed", e);
			}
		}
	}

	public int getState() {
		return mState;
	}

	/**
	 * Changes the state without broadcasting or notifying.
	 */
	public void setState(int state) {
		mState = state;
	}

	public boolean isConnected() {
		return mState == STATE_CONNECTED;
	}

	/** Stores the status as default pref "connection_status" and tells the screens. */
	public void updateStatus() {
		String name = getString(isConnected() ? R.string.connected : R.string.disconnected);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// commit is synchronous, so screens that read the pref after the broadcast see the new
		// value.
		settings.edit().putString("connection_status", name).commit();
		Intent connectionIntent = new Intent("updateConnectionStatus");
		connectionIntent.putExtra("connection_status", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(connectionIntent);
	}

	/** The ongoing notification that shows the status. */
	@SuppressWarnings("deprecation")
	public void updateNotification() {
		Intent open = new Intent(this, MainVersionActivity.class);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
				.setContentTitle(getString(R.string.watch_connection))
				.setContentText(getString(isConnected() ? R.string.connected : R.string.disconnected))
				.setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
				.setOngoing(true)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}

	public void setScoOn(boolean scoOn) {
		mScoOn = scoOn;
	}

	public byte getWaitSco() {
		return mWaitSco;
	}

	public void setWaitSco(byte waitSco) {
		mWaitSco = waitSco;
	}

	/**
	 * Runs on the main thread through post(true).
	 */
	private void connected() {
		mState = STATE_CONNECTED;
		updateStatus();
		updateNotification();
		startService(new Intent(this, SynchronizeService.class));
		// Listening from now on, so that it knows the caller of a call before the watch asks for its audio.
		startService(new Intent(this, VoicemailService.class));
	}

	private void connectionLost(ConnectThread thread) {
		synchronized (this) {
			// A thread already replaced by reConnectThread no longer counts, so its loss changes
			// nothing.
			if (mConnectThread != thread) return;
			mConnectThread = null;
		}
		mState = STATE_NONE;
		updateStatus();
		updateNotification();
	}

	/** Reads a pskey of the watch; no other command uses the number. */
	public static final int COMMAND_PSKEY = 0x1A;
	public static final int REQUEST_SHOW_UNREAD = 0x60;
	public static final int REQUEST_NOTICE = 0x61;
	public static final int REQUEST_ACTION = 0x62;
	public static final int REQUEST_FIND_PHONE = 0x63;
	public static final int REQUEST_LOCK_PHONE = 0x64;
	public static final int REQUEST_GOOGLE_NOW = 0x66;
	public static final int REQUEST_CAMERA = 0x65;
	public static final int REQUEST_VOICE_REPLY = 0x67;
	public static final int REQUEST_VOICE_COMMAND = 0x68;
	public static final int REQUEST_SECOND_MENU = 0x69;
	public static final int REQUEST_SECOND_MENU_CHOICE = 0x6A;
	public static final int REQUEST_SCO_HOLD = 0x6B;
	public static final int REQUEST_CALLER_AUDIO = 0x6C;
	public static final int REQUEST_CALL_ACTIVE = 0x6D;
	public static final int REQUEST_PLAY_AUDIO = 0x6E;
	public static final int REQUEST_END_AUDIO = 0x6F;
	public static final int EVENT_BUTTON = 0x70;
	public static final int EVENT_ACCELEROMETER = 0x71;
	public static final int EVENT_MENU_CHOICE = 0x72;

	/** Time for a service started for a request to register its receivers. */
	private static final int SERVICE_START_DELAY = 500;

	/** The newest firmware tier the app knows. */
	private static final float NEWEST_FIRMWARE = 2.2f;

	/** Handles one frame from the watch, on the main thread. */
	void handleFrame(int command, byte[] data) {
		// data is never null: the reader allocates an array even for length 0.
		Log.d(TAG, "Frame from the watch: command " + command + ", " + data.length + " bytes");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		switch (command) {
		case 54:
			if (data.length < 2) return;
			// The minor byte is in hundredths: {1, 26} gives 1.26 and {2, 5} gives 2.05, not 2.5.
			float version = (data[0] & 0xff) + (data[1] & 0xff) / 100f;
			settings.edit().putFloat("firmware_version", version).commit();
			broadcasts.sendBroadcast(new Intent("updateQuickSettings"));
			if (version < NEWEST_FIRMWARE) {
				broadcasts.sendBroadcast(new Intent("newerFirmwareVersion")
						.putExtra("title", getString(R.string.firmware_version))
						.putExtra("message", getString(R.string.newer_firmware, String.format("%.2f", NEWEST_FIRMWARE))));
			}
			break;
		case 45:
			if (data.length < 2) return;
			saveWatchSettings(settings, data);
			broadcasts.sendBroadcast(new Intent(HomeFragment.WATCH_SETTINGS));
			broadcasts.sendBroadcast(new Intent("updateQuickSettings"));
			break;
		case 75: {
			if (data.length < 2) return;
			boolean on = data[0] != 0;
			SharedPreferences.Editor editor = settings.edit().putBoolean("restriction_control", on);
			// Turning restriction on also clears no_sms_limit.
			if (on) editor.putBoolean("no_sms_limit", false);
			editor.commit();
			broadcasts.sendBroadcast(new Intent("Restriction control"));
			String action = settings.getString("passcode_action", "");
			// The penalty service runs only while a passcode change is pending.
			if (action.equals("enable passcode") || action.equals("disable passcode")) {
				startService(new Intent(this, RestrictionPenaltyService.class).putExtra("success", data[1] != 0));
			}
			break;
		}
		case 76: {
			if (data.length < 2) return;
			settings.edit().putBoolean("silent_alarm_active", (data[0] & 1) != 0)
					.putBoolean("silent_alarm_snoozed", (data[0] & 2) != 0)
					.putBoolean("dnd", (data[0] & 4) != 0).commit();
			broadcasts.sendBroadcast(new Intent("updateDNDAndDismiss"));
			Intent expired = new Intent("updateExpiredSilentAlarms");
			// Low five bits, bit 0 for alarm 1: data[1] = 0b00101 marks alarms 1 and 3 as expired.
			for (int i = 0; i < 5; i++) expired.putExtra("alarm" + (i + 1) + "expired", (data[1] & (1 << i)) != 0);
			broadcasts.sendBroadcast(expired);
			break;
		}
		case 9:
			if (data.length < 1) return;
			// The level is sent as a byte extra.
			broadcasts.sendBroadcast(new Intent(SpwatchVoice.SP_WATCH_RESPONSE).putExtra("command", (byte) 9).putExtra("value", data[0]));
			break;
		case 50:
			if (data.length < 2) return;
			broadcasts.sendBroadcast(new Intent(ReferencePreferenceActivity.FileSystemFragment.FILE_SYSTEM_WRITE)
					.putExtra("status", data[0]).putExtra("bytes_written", data[1]));
			break;
		case COMMAND_PSKEY: {
			if (data.length < 2) return;
			StringBuilder value = new StringBuilder();
			// Bytes after the key become uppercase hex: {0x01, 0xF2, 0xAB, 0x0C} gives pskey
			// "01F2" and data "AB0C".
			for (int i = 2; i < data.length; i++) value.append(String.format("%02X", data[i] & 0xff));
			broadcasts.sendBroadcast(new Intent(PskeyReaderActivity.UPDATE_PSKEY_UI)
					.putExtra("pskey", String.format("%02X%02X", data[0] & 0xff, data[1] & 0xff)).putExtra("pskey_data", value.toString()));
			break;
		}
		case REQUEST_SHOW_UNREAD:
			startService(new Intent(this, NotificationRecordService.class).putExtra("show_unread", true));
			break;
		case REQUEST_NOTICE:
			if (data.length < 1) return;
			// The & 0xff keeps entries 128 to 255 positive.
			startService(new Intent(this, NotificationRecordService.class).putExtra("notice_index", data[0] & 0xff));
			break;
		case REQUEST_ACTION:
			if (data.length < 2) return;
			// The id and bitmap are passed as raw signed bytes.
			startService(new Intent(this, NotificationRecordService.class).putExtra("action_id", data[0])
					.putExtra("action_bitmap", data[1]));
			break;
		case REQUEST_FIND_PHONE:
			startService(new Intent(this, FindPhoneService.class));
			break;
		case REQUEST_LOCK_PHONE:
			// FLAG_ACTIVITY_NEW_TASK is needed because this starts an activity from a Service
			// context.
			startActivity(new Intent(this, LockMeNowActivity.class).putExtra("lockMeNow", true)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			break;
		case REQUEST_CAMERA:
			startActivity(new Intent(this, OpenCameraActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			break;
		case REQUEST_VOICE_REPLY:
			startActivity(new Intent(this, SpwatchVoice.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			break;
		case REQUEST_CALLER_AUDIO:
			if (data.length < 1) return;
			// The device address is null when no address was ever stored.
			startService(new Intent(this, VoicemailService.class).setAction("connect").putExtra("data", data[0] != 0)
					.putExtra("device", getSharedPreferences("silverplus.prefs", Context.MODE_PRIVATE).getString("last_bda", null)));
			break;
		case REQUEST_CALL_ACTIVE:
			if (data.length < 1) return;
			// Started before the delayed broadcast, so it has time to register its receiver.
			startService(new Intent(this, VoicemailService.class));
			broadcastLater(new Intent("call_active").putExtra("is_call_active", data[0] != 0));
			break;
		case REQUEST_PLAY_AUDIO:
			broadcastLater(new Intent("play_audio"));
			break;
		case REQUEST_END_AUDIO:
			broadcastLater(new Intent("disconnect"));
			break;
		case EVENT_BUTTON:
			if (data.length < 1) return;
			ThirdPartyReply.send(this, new Intent().putExtra(ThirdPartyReply.EXTRA_BUTTON, data[0] & 0xff));
			break;
		case EVENT_ACCELEROMETER:
			if (data.length < 3) return;
			// The samples keep their sign: each byte widens to -128 to 127.
			ThirdPartyReply.send(this, new Intent().putExtra(ThirdPartyReply.EXTRA_ACCELEROMETER, new int[] { data[0], data[1], data[2] }));
			break;
		case EVENT_MENU_CHOICE:
			if (data.length < 1) return;
			ThirdPartyReply.send(this, new Intent().putExtra(ThirdPartyReply.EXTRA_MENU_ITEM, data[0] & 0xff));
			break;
		case REQUEST_GOOGLE_NOW:
			startActivity(new Intent(this, GoogleNowActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			break;
		case REQUEST_VOICE_COMMAND:
			startService(new Intent(this, SpeechRecognizerService.class));
			broadcastLater(new Intent(SpeechRecognizerService.START_LISTENING));
			break;
		case REQUEST_SECOND_MENU:
			if (data.length < 1) return;
			startService(new Intent(this, SecondMenuService.class));
			broadcastLater(new Intent(SecondMenuService.SECOND_MENU).putExtra("display", data[0] != 0));
			break;
		case REQUEST_SECOND_MENU_CHOICE:
			if (data.length < 2) return;
			// The int casts keep the sign of each byte.
			broadcasts.sendBroadcast(new Intent(SecondMenuService.PROCESS_SECOND_MENU).putExtra("menu_status", (int) data[0])
					.putExtra("selected_item_index", (int) data[1]));
			break;
		case REQUEST_SCO_HOLD:
			if (data.length < 1) return;
			// Only stored here; nothing is sent to the watch.
			setWaitSco(data[0]);
			break;
		default:
			break;
		}
	}

	/** Sends a local broadcast once a service just started has registered for it. */
	private void broadcastLater(final Intent intent) {
		// LocalBroadcastManager keeps nothing for later receivers, so only a receiver registered
		// within SERVICE_START_DELAY gets it.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				LocalBroadcastManager.getInstance(SpwatchService.this).sendBroadcast(intent);
			}
		}, SERVICE_START_DELAY);
	}

	/**
	 * Stores the watch's settings record as "watch_settings" (hex) and the settings decoded from
	 * it, the inverse of WatchSettingsService's encoding.
	 */
	private void saveWatchSettings(SharedPreferences settings, byte[] record) {
		StringBuilder hex = new StringBuilder();
		// The whole record is stored as lowercase hex, two digits per byte.
		for (byte b : record) hex.append(String.format("%02x", b & 0xff));
		String[] languages = getResources().getStringArray(R.array.language);
		String[] dateFormats = getResources().getStringArray(R.array.date_format);
		String[] timeFormats = getResources().getStringArray(R.array.time_format);
		// case 45 ensures at least two bytes. Bits 32 and 64 pick the second entry of the date and
		// time format arrays.
		int flags = record[1] & 0xff;
		SharedPreferences.Editor editor = settings.edit().putString("watch_settings", hex.toString())
				.putBoolean("led", (flags & 1) != 0).putBoolean("leash", (flags & 2) != 0)
				.putBoolean("gesture", (flags & 4) != 0).putBoolean("a2dp", (flags & 8) != 0)
				.putBoolean("voice_answer", (flags & 16) != 0)
				.putString("date_format", dateFormats[(flags & 32) != 0 ? 1 : 0])
				.putString("time_format", timeFormats[(flags & 64) != 0 ? 1 : 0]);
		// An unknown language index leaves "language" unchanged.
		if ((record[0] & 0xff) < languages.length) editor.putString("language", languages[record[0] & 0xff]);
		// Shorter records leave the later prefs as they were.
		if (record.length >= 3) {
			int b = record[2] & 0xff;
			// b = 0x96 gives no_sms_limit true, scroll_speed 1, scroll_delay 1, google_now false
			// and phone_answering true.
			editor.putBoolean("no_sms_limit", (b & 2) != 0).putInt("scroll_speed", (b >> 2) & 3)
					.putInt("scroll_delay", (b >> 4) & 3).putBoolean("google_now", (b & 64) != 0)
					.putBoolean("phone_answering", (b & 128) != 0);
		}
		if (record.length >= 4) {
			editor.putBoolean("repeat_notification_buzzer", (record[3] & 1) != 0)
					.putBoolean("bold_numbers", (record[3] & 2) != 0);
		}
		editor.commit();
	}

	/** Opens the socket, then reads frames until the link drops or is cancelled. */
	public class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;
		/**
		 * Set before post(true). Writers use it only after connected() sets STATE_CONNECTED.
		 */
		private OutputStream mmOutStream;
		/**
		 * volatile because cancel sets it from another thread while this loop reads it.
		 */
		private volatile boolean cancelled = false;
		/**
		 * Guarded by this thread object's monitor in awaitAudioEnd and endAudio.
		 */
		private boolean audio = false;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public BluetoothSocket getSocket() {
			return mmSocket;
		}

		@Override
		public void run() {
			InputStream in;
			try {
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mmSocket.connect();
				in = mmSocket.getInputStream();
				mmOutStream = mmSocket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "Connect failed", e);
				close();
				post(false);
				return;
			}
			// A cancel during connect has already closed the socket; nothing is posted.
			if (cancelled) return;
			post(true);
			try {
				while (!cancelled) {
					int command = in.read();
					int high = in.read();
					int low = in.read();
					// Any -1 is end of stream and is treated as the link closing.
					if (command < 0 || high < 0 || low < 0) break;
					// High byte first: 0x01, 0x02 gives 258 bytes, and 65535 at most.
					final byte[] data = new byte[(high << 8) | low];
					int got = 0;
					// read may return fewer bytes than asked, so the loop runs until the frame is
					// full.
					while (got < data.length) {
						int n = in.read(data, got, data.length - got);
						if (n < 0) throw new IOException("End of stream in a frame");
						got += n;
					}
					final int cmd = command;
					// Each frame gets its own array, so the next read does not overwrite what the
					// main thread handles.
					mHandler.post(new Runnable() {
						public void run() {
							handleFrame(cmd, data);
						}
					});
					// After caller audio {0} the socket carries audio, so reading stops until
					// endAudio or cancel.
					if (command == REQUEST_CALLER_AUDIO && data.length > 0 && data[0] == 0) awaitAudioEnd();
				}
			} catch (IOException e) {
				Log.d(TAG, "Link closed: " + e.getMessage());
			}
			// Closing comes first, then loss is posted; post skips it for a cancelled thread.
			close();
			post(false);
		}

		private void post(final boolean up) {
			mHandler.post(new Runnable() {
				public void run() {
					// A cancelled thread reports nothing, so the caller's own status update
					// stands.
					if (cancelled) return;
					if (up) connected(); else connectionLost(ConnectThread.this);
				}
			});
		}

		/** While the socket carries caller audio, frames are not read. */
		private synchronized void awaitAudioEnd() {
			audio = true;
			// The loop rechecks the condition after every wakeup, spurious ones included.
			while (audio && !cancelled) {
				try {
					wait();
				} catch (InterruptedException e) {
					// An interrupt ends the wait with audio still set, and frame reading resumes.
					return;
				}
			}
		}

		synchronized void endAudio() {
			audio = false;
			notifyAll();
		}

		void cancel() {
			cancelled = true;
			// Wakes a reader waiting out audio, so it sees the flag and exits.
			endAudio();
			// Closing a BluetoothSocket makes a blocked read throw IOException, which ends the
			// loop.
			close();
		}

		private void close() {
			try {
				if (mmSocket != null) mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Close failed", e);
			}
		}
	}
}
