package com.valvitro.martianwatchalerts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Buzzer settings on the watch.
 * - Started with a packed vibration pattern in the intent's flags (the Test buttons of
 *   AlertsFragment and AdvancedNotificationActivity): the watch buzzes that pattern once, with
 *   the buzzer event frame ThirdPartyAlertsService sends (command 0x20 {1, pattern, on, off,
 *   count}) after clearing the buzzer (0x22 {1, 0, 0}).
 * - Started with no flags (the incoming-call switch): sends the incoming-call buzz setting,
 *   command COMMAND_BUZZER_CONFIG {1, pattern low byte, or 0 when incoming calls are off}.
 */
public class BuzzerConfigService extends BoundWatchService {

	/** Buzzer configuration: {0} asks (BuzzerConfigInfoService), {1, pattern} sets the call buzz. */
	public static final int COMMAND_BUZZER_CONFIG = 0x21;

	@Override
	protected void handleIntent(Intent intent) {
		// The pattern travels in the intent flags; a null restart intent takes the incoming-call
		// branch.
		int pattern = intent == null ? 0 : intent.getFlags();
		if (pattern != 0) {
			mService.writeToTheWatch(0x22, new byte[] { 0x01, 0x00, 0x00 }, 3);
			// The cast keeps only the low byte of the pattern; the watch gets that byte alone.
			byte[] buzz = { 0x01, (byte) pattern, 0x00, 0x00, 0x01 };
			mService.writeToTheWatch(0x20, buzz, buzz.length);
		} else {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// Only the low byte of "buzzer_call" is sent; 0 turns the call buzz off.
			int call = settings.getBoolean("incoming_call", false) ? settings.getInt("buzzer_call", 16354) : 0;
			byte[] config = { 0x01, (byte) call };
			mService.writeToTheWatch(COMMAND_BUZZER_CONFIG, config, config.length);
		}
	}
}
