/*
 * Lets the user choose whether the watch leash is switched off while do-not-disturb is on, and
 * keeps the choice in the "dnd_auto_leash_off" preference. Changing it while DND is active takes
 * effect at once through WatchSettingsService. The "dnd_leash_was_on" preference records that the
 * leash was switched off this way, so it can be restored later.
 */
package com.valvitro.martianwatchalerts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.actionbarsherlock.app.SherlockActivity;

public class DNDLeashOffActivity extends SherlockActivity {
	private CheckBox leashOffBox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leash_off_dnd_on);
		setTitle(getResources().getString(R.string.do_not_disturb));
		
		leashOffBox = (CheckBox) findViewById(R.id.leashOffBox);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume so the box matches the stored preference.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		leashOffBox.setChecked(settings.getBoolean("dnd_auto_leash_off", false));
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leashOffEnableLayout:
			leashOffBox.setChecked(!leashOffBox.isChecked());
			// save data
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	 		SharedPreferences.Editor editor = settings.edit();
	 		editor.putBoolean("dnd_auto_leash_off", leashOffBox.isChecked());
	 		if (leashOffBox.isChecked()) {
	 			if (settings.getBoolean("dnd", false)) {
	 				// Only a leash that is on while DND is active is switched off and flagged.
	 				if (settings.getBoolean("leash", false)) {	 			
	 					// send service to turn off leash
		    			Intent in = new Intent(this, WatchSettingsService.class);
		    			in.setAction("turn_off_leash");
		    			in.putExtra("leash_off", true);
		    			startService(in);
		    			editor.putBoolean("dnd_leash_was_on", true);
	 				}
	 			}
	 		} else {
	 			if (settings.getBoolean("dnd", false)) {
	 				// The leash is switched back on only if the flag shows it was switched off
	 				// while DND was on.
	 				if (settings.getBoolean("dnd_leash_was_on", false)) {	 			
	 					// send service to turn the leash back on
		    			Intent in = new Intent(this, WatchSettingsService.class);
		    			in.setAction("turn_off_leash");
		    			in.putExtra("leash_off", false);
		    			startService(in);
		    			editor.putBoolean("dnd_leash_was_on", false);
	 				}
	 			}
	 		}
	 		editor.commit();
			break;
		}
	}
}
