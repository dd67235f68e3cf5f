package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** Job 16: what the watch sends reaches the code that waits for it. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest extends AppTest {

	private Activity tabs;

	@Before
	public void setUp() throws Exception {
		tabs = host.openConnected(2.0f);
	}

	@Test
	public void firmwareVersionIsStoredAndAnOlderOneAnnounced() throws Exception {
		// Frame 54 carries the version as two numbers: 2 and 20 make 2.2, shown as 2.20.
		host.fromWatch(54, 2, 20);
		assertEquals(2.2f, prefs.getFloat("firmware_version", 0), 0.001f);
		assertTrue(((TextView) tabs.findViewById(R.id.versionTextView)).getText().toString().endsWith("2.20"));
		// An older version replaces the stored one, and the dialog names the newer version seen
		// before.
		host.fromWatch(54, 1, 26);
		host.run();
		assertEquals(1.26f, prefs.getFloat("firmware_version", 0), 0.001f);
		AlertDialog newer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(newer).getMessage().toString().contains("2.20"));
	}

	@Test
	public void watchSettingsAreDecoded() throws Exception {
		// Japanese; LED, gesture, dd/mm; scroll speed 2, delay 1, bold numbers.
		HomeTest.watchSettings(host, 6, 0x25, 2 << 2 | 1 << 4, 0x02);
		// Stored as two hex digits per value: 6, 0x25, 2 << 2 | 1 << 4 = 24 = 0x18, and 0x02 give
		// 06251802.
		assertEquals("06251802", prefs.getString("watch_settings", null));
		assertEquals("Japanese", prefs.getString("language", null));
		assertTrue(prefs.getBoolean("led", false) && prefs.getBoolean("gesture", false) && !prefs.getBoolean("leash", true));
		assertEquals("dd/mm", prefs.getString("date_format", null));
		assertEquals("12H", prefs.getString("time_format", null));
		assertEquals(2, prefs.getInt("scroll_speed", 0));
		assertEquals(1, prefs.getInt("scroll_delay", 0));
		assertTrue(prefs.getBoolean("bold_numbers", false));
		assertTrue(((CheckBox) tabs.findViewById(R.id.ledCheckBox)).isChecked());
	}

	@Test
	public void alarmStatusUpdatesHomeAndSwitchesOffExpiredAlarms() throws Exception {
		// Both alarms are stored before the watch reports on them.
		SilentAlarmsDatabase db = new SilentAlarmsDatabase(host.app);
		db.addSilentAlarm(1, "6:0", 0, "Up", 0);
		db.addSilentAlarm(1, "7:0", 0, "Go", 0);
		db.close();
		// Ringing and DND on; then nothing ringing, the second enabled alarm expired.
		host.fromWatch(76, 1 | 4, 0);
		host.run();
		assertTrue(prefs.getBoolean("silent_alarm_active", false) && prefs.getBoolean("dnd", false));
		assertEquals(Color.RED, ((Button) tabs.findViewById(R.id.silentAlarmDismissButton)).getCurrentTextColor());
		assertTrue(((CheckBox) tabs.findViewById(R.id.dndCheckBox)).isChecked());

		// SilentAlarmDNDStatusService, started by the sync, switches expired alarms off.
		host.fromWatch(76, 0, 0x02);
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				SilentAlarmsDatabase db = new SilentAlarmsDatabase(host.app);
				Cursor cursor = db.getSilentAlarmsCursor();
				// Column 1 is the enabled flag: the second alarm is switched off and the first is
				// left on.
				cursor.moveToPosition(1);
				boolean off = cursor.getInt(1) == 0;
				cursor.moveToPosition(0);
				boolean on = cursor.getInt(1) == 1;
				cursor.close();
				db.close();
				return off && on;
			}
		});
		assertFalse(prefs.getBoolean("silent_alarm_active", true));
		// The alarms are sent again, the expired one left out.
		assertEquals(8, host.await(0x48).length);
	}

	@Test
	public void unknownAndShortFramesAreIgnored() throws Exception {
		// An unknown command and short frames are dropped without ending the link or changing the
		// version.
		host.fromWatch(0x7F, 1, 2, 3);
		host.fromWatch(54, 2);
		host.fromWatch(0x62, 1);
		assertTrue(host.link().isConnected());
		assertEquals(2.0f, prefs.getFloat("firmware_version", 0), 0.001f);
		// A full frame after them is still handled: 2 and 10 give 2.1.
		host.fromWatch(54, 2, 10);
		assertEquals(2.1f, prefs.getFloat("firmware_version", 0), 0.001f);
	}
}
