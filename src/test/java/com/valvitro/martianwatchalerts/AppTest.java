package com.valvitro.martianwatchalerts;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that run the app: a fresh host with the watch paired, closed after each test. */
abstract class AppTest {
	Host host;
	SharedPreferences prefs;

	@Before
	public void startHost() {
		host = new Host().pairWatch();
		prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	@After
	public void closeHost() throws Exception {
		host.close();
	}
}
