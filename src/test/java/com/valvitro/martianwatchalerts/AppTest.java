package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Base of the tests that run the app: a fresh host with the watch paired, closed after each test. */
abstract class AppTest {
	Host host;
	SharedPreferences prefs;

	@Before
	public void startHost() {
		// A fresh host for each test, so no state carries over between tests.
		host = new Host().pairWatch();
		prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	@After
	public void closeHost() throws Exception {
		host.close();
	}

	/**
	 * A pre-4.0.3 speech service as the system runs it: a message (under this extra) before the
	 * engine is ready waits for it, then a sticky restart's null intent is taken.
	 */
	void olderSpeechServiceWaitsAndTakesARestart(Class<? extends Service> service, String extra, String text) {
		Service speech = Robolectric.buildService(service).create().get();
		speech.onStartCommand(new Intent().putExtra(extra, text), 0, 1);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Nothing is synthesized before onInit: the message waits for the engine.
		assertNull(shadowOf(tts).getLastSynthesizeToFileText());
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(text, shadowOf(tts).getLastSynthesizeToFileText());
		// Start id 2 with a null intent, as a sticky restart delivers it.
		speech.onStartCommand(null, 0, 2);
	}

	/**
	 * The engine reports this utterance's file done, then again while the first plays: the first
	 * player's end leaves the second playing.
	 */
	void secondFileOutlivesTheFirst(TextToSpeech tts, String utterance, Class<? extends Service> playerService) {
		shadowOf(tts).getUtteranceProgressListener().onDone(utterance);
		host.run();
		Service player = host.running.get(playerService.getName());
		// The second onDone arrives 50 ms into the first file's playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		shadowOf(tts).getUtteranceProgressListener().onDone(utterance);
		host.run();
		// Read by reflection: the field holds the player started for the second file.
		MediaPlayer second = ReflectionHelpers.getField(player, "mediaPlayer");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
	}
}
