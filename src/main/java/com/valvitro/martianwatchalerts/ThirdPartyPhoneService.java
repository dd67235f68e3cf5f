package com.valvitro.martianwatchalerts;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

/**
 * DIAL_NUMBER from a third-party app: opens the dialer with "phone_number", for the user to call.
 * The sender names itself, so no app gets a call placed without the user.
 */
public class ThirdPartyPhoneService extends IntentService {

	public ThirdPartyPhoneService() {
		super("ThirdPartyPhoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String number = intent.getStringExtra("phone_number");
		// A missing or empty number opens nothing.
		if (number == null || number.length() == 0) return;
		// ACTION_DIAL only fills in the dialer. NEW_TASK is needed to start an activity from a
		// service.
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
