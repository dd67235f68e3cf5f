package com.valvitro.martianwatchalerts;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valvitro.martianvoicecommand.PhilipsHueService;
import com.valvitro.martianvoicecommand.PhilipsHueUserIDActivity;

/**
 * Philips Hue setup, opened from the voice controls screen: stores the bridge address as
 * "ip_address", opens PhilipsHueUserIDActivity to choose "user_id", and on return has
 * PhilipsHueService take the new values.
 */
public class PhilipsHueSetupActivity extends Activity {

	private EditText bridgeAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.philips_hue_setup);
		bridgeAddress = (EditText) findViewById(R.id.bridgeAddressText);
		// The field is filled only on create, so text being typed survives a return from the user
		// picker.
		bridgeAddress.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("ip_address", ""));
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		((TextView) findViewById(R.id.userIdText)).setText(settings.getString("user_id", ""));
		// Runs on every resume once both values are stored, including the first open.
		if (settings.getString("ip_address", null) != null && settings.getString("user_id", null) != null) {
			startService(new Intent(this, PhilipsHueService.class).putExtra("renew_lf", true));
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chooseUserButton:
			String address = bridgeAddress.getText().toString().trim();
			// With a blank address nothing is stored and the picker does not open.
			if (address.length() == 0) break;
			// Stored before the picker starts, so the new address is in place for it.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("ip_address", address).commit();
			startActivity(new Intent(this, PhilipsHueUserIDActivity.class));
			break;
		default:
			break;
		}
	}
}
