package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Job 20: another app registers, then drives the watch and hears back from it. */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTest extends AppTest {

	/**
	 * The other app's name doubles as the action its answers are broadcast on, which the receiver
	 * below listens for.
	 */
	private static final String APP = "com.example.fitness";
	/**
	 * Request actions are this prefix plus the request name.
	 */
	private static final String API = "com.valvitro.martianwatchalerts.";

	/**
	 * Every answer in arrival order. The list is never cleared within a test, so an earlier answer
	 * with the same extra would be returned.
	 */
	private final List<Intent> answers = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		host.openConnected(2.2f);
		host.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, new IntentFilter(APP));
		// The app asks first; it is not known, so the registration screen opens and stores it.
		host.app.sendBroadcast(new Intent(API + "CUSTOM_ALERTS").putExtra("intent_action", APP));
		host.run();
		Intent next = shadowOf(host.app).getNextStartedActivity();
		assertEquals(ThirdPartyPreferenceActivity.class.getName(), next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(ThirdPartyPreferenceActivity.class, next).setup().get();
		// The preference screen is a PreferenceFragment placed in the content view.
		PreferenceFragment preferences = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference selected = (ListPreference) preferences.findPreference("third_party");
		// Only the app that just asked is listed.
		assertEquals(Arrays.asList(APP), Arrays.asList(selected.getEntryValues()));
		// The user selects it and enables its features.
		selected.setValue(APP);
		for (String feature : new String[] { "third_party_alerts", "accelerometer_data", "configure_menu", "config_buttons" })
			((CheckBoxPreference) preferences.findPreference(feature)).setChecked(true);
		// Takes the frames sent so far, so each test's waits see only what its own requests send.
		host.frames();
	}

	/**
	 * Every request names the app, so the answer is sent on its action.
	 */
	private void send(Intent request) {
		host.app.sendBroadcast(request.putExtra("intent_action", APP));
		host.run();
	}

	/**
	 * Polls until some answer carries the extra and returns the first one that does.
	 */
	private Intent answer(final String extra) throws Exception {
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent answer : answers) if (answer.hasExtra(extra)) return true;
				return false;
			}
		});
		for (Intent answer : answers) if (answer.hasExtra(extra)) return answer;
		return null;
	}

	@Test
	public void customAlertsReachTheWatchAndOutOfRangeClears() throws Exception {
		send(new Intent(API + "CUSTOM_ALERTS").putExtra("buzzer_on_time", 10).putExtra("buzzer_off_time", 20)
				.putExtra("buzzer_count", 3).putExtra("led_on_time", 5).putExtra("led_off_time", 5).putExtra("flash_count", 2)
				.putExtra("color", "red").putExtra("message", "Run!").putExtra("message_timeout", 5));
		// Buzzer frame: the three buzzer values go out unchanged.
		assertArrayEquals(new int[] { 0x20, 1, 0xD5, 10, 20, 3 }, host.await(0x20));
		int[] led = host.await(0x1B);
		// Only the first six values of the LED frame are fixed here.
		assertArrayEquals(new int[] { 0x1B, 1, 1, 0xD5, 5, 5 }, Arrays.copyOf(led, 6));
		// Message frame: timeout 5, then the text as characters, 0-terminated.
		assertArrayEquals(new int[] { 0x3B, 0, 5, 'R', 'u', 'n', '!', 0 }, host.await(0x3B));

		host.frames();
		// A buzzer count of 20 is out of range: the app sends the clear frame 0x22 and no buzzer
		// frame.
		send(new Intent(API + "CUSTOM_ALERTS").putExtra("buzzer_on_time", 10).putExtra("buzzer_off_time", 20)
				.putExtra("buzzer_count", 20));
		assertArrayEquals(new int[] { 0x22, 1, 0, 0 }, host.await(0x22));
		assertEquals(null, host.last(host.frames(), 0x20));
	}

	@Test
	public void olderFirmwareFlashesTheSecondColorItNames() throws Exception {
		// The firmware is read from the stored preference, so it is changed before the request.
		prefs.edit().putFloat("firmware_version", 1.26f).commit();
		send(new Intent(API + "CUSTOM_ALERTS").putExtra("led_on_time", 5).putExtra("led_off_time", 5).putExtra("flash_count", 2)
				.putExtra("color", "red").putExtra("color2", "light_blue"));
		// Light blue flashes alone: ten steps, two flashes; its own color code, single-colored.
		int[] led = host.await(0x1B);
		// Steps sit in the low four bits and flashes times 16 above them: 10 + 2 * 16 = 42.
		assertArrayEquals(new int[] { 10 + 2 * 16, 241 }, new int[] { led[9], led[10] });
	}

	@Test
	public void accelerometerStartsAndStops() throws Exception {
		send(new Intent(API + "ACCELEROMETER_DATA").putExtra("accelerometer_timeout", 10));
		// Timeout 10 starts the accelerometer, with the timeout as the third value.
		assertArrayEquals(new int[] { 39, 1, 10, 2, 0x22, 0 }, host.await(39));
		send(new Intent(API + "ACCELEROMETER_DATA").putExtra("accelerometer_timeout", -1));
		// A negative timeout stops it, and the frame is just 39, 0.
		assertArrayEquals(new int[] { 39, 0 }, host.await(39));
		host.fromWatch(SpwatchService.EVENT_ACCELEROMETER, 1, 0xFF, 64);
		// The watch byte 0xFF reaches the app as -1, so the readings are signed bytes; 1 and 64
		// pass unchanged.
		assertArrayEquals(new int[] { 1, -1, 64 }, answer(ThirdPartyReply.EXTRA_ACCELEROMETER).getIntArrayExtra(ThirdPartyReply.EXTRA_ACCELEROMETER));
	}

	@Test
	public void menuAndButtonsAreSetAndAnswered() throws Exception {
		send(new Intent(API + "CONFIGURE_MENU").putExtra("menu_title", "Fit").putExtra("menu_items", new String[] { "Start", "Stop" }));
		assertArrayEquals(new int[] { 36, 1, 0 }, host.await(36));
		int[] menu = host.await(35);
		// Menu frame: 0, the item count, then the title and each item, each 0-terminated.
		assertArrayEquals(new int[] { 35, 0, 2, 'F', 'i', 't', 0, 'S', 't', 'a', 'r', 't', 0, 'S', 't', 'o', 'p', 0 }, menu);
		host.fromWatch(SpwatchService.EVENT_MENU_CHOICE, 1);
		// The watch's choice index is passed on unchanged.
		assertEquals(1, answer(ThirdPartyReply.EXTRA_MENU_ITEM).getIntExtra(ThirdPartyReply.EXTRA_MENU_ITEM, -1));

		send(new Intent(API + "CONFIG_BUTTONS"));
		// The button configuration frame 17 is 26 values long and is followed by frame 23 with 1.
		assertEquals(26, host.await(17).length);
		assertArrayEquals(new int[] { 23, 1 }, host.await(23));
		host.fromWatch(SpwatchService.EVENT_BUTTON, 2);
		assertEquals(2, answer(ThirdPartyReply.EXTRA_BUTTON).getIntExtra(ThirdPartyReply.EXTRA_BUTTON, -1));
	}

	@Test
	public void versionWatchIdAndDial() throws Exception {
		send(new Intent(API + "GET_VERSION"));
		// The version is the one the connection was opened with.
		assertEquals(2.2f, answer(ThirdPartyReply.EXTRA_VERSION).getFloatExtra(ThirdPartyReply.EXTRA_VERSION, 0), 0.001f);
		send(new Intent(API + "GET_WATCH_ID"));
		assertEquals(Host.WATCH_ADDRESS, answer(ThirdPartyReply.EXTRA_WATCH_ID).getStringExtra(ThirdPartyReply.EXTRA_WATCH_ID));
		send(new Intent(API + "DIAL_NUMBER").putExtra("phone_number", "5551234"));
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				Intent call = shadowOf(host.app).peekNextStartedActivity();
				return call != null && Intent.ACTION_DIAL.equals(call.getAction());
			}
		});
		// Dialing only opens the dialer with a tel: URI; ACTION_DIAL does not place the call.
		assertEquals("tel:5551234", shadowOf(host.app).getNextStartedActivity().getData().toString());
	}
}
