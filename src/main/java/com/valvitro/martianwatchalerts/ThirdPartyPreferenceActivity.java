package com.valvitro.martianwatchalerts;

import android.app.Activity;

/**
 * Registration screen for a third-party app, opened by MartianWatchReceiver with the app's name
 * in "intent_action".
 */
public class ThirdPartyPreferenceActivity extends Activity {
}
