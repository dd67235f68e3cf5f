/*
 * Start-up router that reads firmware_version from the default preferences and then finishes
 * itself. It opens MainFragmentActivity for version 2.0 or later and SupportFragmentActivity
 * otherwise. When no version is stored the value reads as 0, which leads to
 * SupportFragmentActivity.
 */
package com.valvitro.martianwatchalerts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockActivity;

public class MainVersionActivity extends SherlockActivity{
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

	    setContentView(R.layout.voice);

	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    if (prefs.getFloat("firmware_version", 0) >= 2.00) { 
	    	// Both API-level branches build the same intent; NEW_TASK with CLEAR_TASK starts the
	    	// target in a fresh task with earlier activities cleared.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    	{
	    		Intent res = new Intent(this, MainFragmentActivity.class);
	    		res.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    		startActivity(res); //start Main activity!
	    	} else
	    	{
	    		Intent startIntent = new Intent(this, MainFragmentActivity.class);
	    		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    		startActivity(startIntent);
	    	}
	    	
	    	// Finishing keeps this router out of the back stack.
	    	finish();
	    } else {
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	    	{
	    		Intent res = new Intent(this, SupportFragmentActivity.class);
	    		res.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    		startActivity(res); //start support fragment activity!
	    	} else
	    	{
	    		Intent startIntent = new Intent(this, SupportFragmentActivity.class);
	    		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    		startActivity(startIntent);
	    	} 	
	    		finish();
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
	
		// The fade animation is applied on exit as well.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
	}
}
