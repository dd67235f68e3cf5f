/*
 * Lets the user choose which phone events raise alerts and how each one vibrates, keeping every
 * choice in the default shared preferences. Each alert has a checkbox that stores an on/off flag,
 * and most have a row that opens an editor for a four-slot vibration pattern. A pattern is packed
 * into an int with two bits per slot, using PAUSE, SHORT, LONG and code 3 for no vibration, and
 * the same encoding is decoded both to draw a row's bars and to prefill the editor. onCreateView
 * finds the views, and onResume loads the stored flags, the quiet-hours window and the delay,
 * hides rows whose app package is absent, then redraws the bars through updateDetailText. Clicks
 * arrive in onClick by view id, which saves preferences, starts services such as
 * BuzzerConfigService and DoNotDisturbService, or opens dialogs whose listeners write back to the
 * same preferences.
 */
package com.valvitro.martianwatchalerts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Calendar;

/**
 * Lifecycle order matters: the view fields are assigned only in onCreateView, so onResume, onClick
 * and updateDetailText all assume it has already run. onResume also relies on the activity holding
 * this fragment's views, because several of its lookups go through getActivity().findViewById
 * rather than the fragment's own view.
 */
public class AlertsFragment extends SherlockFragment {
	
	/**
	 * Log tag, used only by the debug line written when a pattern is saved.
	 */
	private String TAG = "AlertsActivity";
	/**
	 * Two-bit slot codes for a packed vibration pattern, with slot n at bits 2n and 2n+1. Code 3
	 * has no constant: setBarLayout and getConfigText emit nothing for it, and the pattern editor
	 * uses it to mark that a shorter pattern has ended.
	 */
	public static final int VIBRATION_TYPE_PAUSE = 0;
	public static final int VIBRATION_TYPE_SHORT = 1;
	public static final int VIBRATION_TYPE_LONG = 2;
	/**
	 * Each box mirrors one boolean preference. updateDetailText or onResume copies the stored
	 * value in, and onClick writes the new state back after a tap.
	 */
	private CheckBox incomingCallBox, missedCallBox, smsBox, calendarBox, phoneLowBatteryBox, facebookBox,
    twitterBox, gmailBox, whatsappBox, lineBox, instagramBox, pinterestBox, googlePlusBox, skypeBox, 
    renrenBox, vineBox, wechatBox, linkedinBox, doNotDisturbBox, ttsBox;
	/**
	 * The four pattern texts point at the views of the most recently opened pattern dialog and are
	 * rebound on every open. Their label text is the editor's only state, read back by the Set and
	 * Test listeners. The other three texts show the delay and the quiet-hours start and end.
	 */
	private TextView patternText1, patternText2, patternText3, patternText4, delaySecondsText, fromTimeText, toTimeText;
	/**
	 * Bound only by configureNotificationAndVibration, and replaced each time that dialog is
	 * built.
	 */
	private Spinner vibrationSpinner1, vibrationSpinner2, vibrationSpinner3, vibrationSpinner4;
	/**
	 * Row containers whose children are the bar images that setBarLayout rebuilds from a packed
	 * pattern.
	 */
	private LinearLayout incomingCallBarLayout, missedCallBarLayout, smsBarLayout, calendarBarLayout, phoneLowBatteryBarLayout,
    facebookBarLayout, twitterBarLayout, gmailBarLayout, whatsappBarLayout, lineBarLayout, instagramBarLayout, pinterestBarLayout,
    googlePlusBarLayout, skypeBarLayout, renrenBarLayout, vineBarLayout, wechatBarLayout, linkedinBarLayout;
	/**
	 * Each field holds the dialog of its kind that was opened last; a new Dialog is created on
	 * every open, and the field lets that dialog's own listeners cancel it.
	 */
	private Dialog vibrationTypesDialog, notificationVibrationDialog, delaySecondsDialog, fromTimeDialog, toTimeDialog;
	/**
	 * Packed pattern computed by a Set or Test listener just before it is saved or sent; both
	 * pattern dialogs share it and nothing reads it between clicks.
	 */
	private int currentConfig;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.alerts, container, false);
		
	    // large screens may rotate with the sensor
        if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
                || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            // The check skips re-requesting the sensor orientation the activity already has; small
            // screens receive the portrait request on every view creation.
            if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // smaller screens are locked to portrait
        else
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
		//find checkboxes and detail texts
		incomingCallBox = (CheckBox) view.findViewById(R.id.incomingCallBox);
		// These lookups have to succeed here, since onResume and updateDetailText call setChecked
		// and setText on the same fields without null checks.
		missedCallBox = (CheckBox) view.findViewById(R.id.missedCallBox);
		smsBox = (CheckBox) view.findViewById(R.id.smsBox);
		calendarBox = (CheckBox) view.findViewById(R.id.calendarBox);
		phoneLowBatteryBox = (CheckBox) view.findViewById(R.id.phoneLowBatteryBox);
		facebookBox = (CheckBox) view.findViewById(R.id.facebookBox);
    	twitterBox = (CheckBox) view.findViewById(R.id.twitterBox);
    	gmailBox = (CheckBox) view.findViewById(R.id.gmailBox);
    	whatsappBox = (CheckBox) view.findViewById(R.id.whatsappBox);
        lineBox = (CheckBox) view.findViewById(R.id.lineBox);
        instagramBox = (CheckBox) view.findViewById(R.id.instagramBox);
        pinterestBox = (CheckBox) view.findViewById(R.id.pinterestBox);
        googlePlusBox = (CheckBox) view.findViewById(R.id.googlePlusBox);
        skypeBox = (CheckBox) view.findViewById(R.id.skypeBox);
        renrenBox = (CheckBox) view.findViewById(R.id.renrenBox);
        vineBox = (CheckBox) view.findViewById(R.id.vineBox);
        wechatBox = (CheckBox) view.findViewById(R.id.wechatBox);
        linkedinBox = (CheckBox) view.findViewById(R.id.linkedinBox);
        ttsBox = (CheckBox) view.findViewById(R.id.ttsBox);
        doNotDisturbBox = (CheckBox) view.findViewById(R.id.doNotDisturbBox);
        delaySecondsText = (TextView) view.findViewById(R.id.delaySecondsText);
        fromTimeText = (TextView) view.findViewById(R.id.fromTimeDetail);
        toTimeText = (TextView) view.findViewById(R.id.toTimeDetail);
		
        // A separate editor commit runs during view creation, before onResume reads any pattern.
        SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor setupEditor = setupSettings.edit();
        // buzzer_default is reset to 0 every time the view is created, whatever value it held
        // before.
        setupEditor.putInt("buzzer_default", 0);
        setupEditor.commit();
        
		//set layouts
		incomingCallBarLayout = (LinearLayout) view.findViewById(R.id.incomingCallBarLayout);
		// Each bar layout is found once here and filled later by updateDetailText; the ids follow
		// the same name-plus-BarLayout pattern as the checkboxes.
		missedCallBarLayout = (LinearLayout) view.findViewById(R.id.missedCallBarLayout);
		smsBarLayout = (LinearLayout) view.findViewById(R.id.smsBarLayout);
		calendarBarLayout = (LinearLayout) view.findViewById(R.id.calendarBarLayout);
		phoneLowBatteryBarLayout = (LinearLayout) view.findViewById(R.id.phoneLowBatteryBarLayout);
		facebookBarLayout = (LinearLayout) view.findViewById(R.id.facebookBarLayout);
		twitterBarLayout = (LinearLayout) view.findViewById(R.id.twitterBarLayout);
		gmailBarLayout = (LinearLayout) view.findViewById(R.id.gmailBarLayout);
		whatsappBarLayout = (LinearLayout) view.findViewById(R.id.whatsappBarLayout);
        lineBarLayout = (LinearLayout) view.findViewById(R.id.lineBarLayout);
        instagramBarLayout = (LinearLayout) view.findViewById(R.id.instagramBarLayout);
        pinterestBarLayout = (LinearLayout) view.findViewById(R.id.pinterestBarLayout);
        googlePlusBarLayout = (LinearLayout) view.findViewById(R.id.googlePlusBarLayout);
        skypeBarLayout = (LinearLayout) view.findViewById(R.id.skypeBarLayout);
        renrenBarLayout = (LinearLayout) view.findViewById(R.id.renrenBarLayout);
        vineBarLayout = (LinearLayout) view.findViewById(R.id.vineBarLayout);
        wechatBarLayout = (LinearLayout) view.findViewById(R.id.wechatBarLayout);
        linkedinBarLayout = (LinearLayout) view.findViewById(R.id.linkedinBarLayout);
        
        //update notification dialog text based on Android version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // From API level 18 the explanatory text is replaced by the notification_access_dialog
            // string; older versions keep the text from the layout.
            TextView text = (TextView) view.findViewById(R.id.accessibilityDialogTextView);
            text.setText(getResources().getString(R.string.notification_access_dialog));
        }
		
		return view;
	}

	/**
	 * Copies every stored alert flag into its checkbox and, on firmware 2.0 or later, redraws each
	 * row's bars. It runs at the end of onResume and after a pattern is saved, so the rows show
	 * the preferences rather than the dialog's labels.
	 */
	private void updateDetailText() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A key that was never written reads as false, so a fresh install shows every alert
		// unchecked.
		incomingCallBox.setChecked(settings.getBoolean("incoming_call", false));
    	missedCallBox.setChecked(settings.getBoolean("missed_call", false));
    	smsBox.setChecked(settings.getBoolean("text_message", false));
    	calendarBox.setChecked(settings.getBoolean("calendar", false));
    	phoneLowBatteryBox.setChecked(settings.getBoolean("phone_low_battery", false));
    	facebookBox.setChecked(settings.getBoolean("facebook_notifications", false));
    	twitterBox.setChecked(settings.getBoolean("twitter_notifications", false));
    	gmailBox.setChecked(settings.getBoolean("gmail_notifications", false));
    	whatsappBox.setChecked(settings.getBoolean("whatsapp_notifications", false));
        lineBox.setChecked(settings.getBoolean("line_notifications", false));
        instagramBox.setChecked(settings.getBoolean("instagram_notifications", false));
        pinterestBox.setChecked(settings.getBoolean("pinterest_notifications", false));
        googlePlusBox.setChecked(settings.getBoolean("google_plus_notifications", false));
        skypeBox.setChecked(settings.getBoolean("skype_notifications", false));
        renrenBox.setChecked(settings.getBoolean("renren_notifications", false));
        vineBox.setChecked(settings.getBoolean("vine_notifications", false));
        wechatBox.setChecked(settings.getBoolean("wechat_notifications", false));
        linkedinBox.setChecked(settings.getBoolean("linkedin_notifications", false));
		
		// firmware_version is read as a float with 0 as its default, so with no stored version no
		// bars are drawn and the layouts keep whatever the XML gave them.
		if (settings.getFloat("firmware_version", 0) >= 2.0) {
			// The fallback per key here has to match the one configureVibrationPattern uses.
			// Traced through setBarLayout, 16354 is 0x3FE2, whose low byte 0xE2 splits into slots
			// 2, 0, 2, 3: LONG, PAUSE, LONG, then nothing for the last slot.
			setBarLayout(incomingCallBarLayout, settings.getInt("buzzer_call", 16354));
	        setBarLayout(missedCallBarLayout, settings.getInt("buzzer_missed", 16354));
	        // 16342 is 0x3FD6; the low byte 0xD6 gives slots 2, 1, 1, 3, drawn as LONG, SHORT,
	        // SHORT.
	        setBarLayout(smsBarLayout, settings.getInt("buzzer_sms", 16342));
	        // 16341 is 0x3FD5; the low byte 0xD5 gives slots 1, 1, 1, 3, so three SHORT bars.
	        setBarLayout(calendarBarLayout, settings.getInt("buzzer_calendar", 16341));
	        // 1022 is 0x3FE, whose low byte 0xFE is the same single LONG bar that a stored 0 falls
	        // back to in setBarLayout.
	        setBarLayout(phoneLowBatteryBarLayout, settings.getInt("buzzer_phone_low_battery", 1022));
	        setBarLayout(facebookBarLayout, settings.getInt("buzzer_facebook", 1022));
	        setBarLayout(twitterBarLayout, settings.getInt("buzzer_twitter", 1022));
	        // 16358 is 0x3FE6; the low byte 0xE6 gives slots 2, 1, 2, 3, drawn as LONG, SHORT,
	        // LONG.
	        setBarLayout(gmailBarLayout, settings.getInt("buzzer_gmail", 16358));
	        setBarLayout(whatsappBarLayout, settings.getInt("buzzer_whatsapp", 1022));
            setBarLayout(lineBarLayout, settings.getInt("buzzer_line", 1022));
            setBarLayout(instagramBarLayout, settings.getInt("buzzer_instagram", 1022));
            setBarLayout(pinterestBarLayout, settings.getInt("buzzer_pinterest", 1022));
            setBarLayout(googlePlusBarLayout, settings.getInt("buzzer_google_plus", 1022));
            setBarLayout(skypeBarLayout, settings.getInt("buzzer_skype", 1022));
            setBarLayout(renrenBarLayout, settings.getInt("buzzer_renren", 1022));
            setBarLayout(vineBarLayout, settings.getInt("buzzer_vine", 1022));
            setBarLayout(wechatBarLayout, settings.getInt("buzzer_wechat", 1022));
            setBarLayout(linkedinBarLayout, settings.getInt("buzzer_linkedin", 1022));
		} else if (settings.getFloat("firmware_version", 0) > 1.26) {
		}
	}
	
	// translate buzzer config to a bunch of bars
	public void setBarLayout(LinearLayout barLayout, int value) {
		// Clearing first makes each call a full redraw; updateDetailText runs on every resume and
		// after each save, and without this the bars would pile up.
		barLayout.removeAllViews();
		// 0 means unset, fall back to the default pattern
		if (value == 0)
			value = 0xFE;
		
		// Walks the four slots from the lowest bits with i at 0, 2, 4 and 6, so only bits 0 to 7
		// matter and the higher bits the editor sets are ignored.
		for (int i = 0; i < 8; i += 2) {
			// For 0xFE the slots read 2, 3, 3, 3, so exactly one LONG bar is drawn.
			int type = (value >> i) & 0x03;
			if (type == VIBRATION_TYPE_PAUSE) {
				ImageView bar = new ImageView(getActivity());
				// The drawable is looked up by name at run time; getIdentifier returns 0 when no
				// drawable of that name exists.
				bar.setImageResource(getResources().getIdentifier("stick_pause", "drawable", getActivity().getPackageName()));
				barLayout.addView(bar);
			}
			else if (type == VIBRATION_TYPE_SHORT) {
				ImageView bar = new ImageView(getActivity());
				bar.setImageResource(getResources().getIdentifier("stick_short", "drawable", getActivity().getPackageName()));
				barLayout.addView(bar);
			}

			else if (type == VIBRATION_TYPE_LONG) {
				ImageView bar = new ImageView(getActivity());
				bar.setImageResource(getResources().getIdentifier("stick_long", "drawable", getActivity().getPackageName()));
				barLayout.addView(bar);

			}
		}
	}
	
	/**
	 * The layout routes its clicks here through android:onClick and the tab activity, by view id.
	 * Each checkbox saves its flag, and each row opens its editor.
	 */
	public void onClick(View v) {
		// Read by the connection checks below; the branches fetch the same default preferences
		// again for their own editors.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Handle item selection
	      switch (v.getId()) {
	         // Each checkbox case follows one shape: commit the new checked state under its key,
	         // and when turning on, show a short toast if the stored connection status is not the
	         // connected text. This incoming-call case is the only one that then starts
	         // BuzzerConfigService, whether the box was turned on or off.
	         case R.id.incomingCallBox:
	        	 if (incomingCallBox.isChecked()) {
	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	                SharedPreferences.Editor setupEditor = setupSettings.edit();
	                setupEditor.putBoolean("incoming_call", true);
	                setupEditor.commit();
	                
	                // The comparison ignores case; if connection_status was never written, its
	                // placeholder default is compared instead, so the toast appears unless that
	                // placeholder equals the connected string.
	                if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
	  		      	  	Toast.makeText(getActivity(),
	  		      	  		getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
	                }
	        	 } else {
	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	                SharedPreferences.Editor setupEditor = setupSettings.edit();
	                setupEditor.putBoolean("incoming_call", false);
	                setupEditor.commit();
	        	 }
	        	 
	        	 // Started after the commit, so incoming_call is already stored when the service
	        	 // is asked to run.
	        	 getActivity().startService(new Intent(getActivity(), BuzzerConfigService.class));
	         return;
	         
	         // The missed-call row opens the pattern editor with no firmware check, unlike most
	         // rows below; its editor writes buzzer_missed.
	         case R.id.missedCallLayout:
	        	 configureVibrationPattern(getResources().getString(R.string.missed_call), "buzzer_missed", "missed_call");
	         return;
	            
	         // Stores missed_call; unlike the incoming-call case, no service is started after the
	         // commit.
	         case R.id.missedCallBox:
	        		 if (missedCallBox.isChecked()) {
	 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
	 	                setupEditor.putBoolean("missed_call", true);
	 	                setupEditor.commit();
	 	                
	 	                if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
	 	  		      	  	Toast.makeText(getActivity(),
	 	  		      	  		getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
	 	                }
	 	        	 } else {
	 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
	 	                setupEditor.putBoolean("missed_call", false);
	 	                setupEditor.commit();
	 	        	 }
	         return;

	         // The text-message editor opens only when firmware_version is at least 2.0; below
	         // that both remaining paths simply return without a dialog.
	         case R.id.textLayout:
	        	 if (settings.getFloat("firmware_version", 0) >= 2.0)
	        		 configureVibrationPattern(getResources().getString(R.string.text_message), "buzzer_sms", "text_message");
	        	 else if (settings.getFloat("firmware_version", 0) > 1.26)
		        	 return;
	         return;
	         
	         // Stores text_message, the key updateDetailText reads back into smsBox.
	         case R.id.smsBox:
	        		 if (smsBox.isChecked()) {
	 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
	 	                setupEditor.putBoolean("text_message", true);
	 	                setupEditor.commit();
	 	                
	 	                if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
	 	  		      	  	Toast.makeText(getActivity(),
	 	  		      	  		getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
	 	                }
	 	        	 } else {
	 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
	 	                setupEditor.putBoolean("text_message", false);
	 	                setupEditor.commit();
	 	        	 }
	         return;
	         
	         // Same firmware gate as the text-message row; the calendar editor writes
	         // buzzer_calendar, whose fallback is 16341.
	         case R.id.calendarLayout:
	        	 if (settings.getFloat("firmware_version", 0) >= 2.0)
	        		 configureVibrationPattern(getResources().getString(R.string.event_alerts), "buzzer_calendar", "calendar");
	        	 else if (settings.getFloat("firmware_version", 0) > 1.26)
		        	 return;
	         return;
	         
	         // Stores calendar, then also sends the local toggleCalendar broadcast carrying the
	         // box's state, in both directions.
	         case R.id.calendarBox:
        		 if (calendarBox.isChecked()) {
 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
 	                setupEditor.putBoolean("calendar", true);
 	                setupEditor.commit();
 	                
 	                if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
 	  		      	  	Toast.makeText(getActivity(),
 	  		      	  		getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
 	                }
 	        	 } else {
 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
 	                setupEditor.putBoolean("calendar", false);
 	                setupEditor.commit();
 	        	 }
	         // FeatureUpdateService schedules or cancels the calendar updates on this broadcast.
	         LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("toggleCalendar").putExtra("calendarOn", calendarBox.isChecked()));
	         return;
	         
	         // Like the missed-call row, the low-battery editor opens regardless of
	         // firmware_version and writes buzzer_phone_low_battery.
	         case R.id.phoneLowBatteryLayout:
	        	 configureVibrationPattern(getResources().getString(R.string.phones_low_battery_alert), "buzzer_phone_low_battery", "phone_low_battery");
	         return;
	            
	         // Stores phone_low_battery, with the same connection warning only on enabling.
	         case R.id.phoneLowBatteryBox:
        		 if (phoneLowBatteryBox.isChecked()) {
 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
 	                setupEditor.putBoolean("phone_low_battery", true);
 	                setupEditor.commit();
 	                
 	                if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
 	  		      	  	Toast.makeText(getActivity(),
 	  		      	  		getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
 	                }
 	        	 } else {
 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
 	                setupEditor.putBoolean("phone_low_battery", false);
 	                setupEditor.commit();
 	        	 }
	         return;
	         
	         // App rows from here on are gated at firmware 2.0, and each is only visible when
	         // onResume found its package installed.
	         case R.id.facebookLayout:
	        	 if (settings.getFloat("firmware_version", 0) >= 2.0)
	        		 configureVibrationPattern(getResources().getString(R.string.facebook), "buzzer_facebook", "facebook_notifications");
	        	 else if (settings.getFloat("firmware_version", 0) > 1.26)
		        	 return;
	         return;
	         
	         // Each app box stores a key ending in _notifications, read back by updateDetailText
	         // on the next resume or save.
	         case R.id.facebookBox:
	        		 if (facebookBox.isChecked()) {
	 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
	 	                setupEditor.putBoolean("facebook_notifications", true);
	 	                setupEditor.commit();
	 	                
	 	                if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
	 	  		      	  	Toast.makeText(getActivity(),
	 	  		      	  		getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
	 	                }
	 	        	 } else {
	 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
	 	                setupEditor.putBoolean("facebook_notifications", false);
	 	                setupEditor.commit();
	 	        	 }
	         return;
	         
	         // The twitter_notifications row writes buzzer_twitter, whose fallback in both
	         // updateDetailText and the editor is 1022.
	         case R.id.twitterLayout:
	        	 if (settings.getFloat("firmware_version", 0) >= 2.0)
	        		 configureVibrationPattern(getResources().getString(R.string.twitter), "buzzer_twitter", "twitter_notifications");
	        	 else if (settings.getFloat("firmware_version", 0) > 1.26)
		        	 return;
	         return;
	         
	         // Stores twitter_notifications; disabling never shows the connection toast.
	         case R.id.twitterBox:
        		 if (twitterBox.isChecked()) {
 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
 	                setupEditor.putBoolean("twitter_notifications", true);
 	                setupEditor.commit();
 	                
 	                if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
 	  		      	  	Toast.makeText(getActivity(),
 	  		      	  		getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
 	                }
 	        	 } else {
 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
 	                setupEditor.putBoolean("twitter_notifications", false);
 	                setupEditor.commit();
 	        	 }
	         return;
	         
	         // The gmail editor writes buzzer_gmail; its fallback 16358 is the only app default
	         // here that differs from 1022.
	         case R.id.gmailLayout:
	        	 if (settings.getFloat("firmware_version", 0) >= 2.0)
	        		 configureVibrationPattern(getResources().getString(R.string.gmail), "buzzer_gmail", "gmail_notifications");
	        	 else if (settings.getFloat("firmware_version", 0) > 1.26)
		        	 return;
	         return;
	         
	         // Stores gmail_notifications; this row's visibility is never changed by onResume.
	         case R.id.gmailBox:
        		 if (gmailBox.isChecked()) {
 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
 	                setupEditor.putBoolean("gmail_notifications", true);
 	                setupEditor.commit();
 	                
 	                if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
 	  		      	  	Toast.makeText(getActivity(),
 	  		      	  		getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
 	                }
 	        	 } else {
 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
 	                setupEditor.putBoolean("gmail_notifications", false);
 	                setupEditor.commit();
 	        	 }
	         return;
	         
	         // Passes a literal title rather than a string resource; the editor writes
	         // buzzer_whatsapp.
	         case R.id.whatsappLayout:
	        	 if (settings.getFloat("firmware_version", 0) >= 2.0)
	        		 configureVibrationPattern("Whatsapp", "buzzer_whatsapp", "whatsapp_notifications");
	        	 else if (settings.getFloat("firmware_version", 0) > 1.26)
		        	 return;
	         return;
	         
	         // Stores whatsapp_notifications with the usual connection warning on enabling.
	         case R.id.whatsappBox:
        		 if (whatsappBox.isChecked()) {
 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
 	                setupEditor.putBoolean("whatsapp_notifications", true);
 	                setupEditor.commit();
 	                
 	                if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
 	  		      	  	Toast.makeText(getActivity(),
 	  		      	  		getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
 	                }
 	        	 } else {
 	        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
 	                SharedPreferences.Editor setupEditor = setupSettings.edit();
 	                setupEditor.putBoolean("whatsapp_notifications", false);
 	                setupEditor.commit();
 	        	 }
	         return;
	         
	         // The line_notifications row also uses a literal title and the 2.0 gate; its editor
	         // writes buzzer_line.
	         case R.id.lineLayout:
                 if (settings.getFloat("firmware_version", 0) >= 2.0)
                     configureVibrationPattern("Line", "buzzer_line", "line_notifications");
                 else if (settings.getFloat("firmware_version", 0) > 1.26)
                     return;
             return;
             
             // Stores line_notifications; the shared settings object read at the top of onClick
             // supplies connection_status.
             case R.id.lineBox:
                 if (lineBox.isChecked()) {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("line_notifications", true);
                     setupEditor.commit();
                     
                     if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
                           Toast.makeText(getActivity(),
                               getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
                     }
                 } else {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("line_notifications", false);
                     setupEditor.commit();
                 }
             return;
             
             // Literal title again; the editor writes buzzer_instagram with fallback 1022.
             case R.id.instagramLayout:
                 if (settings.getFloat("firmware_version", 0) >= 2.0)
                     configureVibrationPattern("Instagram", "buzzer_instagram", "instagram_notifications");
                 else if (settings.getFloat("firmware_version", 0) > 1.26)
                     return;
             return;
             
             // Stores instagram_notifications in its own committed edit.
             case R.id.instagramBox:
                 if (instagramBox.isChecked()) {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("instagram_notifications", true);
                     setupEditor.commit();
                     
                     if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
                           Toast.makeText(getActivity(),
                               getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
                     }
                 } else {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("instagram_notifications", false);
                     setupEditor.commit();
                 }
             return;
             
             // The pinterest_notifications row opens its editor only at firmware 2.0 or later and
             // writes buzzer_pinterest.
             case R.id.pinterestLayout:
                 if (settings.getFloat("firmware_version", 0) >= 2.0)
                     configureVibrationPattern("Pinterest", "buzzer_pinterest", "pinterest_notifications");
                 else if (settings.getFloat("firmware_version", 0) > 1.26)
                     return;
             return;
             
             // Stores pinterest_notifications, with the toast only when enabling while not
             // connected.
             case R.id.pinterestBox:
                 if (pinterestBox.isChecked()) {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("pinterest_notifications", true);
                     setupEditor.commit();
                     
                     if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
                           Toast.makeText(getActivity(),
                               getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
                     }
                 } else {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("pinterest_notifications", false);
                     setupEditor.commit();
                 }
             return;
             
             // The google_plus_notifications row writes buzzer_google_plus; its key uses
             // underscores where the title has a plus sign.
             case R.id.googlePlusLayout:
                 if (settings.getFloat("firmware_version", 0) >= 2.0)
                     configureVibrationPattern("Google+", "buzzer_google_plus", "google_plus_notifications");
                 else if (settings.getFloat("firmware_version", 0) > 1.26)
                     return;
             return;
             
             // Stores google_plus_notifications, the key updateDetailText reads into
             // googlePlusBox.
             case R.id.googlePlusBox:
                 if (googlePlusBox.isChecked()) {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("google_plus_notifications", true);
                     setupEditor.commit();
                     
                     if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
                           Toast.makeText(getActivity(),
                               getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
                     }
                 } else {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("google_plus_notifications", false);
                     setupEditor.commit();
                 }
             return;
             
             // The skype_notifications row writes buzzer_skype, again with fallback 1022.
             case R.id.skypeLayout:
                 if (settings.getFloat("firmware_version", 0) >= 2.0)
                     configureVibrationPattern("Skype", "buzzer_skype", "skype_notifications");
                 else if (settings.getFloat("firmware_version", 0) > 1.26)
                     return;
             return;
             
             // Stores skype_notifications with the same commit and warning pattern.
             case R.id.skypeBox:
                 if (skypeBox.isChecked()) {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("skype_notifications", true);
                     setupEditor.commit();
                     
                     if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
                           Toast.makeText(getActivity(),
                               getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
                     }
                 } else {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("skype_notifications", false);
                     setupEditor.commit();
                 }
             return;
             
             // This title comes from a string resource, unlike the literal titles above; the
             // editor writes buzzer_renren.
             case R.id.renrenLayout:
                 if (settings.getFloat("firmware_version", 0) >= 2.0)
                     configureVibrationPattern(getResources().getString(R.string.renren), "buzzer_renren", "renren_notifications");
                 else if (settings.getFloat("firmware_version", 0) > 1.26)
                     return;
             return;
             
             // Stores renren_notifications.
             case R.id.renrenBox:
                 if (renrenBox.isChecked()) {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("renren_notifications", true);
                     setupEditor.commit();
                     
                     if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
                           Toast.makeText(getActivity(),
                               getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
                     }
                 } else {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("renren_notifications", false);
                     setupEditor.commit();
                 }
             return;
             
             // The vine_notifications row uses a literal title and writes buzzer_vine.
             case R.id.vineLayout:
                 if (settings.getFloat("firmware_version", 0) >= 2.0)
                     configureVibrationPattern("Vine", "buzzer_vine", "vine_notifications");
                 else if (settings.getFloat("firmware_version", 0) > 1.26)
                     return;
             return;
             
             // Stores vine_notifications.
             case R.id.vineBox:
                 if (vineBox.isChecked()) {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("vine_notifications", true);
                     setupEditor.commit();
                     
                     if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
                           Toast.makeText(getActivity(),
                               getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
                     }
                 } else {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("vine_notifications", false);
                     setupEditor.commit();
                 }
             return;
             
             // Title from a resource; the editor writes buzzer_wechat.
             case R.id.wechatLayout:
                 if (settings.getFloat("firmware_version", 0) >= 2.0)
                     configureVibrationPattern(getResources().getString(R.string.wechat), "buzzer_wechat", "wechat_notifications");
                 else if (settings.getFloat("firmware_version", 0) > 1.26)
                     return;
             return;
             
             // Stores wechat_notifications.
             case R.id.wechatBox:
                 if (wechatBox.isChecked()) {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("wechat_notifications", true);
                     setupEditor.commit();
                     
                     if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
                           Toast.makeText(getActivity(),
                               getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
                     }
                 } else {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("wechat_notifications", false);
                     setupEditor.commit();
                 }
             return;
             
             // Last app row; the editor writes buzzer_linkedin with fallback 1022.
             case R.id.linkedinLayout:
                 if (settings.getFloat("firmware_version", 0) >= 2.0)
                     configureVibrationPattern(getResources().getString(R.string.linkedin), "buzzer_linkedin", "linkedin_notifications");
                 else if (settings.getFloat("firmware_version", 0) > 1.26)
                     return;
             return;
             
             // Stores linkedin_notifications; like every app box, this case starts no service.
             case R.id.linkedinBox:
                 if (linkedinBox.isChecked()) {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("linkedin_notifications", true);
                     setupEditor.commit();
                     
                     if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
                           Toast.makeText(getActivity(),
                               getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
                     }
                 } else {
                     SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                     SharedPreferences.Editor setupEditor = setupSettings.edit();
                     setupEditor.putBoolean("linkedin_notifications", false);
                     setupEditor.commit();
                 }
             return;
	         
	         // Opens the per-app notification screen; FLAG_ACTIVITY_REORDER_TO_FRONT brings an
	         // existing instance of that activity forward instead of stacking a new one.
	         case R.id.installedAppLayout:
                 Intent notificationIntent = new Intent(getActivity(), AdvancedNotificationActivity.class);
                 notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                 startActivity(notificationIntent);
	         return;

	         // The row, not the checkbox, handles this tap: it flips the box by hand, commits tts,
	         // and starts or stops the speech service to match.
	         case R.id.ttsLayout:
		        	if (ttsBox.isChecked()) {
		        		ttsBox.setChecked(false);
		        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		                SharedPreferences.Editor setupEditor = setupSettings.edit();
		                setupEditor.putBoolean("tts", false);
		                setupEditor.commit();
		                // API level 15 and up uses NewSpeechFileService and older devices
		                // OldSpeechFileService; stop and start pick the class by the same test, so
		                // the service that was started is the one stopped.
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		                	getActivity().stopService(new Intent(getActivity(), NewSpeechFileService.class));
	                	else
	                		getActivity().stopService(new Intent(getActivity(), OldSpeechFileService.class));
		        	} else {
		        		ttsBox.setChecked(true);
		        		SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		                SharedPreferences.Editor setupEditor = setupSettings.edit();
		                setupEditor.putBoolean("tts", true);
		                setupEditor.commit();
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		                	getActivity().startService(new Intent(getActivity(), NewSpeechFileService.class));
	                	else
	                		getActivity().startService(new Intent(getActivity(), OldSpeechFileService.class));
		        	}
	         return;
	         
	         // Builds a fresh seek-bar dialog on every tap; the selectable delay runs from 0 to 9.
	         case R.id.delaySecondsLayout:
       		  SharedPreferences delaySettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	         	  delaySecondsDialog = new Dialog(getActivity());
			      delaySecondsDialog.setTitle(getResources().getString(R.string.delay_dialog));
		          LayoutInflater delayList = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				  View delayView = delayList.inflate(R.layout.seekbar, null, false);
			      delaySecondsDialog.setContentView(delayView);
			      delaySecondsDialog.setCancelable(true);
			      // set the custom alertDialog components
			      final TextView tv = (TextView)delaySecondsDialog.findViewById(R.id.progressTextView);
			      // Both the dialog label and the seek bar start from delay_int, which reads as 0
			      // when unset.
			      tv.setText(String.valueOf(delaySettings.getInt("delay_int", 0)));
			      
			      // android.R.id.title is the dialog's own title view; turning off single-line
			      // lets a long title wrap.
			      TextView title = (TextView)delaySecondsDialog.findViewById(android.R.id.title);
			      title.setSingleLine(false);
			      
			      SeekBar sb = (SeekBar)delaySecondsDialog.findViewById(R.id.seekBar);
			      // setProgress runs before setMax(9), while the bar still has its default maximum
			      // of 100; a stored value above 9 would then be clamped when the maximum drops.
			      sb.setProgress(delaySettings.getInt("delay_int", 0));
			      sb.setMax(9);
			      sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			    	  public void onProgressChanged(SeekBar seekBar,
			              int progress, boolean fromUser) {
			      	    	// While dragging, both the dialog label and the row's delay text
			      	    	// follow the bar, but nothing is stored yet.
			      	    	tv.setText(String.valueOf(progress));
			      	    	delaySecondsText.setText(String.valueOf(progress));
			            }
	
			      		public void onStartTrackingTouch(SeekBar seekBar) {
			      		}
	
			      		public void onStopTrackingTouch(SeekBar seekBar) {
			      			// delay_int is committed once, when the touch ends, with the bar's
			      			// final progress.
			      			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			      	    	SharedPreferences.Editor editor = settings.edit();
			      	    	editor.putInt("delay_int", seekBar.getProgress());
			      	    	editor.commit();
			      		}
			      });
			      
		          delaySecondsDialog.show();
	         return;

	         // The row toggles the box by hand and commits do_not_disturb; DoNotDisturbService is
	         // started in both directions, after the commit, so it runs with the new flag already
	         // stored.
	         case R.id.doNotDisturbLayout:
	        	if (doNotDisturbBox.isChecked()) {
	        		doNotDisturbBox.setChecked(false);
	                SharedPreferences.Editor setupEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
	                setupEditor.putBoolean("do_not_disturb", false);
	                setupEditor.commit();
	                // Turning off leaves disturb_from and disturb_to as they were, so a later
	                // re-enable keeps the previous window.
	                getActivity().startService(new Intent(getActivity(), DoNotDisturbService.class));
	        	} else {
	        		doNotDisturbBox.setChecked(true);
	                SharedPreferences.Editor setupEditor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
	                setupEditor.putBoolean("do_not_disturb", true);
	                // The window on screen is stored, the defaults too when no time was picked.
	                SharedPreferences shown = PreferenceManager.getDefaultSharedPreferences(getActivity());
	                setupEditor.putString("disturb_from", shown.getString("disturb_from", "23:00"));
	                setupEditor.putString("disturb_to", shown.getString("disturb_to", "6:00"));
	                setupEditor.commit();
	                getActivity().startService(new Intent(getActivity(), DoNotDisturbService.class));
	        	}
	         return;
	         
	         // Opens a time picker prefilled from disturb_from; every change commits at once, and
	         // closing the dialog restarts DoNotDisturbService.
	         case R.id.fromTimeLayout:
	        	 SharedPreferences fromSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	
	   		  	String disturbFrom = fromSettings.getString("disturb_from", "23:00");
	      	  	// The stored string has to be an hour and a minute joined by a colon;
	      	  	// separatedFrom[1] is read without a length check, so a value with no colon would
	      	  	// throw here.
	      	  	String[] separatedFrom = disturbFrom.split(":");
	        	  
	      	  	fromTimeDialog = new Dialog(getActivity());
	      	  	fromTimeDialog.setTitle(getResources().getString(R.string.from_dialog));
	      	  	LayoutInflater fromList = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      	  	View fromView = fromList.inflate(R.layout.time_picker, null, false);
	      	  	fromTimeDialog.setContentView(fromView);
	      	  	fromTimeDialog.setCancelable(true);
	      	  
	      	  	final TimePicker tp = (TimePicker) fromTimeDialog.findViewById(R.id.timePicker);
	      	  	// setCurrentHour takes a 24-hour value, and Integer.parseInt accepts the unpadded
	      	  	// minutes that onTimeChanged writes, so "19:5" reads back as hour 19, minute 5.
	      	  	tp.setCurrentHour(Integer.parseInt(separatedFrom[0]));
	      	  	tp.setCurrentMinute(Integer.parseInt(separatedFrom[1]));
	      	  
	      	  	tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					
	      	  		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	      	  			// Neither part is zero-padded: picking 7:05 PM stores "19:5". onResume and
	      	  			// both pickers split and parse the text, so the format only has to stay
	      	  			// parseable, not sortable.
	      	  			String time = String.valueOf(hourOfDay) + ":" + String.valueOf(minute);
	      	  			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			    	  	SharedPreferences.Editor editor = settings.edit();
			    	  	editor.putString("disturb_from", time);
			    	  	editor.commit();
			    	  	
			    	  	// Only hour and minute are set on today's date; the Calendar exists just
			    	  	// to format the row label.
			    	  	Calendar start = Calendar.getInstance();
			    	  	start.set(Calendar.HOUR_OF_DAY, hourOfDay);
			    	  	start.set(Calendar.MINUTE, minute);
			    	  	// "h:mm a" renders hour 19, minute 5 as 7:05 PM for the row text, matching
			    	  	// the format onResume uses.
			    	  	fromTimeText.setText(DateFormat.format("h:mm a", start.getTime()));
	      	  		}
	      	  	});
	        	  
	      	  	// Dismissal follows both a pick and a cancel, so the service is restarted even
	      	  	// when the time did not change.
	      	  	fromTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					public void onDismiss(DialogInterface dialog) {
						getActivity().startService(new Intent(getActivity(), DoNotDisturbService.class));
						tp.clearFocus();
					}
				});
	      	  	
	      	  	fromTimeDialog.show();
	         return;
	         
	         // Mirror of the start-time case for disturb_to, with "6:00" as the fallback.
	         case R.id.toTimeLayout:
      		  SharedPreferences toSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	
      		  String disturbTo = toSettings.getString("disturb_to", "6:00");
      	  	  // Same colon format rule as disturb_from; separatedTo[1] is read without checking
      	  	  // the split length.
      	  	  String[] separatedTo = disturbTo.split(":");
        	  
      	  	  toTimeDialog = new Dialog(getActivity());
      	  	  toTimeDialog.setTitle(getResources().getString(R.string.to_dialog));
      	  	  LayoutInflater toList = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      	  	  View toView = toList.inflate(R.layout.time_picker, null, false);
      	  	  toTimeDialog.setContentView(toView);
      	  	  toTimeDialog.setCancelable(true);
      	  	final TimePicker toTp = (TimePicker) toTimeDialog.findViewById(R.id.timePicker);
      	  	  toTp.setCurrentHour(Integer.parseInt(separatedTo[0]));
      	  	  toTp.setCurrentMinute(Integer.parseInt(separatedTo[1]));
      	  	  toTp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				
      	  		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
      	  			// Same unpadded hour:minute format as disturb_from, so 6:30 AM is stored as
      	  			// "6:30" and 6:05 AM as "6:5".
      	  			String time = String.valueOf(hourOfDay) + ":" + String.valueOf(minute);
      	  			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			    	  	SharedPreferences.Editor editor = settings.edit();
			    	  	editor.putString("disturb_to", time);
			    	  	editor.commit();
			    	  	
			    	  	Calendar end = Calendar.getInstance();
			    	  	end.set(Calendar.HOUR_OF_DAY, hourOfDay);
			    	  	end.set(Calendar.MINUTE, minute);
			    	  	toTimeText.setText(DateFormat.format("h:mm a", end.getTime()));
      	  		}
      	  });
      	  	// As with the start time, closing the picker restarts DoNotDisturbService after the
      	  	// commits made while picking.
      	  	toTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				public void onDismiss(DialogInterface dialog) {
					getActivity().startService(new Intent(getActivity(), DoNotDisturbService.class));
					toTp.clearFocus();
				}
			});
        	  
      	  	toTimeDialog.show();
	         return;
	         
	            // Any other view id is ignored.
	            default:
	            	return;
	      }
	}
	
	@Override
    public void onResume() {
        // Everything is refreshed from preferences here, so changes committed while the fragment
        // was away show when it returns.
        super.onResume(); 
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        
        // tts, delay_int and do_not_disturb are loaded here rather than in updateDetailText, with
        // false, 0 and false when unset.
        ttsBox.setChecked(settings.getBoolean("tts", false));
        delaySecondsText.setText(String.valueOf(settings.getInt("delay_int", 0)));
        doNotDisturbBox.setChecked(settings.getBoolean("do_not_disturb", false));
        // The same "23:00" and "6:00" fallbacks are used by the toggle and the pickers; a value
        // without a colon would make the index into the split result below throw.
        String disturbFrom = settings.getString("disturb_from", "23:00");
    	String disturbTo = settings.getString("disturb_to", "6:00");
    	String[] separatedFrom = disturbFrom.split(":");
    	String[] separatedTo = disturbTo.split(":");
    	// Today's date carries the stored hour and minute only so DateFormat can render them.
    	Calendar start = Calendar.getInstance();
    	start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separatedFrom[0]));
    	start.set(Calendar.MINUTE, Integer.parseInt(separatedFrom[1]));
		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separatedTo[0]));
		end.set(Calendar.MINUTE, Integer.parseInt(separatedTo[1]));
		// With the fallbacks the rows read 11:00 PM and 6:00 AM.
		fromTimeText.setText(DateFormat.format("h:mm a", start.getTime()));
		toTimeText.setText(DateFormat.format("h:mm a", end.getTime()));
    	
    	// start at the top of the page
    	((ScrollView) getActivity().findViewById(R.id.alertsScrollView)).scrollTo(0, 0);

        // if facebook is installed, show the layout
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which is
            // what hides the row; when present, the row is shown and a display label is recorded.
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            if (info != null) {
                getActivity().findViewById(R.id.facebookDivider).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.facebookLayout).setVisibility(View.VISIBLE);
                
            	// The key is the package name followed by "?name", holding the label for that
            	// package; it is rewritten on every resume.
            	SharedPreferences.Editor notifEditor = settings.edit();
            	notifEditor.putString("com.facebook.katana?name", "Facebook");
            	notifEditor.commit();
            }
        } catch (NameNotFoundException e) {
            // Divider and row are hidden together, so no stray separator remains.
            getActivity().findViewById(R.id.facebookDivider).setVisibility(View.GONE);
            getActivity().findViewById(R.id.facebookLayout).setVisibility(View.GONE);
        }
        
        // if twitter is installed, show the layout
        try {
            // Same test for com.twitter.android; rows start in whatever visibility the layout
            // gives them until this runs.
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.twitter.android", 0);
            if (info != null) {
                getActivity().findViewById(R.id.twitterDivider).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.twitterLayout).setVisibility(View.VISIBLE);
                
            	SharedPreferences.Editor notifEditor = settings.edit();
            	notifEditor.putString("com.twitter.android?name", "Twitter");
            	notifEditor.commit();
            }
        } catch (NameNotFoundException e) {
            getActivity().findViewById(R.id.twitterDivider).setVisibility(View.GONE);
            getActivity().findViewById(R.id.twitterLayout).setVisibility(View.GONE);
        }
        
        // Gmail is assumed to be present
        SharedPreferences.Editor notificationEditor = settings.edit();
    	// This label is written on every resume without any package check, and this row's
    	// visibility is never changed here.
    	notificationEditor.putString("com.google.android.gm?name", "Gmail");
    	notificationEditor.commit();
        
        // if Whatsapp is installed, show the layout
        try {
            // Same test for com.whatsapp, which also decides whether whatsappLayout can be tapped
            // at all.
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.whatsapp", 0);
            if (info != null) {
                getActivity().findViewById(R.id.whatsappDivider).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.whatsappLayout).setVisibility(View.VISIBLE);
                
            	SharedPreferences.Editor notifEditor = settings.edit();
            	notifEditor.putString("com.whatsapp?name", "Whatsapp");
            	notifEditor.commit();
            }
        } catch (NameNotFoundException e) {
            getActivity().findViewById(R.id.whatsappDivider).setVisibility(View.GONE);
            getActivity().findViewById(R.id.whatsappLayout).setVisibility(View.GONE);
        }
        
        // if Line is installed, show the layout
        try {
            // Each remaining block repeats the same test for one package, its divider and row ids,
            // and its "?name" label.
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("jp.naver.line.android", 0);
            if (info != null) {
                getActivity().findViewById(R.id.lineDivider).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.lineLayout).setVisibility(View.VISIBLE);
                
                SharedPreferences.Editor notifEditor = settings.edit();
                notifEditor.putString("jp.naver.line.android?name", "Line");
                notifEditor.commit();
            }
        } catch (NameNotFoundException e) {
            getActivity().findViewById(R.id.lineDivider).setVisibility(View.GONE);
            getActivity().findViewById(R.id.lineLayout).setVisibility(View.GONE);
        }
        
        // if Instagram is installed, show the layout
        try {
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.instagram.android", 0);
            if (info != null) {
                getActivity().findViewById(R.id.instagramDivider).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.instagramLayout).setVisibility(View.VISIBLE);
                
                SharedPreferences.Editor notifEditor = settings.edit();
                notifEditor.putString("com.instagram.android?name", "Instagram");
                notifEditor.commit();
            }
        } catch (NameNotFoundException e) {
            getActivity().findViewById(R.id.instagramDivider).setVisibility(View.GONE);
            getActivity().findViewById(R.id.instagramLayout).setVisibility(View.GONE);
        }
        
        // if Pinterest is installed, show the layout
        try {
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.pinterest", 0);
            if (info != null) {
                getActivity().findViewById(R.id.pinterestDivider).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.pinterestLayout).setVisibility(View.VISIBLE);
                
                SharedPreferences.Editor notifEditor = settings.edit();
                notifEditor.putString("com.pinterest?name", "Pinterest");
                notifEditor.commit();
            }
        } catch (NameNotFoundException e) {
            getActivity().findViewById(R.id.pinterestDivider).setVisibility(View.GONE);
            getActivity().findViewById(R.id.pinterestLayout).setVisibility(View.GONE);
        }
        
        // if Google+ is installed, show the layout
        try {
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.plus", 0);
            if (info != null) {
                getActivity().findViewById(R.id.googlePlusDivider).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.googlePlusLayout).setVisibility(View.VISIBLE);
                
                SharedPreferences.Editor notifEditor = settings.edit();
                notifEditor.putString("com.google.android.apps.plus?name", "Google+");
                notifEditor.commit();
            }
        } catch (NameNotFoundException e) {
            getActivity().findViewById(R.id.googlePlusDivider).setVisibility(View.GONE);
            getActivity().findViewById(R.id.googlePlusLayout).setVisibility(View.GONE);
        }
        
        // if Skype is installed, show the layout
        try {
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.skype.raider", 0);
            if (info != null) {
                getActivity().findViewById(R.id.skypeDivider).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.skypeLayout).setVisibility(View.VISIBLE);
                
                SharedPreferences.Editor notifEditor = settings.edit();
                notifEditor.putString("com.skype.raider?name", "Skype");
                notifEditor.commit();
            }
        } catch (NameNotFoundException e) {
            getActivity().findViewById(R.id.skypeDivider).setVisibility(View.GONE);
            getActivity().findViewById(R.id.skypeLayout).setVisibility(View.GONE);
        }    
        
        // if Renren is installed, show the layout
        try {
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.renren.xiaonei.android", 0);
            if (info != null) {
                getActivity().findViewById(R.id.renrenDivider).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.renrenLayout).setVisibility(View.VISIBLE);
                
                SharedPreferences.Editor notifEditor = settings.edit();
                notifEditor.putString("com.renren.xiaonei.android?name", "Renren");
                notifEditor.commit();
            }
        } catch (NameNotFoundException e) {
            getActivity().findViewById(R.id.renrenDivider).setVisibility(View.GONE);
            getActivity().findViewById(R.id.renrenLayout).setVisibility(View.GONE);
        }
        
        // if Vine is installed, show the layout
        try {
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("co.vine.android", 0);
            if (info != null) {
                getActivity().findViewById(R.id.vineDivider).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.vineLayout).setVisibility(View.VISIBLE);
                
                SharedPreferences.Editor notifEditor = settings.edit();
                notifEditor.putString("co.vine.android?name", "Vine");
                notifEditor.commit();
            }
        } catch (NameNotFoundException e) {
            getActivity().findViewById(R.id.vineDivider).setVisibility(View.GONE);
            getActivity().findViewById(R.id.vineLayout).setVisibility(View.GONE);
        }
        
        // if Wechat is installed, show the layout
        try {
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.tencent.mm", 0);
            if (info != null) {
                getActivity().findViewById(R.id.wechatDivider).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.wechatLayout).setVisibility(View.VISIBLE);
                
                SharedPreferences.Editor notifEditor = settings.edit();
                notifEditor.putString("com.tencent.mm?name", "Wechat");
                notifEditor.commit();
            }
        } catch (NameNotFoundException e) {
            getActivity().findViewById(R.id.wechatDivider).setVisibility(View.GONE);
            getActivity().findViewById(R.id.wechatLayout).setVisibility(View.GONE);
        }
        
        // if LinkedIn is installed, show the layout
        try {
            ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.linkedin.android", 0);
            if (info != null) {
                getActivity().findViewById(R.id.linkedinDivider).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.linkedinLayout).setVisibility(View.VISIBLE);
                
                SharedPreferences.Editor notifEditor = settings.edit();
                notifEditor.putString("com.linkedin.android?name", "LinkedIn");
                notifEditor.commit();
            }
        } catch (NameNotFoundException e) {
            getActivity().findViewById(R.id.linkedinDivider).setVisibility(View.GONE);
            getActivity().findViewById(R.id.linkedinLayout).setVisibility(View.GONE);
        }
        
        // Runs last, after visibility is settled, to load the checkbox states and bars.
        updateDetailText();
    }
	
	/**
	 * Maps a spinner position to a slot code for the older dialog: position 0 gives SHORT, 1 LONG,
	 * 2 PAUSE, 3 the value 255, and anything else 3.
	 */
	private int getVibrationSelection(Spinner vibrationSpinner) {
        int selection;

        switch (vibrationSpinner.getSelectedItemPosition()) {
        case 0: selection = 1;
            break;
        case 1: selection = 2;
            break;
        case 2: selection = 0;
            break;
        // 255 is not a two-bit code: shifted into slot n it sets that slot and every higher slot
        // to 3, and for n of 1 or more also sets bits past 7.
        case 3: selection = 255;
            break;
        default: selection = 3;
        }

        return selection;
    }

    /**
     * Inverse of getVibrationSelection for codes 0 to 3, with code 3 selecting position 3; any
     * other value leaves the spinner where it was.
     */
    private void setVibrationSelection(Spinner vibrationSpinner, int value) {
        switch (value) {
        case 1: vibrationSpinner.setSelection(0);
            break;
        case 2: vibrationSpinner.setSelection(1);
            break;
        case 0: vibrationSpinner.setSelection(2);
            break;
        case 3: vibrationSpinner.setSelection(3);
            break;
        }
    }
	
	/**
	 * Older dialog that uses spinners; onClick calls only configureVibrationPattern. The
	 * notificationPrefName argument is not read.
	 */
	private void configureNotificationAndVibration(String title, final String vibrationPrefName, final String notificationPrefName) {
		int savedConfig;
		notificationVibrationDialog = new Dialog(getActivity());
		notificationVibrationDialog.setTitle(title);
		LayoutInflater defaultLayout = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View defaultView = defaultLayout.inflate(R.layout.alert_and_vibration_pattern, null, false);
		notificationVibrationDialog.setContentView(defaultView);
		notificationVibrationDialog.setCancelable(true);
		// set the custom alertDialog components
		vibrationSpinner1 = (Spinner) defaultView.findViewById(R.id.vibrationSpinner1);
		vibrationSpinner2 = (Spinner) defaultView.findViewById(R.id.vibrationSpinner2);
		vibrationSpinner3 = (Spinner) defaultView.findViewById(R.id.vibrationSpinner3);
		vibrationSpinner4 = (Spinner) defaultView.findViewById(R.id.vibrationSpinner4);
		
		// Set adjusts the trailing spinners, packs all four, saves under vibrationPrefName,
		// refreshes the rows and closes the dialog.
		Button buzzerButtonSet = (Button) notificationVibrationDialog.findViewById(R.id.buttonSet);
		buzzerButtonSet.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// if the 2nd one is Default, the last two must be default also
		    	if (vibrationSpinner2.getSelectedItemPosition() == 3) {
		    		vibrationSpinner3.setSelection(3);
		    		vibrationSpinner4.setSelection(3);
		    	} else if (vibrationSpinner3.getSelectedItemPosition() == 3) { // if 3rd one is _default, then switch 4th also
		    		vibrationSpinner4.setSelection(3);
		    	}
		    	// Each spinner fills its two bits; positions 0, 1, 2, 3 pack as 1 | 2<<2 | 0<<4 |
		    	// 255<<6 = 16329 = 0x3FC9, whose low byte draws SHORT, LONG, PAUSE and nothing.
		    	currentConfig = getVibrationSelection(vibrationSpinner1);
				currentConfig |= getVibrationSelection(vibrationSpinner2) << 2;
				currentConfig |= getVibrationSelection(vibrationSpinner3) << 4;
				currentConfig |= getVibrationSelection(vibrationSpinner4) << 6;
				
				SharedPreferences buzzerConfigSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			    SharedPreferences.Editor buzzerConfigEditor = buzzerConfigSettings.edit();
			    buzzerConfigEditor.putInt(vibrationPrefName, currentConfig);
			    buzzerConfigEditor.commit();
			    
			    // The rows are redrawn from the value just committed, not from the spinners.
			    updateDetailText();
			    
		    	notificationVibrationDialog.cancel();
		    }
		});
		
		// Test applies the same spinner adjustment and packing into currentConfig, but neither
		// saves nor starts anything.
		Button buzzerButtonTest = (Button) notificationVibrationDialog.findViewById(R.id.buttonTest);
		buzzerButtonTest.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// if the 2nd one is Default, the last two must be default also
		    	if (vibrationSpinner2.getSelectedItemPosition() == 3) {
		    		vibrationSpinner3.setSelection(3);
		    		vibrationSpinner4.setSelection(3);
		    	} else if (vibrationSpinner3.getSelectedItemPosition() == 3) { // if 3rd one is _default, then switch 4th also
		    		vibrationSpinner4.setSelection(3);
		    	}
		    	currentConfig = getVibrationSelection(vibrationSpinner1);
				currentConfig |= getVibrationSelection(vibrationSpinner2) << 2;
				currentConfig |= getVibrationSelection(vibrationSpinner3) << 4;
				currentConfig |= getVibrationSelection(vibrationSpinner4) << 6;
		    }
		});

		SharedPreferences buzzerConfigSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// first get the configuration
		savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 0);
		
		// A stored 0 is treated as unset and replaced by 0xFE, whose slots 2, 3, 3, 3 select LONG
		// followed by position 3 three times.
		if (savedConfig == 0) {
			// 0 means unset, fall back to the default pattern
			savedConfig = 0xFE;
		}
		
		// Only the low eight bits are decoded, one two-bit slot per spinner.
		setVibrationSelection(vibrationSpinner1, savedConfig&0x03);
        setVibrationSelection(vibrationSpinner2, (savedConfig>>2)&0x03);
        setVibrationSelection(vibrationSpinner3, (savedConfig>>4)&0x03);
        setVibrationSelection(vibrationSpinner4, (savedConfig>>6)&0x03);
        
        LinearLayout alertBuzz = (LinearLayout) notificationVibrationDialog.findViewById(R.id.alertBuzzLayout);
        alertBuzz.setVisibility(View.VISIBLE);
		
		notificationVibrationDialog.show();
	}
	
	/**
	 * Text form of a packed pattern with one symbol per slot in slot order; like setBarLayout it
	 * maps 0 to 0xFE, reads only the low eight bits and adds nothing for code 3.
	 */
	private String getConfigText(int value) {
		String configText = "";
		
		if (value == 0)
			value = 0xFE;
		// For 0xFE the loop appends a single symbol, for the LONG in slot 0.
		for (int i = 0; i < 8; i += 2) {
			int type = (value >> i) & 0x03;
			if (type == VIBRATION_TYPE_PAUSE) {
				configText += "\u25CF";
			}
			else if (type == VIBRATION_TYPE_SHORT) {
				configText += "\u25A0";
			}
			else if (type == VIBRATION_TYPE_LONG) {
				configText += Html.fromHtml("<b>\u2014</b>");
			}
		}
		
		return configText;
	}
	
	/**
	 * Turns a label from vibration_pattern_arrays into a slot code: entry 1 gives SHORT, entry 0
	 * gives LONG, and entry 2 or any unknown text gives PAUSE. The array order must stay in step
	 * with setVibrationType.
	 */
	private int getVibrationType(String type) {
		int vibrationType;
		// Labels are compared case-insensitively against the current resources, so a match depends
		// on the text that the list dialog copied into the label.
		String[] vibrationArray = getResources().getStringArray(R.array.vibration_pattern_arrays);
		if (type.equalsIgnoreCase(vibrationArray[1])) {
			vibrationType = VIBRATION_TYPE_SHORT;
		}
		else if (type.equalsIgnoreCase(vibrationArray[0])) {
			vibrationType = VIBRATION_TYPE_LONG;
		}
		else if (type.equalsIgnoreCase(vibrationArray[2])) {
			vibrationType = VIBRATION_TYPE_PAUSE;
		} else
			vibrationType = VIBRATION_TYPE_PAUSE;
		
		return vibrationType;
	}
	
	/**
	 * Codes 0 and 3 both fall to the default case and show entry 2. A saved "ended" slot therefore
	 * reads the same as PAUSE when the dialog reopens.
	 */
	private void setVibrationType(TextView tv, int value) {
		String[] vibrationArray = getResources().getStringArray(R.array.vibration_pattern_arrays);
		switch(value) {
		case VIBRATION_TYPE_SHORT: tv.setText(vibrationArray[1]);
			break;
		case VIBRATION_TYPE_LONG: tv.setText(vibrationArray[0]);
			break;
		default: tv.setText(vibrationArray[2]);
			break;
		}
	}
	
	/**
	 * Builds the pattern editor for one alert: four clickable labels prefilled from the stored
	 * pattern, a Set button that saves, and a Test button that starts BuzzerConfigService with the
	 * pattern without saving it.
	 */
	private void configureVibrationPattern(String title, final String vibrationPrefName, final String notificationPrefName) {
		int savedConfig;
		// A new dialog replaces the field on every open, and the four pattern text fields are
		// rebound to this dialog's views below.
		notificationVibrationDialog = new Dialog(getActivity());
		notificationVibrationDialog.setTitle(title);
		LayoutInflater defaultLayout = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View defaultView = defaultLayout.inflate(R.layout.vibration_pattern, null, false);
		notificationVibrationDialog.setContentView(defaultView);
		notificationVibrationDialog.setCancelable(true);
		
		// let the title wrap to a new line
		TextView t = (TextView)notificationVibrationDialog.findViewById(android.R.id.title);
		// android.R.id.title is the dialog's built-in title view; letting it wrap keeps long alert
		// names readable.
		t.setSingleLine(false);
		
		// set the custom alertDialog components
		patternText1 = (TextView) defaultView.findViewById(R.id.patternText1);
		patternText2 = (TextView) defaultView.findViewById(R.id.patternText2);
		patternText3 = (TextView) defaultView.findViewById(R.id.patternText3);
		patternText4 = (TextView) defaultView.findViewById(R.id.patternText4);
		
		// Each label opens the list of choices and receives the picked entry as its text.
		patternText1.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View arg0) {
				showVibrationTypesDialog(patternText1);
			}
 
		});
		
		patternText2.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View arg0) {
				showVibrationTypesDialog(patternText2);
			}
 
		});
		
		patternText3.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View arg0) {
				showVibrationTypesDialog(patternText3);
			}
 
		});
		
		patternText4.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View arg0) {
				showVibrationTypesDialog(patternText4);
			}
 
		});
		
		// Set packs the four labels, commits them under vibrationPrefName, redraws the rows, warns
		// when not connected and closes.
		Button buzzerButtonSet = (Button) notificationVibrationDialog.findViewById(R.id.buttonSet);
		buzzerButtonSet.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Entry 2 in trailing slots is treated as "pattern ends here". ORing 0xFF<<2, 0xFF<<4
		    	// and 0xFF<<6 sets every bit from 2 to 13, so all later slots read as 3. Example: a
		    	// lone LONG gives 2 | 0x3FFC = 0x3FFE = 16382.
		    	String vibrationArray[] = getResources().getStringArray(R.array.vibration_pattern_arrays);
		    	// corner cases for default and latter vibrations
		    	if (patternText1.getText().toString().equalsIgnoreCase(vibrationArray[2]) && 
		    			patternText2.getText().toString().equalsIgnoreCase(vibrationArray[2]) &&
		    			patternText3.getText().toString().equalsIgnoreCase(vibrationArray[2]) &&
		    			patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])) {
		    		// With all four labels at entry 2 this yields 255 | 0x3FC | 0xFF0 | 0x3FC0 =
		    		// 0x3FFF = 16383, every slot 3, so setBarLayout draws no bars; 16383 is not 0
		    		// and is not replaced by 0xFE.
		    		currentConfig = 255;
		    		currentConfig |= 0xFF<<2;
		    		currentConfig |= 0xFF<<4;
		    		currentConfig |= 0xFF<<6;
		    	} else if (patternText2.getText().toString().equalsIgnoreCase(vibrationArray[2]) &&
		    			patternText3.getText().toString().equalsIgnoreCase(vibrationArray[2]) &&
		    			patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])) {
		    		// Only slot 1 is real; a slot-1 label at entry 2 cannot reach here because the
		    		// first branch catches it.
		    		currentConfig = getVibrationType(patternText1.getText().toString());
		    		currentConfig |= 0xFF<<2;
		    		currentConfig |= 0xFF<<4;
		    		currentConfig |= 0xFF<<6;
		    	} else if (patternText3.getText().toString().equalsIgnoreCase(vibrationArray[2]) &&
		    			patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])) {
		    		currentConfig = getVibrationType(patternText1.getText().toString());
		    		currentConfig |= getVibrationType(patternText2.getText().toString())<<2;
		    		currentConfig |= 0xFF<<4;
		    		currentConfig |= 0xFF<<6;
		    	} else if (patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])) {
		    		// Only the fourth label is entry 2, so three real slots are followed by
		    		// 0x3FC0. LONG, entry 2, LONG gives 2 | 0<<2 | 2<<4 | 0x3FC0 = 0x3FE2 = 16354,
		    		// the incoming-call default; the middle entry 2 becomes PAUSE.
		    		currentConfig = getVibrationType(patternText1.getText().toString());
		    		currentConfig |= getVibrationType(patternText2.getText().toString())<<2;
		    		currentConfig |= getVibrationType(patternText3.getText().toString())<<4;
		    		currentConfig |= 0xFF<<6;
		    	} else { // full 4-vibration pattern
			    	// All four slots are real choices with the last one not entry 2; the value
			    	// stays within eight bits, at most 0xAA for four LONGs.
			    	currentConfig = getVibrationType(patternText1.getText().toString());
					currentConfig |= getVibrationType(patternText2.getText().toString()) << 2;
					currentConfig |= getVibrationType(patternText3.getText().toString()) << 4;
					currentConfig |= getVibrationType(patternText4.getText().toString()) << 6;
		    	}
		    	
				SharedPreferences buzzerConfigSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			    SharedPreferences.Editor buzzerConfigEditor = buzzerConfigSettings.edit();
			    // The full packed value is stored, including bits above 7 from the 0xFF fills.
			    buzzerConfigEditor.putInt(vibrationPrefName, currentConfig);
			    buzzerConfigEditor.commit();
			    Log.d(TAG, "Saving vibration pattern for = " + vibrationPrefName);
			    
			    // Refreshing here redraws this alert's bars from the value just committed.
			    updateDetailText();
			    
			    // The connection warning comes after the save, so the pattern is stored either
			    // way.
			    if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("connection_status", 
		    			"Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
		      	  	Toast.makeText(getActivity(),
		      	  		getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
				}
		    	// cancel closes the editor; the pattern text fields still point at its views until
		    	// the next open rebinds them.
		    	notificationVibrationDialog.cancel();
		    }
		});
		
		// Test repeats Set's packing exactly but neither saves nor refreshes, so the two blocks
		// have to be kept in step.
		Button buzzerButtonTest = (Button) notificationVibrationDialog.findViewById(R.id.buttonTest);
		buzzerButtonTest.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	String vibrationArray[] = getResources().getStringArray(R.array.vibration_pattern_arrays);
		    	// corner cases for default and latter vibrations
		    	if (patternText1.getText().toString().equalsIgnoreCase(vibrationArray[2]) && 
		    			patternText2.getText().toString().equalsIgnoreCase(vibrationArray[2]) &&
		    			patternText3.getText().toString().equalsIgnoreCase(vibrationArray[2]) &&
		    			patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])) {
		    		currentConfig = 255;
		    		currentConfig |= 0xFF<<2;
		    		currentConfig |= 0xFF<<4;
		    		currentConfig |= 0xFF<<6;
		    	} else if (patternText2.getText().toString().equalsIgnoreCase(vibrationArray[2]) &&
		    			patternText3.getText().toString().equalsIgnoreCase(vibrationArray[2]) &&
		    			patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])) {
		    		currentConfig = getVibrationType(patternText1.getText().toString());
		    		currentConfig |= 0xFF<<2;
		    		currentConfig |= 0xFF<<4;
		    		currentConfig |= 0xFF<<6;
		    	} else if (patternText3.getText().toString().equalsIgnoreCase(vibrationArray[2]) &&
		    			patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])) {
		    		currentConfig = getVibrationType(patternText1.getText().toString());
		    		currentConfig |= getVibrationType(patternText2.getText().toString())<<2;
		    		currentConfig |= 0xFF<<4;
		    		currentConfig |= 0xFF<<6;
		    	} else if (patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])) {
		    		currentConfig = getVibrationType(patternText1.getText().toString());
		    		currentConfig |= getVibrationType(patternText2.getText().toString())<<2;
		    		currentConfig |= getVibrationType(patternText3.getText().toString())<<4;
		    		currentConfig |= 0xFF<<6;
		    	} else { // full 4-vibration pattern
			    	currentConfig = getVibrationType(patternText1.getText().toString());
					currentConfig |= getVibrationType(patternText2.getText().toString()) << 2;
					currentConfig |= getVibrationType(patternText3.getText().toString()) << 4;
					currentConfig |= getVibrationType(patternText4.getText().toString()) << 6;
		    	}
				
		    	// The packed pattern rides in the intent's flag bits, not in an extra;
		    	// Intent.addFlags ORs it into the flags.
		    	Intent testIntent = new Intent(getActivity(), BuzzerConfigService.class);
		    	testIntent.addFlags(currentConfig);
		    	getActivity().startService(testIntent);
		    	
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				if (!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
		      	  	Toast.makeText(getActivity(),
		      	  		getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
				}
				// A second, longer toast appears when new_buzzer_intensity is stored as 0; an
				// unset key counts as 10 and shows nothing.
				if (settings.getInt("new_buzzer_intensity", 10) == 0) {
	      	  		Toast.makeText(getActivity(), 
	      	  				getResources().getString(R.string.set_higher_vibration), 
	      	  				Toast.LENGTH_LONG).show();
				}
		    }
		});

		// The default per key must match the one updateDetailText passes for the same key.
		// Otherwise the dialog and the bars disagree until a value is saved.
		SharedPreferences buzzerConfigSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// first get the configuration
		if (vibrationPrefName.equalsIgnoreCase("buzzer_call"))
			savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 16354);
		else if (vibrationPrefName.equalsIgnoreCase("buzzer_missed"))
			savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 16354);
		else if (vibrationPrefName.equalsIgnoreCase("buzzer_sms"))
			savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 16342);
		else if (vibrationPrefName.equalsIgnoreCase("buzzer_calendar"))
			savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 16341);
		else if (vibrationPrefName.equalsIgnoreCase("buzzer_phone_low_battery"))
			savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
 		else if (vibrationPrefName.equalsIgnoreCase("buzzer_facebook"))
			savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
		else if (vibrationPrefName.equalsIgnoreCase("buzzer_twitter"))
			savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
 		else if (vibrationPrefName.equalsIgnoreCase("buzzer_gmail"))
			savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 16358);
 		else if (vibrationPrefName.equalsIgnoreCase("buzzer_whatsapp"))
			savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
        else if (vibrationPrefName.equalsIgnoreCase("buzzer_line"))
            savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
        else if (vibrationPrefName.equalsIgnoreCase("buzzer_instagram"))
            savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
        else if (vibrationPrefName.equalsIgnoreCase("buzzer_pinterest"))
            savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
        else if (vibrationPrefName.equalsIgnoreCase("buzzer_google_plus"))
            savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
        else if (vibrationPrefName.equalsIgnoreCase("buzzer_skype"))
            savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
        else if (vibrationPrefName.equalsIgnoreCase("buzzer_renren"))
            savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
        else if (vibrationPrefName.equalsIgnoreCase("buzzer_vine"))
            savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
        else if (vibrationPrefName.equalsIgnoreCase("buzzer_wechat"))
            savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
        else if (vibrationPrefName.equalsIgnoreCase("buzzer_linkedin"))
            savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 1022);
		else 
			savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 254);
		
		// Each label is set from one slot, and codes 0 and 3 both show entry 2. Loading 16354
		// gives LONG, entry 2, LONG, entry 2, which Set packs back into 16354; loading 1022 gives
		// LONG then three entry 2, which Set stores as 16382, with the same low byte 0xFE.
		setVibrationType(patternText1, savedConfig&0x03);
		setVibrationType(patternText2, (savedConfig>>2)&0x03);
		setVibrationType(patternText3, (savedConfig>>4)&0x03);
		setVibrationType(patternText4, (savedConfig>>6)&0x03);
        
		notificationVibrationDialog.show();
	}
	
	/**
	 * Shows vibration_pattern_arrays as a list; tapping an entry copies its text into the label
	 * that opened the list, then closes it.
	 */
	private void showVibrationTypesDialog(final TextView tv) {
		vibrationTypesDialog = new Dialog(getActivity());
		vibrationTypesDialog.setTitle(getResources().getString(R.string.vibration_pattern_prompt));
		LayoutInflater defaultLayout = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mView = defaultLayout.inflate(R.layout.list_view, null, false);
		vibrationTypesDialog.setContentView(mView);
		vibrationTypesDialog.setCancelable(true);
		
		ListView mList = (ListView) vibrationTypesDialog.findViewById(R.id.listBody);
		mList.setOnItemClickListener(new OnItemClickListener() {
 
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        // The label receives the entry's own text, which getVibrationType later matches by
		        // comparing strings.
		        tv.setText(parent.getItemAtPosition(position).toString());
		        vibrationTypesDialog.cancel();
		    }
		});
		// The item order of this array defines which text is entry 0, 1 and 2 everywhere else in
		// the class.
		mList.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, 
				getResources().getStringArray(R.array.vibration_pattern_arrays)));

		vibrationTypesDialog.show();
	}
	
	@Override
	public void onPause() {
		// Nothing is saved on pause; each setting was already committed by the listener that
		// changed it.
		super.onPause();
	}
	  
}
