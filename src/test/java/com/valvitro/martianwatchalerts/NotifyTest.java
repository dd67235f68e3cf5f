package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Jobs 11 to 14: notifications, calls, messages, low battery and speech reach the watch. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest extends AppTest {

	/** The text of a frame's payload from offset on, up to its zero byte. */
	static String text(int[] frame, int offset) {
		StringBuilder b = new StringBuilder();
		// Sized for the whole remainder; n counts only the bytes before the first zero. Offset
		// equal to the length gives "".
		byte[] bytes = new byte[frame.length - offset];
		int n = 0;
		// Each int is cut to its low byte. For { 71, 0x20, 'h', 'i', 0 } at offset 2 this yields
		// "hi".
		for (int i = offset; i < frame.length && frame[i] != 0; i++) bytes[n++] = (byte) frame[i];
		b.append(new String(bytes, 0, n, Charset.forName("UTF-8")));
		return b.toString();
	}

	/** The watch's request for the waiting notification, or for history entry N. */
	private List<int[]> watchAsks(String extra, int index) throws Exception {
		if (extra.equals("show_unread")) host.fromWatch(SpwatchService.REQUEST_SHOW_UNREAD);
		else host.fromWatch(SpwatchService.REQUEST_NOTICE, index);
		host.run();
		return host.frames();
	}

	private void watchPresses(int actionId, int button) throws Exception {
		host.fromWatch(SpwatchService.REQUEST_ACTION, actionId, button);
		host.run();
	}

	private StatusBarNotification post(NotificationListeningService listener, int id, String ticker, Notification.Action action) {
		// The default package matches the "com.example.chat_notifications" switch the tests turn
		// on.
		return post(listener, "com.example.chat", id, ticker, action);
	}

	private StatusBarNotification post(NotificationListeningService listener, String pkg, int id, String ticker,
			Notification.Action action) {
		Notification.Builder builder = new Notification.Builder(host.app).setSmallIcon(android.R.drawable.ic_dialog_info)
				.setTicker(ticker).setContentText(ticker);
		if (action != null) builder.addAction(action);
		StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null,
				Process.myUid(), 0, builder.build(), Process.myUserHandle(), null, System.currentTimeMillis());
		// Added to the active list before posting, so the service can find it there and dismiss it
		// later.
		shadowOf(listener).addActiveNotification(sbn);
		listener.onNotificationPosted(sbn);
		host.run();
		return sbn;
	}

	@Test
	public void appNotificationReachesTheWatchWithItsButtons() throws Exception {
		host.openConnected(2.2f);
		// "Chat" is the name that prefixes the text on the watch.
		prefs.edit().putBoolean("com.example.chat_notifications", true).putString("com.example.chat?name", "Chat").commit();
		final int[] replies = { 0 };
		host.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				replies[0]++;
			}
		}, new IntentFilter("com.example.chat.REPLY"));
		PendingIntent reply = PendingIntent.getBroadcast(host.app, 0, new Intent("com.example.chat.REPLY"), PendingIntent.FLAG_IMMUTABLE);
		NotificationListeningService listener = Robolectric.buildService(NotificationListeningService.class).create().get();

		post(listener, 1, "Ann: lunch?", new Notification.Action.Builder(null, "Reply", reply).build());
		host.later(1);
		assertArrayEquals(new int[] { 5, 0 }, host.last(host.frames(), 5));

		int[] shown = host.last(watchAsks("show_unread", 0), 79);
		assertNotNull(shown);
		assertEquals(0x03, shown[2]);
		// "Chat: " (6) plus "Ann: lunch?" (11) is 17 bytes, so shown[4] is 17 and the buttons
		// start at offset 22.
		assertEquals("Chat: Ann: lunch?", text(shown, 5).substring(0, shown[4]));
		assertEquals("[\u0804 Reply][\u0805 " + host.app.getString(R.string.notification_dismiss) + "]",
				text(shown, 5 + shown[4]));
		// Button 0x01 is the first listed, Reply, and fires its broadcast once.
		watchPresses(shown[3], 0x01);
		host.run();
		assertEquals(1, replies[0]);

		// A notification without buttons: the second button dismisses it on the phone.
		StatusBarNotification second = post(listener, 2, "Ann: still there?", null);
		host.later(1);
		int[] dismissable = host.last(watchAsks("show_unread", 0), 79);
		// 0x02 here, against 0x03 for the notification with a Reply action.
		assertEquals(0x02, dismissable[2]);
		watchPresses(dismissable[3], 0x02);
		for (StatusBarNotification active : listener.getActiveNotifications())
			assertTrue(!active.getKey().equals(second.getKey()));
	}

	@Test
	public void renrenSwitchForwardsRenrenWithItsPrefix() throws Exception {
		host.openConnected(2.0f);
		prefs.edit().putBoolean("renren_notifications", true).commit();
		NotificationListeningService listener = Robolectric.buildService(NotificationListeningService.class).create().get();
		post(listener, "com.renren.xiaonei.android", 4, "Li: ni hao", null);
		host.later(1);
		int[] shown = host.last(watchAsks("show_unread", 0), 71);
		// Renren text starts at offset 4, after two prefix bytes, not at offset 5.
		assertArrayEquals(new int[] { 0xB7, 0x20 }, new int[] { shown[2], shown[3] });
		assertEquals("Li: ni hao", text(shown, 4));
	}

	/** A GSM SMS-DELIVER PDU from the given number with 7-bit text. */
	static byte[] smsPdu(String number, String body) {
		StringBuilder hex = new StringBuilder("0004");
		// Number length in digits, then type 91 (international). "15551234567" is 11 digits, so
		// 0B91.
		hex.append(String.format("%02X91", number.length()));
		// Odd digit counts are padded with F, and each pair is written swapped: "15551234567F"
		// becomes 5155214365F7.
		String digits = number.length() % 2 == 1 ? number + "F" : number;
		for (int i = 0; i < digits.length(); i += 2) hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
		// PID and DCS are 00 (GSM 7-bit). The length byte counts characters, so a body over 255
		// would not fit.
		hex.append("0000").append("62212121212100").append(String.format("%02X", body.length()));
		int bits = 0, acc = 0;
		for (char c : body.toCharArray()) {
			// Characters go in as their ASCII codes, which match the GSM 7-bit alphabet for
			// letters, digits and space but not for every symbol.
			acc |= (c & 0x7f) << bits;
			bits += 7;
			// Septets are packed low bit first: 'h' (0x68) then 'i' (0x69) give a first byte of
			// 0xE8.
			while (bits >= 8) {
				hex.append(String.format("%02X", acc & 0xff));
				acc >>= 8;
				bits -= 8;
			}
		}
		// Any leftover bits fill a last byte. "hi there" is 8 × 7 = 56 bits, exactly 7 bytes, so
		// none is added here.
		if (bits > 0) hex.append(String.format("%02X", acc & 0xff));
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++) pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return pdu;
	}

	@Test
	public void callSmsAndMmsReachTheWatch() throws Exception {
		host.openConnected(2.0f);
		prefs.edit().putBoolean("incoming_call", true).putBoolean("text_message", true).commit();
		host.contact("5551234", "Ann");
		// The system restarts the two sticky services with no intent; they bind and wait.
		Robolectric.buildService(PhoneStateService.class).create().get().onStartCommand(null, 0, 1);
		Robolectric.buildService(NotificationRecordService.class).create().get().onStartCommand(null, 0, 1);
		host.run();

		host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING).putExtra("incoming_number", "5551234"));
		host.run();
		int[] history = host.last(watchAsks("notice_index", 0), 69);
		assertEquals("Ann", text(history, 9));

		host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsPdu("15551234567", "hi there") }));
		host.run();
		host.later(1);
		assertArrayEquals(new int[] { 5, 0 }, host.last(host.frames(), 5));
		assertEquals("+15551234567: hi there", text(host.last(watchAsks("show_unread", 0), 71), 4));

		Intent mms = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").putExtra("data", new byte[] { 1 });
		mms.setType("application/vnd.wap.mms-message");
		// Robolectric registers manifest receivers by action only, so a typed broadcast matches none
		// of them: delivered as the device's system would deliver it.
		new MartianWatchReceiver().onReceive(host.app, mms);
		host.run();
		host.later(1);
		assertEquals("New multimedia message.", text(host.last(watchAsks("show_unread", 0), 71), 4));
	}

	/** The texts the app asked the speech service to speak, in order. */
	private List<String> spoken() {
		List<String> texts = new ArrayList<String>();
		// Only starts of the speech service that carry a message count, in the order they were
		// started.
		for (Intent started : host.started)
			if (started.getComponent().getClassName().equals(NewSpeechFileService.class.getName()) && started.hasExtra("tts_message"))
				texts.add(started.getStringExtra("tts_message"));
		return texts;
	}

	@Test
	public void messagesThatComeTogetherAreEachKeptAndSpoken() throws Exception {
		host.openConnected(2.0f);
		host.contact("5550000", "Zed");
		prefs.edit().putBoolean("text_message", true).putBoolean("tts", true).commit();
		// Two messages before the services that take them have bound; the second in two parts.
		host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsPdu("15551234567", "hi there") }));
		host.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { smsPdu("15557654321", "part one"), smsPdu("15557654321", "part two") }));
		host.run();
		host.later(1);
		// Each request for the unread notice shows the next waiting message, oldest first.
		assertEquals("+15551234567: hi there", text(host.last(watchAsks("show_unread", 0), 71), 4));
		assertEquals("+15557654321: part one", text(host.last(watchAsks("show_unread", 0), 71), 4));
		assertEquals("+15557654321: part two", text(host.last(watchAsks("show_unread", 0), 71), 4));
		assertEquals(Arrays.asList("+15551234567 texted hi there", "+15557654321 texted part one",
				"+15557654321 texted part two"), spoken());
	}

	@Test
	public void mmsWaitsOutAQuietWindowAcrossMidnight() throws Exception {
		host.openConnected(2.0f);
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
		// Quiet from an hour ago round midnight to two hours ago: now is inside.
		prefs.edit().putBoolean("text_message", true).putBoolean("do_not_disturb", true)
				.putString("disturb_from", (hour + 23) % 24 + ":" + minute)
				.putString("disturb_to", (hour + 22) % 24 + ":" + minute).commit();
		Intent mms = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").putExtra("data", new byte[] { 1 });
		mms.setType("application/vnd.wap.mms-message");
		new MartianWatchReceiver().onReceive(host.app, mms);
		host.run();
		host.later(1);
		// Nothing is announced while quiet.
		assertNull(host.last(host.frames(), 5));

		prefs.edit().putBoolean("do_not_disturb", false).commit();
		new MartianWatchReceiver().onReceive(host.app, mms);
		host.run();
		host.later(1);
		assertArrayEquals(new int[] { 5, 0 }, host.last(host.frames(), 5));
	}

	@Test
	public void lowPhoneBatteryReachesTheWatch() throws Exception {
		prefs.edit().putBoolean("phone_low_battery", true).putBoolean("tts", true).commit();
		host.openConnected(2.0f);
		// Level 15 of scale 100 is shown as 15%.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
				.putExtra(BatteryManager.EXTRA_SCALE, 100);
		// Sent sticky, so the level is still there for a later read of the battery state.
		host.app.sendStickyBroadcast(battery);
		host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		host.run();
		host.later(1);
		assertArrayEquals(new int[] { 5, 0 }, host.last(host.frames(), 5));
		int[] shown = host.last(watchAsks("show_unread", 0), 71);
		assertEquals(host.app.getString(R.string.phone_battery_notif) + " = 15%", text(shown, 2));
		// Both broadcasts told of the low battery; within the hour it is spoken with the one alert
		// only: by the battery service and by the notification it sends.
		assertEquals(2, spoken().size());
	}

	@Test
	public void notificationIsSpokenWhenSpeechIsOn() throws Exception {
		// Speech on: the sync after connecting readies the speech engine.
		prefs.edit().putBoolean("tts", true).putBoolean("com.example.chat_notifications", true).commit();
		host.openConnected(2.0f);
		// Taken after connecting, because the sync creates the engine.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		NotificationListeningService listener = Robolectric.buildService(NotificationListeningService.class).create().get();
		post(listener, 3, "Bob: call me", null);
		host.later(1);
		// The message waits for the engine to be ready.
		assertNull(shadowOf(tts).getLastSynthesizeToFileText());
		// Until the engine reports ready, nothing is synthesized.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Bob: call me", shadowOf(tts).getLastSynthesizeToFileText());
		// The engine reports the file done, later, as a device's engine does, and another while
		// the first plays.
		secondFileOutlivesTheFirst(tts, "Bob: call me", SpeechPlayerService.class);
		host.later(1);
		// The player has played the speech to its end and stopped.
		assertFalse(host.running.containsKey(SpeechPlayerService.class.getName()));

		// A file that can't be played leaves no call mode behind, and the player stops.
		ShadowMediaPlayer.addException(host.played.get(host.played.size() - 1), new IOException("unreadable"));
		shadowOf(tts).getUtteranceProgressListener().onDone("Bob: call me");
		host.run();
		// Even when playback fails, the audio mode must be back to normal.
		assertEquals(AudioManager.MODE_NORMAL, ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).getMode());
		assertFalse(host.running.containsKey(SpeechPlayerService.class.getName()));
	}

	@Test
	public void olderSpeechServiceWaitsForTheEngineAndTakesARestart() {
		prefs.edit().putBoolean("tts", true).commit();
		// The pre-4.0.3 speech service.
		olderSpeechServiceWaitsAndTakesARestart(OldSpeechFileService.class, "tts_message", "Bob: call me");
	}
}
