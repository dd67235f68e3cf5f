package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Job 21: the legacy preference screens and the pskey reader. */
@RunWith(RobolectricTestRunner.class)
public class LegacyTest extends AppTest {

	@Before
	public void setUp() throws Exception {
		host.openConnected(2.0f);
	}

	/** Opens "Watch tools" from the launcher and taps the header with this title. */
	private Activity header(String title) {
		// Builds a fresh "Watch tools" screen on every call, so each header opens on a new
		// activity and leaves no state from the last one.
		Activity tools = Robolectric.buildActivity(ReferencePreferenceActivity.class, StartTest.entry(host.app, "Watch tools")).setup().get();
		ListView headers = ((PreferenceActivity) tools).getListView();
		// Without populateItems the list has no child views, and getChildAt(i) returns null for
		// the click.
		shadowOf(headers).populateItems();
		// Clicks every header whose title matches, not only the first. With no match nothing is
		// clicked and the caller gets the tools screen unchanged.
		for (int i = 0; i < headers.getCount(); i++)
			if (title.equals(((PreferenceActivity.Header) headers.getItemAtPosition(i)).getTitle(tools.getResources()).toString()))
				headers.performItemClick(headers.getChildAt(i), i, i);
		host.run();
		return tools;
	}

	/** The screen a fragment header opens. */
	private PreferenceFragment open(String title) {
		// Takes the first fragment. It throws if the header added none.
		return (PreferenceFragment) header(title).getFragmentManager().getFragments().get(0);
	}

	private static void tap(Preference preference) {
		// Calls the listener directly instead of clicking the screen; a preference with no click
		// listener makes this throw.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	private static void toggle(PreferenceFragment fragment, String key) {
		CheckBoxPreference box = (CheckBoxPreference) fragment.findPreference(key);
		// Flips whatever state the box has, so two calls in a row leave it where it started.
		box.setChecked(!box.isChecked());
	}

	@Test
	public void cameraNameButtonsSettingsAndAlerts() throws Exception {
		tap(open("Camera mode").findPreference("camera_mode"));
		assertArrayEquals(new int[] { 52, 1, 0 }, host.await(52));

		Preference name = open("Change name").findPreference("change_name");
		name.getOnPreferenceChangeListener().onPreferenceChange(name, "Martian watch of the kitchen table");
		int[] sent = host.await(51);
		// The 34-character name is cut to 28 bytes: one command byte, the 28 name bytes read from
		// offset 1, and one more byte make 30.
		assertEquals(28 + 2, sent.length);
		assertEquals("Martian watch of the kitchen", NotifyTest.text(sent, 1));

		PreferenceFragment buttons = open("Configure buttons");
		toggle(buttons, "config_buttons");
		tap(buttons.findPreference("config_buttons"));
		assertEquals(26, host.await(17).length);
		assertArrayEquals(new int[] { 23, 1 }, host.await(23));

		// Opened, the screen asks the watch for its settings; then sends them.
		host.frames();
		PreferenceFragment settings = open("Watch settings");
		assertArrayEquals(new int[] { 45, 0 }, host.await(45));
		tap(settings.findPreference("update_settings"));
		// Only the first three bytes are checked; the settings values after them are not asserted.
		assertArrayEquals(new int[] { 45, 1, 0 }, Arrays.copyOf(host.await(45), 3));

		PreferenceFragment alerts = open("Watch alerts");
		toggle(alerts, "world_clock");
		// Toggled back, so the box ends unchanged; a frame 41 is still awaited.
		toggle(alerts, "world_clock");
		host.awaitFrame(41);
	}

	@Test
	public void watchAlertsWeatherFromTheNwsForecast() throws Exception {
		StandInServer server = new StandInServer(0).start();
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("ndfd_server", server.address()).commit();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40);
		here.setLongitude(-74);
		LocationManager locations = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		// Every provider reports the same fix, so the service gets 40, -74 whichever provider it
		// asks.
		for (String provider : locations.getAllProviders()) shadowOf(locations).setLastKnownLocation(provider, here);
		PreferenceFragment alerts = open("Watch alerts");
		toggle(alerts, "weather");
		host.fire(NDFDWeatherService.class);
		int[] weather = host.await(42);
		// Stopped only after the weather frame arrived, so the request has already been answered.
		server.stop();
		// 40 degrees north: 59 and 41 from the stand-in, after the weather prefix.
		assertArrayEquals(new int[] { 42, 0x9A, 0x20 }, Arrays.copyOf(weather, 3));
		assertEquals("H:59 L:41", NotifyTest.text(weather, 3));
	}

	@Test
	public void fileSystemToolsAndUploadChunkByChunk() throws Exception {
		PreferenceFragment files = open("File system");
		toggle(files, "info");
		host.awaitFrame(47);
		toggle(files, "unmount");
		assertArrayEquals(new int[] { 49, 1 }, host.await(49));
		toggle(files, "read");
		assertArrayEquals(new int[] { 48, 0, 0, 100 }, Arrays.copyOf(host.await(48), 4));

		toggle(files, "write");
		int[] chunk = host.await(50);
		assertArrayEquals(new int[] { 50, 1, 0, 0 }, Arrays.copyOf(chunk, 4));
		// Four header bytes come first; the chunk itself is 100 bytes.
		assertEquals(100, chunk.length - 4);
		// Each acknowledgement from the watch brings the next chunk, then the closing record.
		// {state, sequence, length}
		int[][] expected = { { 1, 1, 100 }, { 1, 2, 50 } };
		for (int[] next : expected) {
			// Each acknowledgement carries 0 and the length of the chunk just received.
			host.fromWatch(50, 0, chunk.length - 4);
			chunk = host.await(50);
			assertArrayEquals(new int[] { 50, 1, next[0], next[1] }, Arrays.copyOf(chunk, 4));
			assertEquals(next[2], chunk.length - 4);
		}
		host.fromWatch(50, 0, 50);
		// The closing record has state 2 and sequence 3, and four more bytes checked exactly.
		assertArrayEquals(new int[] { 50, 1, 2, 3, 0x64, 0x40, 0x2C, 0xD4 }, host.await(50));
	}

	@Test
	public void pskeyReaderListsTheReplyAndRefusesAShortKey() throws Exception {
		// The intent header opens the reader (the newest activity started).
		Intent opened = shadowOf(header("Pskey reader")).getNextStartedActivity();
		assertEquals(PskeyReaderActivity.class.getName(), opened.getComponent().getClassName());
		// Robolectric only records the start; the reader is built here from that intent.
		Activity reader = Robolectric.buildActivity(PskeyReaderActivity.class, opened).setup().get();
		host.run();
		((EditText) reader.findViewById(R.id.txt_read_pskey)).setText("12");
		reader.findViewById(R.id.btn_read_pskey).performClick();
		host.run();
		assertEquals("Please put 4 hex characters.", ShadowToast.getTextOfLatestToast());
		// "12" is two characters, not four: only a toast, and no pskey frame goes out.
		assertNull(host.last(host.frames(), SpwatchService.COMMAND_PSKEY));

		((EditText) reader.findViewById(R.id.txt_read_pskey)).setText("12ab");
		reader.findViewById(R.id.btn_read_pskey).performClick();
		// The four hex characters become two bytes, high pair first; lower case is accepted.
		assertArrayEquals(new int[] { SpwatchService.COMMAND_PSKEY, 0x12, 0xAB }, host.await(SpwatchService.COMMAND_PSKEY));
		host.fromWatch(SpwatchService.COMMAND_PSKEY, 0x12, 0xAB, 0x00, 0x2A);
		final ListView list = (ListView) reader.findViewById(R.id.whiteList);
		// The reply is listed asynchronously, so the test waits until the list holds one row.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		// The data bytes 0x00 0x2A come back as upper-case hex, two characters each.
		assertEquals("Pskey = 12AB\nPskey data = 002A", list.getAdapter().getItem(0));
	}
}
