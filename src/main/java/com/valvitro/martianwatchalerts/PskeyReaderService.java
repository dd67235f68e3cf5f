package com.valvitro.martianwatchalerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Started by PskeyReaderActivity: on its local READ_PSKEY ("hex_string", four hex digits) asks
 * the watch for that pskey with SpwatchService.COMMAND_PSKEY {key high, key low}; SpwatchService
 * answers the screen's UPDATE_PSKEY_UI from the watch's reply.
 */
public class PskeyReaderService extends BoundWatchService {

	private final BroadcastReceiver readReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int key;
			try {
				// Four hex digits: "01F2" gives 0x01F2, sent as {0x01, 0xF2}. A missing extra also
				// throws NumberFormatException and is ignored.
				key = Integer.parseInt(intent.getStringExtra("hex_string"), 16);
			} catch (NumberFormatException e) {
				return;
			}
			// A read that arrives before the bind is up is dropped, not queued.
			if (mBound) mService.writeToTheWatch(SpwatchService.COMMAND_PSKEY, new byte[] { (byte) (key >> 8), (byte) key }, 2);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Registered for the service's whole life, even while unbound.
		LocalBroadcastManager.getInstance(this).registerReceiver(readReceiver, new IntentFilter(PskeyReaderActivity.READ_PSKEY));
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy, mirroring the registration after super.onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(readReceiver);
		super.onDestroy();
	}

	@Override
	protected void handleIntent(Intent intent) {
		// Bound now; reads come as READ_PSKEY broadcasts.
	}
}
