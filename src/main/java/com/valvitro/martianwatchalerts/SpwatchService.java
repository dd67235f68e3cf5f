package com.valvitro.martianwatchalerts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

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
 */
public class SpwatchService extends Service {

	private static final String TAG = "SpwatchService";

	/** The serial port profile's service UUID. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private static final int NOTIFICATION_ID = 1;

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Object mWriteLock = new Object();

	public ConnectThread mConnectThread;
	private volatile int mState = STATE_NONE;
	private boolean mScoOn = false;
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && HomeFragment.ACTION_BT_CLIENT.equals(intent.getAction())) {
			SharedPreferences bdaPrefs = getSharedPreferences("silverplus.prefs", Context.MODE_PRIVATE);
			String address = intent.getStringExtra(HomeFragment.BT_ADDRESS);
			if (address == null) {
				address = bdaPrefs.getString("last_bda", null);
			} else {
				bdaPrefs.edit().putString("last_bda", address).commit();
			}
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (address != null && adapter != null && !ismConnected()) {
				reConnectThread(adapter.getRemoteDevice(address));
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTheThread();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	/** Drops any link and connects to the given device off the main thread. */
	public synchronized void reConnectThread(BluetoothDevice device) {
		if (mConnectThread != null) mConnectThread.cancel();
		mConnectThread = new ConnectThread(device);
		mState = STATE_CONNECTING;
		mConnectThread.start();
	}

	/** Closes the link; the status becomes disconnected. */
	public synchronized void cancelTheThread() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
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
		ConnectThread thread = mConnectThread;
		if (mState != STATE_CONNECTED || thread == null) {
			Log.d(TAG, "Not connected, command " + command + " dropped");
			return;
		}
		byte[] frame = new byte[length + 3];
		frame[0] = (byte) command;
		frame[1] = (byte) (length >> 8);
		frame[2] = (byte) length;
		if (length > 0) System.arraycopy(data, 0, frame, 3, length);
		synchronized (mWriteLock) {
			try {
				thread.mmOutStream.write(frame);
				thread.mmOutStream.flush();
			} catch (IOException e) {
				Log.e(TAG, "Write failed", e);
			}
		}
	}

	public int getmState() {
		return mState;
	}

	public void setmState(int state) {
		mState = state;
	}

	public boolean ismConnected() {
		return mState == STATE_CONNECTED;
	}

	/** Stores the status as default pref "connection_status" and tells the screens. */
	public void updateStatus() {
		String name = getString(ismConnected() ? R.string.connected : R.string.disconnected);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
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
				.setContentText(getString(ismConnected() ? R.string.connected : R.string.disconnected))
				.setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
				.setOngoing(true)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}

	public void setmScoOn(boolean scoOn) {
		mScoOn = scoOn;
	}

	public byte getmWaitSco() {
		return mWaitSco;
	}

	public void setmWaitSco(byte waitSco) {
		mWaitSco = waitSco;
	}

	private void connected() {
		mState = STATE_CONNECTED;
		updateStatus();
		updateNotification();
		startService(new Intent(this, SynchronizeService.class));
	}

	private void connectionLost(ConnectThread thread) {
		synchronized (this) {
			if (mConnectThread != thread) return;
			mConnectThread = null;
		}
		mState = STATE_NONE;
		updateStatus();
		updateNotification();
	}

	/** Handles one frame from the watch. */
	void handleFrame(int command, byte[] data) {
		Log.d(TAG, "Frame from the watch: command " + command + ", " + data.length + " bytes");
	}

	/** Opens the socket, then reads frames until the link drops or is cancelled. */
	public class ConnectThread extends Thread {
		private final BluetoothDevice mmDevice;
		private BluetoothSocket mmSocket;
		private OutputStream mmOutStream;
		private volatile boolean cancelled = false;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
		}

		public BluetoothSocket getMmSocket() {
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
			if (cancelled) return;
			post(true);
			try {
				while (!cancelled) {
					int command = in.read();
					int high = in.read();
					int low = in.read();
					if (command < 0 || high < 0 || low < 0) break;
					final byte[] data = new byte[(high << 8) | low];
					int got = 0;
					while (got < data.length) {
						int n = in.read(data, got, data.length - got);
						if (n < 0) throw new IOException("End of stream in a frame");
						got += n;
					}
					final int cmd = command;
					mHandler.post(new Runnable() {
						public void run() {
							handleFrame(cmd, data);
						}
					});
				}
			} catch (IOException e) {
				Log.d(TAG, "Link closed: " + e.getMessage());
			}
			close();
			post(false);
		}

		private void post(final boolean up) {
			mHandler.post(new Runnable() {
				public void run() {
					if (cancelled) return;
					if (up) connected(); else connectionLost(ConnectThread.this);
				}
			});
		}

		void cancel() {
			cancelled = true;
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
