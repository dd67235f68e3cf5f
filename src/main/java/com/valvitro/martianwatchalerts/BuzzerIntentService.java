package com.valvitro.martianwatchalerts;

import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Vibration intensity for watches on firmware 1.26 and older: default pref "buzzer_intensity"
 * (0 off, 1 medium, 2 high) sent as command 0x3C with the watch's 0 to 15 value, where the watch
 * takes 0 as the strongest (as NewBuzzerIntentService and SilentAlarmsIntensityService send it).
 */
public class BuzzerIntentService extends BoundWatchService {

	/**
	 * Indexed by the pref: 0 off gives 15, 1 medium gives 8, and 2 high gives 0.
	 */
	private static final byte[] WATCH_LEVELS = { 0x0f, 0x08, 0x00 };

	@Override
	protected void handleIntent(Intent intent) {
		int level = PreferenceManager.getDefaultSharedPreferences(this).getInt("buzzer_intensity", 2);
		// An out-of-range pref sends nothing.
		if (level < 0 || level > 2) return;
		mService.writeToTheWatch(0x3C, new byte[] { WATCH_LEVELS[level] }, 1);
	}
}
