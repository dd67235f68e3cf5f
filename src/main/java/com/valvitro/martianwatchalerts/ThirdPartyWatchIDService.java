package com.valvitro.martianwatchalerts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * GET_WATCH_ID from the selected third-party app: answers with the paired watch's address.
 */
public class ThirdPartyWatchIDService extends IntentService {

	public ThirdPartyWatchIDService() {
		super("ThirdPartyWatchIDService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Read from silverplus.prefs, not the default prefs. The extra is null when no address is
		// stored under last_bda.
		ThirdPartyReply.send(this, new Intent().putExtra(ThirdPartyReply.EXTRA_WATCH_ID,
				getSharedPreferences("silverplus.prefs", Context.MODE_PRIVATE).getString("last_bda", null)));
	}
}
