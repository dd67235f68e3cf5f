package com.valvitro.martianwatchalerts;

import android.content.Intent;

/**
 * Started by MartianWatchReceiver for a registered third-party app.
 */
public class ThirdPartyVersionService extends BoundWatchService {

	@Override
	protected void handleIntent(Intent intent) {
	}
}
