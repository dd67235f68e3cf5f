/*
 * Routes system and app broadcasts to the services and the activity that handle them, but only
 * while the "spwatch_service" flag in the "receiver_preferences" store is true; when it is false,
 * every broadcast is dropped. Phone, SMS and MMS broadcasts are forwarded with all their extras
 * copied into the started service's intent. Bluetooth connect and unbond events count only for the
 * address saved as "last_bda" in "silverplus.prefs", and losing that bond clears the flag and
 * stops SpwatchService, so every later broadcast is ignored until the flag is set again. Each
 * custom app action is handled only when the sender's "intent_action" name matches the stored
 * "third_party" preference.
 */
package com.valvitro.martianwatchalerts;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

public class MartianWatchReceiver extends BroadcastReceiver {

	public static final String TAG = "MartianWatchReceiver";

	SpwatchService mService;

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The flag is read on each broadcast, because a receiver keeps no state between calls; the
		// unbond branch below writes this same key to false.
		SharedPreferences settings = context.getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE);
		boolean spwatch_on = settings.getBoolean("spwatch_service", false);

		if (spwatch_on) {
			if (action.equals("android.intent.action.AIRPLANE_MODE")) {
				Log.d(TAG, "Airplane mode changed");
				// Only a change to on starts ConnectionStatusService; turning airplane mode off is
				// logged and nothing else happens.
				boolean state = isAirplaneModeOn(context);
				if (state == true) {
					Log.d(TAG, "Airplane mode is on");
					Intent aIntent = new Intent(context, ConnectionStatusService.class);
					context.startService(aIntent);			
				}
			} else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
				// Nothing is started on boot.
			} else if (action.equals("android.intent.action.PHONE_STATE")) {
				Intent phoneIntent = new Intent(context, PhoneStateService.class);
				// putExtras copies every extra of the system broadcast, so PhoneStateService reads
				// the same keys the system sent.
				phoneIntent.putExtras(intent.getExtras());
				context.startService(phoneIntent);
			} else if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
				Intent smsIntent = new Intent(context, SMSStateService.class);
				smsIntent.putExtras(intent.getExtras());
				context.startService(smsIntent);
			} else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
				// A missing key gives null, and equalsIgnoreCase(null) returns false, so nothing
				// is started until an address has been saved.
				SharedPreferences mPrefs = context.getSharedPreferences("silverplus.prefs", Context.MODE_PRIVATE);
				String existingAddress = mPrefs.getString("last_bda", null);

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String address = device.getAddress();
				int bondState = device.getBondState();

				// Both checks must pass: the address matches with case ignored, so "aa:bb" equals
				// "AA:BB", and the device is bonded. A connect sends reconnect=true to
				// ReconnectAppService, and the disconnect branch below sends false.
				if(address.equalsIgnoreCase(existingAddress) && bondState == BluetoothDevice.BOND_BONDED){
					Intent raIntent = new Intent(context, ReconnectAppService.class);
					raIntent.putExtra("reconnect", true);
					context.startService(raIntent);
				}
			} else if(action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")){
				// Same check as the connect branch; only the value of the "reconnect" extra
				// differs.
				SharedPreferences mPrefs = context.getSharedPreferences("silverplus.prefs", Context.MODE_PRIVATE);
				String existingAddress = mPrefs.getString("last_bda", null);

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String address = device.getAddress();
				int bondState = device.getBondState();

				if(address.equalsIgnoreCase(existingAddress) && bondState == BluetoothDevice.BOND_BONDED){
					Intent raIntent = new Intent(context, ReconnectAppService.class);
					raIntent.putExtra("reconnect", false);
					context.startService(raIntent);
				}
			} else if (action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
				// ERROR is the default when the extra is absent; it falls to the default case and
				// is only logged.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				switch(state) {
				case BluetoothAdapter.STATE_OFF:
					Log.d(TAG, "Bluetooth state off");
					// Only the fully off state starts ConnectionStatusService, the same service
					// started when airplane mode turns on; the intermediate and on states are only
					// logged.
					Intent statusIntent = new Intent(context, ConnectionStatusService.class);
					context.startService(statusIntent);
					break;
				case BluetoothAdapter.STATE_ON:
					Log.d(TAG, "Bluetooth state on");
					break;
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.d(TAG, "Bluetooth state turning off");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.d(TAG, "Bluetooth state turning on");
					break;
				default:
					Log.d(TAG, "Bluetooth error = "+state);
					break;
				}

			} else if (action.equals("android.bluetooth.device.action.BOND_STATE_CHANGED")) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String address = device.getAddress();

				// The new bond state comes from the broadcast extra, not from
				// device.getBondState() as in the ACL branches.
				int bond_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				switch(bond_state) {
				case BluetoothDevice.BOND_NONE:
					SharedPreferences mPrefs = context.getSharedPreferences("silverplus.prefs", Context.MODE_PRIVATE);
					String existingAddress = mPrefs.getString("last_bda", null);

					// Here settings still points at "receiver_preferences", because only the
					// custom action branches reassign it. commit writes the false flag at once,
					// before SpwatchService is stopped, so the next broadcast is dropped at the
					// top of onReceive.
					if(address.equalsIgnoreCase(existingAddress)){
						SharedPreferences.Editor moreEditor = settings.edit();
						moreEditor.putBoolean("spwatch_service", false);
						moreEditor.commit();

						Intent ssIntent = new Intent(context, SpwatchService.class);
						context.stopService(ssIntent);
					}
					break;
				default:
					break;
				}
			} else if (action.equals("com.valvitro.martianwatchalerts.CUSTOM_ALERTS")) {
				String thirdPartyName = intent.getStringExtra("intent_action");
				if (thirdPartyName != null) {
					// settings now points at the default preference store, which holds the
					// third-party switches; the receiver flag has already been read. Each custom
					// action branch below does the same.
					settings = PreferenceManager.getDefaultSharedPreferences(context);
					// A sender with no name is ignored. A name that differs from the stored
					// "third_party" opens ThirdPartyPreferenceActivity for that name, and so does
					// a case with nothing stored, since equalsIgnoreCase(null) is false.
					if (thirdPartyName.equalsIgnoreCase(settings.getString("third_party", null))) {
						boolean third_party_alerts = settings.getBoolean("third_party_alerts", false);
						// Even a matching sender needs its own switch on; otherwise the same
						// preference activity opens.
						if (third_party_alerts) {
							Intent tpaIntent = new Intent(context, ThirdPartyAlertsService.class);
							// A missing int extra is passed on as -1 and a missing string as null,
							// so ThirdPartyAlertsService gets every key whether or not the sender
							// set it.
							tpaIntent.putExtra("buzzer_on_time", intent.getIntExtra("buzzer_on_time", -1));
							tpaIntent.putExtra("buzzer_off_time", intent.getIntExtra("buzzer_off_time", -1));
							tpaIntent.putExtra("buzzer_count", intent.getIntExtra("buzzer_count", -1));
							tpaIntent.putExtra("led_on_time", intent.getIntExtra("led_on_time", -1));
							tpaIntent.putExtra("led_off_time", intent.getIntExtra("led_off_time", -1));
							tpaIntent.putExtra("color", intent.getStringExtra("color"));
							tpaIntent.putExtra("color2", intent.getStringExtra("color2"));
							tpaIntent.putExtra("flash_count", intent.getIntExtra("flash_count", -1));
							tpaIntent.putExtra("message", intent.getStringExtra("message"));
							tpaIntent.putExtra("message_timeout", intent.getIntExtra("message_timeout", -1));

							context.startService(tpaIntent);
						} else {
							Intent communicationIntent = new Intent(context, ThirdPartyPreferenceActivity.class);
							communicationIntent.putExtra("intent_action", thirdPartyName);
							// FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called
							// from a receiver Context, which is not an Activity.
							communicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(communicationIntent);
						}
					} else {
						Intent communicationIntent = new Intent(context, ThirdPartyPreferenceActivity.class);
						communicationIntent.putExtra("intent_action", thirdPartyName);
						communicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(communicationIntent);
					}
				}
			} else if (action.equals("com.valvitro.martianwatchalerts.CONFIG_BUTTONS")) {
				String thirdPartyName = intent.getStringExtra("intent_action");
				if (thirdPartyName != null) {
					settings = PreferenceManager.getDefaultSharedPreferences(context);
					if (thirdPartyName.equalsIgnoreCase(settings.getString("third_party", null))) {
						// Same gate as CUSTOM_ALERTS with the "config_buttons" switch; no extras
						// are passed to ThirdPartyButtonsService.
						boolean config_buttons = settings.getBoolean("config_buttons", false);
						if (config_buttons) {
							Intent tpbIntent = new Intent(context, ThirdPartyButtonsService.class);
							context.startService(tpbIntent);
						} else {
							Intent communicationIntent = new Intent(context, ThirdPartyPreferenceActivity.class);
							communicationIntent.putExtra("intent_action", thirdPartyName);
							communicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(communicationIntent);
						}
					} else {
						Intent communicationIntent = new Intent(context, ThirdPartyPreferenceActivity.class);
						communicationIntent.putExtra("intent_action", thirdPartyName);
						communicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(communicationIntent);
					}
				}				
			} else if (action.equals("com.valvitro.martianwatchalerts.ACCELEROMETER_DATA")) {
				String thirdPartyName = intent.getStringExtra("intent_action");
				if (thirdPartyName != null) {
					settings = PreferenceManager.getDefaultSharedPreferences(context);
					if (thirdPartyName.equalsIgnoreCase(settings.getString("third_party", null))) {
						boolean accelerometer_data = settings.getBoolean("accelerometer_data", false);
						if (accelerometer_data) {
							Intent tpaIntent = new Intent(context, ThirdPartyAccelerometerService.class);
							tpaIntent.putExtra("accelerometer_timeout", intent.getIntExtra("accelerometer_timeout", -1));
							// Defaults here differ from the -1 used elsewhere: poll rate 2,
							// sampling rate 50.0f and tap mode false; only the timeout defaults to
							// -1.
							tpaIntent.putExtra("accelerometer_poll_rate", intent.getIntExtra("accelerometer_poll_rate", 2));
							tpaIntent.putExtra("accelerometer_sampling_rate", intent.getFloatExtra("accelerometer_sampling_rate", 50));
							tpaIntent.putExtra("tap_mode", intent.getBooleanExtra("tap_mode", false));

							context.startService(tpaIntent);
						} else {
							Intent communicationIntent = new Intent(context, ThirdPartyPreferenceActivity.class);
							communicationIntent.putExtra("intent_action", thirdPartyName);
							communicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(communicationIntent);
						}
					} else {
						Intent communicationIntent = new Intent(context, ThirdPartyPreferenceActivity.class);
						communicationIntent.putExtra("intent_action", thirdPartyName);
						communicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(communicationIntent);
					}
				}
			} else if (action.equals("com.valvitro.martianwatchalerts.CONFIGURE_MENU")) {
				String thirdPartyName = intent.getStringExtra("intent_action");
				if (thirdPartyName != null) {
					settings = PreferenceManager.getDefaultSharedPreferences(context);
					if (thirdPartyName.equalsIgnoreCase(settings.getString("third_party", null))) {
						// Gated by the "configure_menu" switch; menu_items is passed on as a
						// string array, or null if the sender set none.
						boolean configure_menu = settings.getBoolean("configure_menu", false);
						if (configure_menu) {
							Intent tpmIntent = new Intent(context, ThirdPartyMenuService.class);
							tpmIntent.putExtra("menu_title", intent.getStringExtra("menu_title"));
							tpmIntent.putExtra("menu_items", intent.getStringArrayExtra("menu_items"));

							context.startService(tpmIntent);
						} else {
							Intent communicationIntent = new Intent(context, ThirdPartyPreferenceActivity.class);
							communicationIntent.putExtra("intent_action", thirdPartyName);
							communicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(communicationIntent);
						}
					} else {
						Intent communicationIntent = new Intent(context, ThirdPartyPreferenceActivity.class);
						communicationIntent.putExtra("intent_action", thirdPartyName);
						communicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(communicationIntent);
					}
				}
			} else if (action.equals("com.valvitro.martianwatchalerts.GET_VERSION")) {
				String thirdPartyName = intent.getStringExtra("intent_action");
				if (thirdPartyName != null) {
					settings = PreferenceManager.getDefaultSharedPreferences(context);
					// Version and watch ID requests have no separate switch: a matching name alone
					// starts the service.
					if (thirdPartyName.equalsIgnoreCase(settings.getString("third_party", null))) {
						Intent tpvIntent = new Intent(context, ThirdPartyVersionService.class);
						context.startService(tpvIntent);
					} else {
						Intent communicationIntent = new Intent(context, ThirdPartyPreferenceActivity.class);
						communicationIntent.putExtra("intent_action", thirdPartyName);
						communicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(communicationIntent);
					}
				}
			} else if (action.equals("com.valvitro.martianwatchalerts.GET_WATCH_ID")) {
				String thirdPartyName = intent.getStringExtra("intent_action");
				if (thirdPartyName != null) {
					settings = PreferenceManager.getDefaultSharedPreferences(context);
					if (thirdPartyName.equalsIgnoreCase(settings.getString("third_party", null))) {
						Intent tpwIntent = new Intent(context, ThirdPartyWatchIDService.class);
						context.startService(tpwIntent);
					} else {
						Intent communicationIntent = new Intent(context, ThirdPartyPreferenceActivity.class);
						communicationIntent.putExtra("intent_action", thirdPartyName);
						communicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(communicationIntent);
					}
				}
			} else if (action.equals("com.valvitro.martianwatchalerts.DIAL_NUMBER")) {
				String thirdPartyName = intent.getStringExtra("intent_action");
				if (thirdPartyName != null) {
					settings = PreferenceManager.getDefaultSharedPreferences(context);
					if (thirdPartyName.equalsIgnoreCase(settings.getString("third_party", null))) {
						Intent tppIntent = new Intent(context, ThirdPartyPhoneService.class);
						// The number is passed on exactly as the sender gave it, or null if
						// absent.
						tppIntent.putExtra("phone_number", intent.getStringExtra("phone_number"));
						context.startService(tppIntent);
					} else {
						Intent communicationIntent = new Intent(context, ThirdPartyPreferenceActivity.class);
						communicationIntent.putExtra("intent_action", thirdPartyName);
						communicationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(communicationIntent);
					}
				}
			} else if (action.equals("android.media.SCO_AUDIO_STATE_CHANGED")) {
				// The -1 default, like any other state, reaches the default case and is ignored;
				// only connected and disconnected start SCOAudioService, with sco_state true or
				// false.
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				switch (state) {
				case AudioManager.SCO_AUDIO_STATE_CONNECTED:
					Intent scoIntent = new Intent(context, SCOAudioService.class);
					scoIntent.putExtra("sco_state", true);
					context.startService(scoIntent);
					break;
				case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
					scoIntent = new Intent(context, SCOAudioService.class);
					scoIntent.putExtra("sco_state", false);
					context.startService(scoIntent);
					break;
				default:
					/* ignore all other */
					break;
				}
			} else if (action.equals("android.provider.Telephony.WAP_PUSH_RECEIVED")) {
				// Only pushes whose MIME type is the MMS message type reach MMSService; other WAP
				// pushes are dropped.
				if (intent.getType().equals("application/vnd.wap.mms-message")) {
					Intent mmsIntent = new Intent(context, MMSService.class);
					mmsIntent.putExtras(intent.getExtras());
					context.startService(mmsIntent);
				}
			}
		}
	}
	/**
	 * Reads the airplane mode setting from Settings.System before API 17 and from Settings.Global
	 * from API 17 on, where the setting moved. A missing value reads as 0 and means off; any
	 * non-zero value means on. TargetApi covers the Global call, which runs only on API 17 and up.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static boolean isAirplaneModeOn(Context context) {
		boolean state = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (Settings.System.getInt(context.getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
				state = true;
			}
		} else {
			if (Settings.Global.getInt(context.getContentResolver(), 
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0){
				state = true;
			}
		}
		return state;
	}
}
