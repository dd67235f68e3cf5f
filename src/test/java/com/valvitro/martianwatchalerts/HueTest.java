package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.ListView;

import com.valvitro.martianvoicecommand.AudioPlayerService;
import com.valvitro.martianvoicecommand.OldTextToSpeechFileService;
import com.valvitro.martianvoicecommand.PhilipsHueService;
import com.valvitro.martianvoicecommand.PhilipsHueUserIDActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Jobs 17 and 18: the watch's Home controls menu and spoken commands drive Philips Hue lights. */
@RunWith(RobolectricTestRunner.class)
public class HueTest extends AppTest {

	private StandInServer bridge;
	private String bridgeAddress;

	@Before
	public void setUp() throws Exception {
		bridge = new StandInServer(0).start();
		// The app's ip_address preference holds the address without the scheme.
		bridgeAddress = bridge.address().substring("http://".length());
	}

	@After
	public void tearDown() throws Exception {
		bridge.stop();
	}

	/** The Hue app's pairing: a user made on the bridge. */
	private String bridgeUser(String device) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(bridge.address() + "/api").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(new JSONObject().put("devicetype", device).toString().getBytes("UTF-8"));
		out.close();
		// "\A" matches only at the input's start, so the one token is the whole reply.
		String reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// The reply is an array whose first element holds success.username.
		return new JSONArray(reply).getJSONObject(0).getJSONObject("success").getString("username");
	}

	/** Waits until the bridge's group 0 has this value for this key. */
	private void lights(final String key, final Object value) throws Exception {
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JSONObject state = bridge.groupState(0);
				// Values are compared as strings, so an Integer 255 or a JSONArray matches what
				// the bridge stores; a missing key keeps the wait going.
				return state != null && state.has(key) && String.valueOf(state.get(key)).equals(String.valueOf(value));
			}
		});
	}

	@Test
	public void voiceControlsSetupStoresBridgeAndUser() throws Exception {
		bridgeUser("phone#hue app");
		// Two users exist, so the list must show both, and picking index 1 must store the second.
		final String user = bridgeUser("tablet#hue app");
		Activity controls = Robolectric.buildActivity(VoiceControlActivity.class).setup().get();
		controls.findViewById(R.id.philipsHueSetupText).performClick();
		Activity setup = Robolectric.buildActivity(PhilipsHueSetupActivity.class, shadowOf(controls).getNextStartedActivity()).setup().get();
		((EditText) setup.findViewById(R.id.bridgeAddressText)).setText(bridgeAddress);
		setup.findViewById(R.id.chooseUserButton).performClick();
		assertEquals(bridgeAddress, prefs.getString("ip_address", null));

		final PhilipsHueUserIDActivity users = Robolectric.buildActivity(PhilipsHueUserIDActivity.class,
				shadowOf(setup).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) users.findViewById(R.id.whiteList);
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The list fills only after the bridge answers, so wait for both entries.
				return list.getAdapter().getCount() == 2;
			}
		});
		shadowOf(list).populateItems();
		// Picking a user stores it and finishes the screen.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(user, prefs.getString("user_id", null));
		assertTrue(users.isFinishing());
	}

	@Test
	public void missingSettingsAreNamed() {
		// Neither ip_address nor user_id is set here.
		host.app.startService(new Intent(host.app, PhilipsHueService.class));
		host.run();
		assertEquals("Missing ip address and user ID.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeControlsMenuDrivesTheLights() throws Exception {
		prefs.edit().putString("ip_address", bridgeAddress).putString("user_id", bridgeUser("phone#hue app")).commit();
		host.openConnected(2.0f);
		// The menu is sent by delayed work, hence later(1).
		host.fromWatch(SpwatchService.REQUEST_SECOND_MENU, 1);
		host.later(1);
		assertEquals("Home controls", NotifyTest.text(host.await(35), 3));
		int[][] choices = { { 1, 0 }, { 1, 1 } };
		// Both choices are sent before the lights are checked.
		for (int[] choice : choices) host.fromWatch(SpwatchService.REQUEST_SECOND_MENU_CHOICE, choice);
		lights("on", true);
		host.fromWatch(SpwatchService.REQUEST_SECOND_MENU_CHOICE, 1, 2);
		// Compared as "[0.58,0.38]" through the string form.
		lights("xy", new JSONArray(Arrays.asList(0.58, 0.38)));
		host.fromWatch(SpwatchService.REQUEST_SECOND_MENU_CHOICE, 1, 3);
		lights("effect", "colorloop");
		host.fromWatch(SpwatchService.REQUEST_SECOND_MENU_CHOICE, 1, 4);
		lights("bri", 255);
		host.fromWatch(SpwatchService.REQUEST_SECOND_MENU_CHOICE, 1, 5);
		lights("bri", 10);
	}

	@Test
	public void olderEngineServiceWaitsForTheEngineAndTakesARestart() {
		// The pre-4.0.3 reply service.
		olderSpeechServiceWaitsAndTakesARestart(OldTextToSpeechFileService.class, "message", "turning lights off");
	}

	/** The recognizer hears a phrase. */
	private void hears(String phrase) {
		Bundle results = new Bundle();
		// One candidate phrase, as the recognizer returns in RESULTS_RECOGNITION.
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(phrase)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		// Lets the services the result starts handle it.
		host.run();
	}

	@Test
	public void spokenCommandsDriveTheLightsAndAnswer() throws Exception {
		prefs.edit().putString("ip_address", bridgeAddress).putString("user_id", bridgeUser("phone#hue app")).commit();
		host.openConnected(2.0f);
		host.fromWatch(SpwatchService.REQUEST_VOICE_COMMAND);
		host.later(1);
		Intent listening = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
		assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, listening.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));

		// Partial results may come with no candidate yet.
		Bundle partial = new Bundle();
		// An empty candidate list must be taken without error.
		partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>());
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(partial);

		hears("Philips lights on");
		lights("on", true);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The reply waits for the engine to be ready.
		assertNull(shadowOf(tts).getLastSynthesizeToFileText());
		// Only once the engine reports SUCCESS is the reply synthesized.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("turning lights on", shadowOf(tts).getLastSynthesizeToFileText());
		// The engine reports the reply synthesized: it is played (over A2DP, at once).
		// A second reply starts while the first plays.
		((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
		secondFileOutlivesTheFirst(tts, "turning lights on", AudioPlayerService.class);

		hears("Philips lights red");
		lights("hue", 0);
		hears("open the window");
		// A phrase that is no command is answered by repeating it.
		assertEquals("I heard open the window", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSynthesizeToFileText());
	}
}
