package com.valvitro.martianwatchalerts;

import android.content.Intent;

/**
 * CONFIG_BUTTONS from the selected third-party app: sets the watch's buttons for it, as the
 * configure-buttons preference does: the sticky button table (17), buttons handed to the phone
 * (22 {1}) and the application preloaded (23 {1}). Presses come back to the app through
 * SpwatchService.
 */
public class ThirdPartyButtonsService extends BoundWatchService {

	@Override
	protected void handleIntent(Intent intent) {
		byte[] table = ReferencePreferenceActivity.ConfigureButtonsFragment.buttonTable().array();
		// One byte, 1, serves both commands 22 and 23; each write passes its own array's length.
		byte[] on = { 1 };
		mService.writeToTheWatch(17, table, table.length);
		mService.writeToTheWatch(22, on, on.length);
		mService.writeToTheWatch(23, on, on.length);
	}
}
