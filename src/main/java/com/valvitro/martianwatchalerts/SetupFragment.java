/*
 * Shows the watch setup screen: stored settings from the default SharedPreferences fill its
 * checkboxes and detail texts, and taps gather new choices until a confirm writes them back and
 * starts WatchSettingsService. Text and number choices wait in the pending fields, while on/off
 * choices live only in the checkboxes; both are read when confirm is tapped. onCreateView seeds
 * the pending fields and registers one receiver for two broadcasts. onResume fills the views,
 * shows only the rows the stored firmware_version supports, and starts the services that request
 * fresh watch and restriction data. The receiver later overwrites views and pending fields with
 * that data.
 */
package com.valvitro.martianwatchalerts;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

/**
 *	Complex collection of UI elements to show the setup menu.
 *	Includes code for 2 main screen sizes of large and normal.
 */
public class SetupFragment extends SherlockFragment {
	/**
	 * Log tag used by the confirm branch and onResume.
	 */
	private final static String TAG = "SetupFragment";
	/**
	 * Each picker dialog is rebuilt on every tap of its row; the field keeps only the latest one
	 * so onDestroy can dismiss it if it is still showing.
	 */
	private Dialog languageDialog, dateFormatDialog, timeFormatDialog, scrollSpeedDialog, scrollDelayDialog;
	/**
	 * Choices made in the pickers but not yet stored. They start as the stored values and reach
	 * SharedPreferences only through the confirm button.
	 */
	private String pendingLanguage, pendingDate, pendingTime;
	/**
	 * pendingScroll holds the stored 0 to 3 speed value, shown to users as 1 to 4. pendingDelay
	 * holds the stored 0 to 3 delay value, where 3 means 2 seconds and 0 means 5 seconds.
	 */
	private int pendingScroll, pendingDelay;
	/**
	 * On/off options with no pending copy: the confirm branch reads their checked state straight
	 * from the boxes.
	 */
	private CheckBox ledBox, leashBox, gestureBox, smsBox, characterLimitBox, boldNumbersBox, googleNowBox, phoneAnsweringBox;
	private TextView languageDetail, dateFormatDetail, timeFormatDetail, scrollSpeedDetail, scrollDelayDetail;
	/**
	 * Each row is a View and LinearLayout pair whose visibility onResume switches together
	 * according to firmware_version.
	 */
	private View hidView, smsView, scrollSpeedView, scrollDelayView, googleNowView, phoneAnsweringView, characterLimitView, boldNumbersView;
	private LinearLayout hidLayout, smsLayout, scrollSpeedLayout, scrollDelayLayout, googleNowLayout, phoneAnsweringLayout, characterLimitLayout, boldNumbersLayout;
	
	/**
	 *	Marks the fragment as visible again whenever its state is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The state is saved first, and only then is the visible hint set back to true.
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}
	
	/**
	 *	Inflates the setup layout and looks up its views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching it to the container, as onCreateView must return
		// it unattached.
		final View view = inflater.inflate(R.layout.setup, container, false);
		
		// If screen is large or xlarge then landscape mode is okay
		if((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
	    		Configuration.SCREENLAYOUT_SIZE_LARGE
	    		|| (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	    		== Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			// Large and xlarge screens get sensor-driven rotation, set only if it is not already
			// requested.
			if(getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
		// Otherwise lock it to portrait
		else {
			// Any other size class, including small and undefined, is held to portrait.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	     
	    // Every lookup here is cached in a field so onResume, onClick and the receiver can reach
	    // the widgets without searching the tree again.
	    ledBox = (CheckBox) view.findViewById(R.id.ledBox);
	    leashBox = (CheckBox) view.findViewById(R.id.leashBox);
	    gestureBox = (CheckBox) view.findViewById(R.id.gestureBox);
	    languageDetail = (TextView) view.findViewById(R.id.languageDetail);
	    dateFormatDetail = (TextView) view.findViewById(R.id.dateFormatDetail);
	    timeFormatDetail = (TextView) view.findViewById(R.id.timeFormatDetail);
	    smsBox = (CheckBox) view.findViewById(R.id.smsBox);
	    scrollSpeedDetail = (TextView) view.findViewById(R.id.scrollSpeedDetail);
	    scrollDelayDetail = (TextView) view.findViewById(R.id.scrollDelayDetail);
	    hidView = view.findViewById(R.id.hidView);
	    hidLayout = (LinearLayout) view.findViewById(R.id.hidLayout);
	    smsView = view.findViewById(R.id.smsView);
	    smsLayout = (LinearLayout) view.findViewById(R.id.smsLayout);
	    scrollSpeedView = view.findViewById(R.id.scrollSpeedView);
	    scrollSpeedLayout = (LinearLayout) view.findViewById(R.id.scrollSpeedLayout);
	    scrollDelayView = view.findViewById(R.id.scrollDelayView);
	    scrollDelayLayout = (LinearLayout) view.findViewById(R.id.scrollDelayLayout);
	    googleNowView = view.findViewById(R.id.googleNowView);
	    googleNowLayout = (LinearLayout) view.findViewById(R.id.googleNowLayout);
	    googleNowBox = (CheckBox) view.findViewById(R.id.googleNowBox);
	    phoneAnsweringView = view.findViewById(R.id.phoneAnsweringView);
	    phoneAnsweringLayout = (LinearLayout) view.findViewById(R.id.phoneAnsweringLayout);
	    phoneAnsweringBox = (CheckBox) view.findViewById(R.id.phoneAnsweringBox);
	    characterLimitBox = (CheckBox) view.findViewById(R.id.characterLimitBox);
	    characterLimitView = view.findViewById(R.id.characterLimitView);
	    characterLimitLayout = (LinearLayout) view.findViewById(R.id.characterLimitLayout);
	    boldNumbersView = view.findViewById(R.id.boldNumbersView);
	    boldNumbersBox = (CheckBox) view.findViewById(R.id.boldNumbersBox);
	    boldNumbersLayout = (LinearLayout) view.findViewById(R.id.boldNumbersLayout);    
	   
	    // Store the users selection while the menu is open, in case they want to cancel out
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // Missing keys default to empty strings and zeros. A pendingDelay of 0 stands for 5
	    // seconds in the delay mapping.
	    pendingLanguage = settings.getString("language","");
	    pendingDate = settings.getString("date_format","");
	    pendingTime = settings.getString("time_format","");
	    pendingScroll = settings.getInt("scroll_speed", 0);
	    pendingDelay = settings.getInt("scroll_delay",0);
	    
	    // On firmware 2.19 or newer, a stored language equal to the chinese_old string is swapped
	    // for chinese_traditional. This matches the newer list shown by the language picker, and
	    // the swapped value is what a confirm writes back.
	    if(settings.getFloat("firmware_version", 0) >= 2.19f) {
	    	// The comparison ignores case, so any casing of the old label is replaced.
	    	if(pendingLanguage.equalsIgnoreCase(getResources().getString(R.string.chinese_old))) {
	    		pendingLanguage = getResources().getString(R.string.chinese_traditional);
	    	}
	    }
	    
	    // Update when watch settings or restriction control info arrive
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(setupReceiver);
	    // The same receiver is registered once for each action. The unregister call just before
	    // clears registrations left from an earlier onCreateView, so a rebuilt view does not add a
	    // second copy.
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(setupReceiver, new IntentFilter(HomeFragment.WATCH_SETTINGS));
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(setupReceiver, new IntentFilter("Restriction control"));

	    return view;
	}
	
	/**
	 * Handles taps for the rows and the confirm button by switching on the view id. This is the
	 * only place choices are gathered and the only place they are saved.
	 */
	public void onClick(View v) {
		switch(v.getId()) {
			// A tap on the whole row flips the checkbox, so the row works as a larger touch
			// target. The other plain toggle rows below follow the same pattern.
			case R.id.smsLayout:
				if(smsBox.isChecked()) {
					smsBox.setChecked(false);
				} else {
					smsBox.setChecked(true);
				}
				break;
			case R.id.languageLayout: {
				// A new dialog is built on each tap. Picking an item stores it in pendingLanguage,
				// shows it in the detail text and closes the dialog.
				languageDialog = new Dialog(getActivity());
				languageDialog.setTitle(getResources().getString(R.string.language_dialog));
			    LayoutInflater languageLayout = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
			    View languageView = languageLayout.inflate(R.layout.list_view,null,false);
			    languageDialog.setContentView(languageView);
			    languageDialog.setCancelable(true);
			    // The title view is set to wrap so long translated titles are not cut to one line.
			    TextView title = (TextView) languageDialog.findViewById( android.R.id.title );
			    title.setSingleLine(false);
			    
			    ListView languageList  = (ListView) languageDialog.findViewById(R.id.listBody);
			    languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The picked string itself becomes the stored language, so the array
						// entries must be exactly the values the rest of the app expects.
						pendingLanguage = parent.getItemAtPosition(position).toString();
						languageDetail.setText(parent.getItemAtPosition(position).toString());
					
						languageDialog.cancel();
					}
			    });
			    // The list depends on firmware: language_display for 2.19 and newer, language_old
			    // below that. A missing firmware_version reads as 0 and gets the old list.
			    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			    if(settings.getFloat("firmware_version", 0) >= 2.19f) {
			    	languageList.setAdapter(new ArrayAdapter<String>(getActivity(),
					        android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.language_display)));
			    }
			    else {
			    	languageList.setAdapter(new ArrayAdapter<String>(getActivity(),
					        android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.language_old)));
			    }
			    languageDialog.show();
				break;
			}
			case R.id.ledLayout:
				if(ledBox.isChecked()) {
					ledBox.setChecked(false);
				} else {
					ledBox.setChecked(true);
				}
				break;
			case R.id.leashLayout:
				if(leashBox.isChecked()) {
					leashBox.setChecked(false);
				} else {
					leashBox.setChecked(true);
				}
				break;
			case R.id.gestureLayout:
				if(gestureBox.isChecked()) {
					gestureBox.setChecked(false);
				} else {
					gestureBox.setChecked(true);
				}
				break;
			case R.id.dateFormatLayout:
				 // The date format picker works like the language picker. The pick goes into
				 // pendingDate and the detail text, and then the dialog closes.
				 dateFormatDialog = new Dialog(getActivity());
				 dateFormatDialog.setTitle(getResources().getString(R.string.date_format_dialog));
				 LayoutInflater dateLayout = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				 View dateView = dateLayout.inflate(R.layout.list_view,null,false);
				 dateFormatDialog.setContentView(dateView);
				 dateFormatDialog.setCancelable(true);
				 TextView title = (TextView) dateFormatDialog.findViewById( android.R.id.title );
			     title.setSingleLine(false);
				    
			     ListView dateList  = (ListView) dateFormatDialog.findViewById(R.id.listBody);
			     dateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						pendingDate = parent.getItemAtPosition(position).toString();
						dateFormatDetail.setText(parent.getItemAtPosition(position).toString());
					
						dateFormatDialog.cancel();
					}
			     });

			     dateList.setAdapter(new ArrayAdapter<String>(getActivity(),
				        android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.date_format)));
			    dateFormatDialog.show();
				break;
			// The time format picker follows the same flow, storing the pick in pendingTime.
			case R.id.timeFormatLayout:
				timeFormatDialog = new Dialog(getActivity());
				timeFormatDialog.setTitle(getResources().getString(R.string.time_format_dialog));
				LayoutInflater timeFormatLayout = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				View timeFormatView = timeFormatLayout.inflate(R.layout.list_view,null,false);
				timeFormatDialog.setContentView(timeFormatView);
				timeFormatDialog.setCancelable(true);
				TextView title2 = (TextView) timeFormatDialog.findViewById( android.R.id.title );
				title2.setSingleLine(false);
				    
				ListView timeFormatList  = (ListView) timeFormatDialog.findViewById(R.id.listBody);
				timeFormatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						pendingTime = parent.getItemAtPosition(position).toString();
						timeFormatDetail.setText(parent.getItemAtPosition(position).toString());
					
						timeFormatDialog.cancel();
					}
				});

				timeFormatList.setAdapter(new ArrayAdapter<String>(getActivity(),
				        android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.time_format)));
				timeFormatDialog.show();
				break;
			// The scroll speed dialog uses a 0 to 3 seek bar. The stored value equals the
			// progress, and labels show progress plus 1. For example, a stored 2 sets progress 2
			// and shows 3.
			case R.id.scrollSpeedLayout:
				scrollSpeedDialog = new Dialog(getActivity());
				scrollSpeedDialog.setTitle(getResources().getString(R.string.scroll_speed_dialog));
				LayoutInflater scrollSpeedList = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View scrollSpeedDialogView = scrollSpeedList.inflate(R.layout.seekbar, null,false);
				TextView title3 = (TextView) scrollSpeedDialog.findViewById(android.R.id.title);
				title3.setSingleLine(false);
				scrollSpeedDialog.setContentView(scrollSpeedDialogView);
				scrollSpeedDialog.setCancelable(true);
				final TextView tv = (TextView) scrollSpeedDialog.findViewById(R.id.progressTextView);
				// The label starts at the current pending speed plus 1, before any drag.
				tv.setText(String.valueOf(pendingScroll + 1));
				SeekBar sb = (SeekBar) scrollSpeedDialog.findViewById(R.id.seekBar);
			    sb.setProgress(pendingScroll);
			    // The seek bar limit is 3, giving four speed steps.
			    sb.setMax(3);
			    sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			    	@Override public void onStopTrackingTouch(SeekBar seekBar) {
			    		// The value is kept only when the touch ends. The labels follow every
			    		// change, so the detail text can show a value before pendingScroll takes it.
			    		pendingScroll = seekBar.getProgress();
			    	}
			    	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			    	// Both the dialog label and the row's detail text follow the bar live, while
			    	// pendingScroll changes only when the touch ends.
			    	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			    		tv.setText(String.valueOf(progress+1));
			    		scrollSpeedDetail.setText(String.valueOf(progress+1));
			    	}
			    });

			    scrollSpeedDialog.show();
				break;
			// The scroll delay dialog has a progress that runs the opposite way from the stored
			// value. Stored 3 is progress 0 and 2 seconds; stored 0 is progress 3 and 5 seconds.
			// In general, seconds = progress + 2 and stored = 3 - progress.
			case R.id.scrollDelayLayout:			
				// These defaults match stored 0 (5 seconds, progress 3) for any pendingDelay
				// outside 0 to 3. That is why the pendingDelay == 0 branch sets the same numbers.
				int setupDelay = 0;
				int shownDelay = 5;
				
				if(pendingDelay == 3) {
					shownDelay = 2;
					setupDelay = 0;
				}
				else if(pendingDelay == 2) {
					shownDelay = 3;
					setupDelay = 1;
				}
				else if(pendingDelay == 1) {
					shownDelay = 4;
					setupDelay = 2;
				}
				else if(pendingDelay == 0) {
					shownDelay = 5;
					setupDelay = 3;
				}
				
				scrollDelayDialog = new Dialog(getActivity());
				scrollDelayDialog.setTitle(getResources().getString(R.string.alert_scroll_delay_dialog));
				LayoutInflater scrollDelayList = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View scrollDelayDialogView = scrollDelayList.inflate(R.layout.seekbar, null,false);
				TextView title4 = (TextView) scrollDelayDialog.findViewById(android.R.id.title);
				title4.setSingleLine(false);
				scrollDelayDialog.setContentView(scrollDelayDialogView);
				scrollDelayDialog.setCancelable(true);
				final TextView scrollDelayTv = (TextView) scrollDelayDialog.findViewById(R.id.progressTextView);		
				// The row text is refreshed from pendingDelay when the dialog opens, which
				// replaces any label left from an earlier drag that never finished.
				scrollDelayDetail.setText(Integer.toString(shownDelay) + " " + getResources().getString(R.string.seconds));				
				scrollDelayTv.setText(String.valueOf(shownDelay) + " " + getResources().getString(R.string.seconds));
			
				SeekBar scrollDelaySb = (SeekBar) scrollDelayDialog.findViewById(R.id.seekBar);
				// The bar opens at the progress for the pending value. For example, a pendingDelay
				// of 1 gives progress 2, shown as 4 seconds.
				scrollDelaySb.setProgress(setupDelay);
				scrollDelaySb.setMax(3);
				scrollDelaySb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public void onStopTrackingTouch(SeekBar seekBar) {
						// The progress is turned back to the stored scale when the touch ends.
						// Progress 0, 1 and 2 give 3, 2 and 1, and progress 3 keeps the default 0.
						// For example, dragging to progress 1 stores 2, which is 3 seconds.
						int delay = 0;
						if(seekBar.getProgress() == 0) {
							delay = 3;
						}
						else if(seekBar.getProgress() == 1) {
							delay = 2;
						}
						else if(seekBar.getProgress() == 2) {
							delay = 1;
						}
						pendingDelay = delay;
					}
					@Override public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// The labels show seconds as progress plus 2, so the four steps read 2, 3,
						// 4 and 5.
						scrollDelayTv.setText(String.valueOf(progress+2) + " " + getResources().getString(R.string.seconds));
						scrollDelayDetail.setText(String.valueOf(progress+2) + " " + getResources().getString(R.string.seconds));
					}
				});

				scrollDelayDialog.show();
				break;
			case R.id.googleNowLayout:
				if(googleNowBox.isChecked()) {
					googleNowBox.setChecked(false);
				}
				else {
					googleNowBox.setChecked(true);
				}
				break;
			case R.id.phoneAnsweringLayout:
				if(phoneAnsweringBox.isChecked()) {
					phoneAnsweringBox.setChecked(false);
				}
				else {
					phoneAnsweringBox.setChecked(true);
				}
				break;
			// The character limit row opens RestrictionControlActivity instead of toggling its
			// box. Only a direct tap on the box toggles it.
			case R.id.characterLimitLayout:
				Intent i = new Intent(getActivity(), RestrictionControlActivity.class);
		    	startActivity(i);
				break;
			// When the box has just been checked while the stored status is not the connected
			// string, a toast warns the user, but the box stays checked. Unchecking gives no
			// warning.
			case R.id.characterLimitBox:
				if(characterLimitBox.isChecked()) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				
					// The fallback "Connection Status" is used when no status is stored, and it
					// fails the comparison unless it equals the connected string.
					if(!settings.getString("connection_status","Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
						Toast.makeText(getActivity(),getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();	
					}
				}
				break;
			case R.id.boldNumbersLayout:
				// Inverts the box in one step, doing the same job as the if/else toggles above.
				boldNumbersBox.setChecked(!boldNumbersBox.isChecked());
				break;
			case R.id.confirmChangesButton:
				// The whole save depends on the stored connection status. When it does not match,
				// only a toast appears and the pending choices and boxes stay as they are.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Nothing is written unless connection_status matches the connected string, so
				// pending choices remain only in the pending fields.
				if(settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
					SharedPreferences.Editor setupEditor = settings.edit();
					
					// With dnd and dnd_auto_leash_off both set, confirming with leash checked
					// clears dnd_auto_leash_off in the same edit.
					if(settings.getBoolean("dnd", false)
							&& settings.getBoolean("dnd_auto_leash_off", false)
							&& leashBox.isChecked()) {
						setupEditor.putBoolean("dnd_auto_leash_off", false);
					}
					
					// Every pending field and checkbox is written in one editor. On/off values
					// come from the boxes as they are now, and the text and number values come
					// from the pending fields.
					setupEditor.putString("language", pendingLanguage);
			    	setupEditor.putBoolean("led", ledBox.isChecked());
			    	setupEditor.putBoolean("leash", leashBox.isChecked());
			    	setupEditor.putBoolean("gesture", gestureBox.isChecked());
			    	setupEditor.putString("date_format", pendingDate);
			    	setupEditor.putString("time_format", pendingTime);
			    	setupEditor.putInt("scroll_speed", pendingScroll);
			    	// The value stored here is on the 0 to 3 scale, not seconds. For example, 3
			    	// means 2 seconds.
			    	setupEditor.putInt("scroll_delay", pendingDelay);
			    	setupEditor.putBoolean("google_now", googleNowBox.isChecked());
			    	setupEditor.putBoolean("phone_answering", phoneAnsweringBox.isChecked());
			    	// The same firmware split as onResume decides which box feeds no_sms_limit. At
			    	// 2.00 or newer the character limit box is inverted, so checked stores false.
			    	// Between 1.26 (exclusive) and 2.00 the sms box is stored as it is. At 1.26 or
			    	// lower the key is not written.
			    	if(settings.getFloat("firmware_version", 0) >= 2.00f) {
			    		if(characterLimitBox.isChecked()) {
			    			Log.d(TAG,"character limit is on");
			    		}
			    		else {
			    			Log.d(TAG,"character limit is off");
			    		}
			    		setupEditor.putBoolean("no_sms_limit",!characterLimitBox.isChecked());
			    	}
			    	else if(settings.getFloat("firmware_version", 0) > 1.26f) {
			    		if(smsBox.isChecked()) {
			    			Log.d(TAG,"no sms limit is on");
			    		}
			    		else {
			    			Log.d(TAG,"no sms limit is off");
			    		}
			    		setupEditor.putBoolean("no_sms_limit", smsBox.isChecked());
			    	}
			    	setupEditor.putBoolean("bold_numbers", boldNumbersBox.isChecked());
			    	// commit writes synchronously, so the values are in preferences before
			    	// WatchSettingsService is started on the next lines.
			    	setupEditor.commit();
			    	Toast.makeText(getActivity(), getResources().getString(R.string.sent_settings_to_watch), Toast.LENGTH_SHORT).show();
			    	getActivity().startService(new Intent(getActivity(), WatchSettingsService.class));  
				}
				else {
					// The same warning the character limit box shows. Nothing was written.
					Toast.makeText(getActivity(),getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();	
				}
				break;
		}
	}
	
	/**
	 *	Updates the UI when the setup fragment is selected, and updates the information from the watch.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d(TAG,"Setup fragment onResume");
		
		// The views are filled from stored values, not from the pending fields, so choices picked
		// but not confirmed are no longer shown on resume. The pending fields themselves keep
		// those choices.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    languageDetail.setText(settings.getString("language", ""));
	    dateFormatDetail.setText(settings.getString("date_format", ""));
	    timeFormatDetail.setText(settings.getString("time_format", ""));
	    ledBox.setChecked(settings.getBoolean("led", false));
	    leashBox.setChecked(settings.getBoolean("leash", false));
	    gestureBox.setChecked(settings.getBoolean("gesture", false));
	    
	    // firmware_version picks one of three row sets. At 2.00 or newer, the scroll, phone
	    // answering, character limit and bold numbers rows are shown, and Google Now depends on
	    // the API level and whether the package is installed. Above 1.26 but below 2.00, the sms
	    // and scroll rows are shown. At 1.26 or lower, all of these rows are hidden. The hid rows
	    // are hidden in every case.
	    if(settings.getFloat("firmware_version", 0) >= 2.00f) {
	    	hidView.setVisibility(View.GONE);
	    	hidLayout.setVisibility(View.GONE);
	    	smsView.setVisibility(View.GONE);
	    	smsLayout.setVisibility(View.GONE);
	    	scrollSpeedView.setVisibility(View.VISIBLE);
	    	scrollSpeedLayout.setVisibility(View.VISIBLE);
	    	scrollDelayView.setVisibility(View.VISIBLE);
	    	scrollDelayLayout.setVisibility(View.VISIBLE);
	    	// The Google Now row can appear only on Jelly Bean or newer.
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    		try {
		    		// The installed-package lookup decides visibility. A missing package throws
		    		// NameNotFoundException, and the catch hides the row.
		    		ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.google.android.googlequicksearchbox", 0);
		    		if(info != null) {
		    			googleNowView.setVisibility(View.VISIBLE);
			        	googleNowLayout.setVisibility(View.VISIBLE);
		    		}
		    	} catch(PackageManager.NameNotFoundException e) {
		    		googleNowView.setVisibility(View.GONE);
		        	googleNowLayout.setVisibility(View.GONE);
		    	}
	    	}
	    	else {
	    		googleNowView.setVisibility(View.GONE);
        		googleNowLayout.setVisibility(View.GONE);
	    	}
	    	phoneAnsweringView.setVisibility(View.VISIBLE);
	    	phoneAnsweringLayout.setVisibility(View.VISIBLE);
	    	
	    	characterLimitView.setVisibility(View.VISIBLE);
	    	characterLimitLayout.setVisibility(View.VISIBLE);
	    	
	    	boldNumbersView.setVisibility(View.VISIBLE);
	    	boldNumbersLayout.setVisibility(View.VISIBLE);	    	
	    }
	    else if(settings.getFloat("firmware_version", 0) > 1.26f) {
	    	hidView.setVisibility(View.GONE);
	    	hidLayout.setVisibility(View.GONE);
	    	smsView.setVisibility(View.VISIBLE);
	    	smsLayout.setVisibility(View.VISIBLE);
	    	scrollSpeedView.setVisibility(View.VISIBLE);
	    	scrollSpeedLayout.setVisibility(View.VISIBLE);
	    	scrollDelayView.setVisibility(View.VISIBLE);
	    	scrollDelayLayout.setVisibility(View.VISIBLE);
	    	googleNowView.setVisibility(View.GONE);
	    	googleNowLayout.setVisibility(View.GONE);
	    	phoneAnsweringView.setVisibility(View.GONE);
	    	phoneAnsweringLayout.setVisibility(View.GONE);
	    	characterLimitView.setVisibility(View.GONE);
	    	characterLimitLayout.setVisibility(View.GONE);
	    	boldNumbersView.setVisibility(View.GONE);
	    	boldNumbersLayout.setVisibility(View.GONE);
	    }
	    else {
	    	hidView.setVisibility(View.GONE);
	    	hidLayout.setVisibility(View.GONE);
	    	smsView.setVisibility(View.GONE);
	    	smsLayout.setVisibility(View.GONE);
	    	scrollSpeedView.setVisibility(View.GONE);
	    	scrollSpeedLayout.setVisibility(View.GONE);
	    	scrollDelayView.setVisibility(View.GONE);
	    	scrollDelayLayout.setVisibility(View.GONE);
	    	googleNowView.setVisibility(View.GONE);
	    	googleNowLayout.setVisibility(View.GONE);
	    	phoneAnsweringView.setVisibility(View.GONE);
	    	phoneAnsweringLayout.setVisibility(View.GONE);
	    	characterLimitView.setVisibility(View.GONE);
	    	characterLimitLayout.setVisibility(View.GONE);
	    	boldNumbersView.setVisibility(View.GONE);
	    	boldNumbersLayout.setVisibility(View.GONE);
	    }
	    
	    // Scroll speed on 1 - 4 scale for users
	    scrollSpeedDetail.setText(Integer.toString(settings.getInt("scroll_speed", 0) + 1));
	    
	    // The stored value is mapped to seconds: 3 gives 2, 2 gives 3, 1 gives 4, and 0 or any
	    // other value gives 5.
	    int delay = 0;
	    // UI values for scroll delay in seconds
	    if(settings.getInt("scroll_delay",0) == 3) {
	    	delay = 2;
	    }
	    else if(settings.getInt("scroll_delay",0) == 2) {
	    	delay = 3;
	    }
	    else if(settings.getInt("scroll_delay",0) == 1) {
	    	delay = 4;
	    }
	    else {
	    	delay = 5;
	    }
	    scrollDelayDetail.setText(Integer.toString(delay) + " " + getResources().getString(R.string.seconds));	    
	    googleNowBox.setChecked(settings.getBoolean("google_now",false));
	    phoneAnsweringBox.setChecked(settings.getBoolean("phone_answering",false));
	    
	    // The firmware split matches the confirm branch, so each box shows what confirm would
	    // store. The character limit box is shown inverted from no_sms_limit. For example, a
	    // stored false shows as checked.
	    if(settings.getFloat("firmware_version", 0) >= 2.00f) {
	    	characterLimitBox.setChecked(!settings.getBoolean("no_sms_limit",false));
	    }
	    else if(settings.getFloat("firmware_version", 0) > 1.26f) {
	    	smsBox.setChecked(settings.getBoolean("no_sms_limit",false));
	    }
	    
	    // When restriction_control is set, the character limit box can no longer be clicked or
	    // focused, and its state comes only from stored data. The receiver repeats this rule when
	    // new data arrives.
	    if(settings.getBoolean("restriction_control", false)) {
	    	characterLimitBox.setClickable(false);
	    	characterLimitBox.setFocusable(false);
	    }
	    else {
	    	characterLimitBox.setClickable(true);
	    	characterLimitBox.setFocusable(true);
	    }
	    	      
	    boldNumbersBox.setChecked(settings.getBoolean("bold_numbers",false));
	    
	    // Request the watch's current setup info
	    getActivity().startService(new Intent(getActivity(), WatchSetupInfoService.class));
	    
	    // Reset if it was scrolled down from the bottom
        ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.setupScrollView);
        // scrollTo(0, 0) puts the setup list back at its top on every resume.
        scrollView.scrollTo(0, 0);
	    
	    // Get restriction control info
	    getActivity().startService(new Intent(getActivity(), RestrictionControlInfoService.class));
	}
	
	/**
	 * Stops broadcast delivery and closes any open picker dialog when the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering removes both action registrations for this receiver at once.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(setupReceiver);
		// A picker still open goes with the screen.
		for (Dialog dialog : new Dialog[] { languageDialog, dateFormatDialog, timeFormatDialog, scrollSpeedDialog, scrollDelayDialog })
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
	}
	
	/**
     * Updates the checkboxes and detailed text views from the services.
     */
    private BroadcastReceiver setupReceiver = new BroadcastReceiver() {        
    	@Override
        public void onReceive(Context context, Intent intent) {
    		// Only the two actions registered in onCreateView reach this receiver, and any other
    		// action is ignored.
    		String action = intent.getAction();
    		
    		// Fresh watch settings replace both the shown values and the pending values, so a
    		// confirm after this sends the watch's values unless the user changes them again.
    		if(action.equals(HomeFragment.WATCH_SETTINGS)) {
    			// This branch repeats the value filling from onResume but not the row visibility,
    			// so rows shown or hidden by firmware stay as onResume set them.
    			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                languageDetail.setText(settings.getString("language", ""));
                dateFormatDetail.setText(settings.getString("date_format", ""));
                timeFormatDetail.setText(settings.getString("time_format", ""));
	    	    ledBox.setChecked(settings.getBoolean("led", false));
	    	    leashBox.setChecked(settings.getBoolean("leash", false));
	    	    gestureBox.setChecked(settings.getBoolean("gesture", false));
	    	    
	    	    // Scroll speed on 1 - 4 scale for users
	    	    scrollSpeedDetail.setText(Integer.toString(settings.getInt("scroll_speed", 0) + 1));
	    	    
	    	    // This delay mapping is the same as in onResume: stored 3, 2 and 1 give 2, 3 and 4
	    	    // seconds, and anything else gives 5.
	    	    int delay = 0;
	    	    // UI values for scroll delay in seconds
	    	    if(settings.getInt("scroll_delay",0) == 3) {
	    	    	delay = 2;
	    	    }
	    	    else if(settings.getInt("scroll_delay",0) == 2) {
	    	    	delay = 3;
	    	    }
	    	    else if(settings.getInt("scroll_delay",0) == 1) {
	    	    	delay = 4;
	    	    }
	    	    else {
	    	    	delay = 5;
	    	    }
	    	    scrollDelayDetail.setText(Integer.toString(delay) + " " + getResources().getString(R.string.seconds));
	    	    googleNowBox.setChecked(settings.getBoolean("google_now",false));
	    	    phoneAnsweringBox.setChecked(settings.getBoolean("phone_answering", false));
	    	    if(settings.getFloat("firmware_version", 0) >= 2.00f) {
		    	    characterLimitBox.setChecked(!settings.getBoolean("no_sms_limit",false));
		    	}
		        else if(settings.getFloat("firmware_version", 0) > 1.26f) {
		        	smsBox.setChecked(settings.getBoolean("no_sms_limit",false));
		        }
	    	    
	    	    boldNumbersBox.setChecked(settings.getBoolean("bold_numbers",false));
	    	    
	    	    // the pending values that hold the user's selections
	    	    pendingLanguage = settings.getString("language","");
	    	    // The pending fields are reseeded here too, but without the Chinese label swap
	    	    // done in onCreateView.
	    	    pendingDate = settings.getString("date_format","");
	    	    pendingTime = settings.getString("time_format","");
	    	    pendingScroll = settings.getInt("scroll_speed", 0);
	    	    pendingDelay = settings.getInt("scroll_delay",0);
	    	    
	    	    // Enables or disables the character limit box, as onResume does.
	    	    if(settings.getBoolean("restriction_control", false)) {
	    	    	characterLimitBox.setClickable(false);
	    	    	characterLimitBox.setFocusable(false);
	    	    }
	    	    else {
	    	    	characterLimitBox.setClickable(true);
	    	    	characterLimitBox.setFocusable(true);
	    	    }
    		}
    		else if(action.equals("Restriction control")) {
    			// The restriction branch refreshes only the character limit box. It always applies
    			// the inverted no_sms_limit value, whatever the firmware version.
    			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    			characterLimitBox.setChecked(!settings.getBoolean("no_sms_limit",false));
    			if(settings.getBoolean("restriction_control", false)) {
	    	    	characterLimitBox.setClickable(false);
	    	    	characterLimitBox.setFocusable(false);
	    	    }
	    	    else {
	    	    	characterLimitBox.setClickable(true);
	    	    	characterLimitBox.setFocusable(true);
	    	    }
    		}
    	}
    };
}
