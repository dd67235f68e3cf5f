package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import standin.StandInServer;

/** Job 7: the Display tab's world clock and weather, the periodic updates and calendar reminders. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest extends AppTest {

	private StandInServer server;
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		// Saved so tearDown can restore it, since the calendar test replaces the process's default
		// zone and later tests would otherwise run in it.
		zone = TimeZone.getDefault();
		server = new StandInServer(0).start();
		// Weather requests from this test go to this server, whose replies give the values
		// asserted below.
		prefs.edit().putString("weather_server", server.address()).commit();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		TimeZone.setDefault(zone);
	}

	/**
	 * Taps item `index` in the list of the most recent dialog.
	 */
	private void pick(int index) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listBody);
		// The shadow ListView has no child views until populated, so getChildAt would return null
		// without this.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(index), index, index);
	}

	@Test
	public void worldClockAndWeatherReachTheWatch() throws Exception {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40);
		here.setLongitude(-74);
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		Activity tabs = host.openConnected(2.0f);
		ScreensTest.tab(tabs, 4);
		host.run();

		tabs.findViewById(R.id.timeZoneLayout).performClick();
		pick(16);
		int[] clock = host.await(0x29);
		Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		assertEquals(tokyo.get(Calendar.HOUR_OF_DAY), clock[4]);
		assertEquals("TO", NotifyTest.text(clock, 7));

		// Fahrenheit is truncated, not rounded: 6 °C is 42.8 °F and shows as 42; -3 °C is 26.6 °F
		// and shows as 26.
		tabs.findViewById(R.id.weatherLayout).performClick();
		// 40 degrees north: 279.15 K to 270.15 K from the stand-in; 74 west: broken clouds.
		assertEquals("H:42\u00b0F  L:26\u00b0F  broken clouds", NotifyTest.text(host.await(42), 1));
		// Option 1 in the scale dialog is Celsius; 279.15 K and 270.15 K are exactly 6 °C and -3
		// °C.
		tabs.findViewById(R.id.temperatureScaleLayout).performClick();
		pick(1);
		assertEquals("H:6\u00b0C  L:-3\u00b0C  broken clouds", NotifyTest.text(host.await(42), 1));

		// A second tap must produce a frame of command 42 with no payload, and likewise below for
		// the world clock with 0x29.
		tabs.findViewById(R.id.weatherLayout).performClick();
		host.awaitFrame(42);
		tabs.findViewById(R.id.worldClockLayout).performClick();
		host.awaitFrame(0x29);
	}

	@Test
	public void periodicUpdatesAndCalendarReminders() throws Exception {
		// Local time is made mid-day, so that the reminder below falls today.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// For example, at 03:xx UTC this sets "GMT+9" and at 20:xx "GMT-8", so local time is
		// always 12:xx (offsets -11 to +12).
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
		final Calendar meeting = Calendar.getInstance();
		// About 13:xx local, so the reminder 15 minutes earlier is still today.
		meeting.add(Calendar.HOUR_OF_DAY, 1);
		// Two more events within twelve hours: one with no title, and one at 0:30 tomorrow.
		final Calendar late = (Calendar) meeting.clone();
		late.add(Calendar.DAY_OF_MONTH, 1);
		late.set(Calendar.HOUR_OF_DAY, 0);
		late.set(Calendar.MINUTE, 30);
		host.provider(CalendarContract.AUTHORITY, new Host.Rows() {
			public Cursor query(Uri uri, String[] projection) {
				MatrixCursor cursor = new MatrixCursor(projection);
				// Rows are positional, so they must follow the order of the projection the app
				// asks for. Instance queries get the three occurrences; every other query gets the
				// reminder rows.
				if (uri.getPath().startsWith("/instances")) {
					cursor.addRow(new Object[] { 7L, meeting.getTimeInMillis(), "Dentist", meeting.getTimeInMillis() });
					cursor.addRow(new Object[] { 8L, meeting.getTimeInMillis(), null, meeting.getTimeInMillis() });
					cursor.addRow(new Object[] { 9L, late.getTimeInMillis(), "Late", late.getTimeInMillis() });
				} else {
					// Events 7 to 9 each get a reminder 15 minutes ahead.
					for (long event = 7; event <= 9; event++) cursor.addRow(new Object[] { event, 15 });
				}
				return cursor;
			}
		});

		Activity tabs = host.openConnected(2.0f);
		host.fire(DateTimeService.class);
		// The payload, without the command byte, is six bytes long.
		assertEquals(6, host.await(0x29).length - 1);
		host.fire(WorldClockService.class);
		host.await(0x29);

		tabs.findViewById(R.id.calendarBox).performClick();
		host.run();
		host.fire(CalendarService.class);
		int[] reminder = host.await(0x2B);
		// Minutes since midnight, sent as two bytes. For example, 13:40 gives 820 - 15 = 805,
		// which is sent as 3 (805 >> 8) and 37 (805 & 0xff). The meeting is never before 13:00, so
		// this is never negative.
		int alarm = meeting.get(Calendar.HOUR_OF_DAY) * 60 + meeting.get(Calendar.MINUTE) - 15;
		assertArrayEquals(new int[] { alarm >> 8, alarm & 0xff, 0, 15 }, new int[] { reminder[4], reminder[5], reminder[6], reminder[7] });
		assertEquals("Dentist", NotifyTest.text(reminder, 8));
		// The late event's reminder, at 0:15, is tomorrow's.
		assertArrayEquals(new int[] { late.get(Calendar.YEAR) - 2000, late.get(Calendar.MONTH) + 1, late.get(Calendar.DAY_OF_MONTH), 0, 15, 0, 15 },
				Arrays.copyOfRange(reminder, 16, 23));
		assertEquals("Late", NotifyTest.text(reminder, 23));

		// A second tap must produce a frame of 0x2B with no payload.
		tabs.findViewById(R.id.calendarBox).performClick();
		host.awaitFrame(0x2B);
	}
}
