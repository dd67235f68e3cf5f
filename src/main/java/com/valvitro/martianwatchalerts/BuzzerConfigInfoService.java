package com.valvitro.martianwatchalerts;

import android.content.Intent;

/**
 * Asks the watch for its buzzer configuration (BuzzerConfigService.COMMAND_BUZZER_CONFIG {0}),
 * as WatchSetupInfoService and RestrictionControlInfoService ask for theirs.
 */
public class BuzzerConfigInfoService extends BoundWatchService {

	@Override
	protected void handleIntent(Intent intent) {
		// A one-byte payload {0} is the query form of COMMAND_BUZZER_CONFIG.
		mService.writeToTheWatch(BuzzerConfigService.COMMAND_BUZZER_CONFIG, new byte[] { 0 }, 1);
	}
}
