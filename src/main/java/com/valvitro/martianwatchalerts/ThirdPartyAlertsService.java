/*
 * Turns alert requests carried as Intent extras into byte packets for a watch, sent through a
 * bound SpwatchService from the IntentService worker thread. onHandleIntent reads a toggle from
 * the receiver_preferences file to decide whether to bind, polls until the main-thread
 * ServiceConnection callback sets mBound, then reads firmware_version and third_party_alerts from
 * the default preferences. Firmware above 1.26 and firmware at or below it follow the same buzzer,
 * LED and message steps with different packet layouts, and the buzzer and LED steps send a stop
 * packet before any new pattern. Every write is skipped while mBound is false, and when the tts
 * preference is set the message also goes to a speech service.
 */
package com.valvitro.martianwatchalerts;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;

/**
 * Runs queued intents one at a time on IntentService's single worker thread; a binding made for
 * one intent is kept in mBound and reused by later queued intents until onDestroy unbinds.
 */
public class ThirdPartyAlertsService extends IntentService {

	/**
	 * Set on the main thread in onServiceConnected before the volatile mBound is set, so a worker
	 * that reads mBound as true also sees this reference.
	 */
	SpwatchService mService;
	/**
	 * Gates every writeToTheWatch call; volatile so the worker's polling loop sees the main
	 * thread's update, and cleared on disconnect and on destroy.
	 */
	volatile boolean mBound = false;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public ThirdPartyAlertsService() {
		super("ThirdPartyAlertsService");
	}

	/**
	 * onServiceConnected runs on the main thread, while onHandleIntent runs on the worker thread,
	 * which waits for it after bindService.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			// We've bound to SpwatchService, cast the IBinder and get SpwatchService instance
			SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
			// The cast requires SpwatchService to return its LocalBinder from binding; any other
			// IBinder would throw ClassCastException.
			mService = binder.getService();
			// Set after mService so the reference is ready by the time the waiting worker sees
			// true.
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Later writes are then skipped; mService keeps its old value.
			mBound = false;
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only while mBound is true; with the spwatch_service toggle off no bind was
		// requested.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		SharedPreferences settings;

		// The toggle lives in a private file separate from the default preferences read further
		// down; a missing key reads as false, so no bind happens and every packet below is
		// skipped.
		settings = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE);
		boolean spwatch_on = settings.getBoolean("spwatch_service", false);
		
		// Binding is asynchronous: this worker thread waits for the connection, made on the main
		// thread, before the writes below.
		if (spwatch_on) {
			Intent bIntent = new Intent(this, SpwatchService.class);
			// Skipped when an earlier queued intent already bound; BIND_NOT_FOREGROUND keeps this
			// binding from raising the service's process to foreground scheduling priority.
			if (!mBound) bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
			try {
				// Polls at most 100 times at 20 ms, about two seconds in all; if no connection
				// arrives, processing goes on and each write is skipped while mBound stays false.
				for (int i = 0; i < 100 && !mBound; i++) Thread.sleep(20);
			} catch (InterruptedException e) {
				// the writes below are then skipped
			}
		}
		
		// Switches to the default preferences, which hold firmware_version, third_party_alerts and
		// tts.
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		// A missing firmware_version reads as 0.0 and so takes the older-firmware layout further
		// down.
		Float firmwareVersion = settings.getFloat("firmware_version", 0.0f);
		// Firmware above 1.26 gets this layout; the else branch also writes a fixed 0x14 packet
		// and a longer 0x18 message packet.
		if (firmwareVersion > 1.26f) {
			if (settings.getBoolean("third_party_alerts", false)) {
				
				// Every extra defaults to -1 or null so an absent one can be told apart; an extra
				// of exactly -1 counts as absent.
				int buzzerOnTime = intent.getIntExtra("buzzer_on_time", -1);
				int buzzerOffTime = intent.getIntExtra("buzzer_off_time", -1);
				int buzzerCount = intent.getIntExtra("buzzer_count", -1);
				int ledOnTime = intent.getIntExtra("led_on_time", -1);
				int ledOffTime = intent.getIntExtra("led_off_time", -1);
				String color = intent.getStringExtra("color");
				String color2 = intent.getStringExtra("color2");
				int flashCount = intent.getIntExtra("flash_count", -1);
				String message = intent.getStringExtra("message");
				int messageTimeout = intent.getIntExtra("message_timeout", -1);

				// turn off buzzer
				if (buzzerOnTime != -1 && buzzerOffTime != -1
						&& buzzerCount != -1) {
					// Times are bounded to 0–255 to fit one unsigned byte each and the count to
					// 1–15; values outside these still get the stop packet in the else branch, but
					// no new pattern.
					if ((buzzerOnTime >= 0 && buzzerOnTime <= 255)
							&& (buzzerOffTime >= 0 && buzzerOffTime <= 255)
							&& (buzzerCount > 0 && buzzerCount <= 15)) {
						// This three-byte 0x22 packet goes out on every buzzer path, so an earlier
						// pattern is stopped before a new one, or left stopped when extras are
						// missing or invalid.
						ByteBuffer buzzerEvent = ByteBuffer.allocate(3);
						buzzerEvent.put((byte) 0x01);
						buzzerEvent.put((byte) 0x00);
						buzzerEvent.put((byte) 0x00);

						// Each write checks mBound again because the wait above may have ended
						// without a connection.
						if (mBound) {
							mService.writeToTheWatch(0x22, buzzerEvent.array(),
								buzzerEvent.array().length);
						}

						// trigger buzzer
						buzzerEvent = ByteBuffer.allocate(5);
						buzzerEvent.put((byte) 0x01);
						buzzerEvent.put((byte) 0xd5);
						// The cast keeps the low eight bits, so 200 is sent as 0xC8 even though
						// Java reads that byte back as -56.
						buzzerEvent.put((byte) buzzerOnTime);
						buzzerEvent.put((byte) buzzerOffTime);
						buzzerEvent.put((byte) buzzerCount);

						if (mBound) {
							mService.writeToTheWatch(0x20, buzzerEvent.array(),
									buzzerEvent.array().length);
						}
					} else {
						ByteBuffer buzzerEvent = ByteBuffer.allocate(3);
						buzzerEvent.put((byte) 0x01);
						buzzerEvent.put((byte) 0x00);
						buzzerEvent.put((byte) 0x00);

						if (mBound) {
							mService.writeToTheWatch(0x22, buzzerEvent.array(),
								buzzerEvent.array().length);
						}
					}
				} else {
					ByteBuffer buzzerEvent = ByteBuffer.allocate(3);
					buzzerEvent.put((byte) 0x01);
					buzzerEvent.put((byte) 0x00);
					buzzerEvent.put((byte) 0x00);

					if (mBound) {
						mService.writeToTheWatch(0x22, buzzerEvent.array(),
								buzzerEvent.array().length);
					}
				}

				// In this layout an empty color string counts as absent, so the LED is only
				// stopped.
				if (ledOnTime != -1 && ledOffTime != -1 && flashCount != -1 && color != null && !color.equalsIgnoreCase("")) {
					if ((ledOnTime >= 0 && ledOnTime <= 255)
							&& (ledOffTime >= 0 && ledOffTime <= 255)
							&& (color != null && !color.equalsIgnoreCase(""))
							&& (flashCount > 0 && flashCount <= 15)) {

						// The accepted names, used to test whether color2 names a color when color
						// does not.
						String[] colors = { "red", "green", "blue",
								"light_blue", "white" };
						
						// A missing or empty color2 repeats color, giving a single-color flash.
						if (color2 == null || color2.equalsIgnoreCase("")) {
							color2 = color;
						}

						int flashes = 0;
						int colorSelection = 0;

						// The first color sets the low four bits of flashes; light_blue and white
						// also force both colors to themselves and start colorSelection at 240.
						// Example: red with flashCount 3 gives 14 + 3 × 16 = 62 (0x3E), and the
						// 1–15 bound keeps flashes at most 255.
						if (color.equalsIgnoreCase("red")) {
							flashes += 14;
						} else if (color.equalsIgnoreCase("green")) {
							flashes += 15;
						} else if (color.equalsIgnoreCase("blue")) {
							flashes += 10;
						} else if (color.equalsIgnoreCase("light_blue")) {
							flashes += 10;
							color = color2 = "light_blue";
							colorSelection += 240;
						} else if (color.equalsIgnoreCase("white")) {
							flashes += 14;
							color = color2 = "white";
							colorSelection += 240;
						} else {
							// An unknown color is replaced by color2 when color2 is a known name;
							// when neither is known both become white.
							boolean foundColor = false;
							for (String c : colors) {
								if (color2.equalsIgnoreCase(c)) {
									color = color2;
									foundColor = true;
									break;
								}
							}
							if (!foundColor) {
								flashes += 14;
								color = color2 = "white";
								colorSelection += 240;
							}
						}

						// color2 adds its value to colorSelection, except light_blue and white,
						// which overwrite flashes and colorSelection so either one sets both
						// colors.
						if (color2.equalsIgnoreCase("red")) {
							colorSelection += 224;
						} else if (color2.equalsIgnoreCase("green")) {
							colorSelection += 240;
						} else if (color2.equalsIgnoreCase("blue")) {
							colorSelection += 160;
						} else if (color2.equalsIgnoreCase("light_blue")) {
							flashes = 10;
							color = color2 = "light_blue";
							colorSelection = 240;
						} else if (color2.equalsIgnoreCase("white")) {
							flashes = 14;
							color = color2 = "white";
							colorSelection = 240;
						} else {
							for (String c : colors) {
								if (color2.equalsIgnoreCase(c)) {
									color2 = color;
								}
							}
						}

						// flash count goes into the upper four bits
						flashes += (flashCount * 16);

						// Adds 4 when either color is light_blue or white, 1 when both match, and
						// 3 when they differ and the caller gave color2, read again from the
						// intent because the local was replaced. Red with green gives 240 + 3 =
						// 243; red alone gives 224 + 1 = 225; light_blue gives 240 + 4 = 244.
						if (color.equalsIgnoreCase("light_blue")
								|| color.equalsIgnoreCase("white")
								|| color2.equalsIgnoreCase("light_blue")
								|| color2.equalsIgnoreCase("white")) {
							colorSelection += 4;
						} else if (color.equalsIgnoreCase(color2)) {
							colorSelection += 1;
						} else {
							if (intent.getStringExtra("color2") != null	&& !intent.getStringExtra("color2").equalsIgnoreCase("")) {
								colorSelection += 3;
							} else {
							colorSelection += 1;
							}
						}

						// turn off LED
						ByteBuffer ledEvent = ByteBuffer.allocate(4);
						// LED stop packet, sent before every new pattern and on every path where
						// the LED extras are missing or invalid.
						ledEvent.put((byte) 0x01);
						ledEvent.put((byte) 0x01);
						ledEvent.put((byte) 0x00);
						ledEvent.put((byte) 0x00);
						
						if (mBound) {
							mService.writeToTheWatch(0x1d, ledEvent.array(),
								ledEvent.array().length);
						}

						// Ten bytes: three fixed, then on and off times at offsets 3 and 4, three
						// fixed zeros, and flashes and colorSelection in the last two.
						ledEvent = ByteBuffer.allocate(10);
						ledEvent.put((byte) 0x01);
						ledEvent.put((byte) 0x01);
						ledEvent.put((byte) 0xd5);
						ledEvent.put((byte) ledOnTime);
						ledEvent.put((byte) ledOffTime);
						ledEvent.put((byte) 0x00);
						ledEvent.put((byte) 0x00);
						ledEvent.put((byte) 0x00);
						ledEvent.put((byte) flashes);
						ledEvent.put((byte) colorSelection);

						if (mBound) {
							mService.writeToTheWatch(0x1b, ledEvent.array(),
									ledEvent.array().length);
						}
					} else {
						ByteBuffer ledEvent = ByteBuffer.allocate(4);
						ledEvent.put((byte) 0x01);
						ledEvent.put((byte) 0x01);
						ledEvent.put((byte) 0x00);
						ledEvent.put((byte) 0x00);
						
						if (mBound) {
							mService.writeToTheWatch(0x1d, ledEvent.array(),
								ledEvent.array().length);
						}
					}
				} else {
					ByteBuffer ledEvent = ByteBuffer.allocate(4);
					ledEvent.put((byte) 0x01);
					ledEvent.put((byte) 0x01);
					ledEvent.put((byte) 0x00);
					ledEvent.put((byte) 0x00);
					
					if (mBound) {
						mService.writeToTheWatch(0x1d, ledEvent.array(),
							ledEvent.array().length);
					}
				}
				
				// play SP alert
				if (message != null && messageTimeout != -1) {
					// A timeout outside 0–65535 sends nothing for the message, while a missing
					// message or timeout sends the two-byte zero 0x3b packet below.
					if (message != null && (messageTimeout >= 0 && messageTimeout <= 65535)) {
						String spButtonMessage;

						// Messages over 140 characters keep their first 139, and a NUL is then
						// appended as terminator.
						if (message.length() > 140) {
							spButtonMessage = message.substring(0, 139);
						} else {
							spButtonMessage = message;
						}

						spButtonMessage += "\0";

						// Sized from the encoded bytes rather than the char count, since getBytes
						// uses the platform default charset and one character can take several
						// bytes; two header bytes come first.
						ByteBuffer spButtonEvent = ByteBuffer
								.allocate(spButtonMessage.getBytes().length + 2);

						spButtonEvent.put((byte) 0x00);
						spButtonEvent.put((byte) messageTimeout);
						spButtonEvent.put(spButtonMessage.getBytes());
						
						if (mBound) {
							mService.writeToTheWatch(0x3b, spButtonEvent.array(), spButtonEvent.array().length);
						}
						
						settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
						// Speech starts even when not bound to the watch service, and the string
						// passed still ends with the appended NUL.
						if (settings.getBoolean("tts", false)) {
							
							// ICE_CREAM_SANDWICH_MR1 is API level 15; older releases use
							// OldSpeechFileService.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
								Intent in = new Intent(this, NewSpeechFileService.class);
								in.putExtra("tts_message", spButtonMessage);
								startService(in);
							} else {
								Intent in = new Intent(this, OldSpeechFileService.class);
								in.putExtra("tts_message", spButtonMessage);
								startService(in);
							}
						}
					}
				} else {
					ByteBuffer spButtonEvent = ByteBuffer.allocate(2);
					spButtonEvent.put((byte) 0x00);
					spButtonEvent.put((byte) 0x00);
					
					if (mBound) {
						mService.writeToTheWatch(0x3b, spButtonEvent.array(), spButtonEvent.array().length);
					}
				}
			}
		} else {
			// Older firmware repeats the buzzer and LED steps with other fixed bytes, always sends
			// the fixed 0x14 packet, and uses a longer 0x18 message packet.
			if (settings.getBoolean("third_party_alerts", false)) {
						
			int buzzerOnTime = intent.getIntExtra("buzzer_on_time", -1);
			int buzzerOffTime = intent.getIntExtra("buzzer_off_time", -1);
			int buzzerCount = intent.getIntExtra("buzzer_count", -1);
			int ledOnTime = intent.getIntExtra("led_on_time", -1);
			int ledOffTime = intent.getIntExtra("led_off_time", -1);
			String color = intent.getStringExtra("color");
			String color2 = intent.getStringExtra("color2");
			int flashCount = intent.getIntExtra("flash_count", -1);
			String message = intent.getStringExtra("message");
			int messageTimeout = intent.getIntExtra("message_timeout", -1);

			// turn off buzzer
			 if (buzzerOnTime != -1 && buzzerOffTime != -1 && buzzerCount != -1)
			 {
				if ((buzzerOnTime >= 0 && buzzerOnTime <= 255)
						&& (buzzerOffTime >= 0 && buzzerOffTime <= 255)
						&& (buzzerCount > 0 && buzzerCount <= 15)) {
					ByteBuffer buzzerEvent = ByteBuffer.allocate(3);
					buzzerEvent.put((byte) 0x01);
					buzzerEvent.put((byte) 0x00);
					buzzerEvent.put((byte) 0x00);

					if (mBound) {
						mService.writeToTheWatch(0x22, buzzerEvent.array(), buzzerEvent.array().length);
					}

					// trigger buzzer
					buzzerEvent = ByteBuffer.allocate(5);
					buzzerEvent.put((byte) 0x01);
					// Fixed byte 0x80 here where the newer layout sends 0xd5.
					buzzerEvent.put((byte) 0x80);
					buzzerEvent.put((byte) buzzerOnTime);
					buzzerEvent.put((byte) buzzerOffTime);
					buzzerEvent.put((byte) buzzerCount);

					if (mBound) {
						mService.writeToTheWatch(0x20, buzzerEvent.array(), buzzerEvent.array().length);
					}
				 } else {
					ByteBuffer buzzerEvent = ByteBuffer.allocate(3);
					buzzerEvent.put((byte) 0x01);
					buzzerEvent.put((byte) 0x00);
					buzzerEvent.put((byte) 0x00);

					if (mBound) {
						mService.writeToTheWatch(0x22, buzzerEvent.array(), buzzerEvent.array().length);
					}
				 }
			 } else {
				 ByteBuffer buzzerEvent = ByteBuffer.allocate(3);
				 buzzerEvent.put((byte) 0x01);
				 buzzerEvent.put((byte) 0x00);
				 buzzerEvent.put((byte) 0x00);

				 if (mBound) {
					 mService.writeToTheWatch(0x22, buzzerEvent.array(), buzzerEvent.array().length);
				 }
			 }

			// Unlike the newer layout, an empty color passes this check; with color2 missing it
			// ends up as white through the name checks below.
			if (ledOnTime != -1 && ledOffTime != -1	&& flashCount != -1 && color != null) {
				if ((ledOnTime >= 0 && ledOnTime <= 255)
						&& (ledOffTime >= 0 && ledOffTime <= 255)
						&& (color != null)
						&& (flashCount > 0 && flashCount <= 15)) {

					String[] colors = { "red", "green", "blue",	"light_blue", "white" };
					// Only null is replaced; an empty color2 stays empty and falls through every
					// name check below.
					if (color2 == null)
						color2 = color;

					int flashes = 0;
					int colorSelection = 0;

					if (color.equalsIgnoreCase("red")) {
						flashes += 14;
					} else if (color.equalsIgnoreCase("green")) {
						flashes += 15;
					} else if (color.equalsIgnoreCase("blue")) {
						flashes += 10;
					} else if (color.equalsIgnoreCase("light_blue")) {
						flashes += 10;
						color = color2 = "light_blue";
						colorSelection += 240;
					} else if (color.equalsIgnoreCase("white")) {
						flashes += 14;
						color = color2 = "white";
						colorSelection += 240;
					} else {
						boolean foundColor = false;
						for (String c : colors) {
							if (color2.equalsIgnoreCase(c)) {
								color = color2;
								foundColor = true;
								break;
							}
						}
						if (!foundColor) {
							flashes += 14;
							color = color2 = "white";
							colorSelection += 240;
						}
					}

					if (color2.equalsIgnoreCase("red")) {
						colorSelection += 224;
					} else if (color2.equalsIgnoreCase("green")) {
						colorSelection += 240;
					} else if (color2.equalsIgnoreCase("blue")) {
						colorSelection += 160;
					} else if (color2.equalsIgnoreCase("light_blue")) {
						flashes = 10;
						color = color2 = "light_blue";
						colorSelection = 240;
					} else if (color2.equalsIgnoreCase("white")) {
						flashes = 14;
						color = color2 = "white";
						colorSelection = 240;
					} else {
						for (String c : colors) {
							if (color2.equalsIgnoreCase(c)) {
								color2 = color;
							}
						}
					}

					// flash count goes into the upper four bits
					flashes += (flashCount * 16);

					// Equality is checked before light_blue and white, so light_blue alone gives
					// 240 + 1 = 241 here, where the newer layout gives 244.
					if (color.equalsIgnoreCase(color2)) {
						colorSelection += 1;
					} else if (color.equalsIgnoreCase("light_blue")
							|| color.equalsIgnoreCase("white")
							|| color2.equalsIgnoreCase("light_blue")
							|| color2.equalsIgnoreCase("white")) {
						colorSelection += 4;
					} else {
						if (intent.getStringExtra("color2") != null	&& !intent.getStringExtra("color2").equalsIgnoreCase("")) {
							colorSelection += 3;
						} else {
						colorSelection += 1;
						}

					}

					// turn off LED
					ByteBuffer ledEvent = ByteBuffer.allocate(4);
					ledEvent.put((byte) 0x01);
					ledEvent.put((byte) 0x01);
					ledEvent.put((byte) 0x00);
					ledEvent.put((byte) 0x00);
					
					if (mBound) {
						mService.writeToTheWatch(0x1d, ledEvent.array(), ledEvent.array().length);
					}

					// Same ten-byte layout as the newer branch except byte 2 and bytes 5 to 7,
					// which hold other fixed values.
					ledEvent = ByteBuffer.allocate(10);
					ledEvent.put((byte) 0x01);
					ledEvent.put((byte) 0x01);
					ledEvent.put((byte) 0x80);
					ledEvent.put((byte) ledOnTime);
					ledEvent.put((byte) ledOffTime);
					ledEvent.put((byte) 0x28);
					ledEvent.put((byte) 0x01);
					ledEvent.put((byte) 0x01);
					ledEvent.put((byte) flashes);
					ledEvent.put((byte) colorSelection);

					if (mBound) {
						mService.writeToTheWatch(0x1b, ledEvent.array(), ledEvent.array().length);
					} 
				} else {
					ByteBuffer ledEvent = ByteBuffer.allocate(4);
					ledEvent.put((byte) 0x01);
					ledEvent.put((byte) 0x01);
					ledEvent.put((byte) 0x00);
					ledEvent.put((byte) 0x00);

					if (mBound) {
						mService.writeToTheWatch(0x1d, ledEvent.array(), ledEvent.array().length);
					}
				}
			} else {
				ByteBuffer ledEvent = ByteBuffer.allocate(4);
				ledEvent.put((byte) 0x01);
				ledEvent.put((byte) 0x01);
				ledEvent.put((byte) 0x00);
				ledEvent.put((byte) 0x00);

				if (mBound) {
					mService.writeToTheWatch(0x1d, ledEvent.array(), ledEvent.array().length);
				}
			}
			
			// turn on SP application
			ByteBuffer spButtonEvent = ByteBuffer.allocate(4);
			// Sent on every intent for this firmware before the message step, whether or not a
			// message follows.
			spButtonEvent.put((byte) 0x60);
			spButtonEvent.put((byte) 0x80);
			spButtonEvent.put((byte) 0x00);
			spButtonEvent.put((byte) 0x00);
			
			if (mBound) {
				mService.writeToTheWatch(0x14, spButtonEvent.array(), spButtonEvent.array().length);
			}
			
			// play SP alert
			if (message != null	&& messageTimeout != -1) {

				// A missing message or timeout sends nothing here; this layout has no empty
				// message packet.
				if (message != null && (messageTimeout >= 0 && messageTimeout <= 65535)) {

					String spButtonMessage;

					if (message.length() > 140) {
						spButtonMessage = message.substring(0, 139);
					} else {
						spButtonMessage = message;
					}

					spButtonMessage += "\0";

					// Thirteen header bytes precede the text: a leading 1, ten zeros, then the
					// timeout as two big-endian bytes.
					ByteBuffer buf = ByteBuffer.allocate(spButtonMessage.getBytes().length + 13);
					buf.put((byte) 0x01);
					buf.put((byte) 0x00);
					buf.put((byte) 0x00);
					buf.put((byte) 0x00);
					buf.put((byte) 0x00);
					buf.put((byte) 0x00);
					buf.put((byte) 0x00);
					buf.put((byte) 0x00);
					buf.put((byte) 0x00);
					buf.put((byte) 0x00);
					buf.put((byte) 0x00);
					// Example: timeout 300 is sent as 0x01 then 0x2C.
					buf.put((byte) (messageTimeout >> 8));
					buf.put((byte) (messageTimeout & 255));
					buf.put(spButtonMessage.getBytes());
				
					if (mBound) {
						mService.writeToTheWatch(0x18, buf.array(), buf.array().length);
					} 
					
					// Same tts preference check and speech hand-off as the newer layout.
					settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
					if (settings.getBoolean("tts", false)) {
						
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							Intent in = new Intent(this, NewSpeechFileService.class);
							in.putExtra("tts_message", spButtonMessage);
							startService(in);
						} else {
							Intent in = new Intent(this, OldSpeechFileService.class);
							in.putExtra("tts_message", spButtonMessage);
							startService(in);
						}
					}
				}
			}
		}
	  }
	}
}
