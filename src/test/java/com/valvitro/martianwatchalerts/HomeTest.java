package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Job 3: the Home rows that reach the watch. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {

	/** The watch answers the settings query the sync sends: English, leash on. */
	static void watchSettings(final Host host, int... record) throws Exception {
		// The frame is handled on the app's main thread later, so wait until the app has stored
		// what the watch sent.
		host.fromWatch(45, record);
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PreferenceManager.getDefaultSharedPreferences(host.app).contains("watch_settings");
			}
		});
	}

	@Test
	public void sliderLedDndAndDismissReachTheWatch() throws Exception {
		Activity tabs = host.openConnected(2.0f);
		watchSettings(host, 0, 0x02, 0, 0);

		SeekBar slider = (SeekBar) tabs.findViewById(R.id.buzzerSlider);
		slider.setProgress(5);
		// setProgress alone sends nothing; the app sends when the touch ends, and Robolectric
		// never ends one, so the listener is called directly.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		assertArrayEquals(new int[] { 0x3C, 5 }, host.await(0x3C));

		tabs.findViewById(R.id.quickLedLayout).performClick();
		int[] settings = host.await(45);
		// Only the low two bits of byte 3 are checked; the others stay as the watch's record left
		// them.
		assertArrayEquals(new int[] { 45, 1, 0, 0x03 }, new int[] { settings[0], settings[1], settings[2], settings[3] & 0x03 });
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("led", false));

		tabs.findViewById(R.id.dndCheckBox).performClick();
		assertArrayEquals(new int[] { 0x4C, 1 }, host.await(0x4C));

		tabs.findViewById(R.id.silentAlarmDismissButton).performClick();
		assertArrayEquals(new int[] { 72 }, host.await(72));
	}

	@Test
	public void ledBeforeTheWatchSentItsSettings() throws Exception {
		Activity tabs = host.openConnected(2.0f);
		tabs.findViewById(R.id.quickLedLayout).performClick();
		int[] settings = host.await(45);
		// Without a record from the watch, only bit 0x01 is set, so only that bit is checked.
		assertArrayEquals(new int[] { 45, 1, 0, 0x01 }, new int[] { settings[0], settings[1], settings[2], settings[3] & 0x01 });
		// Firmware between 1.26 and 2 also gets byte 3, the SMS limit and scroll bits.
		prefs.edit().putFloat("firmware_version", 1.5f).commit();
		tabs.findViewById(R.id.quickLedLayout).performClick();
		// The command plus four payload bytes.
		assertEquals(5, host.await(45).length);
	}

	@Test
	public void leashOffWhileDndTurnsTheLeashOffAndBack() throws Exception {
		Activity tabs = host.openConnected(2.0f);
		// The watch: leash on, DND on.
		watchSettings(host, 0, 0x02, 0, 0);
		host.fromWatch(76, 4, 0);
		tabs.findViewById(R.id.dndLayout).performClick();
		// Robolectric records the started activity without launching it, so it is built from that
		// intent.
		Activity leash = Robolectric.buildActivity(DNDLeashOffActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		// Drops the frames written so far, so the awaits below see only those the leash taps
		// cause.
		host.frames();
		leash.findViewById(R.id.leashOffEnableLayout).performClick();
		// The first tap clears bit 0x02; the second sets it again.
		assertEquals(0, host.await(45)[3] & 0x02);
		leash.findViewById(R.id.leashOffEnableLayout).performClick();
		assertEquals(0x02, host.await(45)[3] & 0x02);
	}

	@Test
	public void leashOffOptionSetFirstActsWhenDndIsTurnedOnFromHome() throws Exception {
		Activity tabs = host.openConnected(2.0f);
		watchSettings(host, 0, 0x02, 0, 0);
		tabs.findViewById(R.id.dndLayout).performClick();
		Activity leash = Robolectric.buildActivity(DNDLeashOffActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		leash.findViewById(R.id.leashOffEnableLayout).performClick();
		// Lets the leash option take effect and drops its frames, so the 45 awaited below comes
		// from turning DND on.
		host.run();
		host.frames();

		tabs.findViewById(R.id.dndCheckBox).performClick();
		assertArrayEquals(new int[] { 0x4C, 1 }, host.await(0x4C));
		assertEquals(0, host.await(45)[3] & 0x02);
		tabs.findViewById(R.id.dndCheckBox).performClick();
		assertArrayEquals(new int[] { 0x4C, 0 }, host.await(0x4C));
		assertEquals(0x02, host.await(45)[3] & 0x02);
	}

	@Test
	public void oldFirmwareVibrationLevelsReachTheWatch() throws Exception {
		Activity tabs = host.openConnected(1.26f);
		tabs.findViewById(R.id.radioMedium).performClick();
		// The expected levels are 0x08 for medium and 0x0F for off.
		assertArrayEquals(new int[] { 0x3C, 0x08 }, host.await(0x3C));
		tabs.findViewById(R.id.radioOff).performClick();
		assertArrayEquals(new int[] { 0x3C, 0x0F }, host.await(0x3C));
	}
}
