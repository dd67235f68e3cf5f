package com.valvitro.martianwatchalerts;

import android.app.Activity;
import android.os.Bundle;

/**
 * Registration screen for a third-party app, opened by MartianWatchReceiver with the app's name
 * in "intent_action": ReferencePreferenceActivity's configure-buttons fragment, which stores the
 * name and lets the user select and enable the app.
 */
public class ThirdPartyPreferenceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment itself, and adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new ReferencePreferenceActivity.ConfigureButtonsFragment()).commit();
		}
	}
}
