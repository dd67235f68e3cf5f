/*
 * Shows the stored silent alarms in a list and lets the user add, edit, delete and toggle them,
 * set a vibration intensity, and dismiss a ringing alarm. Each change is first written to
 * SilentAlarmsDatabase or to the default shared preferences. A service such as SilentAlarmsService
 * is then started so the watch gets the new state. Rows are built from the database cursor in
 * cursor order, so a list position also serves as the row index passed to the database and to
 * EditSilentAlarmActivity. Local broadcasts refresh the list and the dismiss button, and a
 * 10-second timer batches slider changes into one resend.
 */
package com.valvitro.martianwatchalerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SilentAlarmsFragment extends SherlockFragment implements SeekBar.OnSeekBarChangeListener {
	private static String TAG = "SilentAlarmsFragment";
	
	private ListView silentAlarmsListView;
	private ArrayAdapter<SilentAlarmCell> silentAlarmsAdapter;
	private Button addButton;
	private TextView silentAlarmsVibrationProgressText;
	private SeekBar silentAlarmsVibrationSlider;
	private Dialog vibrationIntensityDialog;
	
	/**
	 * True from a main-slider release until the delayed resend runs or onPause sends it, so a
	 * pending intensity change is not lost when the screen is left.
	 */
	private boolean isIntensityChanged;

	private Button dismissButton;
	private int rememberOriginalValue;
	
	
	/**
	 * One Timer thread serves the whole fragment, and each slider release queues its task here.
	 */
	private Timer timer = new Timer();
	
	/**
	 * Holds the last scheduled task so the next release or onPause can cancel it; a TimerTask can
	 * be scheduled only once, so a cancelled task is replaced with a new instance instead of being
	 * reused.
	 */
	private SilentAlarmsTimerTask silentAlarmsTask = new SilentAlarmsTimerTask();
    
	/**
	 * Runs on the Timer's own thread 10 seconds after it is scheduled. It restarts
	 * SilentAlarmsService, which resends every enabled alarm with the intensity now stored in
	 * preferences.
	 */
	class SilentAlarmsTimerTask extends TimerTask {
        public void run() { // to send the intents after short period of time of no events
        		getActivity().startService(new Intent(getActivity(), SilentAlarmsService.class));
        		
        		// Cleared so that onPause does not send the same change a second time.
        		isIntensityChanged = false;
        }
    };
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmenttab2, container, false);
        
        silentAlarmsListView = (ListView) view.findViewById(R.id.silentAlarmsListView);
        
        // Set up adapter
        silentAlarmsAdapter = new SilentAlarmsArrayAdapter(getActivity(), generateData());       
        
        // Set events on listView
        
        silentAlarmsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // pos is final because the dialog's Yes listener reads it after this method has
            // returned.
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, final long id){
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(
                		"Delete silent alarm?"
                		);
                
                // Set the alerts name
                SilentAlarmCell cell = (SilentAlarmCell)silentAlarmsListView.getItemAtPosition(pos);
                // The message names the row being removed by its formatted time and label, for
                // example a row shown as 7:30 AM.
                builder.setMessage("This will remove " + cell.time + " " + cell.label + ".");

                builder.setCancelable(true);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	SilentAlarmsDatabase db = new SilentAlarmsDatabase(getActivity());
	                    // The list position is used as the database row index, which matches
	                    // because the list is filled from the cursor in the same order.
	                    db.removeSilentAlarm(pos);
	                    db.close();
                    	// Add to list view
	                    updateListView();
	                    // A delete leaves at most four alarms, so adding is allowed again.
	                    addButton.setEnabled(true);
                    	
                    	// Restarting SilentAlarmsService resends the remaining enabled alarms, so
                    	// the watch drops the deleted one.
                    	getActivity().startService(new Intent(getActivity(), SilentAlarmsService.class));
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                
                AlertDialog dialog = builder.create();
                dialog.show();
            
                return true;
            }
        });
		
        silentAlarmsListView.setAdapter(silentAlarmsAdapter);
        
        addButton = (Button) view.findViewById(R.id.silentAlarmsAddButton);
        silentAlarmsVibrationProgressText = (TextView) view.findViewById(R.id.silentAlarmsVibrationProgressText);
        
        silentAlarmsVibrationSlider = (SeekBar) view.findViewById(R.id.silentAlarmsVibrationSlider);
        // The fragment listens to the main slider itself; onProgressChanged and
        // onStopTrackingTouch compare the SeekBar so they act only on this one.
        silentAlarmsVibrationSlider.setOnSeekBarChangeListener(this);

		// Check if the alarm needs to be reset
		this.isIntensityChanged = false;
		
		// Unregistering first keeps a recreated view from registering the same receiver twice.
		// Both actions are then routed to one receiver, which onDestroy removes again.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(silentAlarmsReceiver);
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(silentAlarmsReceiver, new IntentFilter("updateSilentAlarms"));
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(silentAlarmsReceiver, new IntentFilter("updateDNDAndDismiss"));
    	
    	dismissButton = (Button) view.findViewById(R.id.silentAlarmsDismissButton);
    	
        return view;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    this.setUserVisibleHint(true);
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
	    inflater.inflate(R.menu.silent_alarms, menu);
	}
 
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	   // info.position is the row the menu was opened on, the same index the database uses.
	   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	   boolean handled = false;
	   
	   switch (item.getItemId()) {
	      case R.id.editAlarm:
        	Intent editSilentAlarmIntent = new Intent(getActivity(), EditSilentAlarmActivity.class);
			
        	// The "position" extra tells EditSilentAlarmActivity which row to edit; the add button
        	// starts the activity without it.
        	editSilentAlarmIntent.putExtra("position", info.position);
        	startActivity(editSilentAlarmIntent);
	    	
	         handled = true;
	         break;
	      case R.id.deleteAlarm:
	    	  SilentAlarmsDatabase db = new SilentAlarmsDatabase(getActivity());
	    	  // Removes the row by list position, as the long-press dialog does.
	    	  db.removeSilentAlarm(info.position);
	    	  db.close();
	    	  
	    	  // One alarm was just removed, so the five-alarm cap cannot be in force.
	    	  addButton.setEnabled(true);
	    	  
	    	  getActivity().startService(new Intent(getActivity(), SilentAlarmsService.class));
	         handled = true;
	         break;
	      default:
	         handled = super.onContextItemSelected(item);
	         break;
	   }
	   return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Load data into the listView
    	updateListView();
    	
    	// Blocks the add button
    	if(silentAlarmsAdapter.getCount() > 4) {
    		// With 5 rows the count exceeds 4 and adding is blocked; with 4 it stays enabled.
    		// onClick applies the same cap by requiring a count below 5.
    		addButton.setEnabled(false);
    	}
    	else {
    		addButton.setEnabled(true);
    	}
    	
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	// The stored intensity, or 10 when nothing has been saved yet, is shown both as text and
    	// as the slider position.
    	silentAlarmsVibrationProgressText.setText(Integer.toString(settings.getInt("silent_alarms_vibration_intensity", 10)));
		silentAlarmsVibrationSlider.setProgress(settings.getInt("silent_alarms_vibration_intensity", 10)); 
		
		// Recolors the dismiss button, whose flag may have changed while the fragment was paused.
		updateDNDAndDismiss();
	}

	/**
	 * Dispatches by view id: the add button, the intensity dialog, dismiss, a row tap, and a row's
	 * enable checkbox.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.silentAlarmsAddButton:
			
			SilentAlarmsDatabase db = new SilentAlarmsDatabase(getActivity());
			Cursor cursor = db.getSilentAlarmsCursor();
	        
			// Opens the editor only while fewer than five alarms exist, so an add button left
			// enabled still cannot create a sixth.
			if(cursor.getCount() < 5) {
				Intent addSilentAlarmIntent = new Intent(getActivity(), EditSilentAlarmActivity.class);
				startActivity(addSilentAlarmIntent);
			}
			
			db.close();

			break;
			
		// Opens a dialog to change the vibration intensity
		case R.id.silentAlarmsIntensityButton:	
			SharedPreferences vibrationIntensitySettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			vibrationIntensityDialog = new Dialog(getActivity());
			
        	vibrationIntensityDialog.setTitle(getResources().getString(R.string.scroll_speed_dialog));

        	LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        	View intensityView = inflater.inflate(R.layout.seekbar, null, false);
        	vibrationIntensityDialog.setContentView(intensityView);
        	
        	vibrationIntensityDialog.setCancelable(true);
    		
        	final TextView tv = (TextView) vibrationIntensityDialog.findViewById(R.id.progressTextView);
    	    tv.setText(String.valueOf(vibrationIntensitySettings.getInt("silent_alarms_vibration_intensity", 10)));
    	    
    	    final SeekBar sb = (SeekBar) vibrationIntensityDialog.findViewById(R.id.seekBar);
    	    sb.setProgress(vibrationIntensitySettings.getInt("silent_alarms_vibration_intensity", 10));
    	    // The dialog slider runs from 0 to 15, the same scale stored under
    	    // "silent_alarms_vibration_intensity".
    	    sb.setMax(15);
    		
    		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
    			@Override
    			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    				tv.setText(String.valueOf(progress));
    			}	
    			public void onStartTrackingTouch(SeekBar seekBar) {
    			}    
        		@Override
        		public void onStopTrackingTouch(SeekBar seekBar) {
        			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            		SharedPreferences.Editor editor = settings.edit();
            		// The value is saved each time the thumb is released, not while it is being
            		// dragged.
            		editor.putInt("silent_alarms_vibration_intensity", seekBar.getProgress());
    	    		editor.commit();
        		}
    		});	
    		
    		vibrationIntensityDialog.setOnShowListener(new DialogInterface.OnShowListener() {
    			public void onShow(DialogInterface dialog) {

    			}
    		});

    		// Closing the dialog restarts SilentAlarmsService, so the watch receives the alarm
    		// records carrying the new intensity.
    		vibrationIntensityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			public void onDismiss(DialogInterface dialog) {					
    				
    				getActivity().startService(new Intent(getActivity(), SilentAlarmsService.class));

    			}
    		});
    		vibrationIntensityDialog.show();
			
			break;
		
		case R.id.silentAlarmsDismissButton:
			
	        SharedPreferences alarmSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor alarmEditor = alarmSettings.edit();
			// Clearing both the active and snoozed flags marks no alarm as ringing. The button
			// turns black, as updateDNDAndDismiss would show it, before DismissSilentAlarmService
			// is started.
			alarmEditor.putBoolean("silent_alarm_active", false);
			alarmEditor.putBoolean("silent_alarm_snoozed", false);
			alarmEditor.commit();
			
			dismissButton.setTextColor(Color.BLACK);
			
			getActivity().startService(new Intent(getActivity(), DismissSilentAlarmService.class));
			break;

		case R.id.silentAlarmsTableCell:
			// The clicked view sits inside a list row, so getPositionForView gives that row's
			// index.
			int position = silentAlarmsListView.getPositionForView(v);
			
			Intent editSilentAlarmIntent = new Intent(getActivity(), EditSilentAlarmActivity.class);
			editSilentAlarmIntent.putExtra("position", position);
			startActivity(editSilentAlarmIntent);
			
			break;
		case R.id.silentAlarmsOnBox:
        	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        	
			int position2 = silentAlarmsListView.getPositionForView(v);
			
			// v is the checkbox itself, and findViewById returns the view when its own id matches;
			// its checked state after the click is the new enabled value.
			CheckBox check = (CheckBox) v.findViewById(R.id.silentAlarmsOnBox);
			
			if(check.isChecked()) {
				// Checked stores 1 and unchecked stores 0 in the enabled column, read back as
				// cursor column 1.
				saveToDatabase(1, position2);
			}
			
			else {
				saveToDatabase(0, position2);
			}
			
			
	        // The toggle is saved even while disconnected; the toast only warns when the stored
	        // connection status differs, ignoring case, from the connected text.
	        if(!settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected)))
	        	Toast.makeText(getActivity(), getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
	        
		default:
			break;
		}
	}
	
    /**
     * Rewrites one row with a new enabled flag. The time, repeat value, label and phone-only flag
     * are copied unchanged from the current cursor row, then the services that push alarms and
     * status to the watch are started.
     */
    private void saveToDatabase(int isEnabled, int alarmPosition) {

    	SilentAlarmsDatabase db = new SilentAlarmsDatabase(getActivity());
        Cursor cursor = db.getSilentAlarmsCursor();
        
        cursor.moveToPosition(alarmPosition);
        if(alarmPosition >=0) {
        	// Columns as read here are 2 for the time, 3 for the repeat value, 4 for the label and
        	// 5 for the phone-only dismiss flag; only the enabled value changes.
        	db.updateSilentAlarm(isEnabled, cursor.getString(2), cursor.getInt(3),
    			cursor.getString(4), cursor.getInt(5), alarmPosition);   	
        }
        db.close();
    	
		// Both services are started on every toggle, with SilentAlarmsService first.
		getActivity().startService(new Intent(getActivity(), SilentAlarmsService.class));
		getActivity().startService(new Intent(getActivity(), SilentAlarmDNDStatusService.class));
    }
    
    /**
     * Clears and refills the existing adapter so the ListView keeps the same adapter object. This
     * runs on resume, after a long-press delete, and on the "updateSilentAlarms" broadcast.
     */
    private void updateListView() {
    	// Load data into the listView
    	SilentAlarmsDatabase db = new SilentAlarmsDatabase(getActivity());
    	
        Cursor cursor = db.getSilentAlarmsCursor();
        
        silentAlarmsAdapter.clear();
        
        if(cursor.moveToFirst()) {
        	do {
	            // Stored times are hour and minute in 24-hour form separated by a colon; for
	            // example "19:05" sets hour 19 and minute 5 on today's date and is shown as "7:05
	            // PM".
	            String[] separatedTime = cursor.getString(2).split(":");
	            Calendar cal = Calendar.getInstance();
	            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separatedTime[0])); 
	            cal.set(Calendar.MINUTE, Integer.parseInt(separatedTime[1]));
	            // A column 5 value of 1 adds the phone-only dismiss note, otherwise the note is an
	            // empty string; a column 1 value of 1 marks the row enabled.
	            silentAlarmsAdapter.add(new SilentAlarmCell(DateFormat.format("h:mm a", cal.getTime()).toString(),
        				cursor.getString(4), cursor.getInt(3), 
        				(cursor.getInt(5) == 1) ? getResources().getString(R.string.dismiss_only_from_phone) : "",
        				cursor.getInt(1) == 1));	
        	} while (cursor.moveToNext());
       }
        
       cursor.close();
       db.close();
    }
    
	/**
	 * Builds the same cells as updateListView into a fresh list, which seeds the adapter in
	 * onCreateView before onResume reloads it.
	 */
	private ArrayList<SilentAlarmCell> generateData() {
		ArrayList<SilentAlarmCell> items = new ArrayList<SilentAlarmCell>();
		
    	SilentAlarmsDatabase db = new SilentAlarmsDatabase(getActivity());
    	
        Cursor cursor = db.getSilentAlarmsCursor();
        
        if(cursor.moveToFirst()) {
        	do {
	            String[] separatedTime = cursor.getString(2).split(":");
	            Calendar cal = Calendar.getInstance();
	            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separatedTime[0])); 
	            cal.set(Calendar.MINUTE, Integer.parseInt(separatedTime[1]));
	            items.add(new SilentAlarmCell(DateFormat.format("h:mm a", cal.getTime()).toString(),
        				cursor.getString(4), cursor.getInt(3), 
        				(cursor.getInt(5) == 1) ? getResources().getString(R.string.dismiss_only_from_phone) : "",
        				cursor.getInt(1) == 1));	
        	} while (cursor.moveToNext());
       }
        
       cursor.close();
       db.close();
		return items;
    }
	
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the main slider updates this text, because the dialog slider has its own listener.
		if(seekBar.equals(silentAlarmsVibrationSlider)) {
			silentAlarmsVibrationProgressText.setText(Integer.toString(seekBar.getProgress()));
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Saves the value, sends it to the watch at once through SilentAlarmsIntensityService, then
	 * restarts the 10-second countdown for the full resend.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		
		if(seekBar.equals(silentAlarmsVibrationSlider)) {
		    	
			silentAlarmsVibrationProgressText.setText(Integer.toString(seekBar.getProgress()));
			
			SharedPreferences pskeySettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor pskeyEditor = pskeySettings.edit();
	    	pskeyEditor.putInt("silent_alarms_vibration_intensity", seekBar.getProgress());
	    	pskeyEditor.commit();
			
	    	// Send the new intensity to the watch right away
			getActivity().startService(new Intent(getActivity(), SilentAlarmsIntensityService.class));		
			
			// Start timer for silent alarms intensity
			isIntensityChanged = true;
			// Cancelling the previous task means several releases within 10 seconds lead to one
			// SilentAlarmsService start; for example, releases at 0 s and 6 s give a single resend
			// at 16 s.
			silentAlarmsTask.cancel();
    		silentAlarmsTask = new SilentAlarmsTimerTask();
    		timer.schedule(silentAlarmsTask, 10000);
		}
	}
	

	@Override
	public void onPause() {
		super.onPause();
		// Check if the alarm needs to be reset
		
		if(isIntensityChanged) {
        	// Leaving the screen sends the pending change now instead of waiting for the timer.
        	silentAlarmsTask.cancel();
			getActivity().startService(new Intent(getActivity(), SilentAlarmsService.class));		
			
			isIntensityChanged = false;
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
		
		// Pairs with the registration made in onCreateView.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(silentAlarmsReceiver);
	}
	

	
	/**
	 * Lets other components refresh this screen: "updateSilentAlarms" reloads the list from the
	 * database, and "updateDNDAndDismiss" recolors the dismiss button.
	 */
	private BroadcastReceiver silentAlarmsReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (action.equals("updateSilentAlarms")) {
				updateListView();
			}
			else if (action.equals("updateDNDAndDismiss")) {
				updateDNDAndDismiss();
			}

		}
	};
	
	/**
	 * Red while "silent_alarm_active" is true, black otherwise, including when the key has never
	 * been set.
	 */
	public void updateDNDAndDismiss() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Boolean isSilentAlarmActive = prefs.getBoolean("silent_alarm_active", false);
		
		if(isSilentAlarmActive) {
			dismissButton.setTextColor(Color.RED);
		}
		else {
			dismissButton.setTextColor(Color.BLACK);
		}
	}
}
