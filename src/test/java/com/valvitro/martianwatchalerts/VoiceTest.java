package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Job 19 (caller voice to text, the voicemail prompt, the test screen) and the watch-started screens of job 16. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends AppTest {

	/**
	 * Local server answering the app's speech requests; the app finds it through the speech_server
	 * property.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port, which address() reports.
		server = new StandInServer(0).start();
		System.setProperty("speech_server", server.address() + "/speech");
	}

	@After
	public void tearDown() throws Exception {
		// Stopped, and the property cleared, after each test so no test reaches another test's
		// server.
		server.stop();
		System.clearProperty("speech_server");
	}

	/** True when the bytes hold this frame. */
	private static boolean holds(byte[] bytes, int... frame) {
		// Searches for the frame at every offset. Bytes compare unsigned, so frame values above
		// 127 can match.
		outer:
		for (int i = 0; i + frame.length <= bytes.length; i++) {
			for (int j = 0; j < frame.length; j++) if ((bytes[i + j] & 0xff) != frame[j]) continue outer;
			return true;
		}
		return false;
	}

	/** Caller audio, 8 kHz 16-bit mono: seconds of a loud tone, then seconds of silence. */
	private static byte[] callerSpeech(double loud, double quiet) {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// A 300 Hz tone at amplitude 6000, written little-endian: 2.5 s loud and 1.5 s quiet make
		// 32000 samples, or 64000 bytes.
		for (int i = 0; i < (loud + quiet) * 8000; i++) {
			int sample = i < loud * 8000 ? (int) (6000 * Math.sin(2 * Math.PI * 300 * i / 8000.0)) : 0;
			pcm.write(sample & 0xff);
			pcm.write((sample >> 8) & 0xff);
		}
		return pcm.toByteArray();
	}

	/** The Voicemail screen, opened from its launcher entry. */
	private VoicemailActivity screen() {
		return Robolectric.buildActivity(VoicemailActivity.class, StartTest.entry(host.app, "Voicemail")).setup().get();
	}

	/** The phone's call state changes, as the system broadcasts it. */
	private void phone(String state, String number) {
		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		host.run();
	}

	/**
	 * A call is on; the user asks for the prompt in record mode (in voicemail mode if asked); the
	 * watch asks for the prompt, turns the link over to audio, and the caller speaks after it.
	 */
	private void callerSpeaksAfterThePrompt(VoicemailActivity screen, boolean voicemail) throws Exception {
		// The call is active before the prompt is asked for; the watch then asks to play it and
		// switches to caller audio.
		host.fromWatch(SpwatchService.REQUEST_CALL_ACTIVE, 1);
		((EditText) screen.findViewById(R.id.ttsText)).setText("Please leave a message");
		screen.findViewById(R.id.buttonTts).performClick();
		host.fromWatch(SpwatchService.REQUEST_PLAY_AUDIO);
		host.fromWatch(SpwatchService.REQUEST_CALLER_AUDIO, 0);
		// The Test button switches voicemail mode on, as
		// testButtonsToggleVoicemailAndPlayThePrompt checks.
		if (voicemail) screen.findViewById(R.id.buttonTest).performClick();
		host.later(1);
		host.runUntil(new Callable<Boolean>() {
			// Bytes accumulate across polls, so a marker split between two reads is still found.
			byte[] seen = new byte[0];

			public Boolean call() throws Exception {
				host.later(1);
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				all.write(seen);
				all.write(host.raw());
				seen = all.toByteArray();
				// The prompt plays between 0x3d {1} and the start of recording, 0x3d {3}.
				return holds(seen, 0x3d, 0, 1, 1) && holds(seen, 0x3d, 0, 1, 3);
			}
		});
		// The watch sends the audio as it comes: a socket buffer's worth once the app has read the last.
		OutputStream watch = shadowOf(host.socket()).getInputStreamFeeder();
		byte[] speech = callerSpeech(2.5, 1.5);
		for (int i = 0; i < speech.length; i += 1024) {
			while (host.socket().getInputStream().available() > 0) Thread.sleep(1);
			watch.write(speech, i, Math.min(1024, speech.length - i));
			watch.flush();
		}
	}

	/** Waits for the Voicemail screen to show a line that holds this text. */
	private String shown(VoicemailActivity screen, final String text) throws Exception {
		final TextView speech = (TextView) screen.findViewById(R.id.speechText);
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return speech.getText().toString().contains(text);
			}
		});
		// Returns the whole text, not just the matching line.
		return speech.getText().toString();
	}

	/** Test2 plays the prompt in normal mode; returns what the app wrote up to 0x3d {0}, back to normal mode. */
	private byte[] promptInNormalMode(VoicemailActivity screen) throws Exception {
		// Drops what was written before, so the search sees only what Test2 produces.
		host.raw();
		screen.findViewById(R.id.buttonTest2).performClick();
		final ByteArrayOutputStream seen = new ByteArrayOutputStream();
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				host.later(1);
				seen.write(host.raw());
				return holds(seen.toByteArray(), 0x3d, 0, 1, 0);
			}
		});
		// The watch's next frame waits for the link to read again (on the device the socket keeps it).
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return host.link().mConnectThread.getState() == Thread.State.TIMED_WAITING;
			}
		});
		return seen.toByteArray();
	}

	/** The audio threads alive, which read the caller audio off a socket. */
	private static Set<Thread> audioThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.isAlive() && thread.getClass().getSimpleName().equals("AudioThread")) threads.add(thread);
		return threads;
	}

	/** How often the find-phone service was started. */
	private int findPhoneStarts() {
		int starts = 0;
		// Counts the starts the host recorded, not running services, so each request adds one.
		for (Intent intent : host.started) if (intent.getComponent().getClassName().equals(FindPhoneService.class.getName())) starts++;
		return starts;
	}

	@Test
	public void callerVoiceBecomesTextAfterThePrompt() throws Exception {
		host.openConnected(2.0f);
		final VoicemailActivity screen = screen();
		host.run();
		assertEquals("Connected", ((TextView) screen.findViewById(R.id.textStatus)).getText().toString());

		callerSpeaksAfterThePrompt(screen, false);
		String shown = shown(screen, "Caller>");
		assertTrue(shown, shown.contains("Me>Please leave a message"));
		// (?s) lets .* cross line breaks; the text after Caller> comes from the speech server.
		assertTrue(shown, shown.matches("(?s).*Caller>\\d\\.\\d seconds of speech \\(conf=0\\.87\\).*"));
	}

	@Test
	public void voicemailFromAContactNamesTheContact() throws Exception {
		// The caller's number belongs to a contact, so the voicemail names the contact.
		host.contact("5551234", "Ann");
		host.openConnected(2.0f);
		VoicemailActivity screen = screen();
		phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
		callerSpeaksAfterThePrompt(screen, true);
		// The caller hangs up once the app has read all the audio.
		while (host.socket().getInputStream().available() > 0) Thread.sleep(5);
		// A short pause after the last read, before the call ends.
		Thread.sleep(200);
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		String shown = shown(screen, "Voice mail from ");
		assertTrue(shown, shown.matches("(?s).*Voice mail from Ann:\n\\d\\.\\d seconds of speech \\(conf=0\\.87\\).*"));
	}

	@Test
	public void testButtonsToggleVoicemailAndPlayThePrompt() throws Exception {
		Activity tabs = host.openConnected(2.0f);
		VoicemailActivity screen = screen();
		host.fromWatch(SpwatchService.REQUEST_CALL_ACTIVE, 1);
		host.fromWatch(SpwatchService.REQUEST_CALLER_AUDIO, 0);
		host.later(1);
		// With a call active, Test turns voicemail mode on and stores it.
		screen.findViewById(R.id.buttonTest).performClick();
		host.run();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("voicemail", false));

		byte[] sent = promptInNormalMode(screen);
		// The prompt started: the 0x3d {1} marker came before the return to normal mode.
		assertTrue(holds(sent, 0x3d, 0, 1, 1));
		// The prompt went out between the two commands: at least the 15 silent chunks.
		assertTrue(sent.length > 15 * 200);
		// Back in normal mode the watch ends the caller audio; the link goes on both ways.
		host.fromWatch(SpwatchService.REQUEST_END_AUDIO);
		host.later(1);
		tabs.findViewById(R.id.findWatchButton).performClick();
		host.awaitFrame(0x38);
		host.fromWatch(SpwatchService.REQUEST_FIND_PHONE);
		// Find-phone still works after the audio ends, so the link is reading again.
		assertTrue(host.running.containsKey(FindPhoneService.class.getName()));
	}

	@Test
	public void afterTheCallerAudioOnlyTheLinkReadsTheSocket() throws Exception {
		// Threads left from earlier tests are excluded, so only those this test leaves behind
		// count.
		Set<Thread> before = audioThreads();
		host.openConnected(2.0f);
		VoicemailActivity screen = screen();
		callerSpeaksAfterThePrompt(screen, false);
		shown(screen, "Caller>");
		host.fromWatch(SpwatchService.REQUEST_CALL_ACTIVE, 1);
		promptInNormalMode(screen);
		// Back in normal mode the link alone reads the socket: each request reaches it.
		Set<Thread> after = audioThreads();
		after.removeAll(before);
		assertEquals(Collections.emptySet(), after);
		host.fromWatch(SpwatchService.REQUEST_FIND_PHONE);
		// Each request starts the service once, giving 1 and then 2 after the audio ends, so
		// neither request was lost.
		assertEquals(1, findPhoneStarts());
		host.fromWatch(SpwatchService.REQUEST_END_AUDIO);
		host.later(1);
		host.fromWatch(SpwatchService.REQUEST_FIND_PHONE);
		assertEquals(2, findPhoneStarts());
		assertTrue(host.link().isConnected());
	}

	@Test
	public void scoHoldByteGoesOutOnTheFirstScoNews() throws Exception {
		host.openConnected(2.0f);
		// The watch holds a byte for when SCO audio is up.
		host.fromWatch(SpwatchService.REQUEST_SCO_HOLD, 0x42);
		host.app.sendBroadcast(new Intent("android.media.SCO_AUDIO_STATE_CHANGED")
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
		host.run();
		host.later(1);
		host.awaitFrame(1, 0x42);
	}

	@Test
	public void watchScreensOnAPhoneWithoutThem() throws Exception {
		// No Google app: the watch's Google Now request opens nothing, and the screen goes.
		shadowOf(host.app).checkActivities(true);
		host.openConnected(2.0f);
		host.fromWatch(SpwatchService.REQUEST_GOOGLE_NOW);
		Activity now = Robolectric.buildActivity(GoogleNowActivity.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
		host.later(1);
		assertTrue(now.isFinishing());
		// No Bluetooth: the voice screen says so and closes.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Creating and destroying the screen must not throw.
		Robolectric.buildActivity(SpwatchVoice.class).create().destroy();
	}

	@Test
	public void watchStartedScreens() throws Exception {
		// A speech recognizer is installed.
		ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
		// Registered for the recognition interface so the voice screen finds a recognizer.
		shadowOf(host.app.getPackageManager()).addServiceIfNotPresent(recognizer);
		shadowOf(host.app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("google_now", true).commit();
		host.openConnected(2.0f);

		host.fromWatch(SpwatchService.REQUEST_VOICE_REPLY);
		Activity voice = Robolectric.buildActivity(SpwatchVoice.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
		host.run();
		// Frame 9 with 1 plays the battery-low sound and closes the voice screen.
		host.fromWatch(9, 1);
		host.later(1);
		assertEquals(host.sound(R.raw.batterylow), host.played.get(host.played.size() - 1));
		assertTrue(voice.isFinishing());

		host.fromWatch(SpwatchService.REQUEST_CAMERA);
		Activity camera = Robolectric.buildActivity(OpenCameraActivity.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
		host.later(1);
		// The camera request passes through two screens before the capture intent.
		Activity still = Robolectric.buildActivity(CameraActivity.class, shadowOf(camera).getNextStartedActivity()).setup().get();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(still).getNextStartedActivity().getAction());

		host.fromWatch(SpwatchService.REQUEST_GOOGLE_NOW);
		Activity now = Robolectric.buildActivity(GoogleNowActivity.class, shadowOf(host.app).getNextStartedActivity()).setup().get();
		host.later(1);
		// Google Now opens the Google search app.
		assertEquals("com.google.android.googlequicksearchbox", shadowOf(now).getNextStartedActivity().getComponent().getPackageName());
	}
}
