package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

/** Job 4: the Alerts tab's switches and vibration patterns, and the per-app screen. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends AppTest {

	/** In the open pattern dialog, picks one label of vibration_pattern_arrays for each slot. */
	static Dialog pickPattern(int... items) {
		Dialog pattern = ShadowDialog.getLatestDialog();
		int[] slots = { R.id.patternText1, R.id.patternText2, R.id.patternText3, R.id.patternText4 };
		// Slots are filled in order; passing fewer items leaves the later slots as they were.
		for (int i = 0; i < items.length; i++) {
			pattern.findViewById(slots[i]).performClick();
			// Each slot opens its own list dialog, which is then the latest one.
			ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listBody);
			shadowOf(list).populateItems();
			// The item index serves as both position and id.
			list.performItemClick(list.getChildAt(items[i]), items[i], items[i]);
		}
		return pattern;
	}

	@Test
	public void switchAndPatternSetThenTestReachTheWatch() throws Exception {
		Activity tabs = host.openConnected(2.0f);
		tabs.findViewById(R.id.smsBox).performClick();
		assertTrue(prefs.getBoolean("text_message", false));

		// Short, Long, then Pause in the last two slots: the pattern ends after two buzzes.
		tabs.findViewById(R.id.textLayout).performClick();
		Dialog pattern = pickPattern(1, 0, 2, 2);
		pattern.findViewById(R.id.buttonSet).performClick();
		// Its low byte, 0xF9, is the one the Test button sends in command 0x20 below.
		assertEquals(0x3FF9, prefs.getInt("buzzer_sms", 0));

		tabs.findViewById(R.id.textLayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonTest).performClick();
		host.run();
		List<int[]> frames = host.frames();
		assertArrayEquals(new int[] { 0x22, 1, 0, 0 }, host.last(frames, 0x22));
		assertArrayEquals(new int[] { 0x20, 1, 0xF9, 0, 0, 1 }, host.last(frames, 0x20));

		// Never saved: the editor shows, and Set keeps, the pattern the row's bars show.
		tabs.findViewById(R.id.calendarLayout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonSet).performClick();
		assertEquals(16341, prefs.getInt("buzzer_calendar", 0));
	}

	/** Milliseconds from now until 23:00 today at now's seconds, 0 while the night's 23:00 to 6:00 is on. */
	static long untilEleven(Calendar now) {
		// Cloned so that setting the hour leaves now unchanged. from keeps now's seconds and
		// milliseconds.
		Calendar from = (Calendar) now.clone();
		from.set(Calendar.HOUR_OF_DAY, 23);
		from.set(Calendar.MINUTE, 0);
		// Before 6:00 the night that began at 23:00 yesterday is still on, so 0. At 21:30 the wait
		// is 1.5 hours, 5,400,000 ms.
		return now.before(from) && now.get(Calendar.HOUR_OF_DAY) >= 6 ? from.getTimeInMillis() - now.getTimeInMillis() : 0;
	}

	/** Sets a time on the Alerts tab's picker behind this row. */
	private static void pickTime(Activity tabs, int row, int hour, int minute) {
		tabs.findViewById(row).performClick();
		TimePicker picker = (TimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.timePicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		ShadowDialog.getLatestDialog().dismiss();
	}

	/** Whether two bytes of a frame are the low 16 bits of this many milliseconds, give or take a second. */
	static boolean near(int high, int low, long millis) {
		// Adding 1000 and masking to 16 bits maps a difference within ±1000 to 0..1999, even
		// across the 16-bit wrap. Frame 0x1234 (4660) against 70196 ms, whose low 16 bits are
		// 4660, gives 1000.
		return ((((high << 8) | low) - (int) millis + 1000) & 0xffff) < 2000;
	}

	@Test
	public void speechDelayAndDndScheduleReachTheirServices() throws Exception {
		Activity tabs = host.openConnected(2.0f);
		tabs.findViewById(R.id.delaySecondsLayout).performClick();
		SeekBar delay = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar);
		delay.setProgress(4);
		// The delay is stored on stop-tracking, as at the end of a drag.
		shadowOf(delay).getOnSeekBarChangeListener().onStopTrackingTouch(delay);
		assertEquals(4, prefs.getInt("delay_int", 0));

		// Ticked with no time picked: the window on screen, 23:00 to 6:00 the next morning.
		// Command 7 carries the low 16 bits of the wait until 23:00 (0 once it has begun) and of
		// the seven hours it lasts.
		long wait = untilEleven(Calendar.getInstance());
		tabs.findViewById(R.id.doNotDisturbLayout).performClick();
		int[] window = host.await(7);
		// Checked against the wait taken before and after the tap, in case a second passes or
		// 23:00 arrives in between.
		assertTrue(near(window[1], window[2], wait) || near(window[1], window[2], untilEleven(Calendar.getInstance())));
		// Seven hours is 25,200,000 ms, whose low 16 bits are 34176.
		assertTrue(near(window[3], window[4], 7 * 3600000L));

		// A window that ended an hour ago today is tomorrow's: 22 hours away, an hour long.
		Calendar now = Calendar.getInstance();
		// Mod 24 wraps the hours, so at 10:xx from is 8:xx and to is 9:xx.
		pickTime(tabs, R.id.fromTimeLayout, (now.get(Calendar.HOUR_OF_DAY) + 22) % 24, now.get(Calendar.MINUTE));
		pickTime(tabs, R.id.toTimeLayout, (now.get(Calendar.HOUR_OF_DAY) + 23) % 24, now.get(Calendar.MINUTE));
		assertTrue(prefs.getBoolean("do_not_disturb", false));
		window = host.await(7);
		assertTrue(near(window[1], window[2], 22 * 3600000L));
		assertTrue(near(window[3], window[4], 3600000L));

		tabs.findViewById(R.id.doNotDisturbLayout).performClick();
		// Unticking sends command 7 with all four bytes zero.
		assertArrayEquals(new int[] { 7, 0, 0, 0, 0 }, host.await(7));
	}

	@Test
	public void perAppScreenSwitchesAnAppAndSavesItsPattern() throws Exception {
		ResolveInfo chat = new ResolveInfo();
		chat.activityInfo = new ActivityInfo();
		chat.activityInfo.packageName = "com.example.Chat";
		chat.activityInfo.name = "com.example.Chat.Main";
		chat.activityInfo.applicationInfo = new ApplicationInfo();
		chat.activityInfo.applicationInfo.packageName = "com.example.Chat";
		chat.activityInfo.applicationInfo.nonLocalizedLabel = "Chat";
		// Registered as a launcher activity, the kind of app the per-app screen lists.
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), chat);
		Activity tabs = host.openConnected(2.0f);
		tabs.findViewById(R.id.installedAppLayout).performClick();
		Intent next = shadowOf(tabs).getNextStartedActivity();
		final AdvancedNotificationActivity apps = Robolectric.buildActivity(AdvancedNotificationActivity.class, next).setup().get();
		// The screen's list appears only after pending work runs, so the host runs until the
		// adapter is set.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return apps.getListAdapter() != null;
			}
		});
		ListView list = apps.getListView();
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.appBox).performClick();
		// The switch key uses the lowercased package, while the name key keeps its case.
		assertTrue(prefs.getBoolean("com.example.chat_notifications", false));
		assertEquals("Chat", prefs.getString("com.example.Chat?name", null));

		list.performItemClick(list.getChildAt(0), 0, 0);
		pickPattern(0, 2, 2, 2).findViewById(R.id.buttonSet).performClick();
		// The pattern key also uses the lowercased package.
		assertEquals(0x3FFE, prefs.getInt("buzzer_com.example.chat", 0));
	}
}
