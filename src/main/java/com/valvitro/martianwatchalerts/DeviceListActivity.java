package com.valvitro.martianwatchalerts;

import android.app.Activity;

/**
 * The Bluetooth device picker ReferencePreferenceActivity's connect request names; only its
 * result extra is used.
 */
public class DeviceListActivity extends Activity {
	/**
	 * Result extra holding the chosen device's Bluetooth address.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
