package com.valvitro.martianwatchalerts;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Answers and watch events for the selected third-party app: a broadcast whose action is the
 * app's registered name (pref "third_party"), its values in the extras named here.
 */
public final class ThirdPartyReply {
	public static final String EXTRA_VERSION = "version";
	public static final String EXTRA_WATCH_ID = "watch_id";
	public static final String EXTRA_BUTTON = "button";
	public static final String EXTRA_ACCELEROMETER = "accelerometer";
	public static final String EXTRA_MENU_ITEM = "menu_item";

	private ThirdPartyReply() {
	}

	/** Sends the values to the selected app; nothing when no app is selected. */
	public static void send(Context context, Intent values) {
		String app = PreferenceManager.getDefaultSharedPreferences(context).getString("third_party", null);
		// A missing pref or the "none" entry both mean no app is selected. The broadcast goes out
		// only with a registered name.
		if (app == null || app.equals(context.getString(R.string.none))) return;
		// The action of the given intent is overwritten, so callers set extras only.
		context.sendBroadcast(values.setAction(app));
	}
}
