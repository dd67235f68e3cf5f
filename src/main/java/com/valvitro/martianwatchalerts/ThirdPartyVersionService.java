package com.valvitro.martianwatchalerts;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * GET_VERSION from the selected third-party app: answers with the watch's firmware version.
 */
public class ThirdPartyVersionService extends IntentService {

	public ThirdPartyVersionService() {
		super("ThirdPartyVersionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Sent as a float, 0 when no firmware version has been stored. Nothing is sent while no
		// app is selected.
		ThirdPartyReply.send(this, new Intent().putExtra(ThirdPartyReply.EXTRA_VERSION,
				PreferenceManager.getDefaultSharedPreferences(this).getFloat("firmware_version", 0)));
	}
}
