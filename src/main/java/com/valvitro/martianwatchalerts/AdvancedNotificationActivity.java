/*
 * Lists the launchable installed apps and lets the user set, for each app, a four-step watch
 * vibration pattern and a notification on/off flag, all kept in the default SharedPreferences.
 * onResume loads the app list on a background task, sorts it and installs the adapter, and onPause
 * cancels that task. Tapping a row opens a dialog with four text slots, each holding a vibration
 * type name picked from a list. Set packs the slots into one int saved under "buzzer_" plus the
 * lowercased package, while Test sends the packed int to BuzzerConfigService. The packed value,
 * currentConfig, and the dialog views live in fields shared by the dialog's listeners.
 */
package com.valvitro.martianwatchalerts;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Row handling such as getListView and onListItemClick comes from the list activity base; row
 * positions match mApps indexes because the adapter is built from that same array.
 */
public class AdvancedNotificationActivity extends SherlockListActivity {

	/**
	 * Dialog for one app's pattern; it is rebuilt on each row tap, and its Set button cancels it
	 * after saving.
	 */
	private Dialog notificationVibrationDialog;
	/**
	 * Four spinners, one per pattern step, used only by the spinner-based dialog in
	 * configureNotificationAndVibration.
	 */
	private Spinner vibrationSpinner1, vibrationSpinner2, vibrationSpinner3, vibrationSpinner4;

	/**
	 * Last packed pattern built by a Set or Test handler; each handler recomputes it from scratch,
	 * so no value carries over between clicks.
	 */
	private int currentConfig;
	private static final String TAG = "AdvancedNotificationActivity";
	private AdvancedNotificationArrayAdapter adapter;
	/**
	 * Background task that loads the app list; it is kept so onPause can cancel it.
	 */
	private AsyncTask<AppInfo[], Void, AppInfo[]> getAppsTask;
	/**
	 * Sorted app list backing the adapter; list positions index into it, and it stays null until
	 * the first load completes.
	 */
	private AppInfo[] mApps;
	/**
	 * The four pattern slots of the text-based dialog; their displayed text is the pattern state,
	 * read back through getVibrationType on Set and Test.
	 */
	private TextView patternText1,patternText2,patternText3,patternText4;
	/**
	 * Picker dialog opened from a pattern slot; each open replaces the previous one.
	 */
	private Dialog vibrationTypesDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; it enables the progress indicator that is
		// toggled while apps load.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.installed_apps_listview);


		setTitle(R.string.installed_app_notifications);
        if (mApps != null) {
			mApps = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The progress indicator stays visible until onPostExecute hides it.
		setSupportProgressBarIndeterminateVisibility(true);
		// A fresh load runs on every resume, so apps installed while the activity was paused
		// appear on return.
		getAppsTask = new AsyncTask<AppInfo[], Void, AppInfo[]> () {

			@Override
			protected AppInfo[] doInBackground(AppInfo[]... params) {
				// The package manager queries run off the UI thread here.
				return getPackages();
			}

			@Override
			protected void onPostExecute(AppInfo[] result) {
				super.onPostExecute(result);
				setSupportProgressBarIndeterminateVisibility(false);
				// Runs on the UI thread; replacing mApps and the adapter together keeps row
				// positions aligned with the array the click handlers index.
				mApps = result;
				adapter = new AdvancedNotificationArrayAdapter(AdvancedNotificationActivity.this, mApps);
				setListAdapter(adapter);
			}

		}.execute(new AppInfo[0][]);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (getAppsTask != null) {
			// cancel(true) stops onPostExecute from running, so a paused activity never receives a
			// stale list; the field is cleared so the next resume starts its own task.
			getAppsTask.cancel(true);
			getAppsTask = null;
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The firmware version comes from preferences and defaults to 0.0 when unset, so a missing
		// value never opens the dialog.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (settings.getFloat("firmware_version", 0.0F) >= 2.0F) {
			final String appName = mApps[position].getName();
			final String appPackage = mApps[position].getPackage();
			// Both keys derive from the lowercased package: for com.example.App the pattern key is
			// buzzer_com.example.app and the flag key is com.example.app_notifications.
			configureVibrationPattern(appName, "buzzer_" + appPackage.toLowerCase(), appPackage.toLowerCase() + "_notifications");
		} else if (settings.getFloat("firmware_version", 0.0F) > 1.26F){
		}
	}

	protected boolean onLongListItemClick(View v, int position, long id) {
		return false;
	}

	/**
	 * Copies the filtered list into an array and sorts it by AppInfo's natural ordering, which
	 * Arrays.sort requires AppInfo to implement.
	 */
	private AppInfo[] getPackages() {
		final ArrayList<AppInfo> apps = getInstalledApps();
		AppInfo[] array = new AppInfo[apps.size()];
		apps.toArray(array);
		Arrays.sort(array);
		return array;
	}

	/**
	 * Builds one AppInfo for each package that has a launcher activity and is not excluded.
	 */
	private ArrayList<AppInfo> getInstalledApps() {
		PackageManager mPackageManager = getPackageManager();
		ArrayList<AppInfo> res = new ArrayList<AppInfo>(); 
		final HashSet<String> hs=new HashSet<String>();
		// Querying ACTION_MAIN with CATEGORY_LAUNCHER returns every activity shown in the app
		// drawer, which can include several for one package.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfos = mPackageManager.queryIntentActivities(mainIntent, 0);
		for (ResolveInfo info : resolveInfos) {
			ApplicationInfo applicationInfo = info.activityInfo.applicationInfo;
			String pname = applicationInfo.packageName;
			// Excludes a fixed list of package names, compared ignoring case, plus any package
			// whose name contains "calendar", where that check is case-sensitive.
			if (!(pname.equalsIgnoreCase("com.valvitro.martianwatchalerts") || pname.equalsIgnoreCase("com.valvitro.martianwatchnotifier") || pname.equalsIgnoreCase("com.facebook.katana") || pname.equalsIgnoreCase("com.twitter.android") || pname.equalsIgnoreCase("com.google.android.gm") || pname.equalsIgnoreCase("com.whatsapp") || pname.equalsIgnoreCase("jp.naver.line.android") || pname.equalsIgnoreCase("com.instagram.android") || pname.equalsIgnoreCase("com.pinterest") || pname.equalsIgnoreCase("com.google.android.apps.plus") || pname.equalsIgnoreCase("com.skype.raider") || pname.equalsIgnoreCase("com.renren.xiaonei.android") || pname.equalsIgnoreCase("co.vine.android") || pname.equalsIgnoreCase("com.tencent.mm") || pname.equalsIgnoreCase("com.linkedin.android") || pname.equalsIgnoreCase("com.android.calculator2") || pname.equalsIgnoreCase("com.android.settings") || pname.equalsIgnoreCase("com.android.providers.downloads.ui") || pname.equalsIgnoreCase("com.android.browser") || pname.equalsIgnoreCase("com.android.contacts") || pname.contains("calendar") || pname.equalsIgnoreCase("com.motorola.Camera") || pname.equalsIgnoreCase("com.motorola.setupwizard.devicesetup") || pname.equalsIgnoreCase("com.motorola.blur.helpcenter") || pname.equalsIgnoreCase("com.motorola.setup.outofbox") || pname.equalsIgnoreCase("com.motorola.filemanager") || pname.equalsIgnoreCase("com.motorola.motgallery") || pname.equalsIgnoreCase("com.motorola.motmusic") || pname.equalsIgnoreCase("com.vzw.hss.myverizon") || pname.equalsIgnoreCase("com.sec.android.app.calculator") || pname.equalsIgnoreCase("com.sec.android.app.myfiles") || pname.equalsIgnoreCase("com.sec.android.app.camera") || pname.equalsIgnoreCase("com.cooliris.media") || pname.equalsIgnoreCase("com.sec.android.mimage.photoretouching") || pname.equalsIgnoreCase("com.samsung.swift.app.kiesair") || pname.equalsIgnoreCase("com.sec.android.app.controlpanel") || pname.equalsIgnoreCase("com.sec.android.app.voicerecorder") || pname.equalsIgnoreCase("com.tmobile.d411") || pname.equalsIgnoreCase("com.tmobile.selfhelp") || pname.equalsIgnoreCase("com.tmobile.moreforme") || pname.equalsIgnoreCase("com.tmobile.pr.mytmobile") || pname.equalsIgnoreCase("com.cequint.ecid") || pname.equalsIgnoreCase("com.android.camera") || pname.equalsIgnoreCase("com.android.htccontacts") || pname.equalsIgnoreCase("com.htc.album") || pname.equalsIgnoreCase("com.htc.pdfviewer") || pname.equalsIgnoreCase("com.htc.home.personalize") || pname.equalsIgnoreCase("com.htc.android.htcsetupwizard") || pname.equalsIgnoreCase("com.android.stk") || pname.equalsIgnoreCase("com.htc.taskmanager") || pname.equalsIgnoreCase("11.1 com.adobe.flashplayer") || pname.equalsIgnoreCase("com.htc.friendstream") || pname.equalsIgnoreCase("com.infraware.docmaster") || pname.equalsIgnoreCase("com.melodis.midomiMusicIdentifier.freemium") || pname.equalsIgnoreCase("com.htc.stock") || pname.equalsIgnoreCase("com.android.voicedialer") || pname.equalsIgnoreCase("com.htc.soundrecorder") || pname.equalsIgnoreCase("com.htc.Weather") || pname.equalsIgnoreCase("com.htc.WifiRouter") || pname.equalsIgnoreCase("com.att.myWireless") || pname.equalsIgnoreCase("com.lge.camer") || pname.equalsIgnoreCase("com.android.soundrecorder") || pname.equalsIgnoreCase("com.sec.android.app.popupcalculator") || pname.equalsIgnoreCase("com.sec.android.gallery3d") || pname.equalsIgnoreCase("com.samsung.helphub") || pname.equalsIgnoreCase("com.sec.android.devicehelp") || pname.equalsIgnoreCase("com.android.mms"))) {
				// HashSet.add returns false for a package already seen, so an app with several
				// launcher activities is listed once.
				if (hs.add(pname)) {
					AppInfo newInfo = new AppInfo();
					// loadLabel gives the label the user sees, which becomes the row name and
					// later the dialog title.
					newInfo.setName(applicationInfo.loadLabel(mPackageManager).toString());
					newInfo.setPackage(pname);
					res.add(newInfo);
				}
			}
		}
		return res;
	}

	/**
	 * Converts a spinner position to the step code stored in the packed int: position 0 gives 1, 1
	 * gives 2, 2 gives 0, 3 gives 0xFF, and any other position gives 3.
	 */
	private int getVibrationSelection(Spinner vibrationSpinner) {
		int selectedPosition = vibrationSpinner.getSelectedItemPosition();
		int vibe = 0;
		switch (selectedPosition) {
		case 0:
			vibe= 1;
			break;
		case 1:
			vibe = 2;
			break;
		case 2:
			vibe = 0;
			break;
		case 3:
			vibe = 0xFF;
			break;
		default:
			vibe = 3;
			break;
		}
		return vibe;
	}

	/**
	 * Maps a two-bit code to a spinner position: 0 selects position 2, 1 selects 0, 2 selects 1
	 * and 3 selects 3; other values leave the spinner unchanged.
	 */
	private void setVibrationSelection(Spinner vibrationSpinner, int value){
		switch (value) {
		case 0:
			vibrationSpinner.setSelection(2);
			break;
		case 1:
			vibrationSpinner.setSelection(0);
			break;
		case 2:
			vibrationSpinner.setSelection(1);
			break;
		case 3:
			vibrationSpinner.setSelection(3);
			break;
		}
	}

	/**
	 * Opens the spinner-based pattern dialog, preloaded from the saved int, and wires Set to save
	 * the value and Test to rebuild it.
	 */
	private void configureNotificationAndVibration(String appName, final String vibrationPrefName, final String notificationPrefName) {
		notificationVibrationDialog = new Dialog(this);
		notificationVibrationDialog.setTitle(appName);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View defaultView = inflater.inflate(R.layout.alert_and_vibration_pattern,null,false);
		notificationVibrationDialog.setContentView(defaultView);
		notificationVibrationDialog.setCancelable(true);

		vibrationSpinner1 = (Spinner) notificationVibrationDialog.findViewById(R.id.vibrationSpinner1);
		vibrationSpinner2 = (Spinner) notificationVibrationDialog.findViewById(R.id.vibrationSpinner2);
		vibrationSpinner3 = (Spinner) notificationVibrationDialog.findViewById(R.id.vibrationSpinner3);
		vibrationSpinner4 = (Spinner) notificationVibrationDialog.findViewById(R.id.vibrationSpinner4);
		Button buzzerButtonSet = (Button) notificationVibrationDialog.findViewById(R.id.buttonSet);
		buzzerButtonSet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Once a step is set to position 3, every later step is forced to it too; for
				// example, step 2 at position 3 moves steps 3 and 4 to position 3 before packing.
				if (vibrationSpinner2.getSelectedItemPosition() == 3) {
					vibrationSpinner3.setSelection(3);
					vibrationSpinner4.setSelection(3);
				} else if (vibrationSpinner3.getSelectedItemPosition() == 3) {
					vibrationSpinner4.setSelection(3);
				}
				// Each step of the pattern takes two bits
				currentConfig = getVibrationSelection(vibrationSpinner1);
				currentConfig |= (getVibrationSelection(vibrationSpinner2) << 2);
				currentConfig |= (getVibrationSelection(vibrationSpinner3) << 4);
				currentConfig |= (getVibrationSelection(vibrationSpinner4) << 6);

				SharedPreferences buzzerConfigSettings = PreferenceManager.getDefaultSharedPreferences(AdvancedNotificationActivity.this);
				SharedPreferences.Editor buzzerConfigEditor = buzzerConfigSettings.edit();

				// commit writes synchronously, so the value is stored before the list is refreshed
				// below.
				buzzerConfigEditor.putInt(vibrationPrefName, currentConfig);
				buzzerConfigEditor.commit();

				// Redraws the rows after the save.
				updateDetailText();
				notificationVibrationDialog.cancel();
			}
		});
		Button buzzerButtonTest = (Button) notificationVibrationDialog.findViewById(R.id.buttonTest);
		buzzerButtonTest.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (vibrationSpinner2.getSelectedItemPosition() == 3) {
					vibrationSpinner3.setSelection(3);
					vibrationSpinner4.setSelection(3);
				} else if (vibrationSpinner3.getSelectedItemPosition() == 3) {
					vibrationSpinner4.setSelection(3);
				}
				currentConfig = getVibrationSelection(vibrationSpinner1);
				currentConfig |= (getVibrationSelection(vibrationSpinner2) << 2);
				currentConfig |= (getVibrationSelection(vibrationSpinner3) << 4);
				currentConfig |= (getVibrationSelection(vibrationSpinner4) << 6);
			}
		});

		SharedPreferences buzzerConfigSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// getInt returns the default 0 for a missing key, so a stored 0 and no entry are treated
		// the same.
		int savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 0);
		// Default pattern when nothing has been saved yet
		if (savedConfig == 0) {
			savedConfig = 0xFE;
		}
		// Unpacks four two-bit fields, low bits first: 0xFE gives 2, 3, 3, 3, so the spinners go
		// to positions 1, 3, 3, 3.
		setVibrationSelection(vibrationSpinner1,savedConfig & 0x03);
		setVibrationSelection(vibrationSpinner2,(savedConfig >> 2) & 0x03);
		setVibrationSelection(vibrationSpinner3,(savedConfig >> 4) & 0x03);
		setVibrationSelection(vibrationSpinner4,(savedConfig >> 6) & 0x03);

		LinearLayout alertBuzz = (LinearLayout) notificationVibrationDialog.findViewById(R.id.alertBuzzLayout);
		// Makes the alert section of the layout visible in this dialog.
		alertBuzz.setVisibility(View.VISIBLE);

		notificationVibrationDialog.show();
	}

	private void updateDetailText() {
		// Redraws the rows from the existing mApps array; the app list itself is not reloaded.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Maps a slot's text back to a type constant by matching vibration_pattern_arrays entries
	 * ignoring case: entry 1 is short, entry 0 long and entry 2 pause; unmatched text yields 0.
	 */
	private int getVibrationType(String type){
		int retVal = 0;
		Resources mResources = getResources();
		String[] vibrationArray = mResources.getStringArray(R.array.vibration_pattern_arrays);
		if (type.equalsIgnoreCase(vibrationArray[1])){
			retVal = AlertsFragment.VIBRATION_TYPE_SHORT;
		}
		else if (type.equalsIgnoreCase(vibrationArray[0])){
			retVal = AlertsFragment.VIBRATION_TYPE_LONG;
		}
		else if (type.equalsIgnoreCase(vibrationArray[2])){
			retVal = AlertsFragment.VIBRATION_TYPE_PAUSE;
		}
		return retVal;
	}
	
	/**
	 * Reverse mapping for display: pause and any unknown value show entry 2, so a slot never ends
	 * up blank.
	 */
	private void setVibrationType(TextView tv, int value){
		Resources mResources = getResources();
		String[] vibrationArray = mResources.getStringArray(R.array.vibration_pattern_arrays);
		switch(value){
		case AlertsFragment.VIBRATION_TYPE_PAUSE:
			tv.setText(vibrationArray[2]);
			break;
		case AlertsFragment.VIBRATION_TYPE_SHORT:
			tv.setText(vibrationArray[1]);
			break;
		case AlertsFragment.VIBRATION_TYPE_LONG:
			tv.setText(vibrationArray[0]);
			break;
		default:
			tv.setText(vibrationArray[2]);
			
		}
	}
	
	
	/**
	 * Opens the text-slot pattern dialog used by row taps; each slot is a TextView that opens a
	 * picker, and Set and Test read the slots' text to build the packed int.
	 */
	private void configureVibrationPattern(String appName, final String vibrationPrefName, final String notificationPrefName) {
		notificationVibrationDialog = new Dialog(this);
		notificationVibrationDialog.setTitle(appName);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View defaultView = inflater.inflate(R.layout.vibration_pattern,null,false);
		notificationVibrationDialog.setContentView(defaultView);
		notificationVibrationDialog.setCancelable(true);
		TextView title1 = (TextView) notificationVibrationDialog.findViewById(android.R.id.title);
		// Lets a long app name in the dialog title wrap over several lines.
		title1.setSingleLine(false);
		// The views are looked up on the inflated view and stored in fields so the anonymous
		// listeners below can reach them.
		patternText1 = (TextView) defaultView.findViewById(R.id.patternText1);
		patternText2 = (TextView) defaultView.findViewById(R.id.patternText2);
		patternText3 = (TextView) defaultView.findViewById(R.id.patternText3);
		patternText4 = (TextView) defaultView.findViewById(R.id.patternText4);
		
		patternText1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The picker writes the chosen entry straight into this slot's text.
				showVibrationTypesDialog(patternText1);
			}				
		});
		patternText2.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showVibrationTypesDialog(patternText2);
			}				
		});
		patternText3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showVibrationTypesDialog(patternText3);
			}				
		});
		patternText4.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showVibrationTypesDialog(patternText4);
			}				
		});
		
		
		Button buzzerButtonSet = (Button) notificationVibrationDialog.findViewById(R.id.buttonSet);
		buzzerButtonSet.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Resources mResources =getResources(); 
				// A pause is recognised by comparing slot text with entry 2 of the same array the
				// picker shows.
				String[] vibrationArray = mResources.getStringArray(R.array.vibration_pattern_arrays);
				
				// Trailing pause slots are stored as 0xFF shifted into place rather than as the
				// pause type; four pauses give 0xFF | 0xFF<<2 | 0xFF<<4 | 0xFF<<6 = 0x3FFF.
				if(
						patternText1.getText().toString().equalsIgnoreCase(vibrationArray[2])
						&&
						patternText2.getText().toString().equalsIgnoreCase(vibrationArray[2])
						&&
						patternText3.getText().toString().equalsIgnoreCase(vibrationArray[2])
						&&
						patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])					
				){
					currentConfig = 0xFF;
					currentConfig |= 0xFF <<2;
					currentConfig |= 0xFF <<4;
					currentConfig |= 0xFF <<6;					
				}		
				else if(
						patternText2.getText().toString().equalsIgnoreCase(vibrationArray[2])
						&&
						patternText3.getText().toString().equalsIgnoreCase(vibrationArray[2])
						&&
						patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])					
					  ){
					// Only slot 1 is encoded by type, so the result is its type ORed with 0x3FFC,
					// the union of the three shifted 0xFF values.
					currentConfig = getVibrationType(patternText1.getText().toString());
					currentConfig |= 0xFF <<2;
					currentConfig |= 0xFF <<4;
					currentConfig |= 0xFF <<6;
				}				
				else if(
						patternText3.getText().toString().equalsIgnoreCase(vibrationArray[2])
						&&
						patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])					
					  ){
					// Slots 1 and 2 are encoded; for example, short then long with two trailing
					// pauses packs type(short) | type(long)<<2, then ORs in 0xFF<<4 and 0xFF<<6.
					currentConfig = getVibrationType(patternText1.getText().toString());
					currentConfig |= getVibrationType(patternText2.getText().toString()) << 2;					
					currentConfig |= 0xFF <<4;
					currentConfig |= 0xFF <<6;
				}
				else if (
						patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])
						)
				{
					// Only slot 4 is a trailing pause here; a pause in an earlier slot goes
					// through getVibrationType like any other type.
					currentConfig = getVibrationType(patternText1.getText().toString());
					currentConfig |= getVibrationType(patternText2.getText().toString()) << 2;
					currentConfig |= getVibrationType(patternText3.getText().toString())<<4;
					currentConfig |= 0xFF <<6;
				}
				else{
					// With no trailing pause, each slot's type fills its own two bits.
					currentConfig = getVibrationType(patternText1.getText().toString());
					currentConfig |= getVibrationType(patternText2.getText().toString()) << 2;
					currentConfig |= getVibrationType(patternText3.getText().toString())<<4;
					currentConfig |= getVibrationType(patternText4.getText().toString())<<6;
				}
				SharedPreferences buzzerConfigSettings = PreferenceManager.getDefaultSharedPreferences(AdvancedNotificationActivity.this);
				SharedPreferences.Editor buzzerConfigEditor = buzzerConfigSettings.edit();

				// Overwrites the stored pattern for this app; reopening the dialog unpacks it
				// through setVibrationType.
				buzzerConfigEditor.putInt(vibrationPrefName, currentConfig);
				buzzerConfigEditor.commit();
				Log.d(TAG,"Saving vibration pattern for = " + vibrationPrefName);

				updateDetailText();
				// Any status other than the connected string, compared ignoring case, shows the
				// not-connected toast; the pattern is already saved at this point either way.
				String connStatus = PreferenceManager
						.getDefaultSharedPreferences(AdvancedNotificationActivity.this).getString(
								"connection_status",
								"Connection Status");
				if (!connStatus
						.equalsIgnoreCase(getResources().getString(
								R.string.connected))) {
					CharSequence text = getResources().getString(R.string.watch_and_app_are_not_connected);
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(AdvancedNotificationActivity.this, text, duration);
					toast.show();
				}
				// The dialog is dismissed last, after the save, the refresh and the toast.
				notificationVibrationDialog.cancel();
			}
		});
		Button buzzerButtonTest = (Button) notificationVibrationDialog.findViewById(R.id.buttonTest);
		buzzerButtonTest.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Resources mResources =getResources(); 
				// Test builds currentConfig with the same branch logic as Set, so the pattern
				// tried matches what Set would store.
				String[] vibrationArray = mResources.getStringArray(R.array.vibration_pattern_arrays);
				
				if(
						patternText1.getText().toString().equalsIgnoreCase(vibrationArray[2])
						&&
						patternText2.getText().toString().equalsIgnoreCase(vibrationArray[2])
						&&
						patternText3.getText().toString().equalsIgnoreCase(vibrationArray[2])
						&&
						patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])					
				){
					currentConfig = 0xFF;
					currentConfig |= 0xFF <<2;
					currentConfig |= 0xFF <<4;
					currentConfig |= 0xFF <<6;					
				}		
				else if(
						patternText2.getText().toString().equalsIgnoreCase(vibrationArray[2])
						&&
						patternText3.getText().toString().equalsIgnoreCase(vibrationArray[2])
						&&
						patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])					
					  ){
					currentConfig = getVibrationType(patternText1.getText().toString());
					currentConfig |= 0xFF <<2;
					currentConfig |= 0xFF <<4;
					currentConfig |= 0xFF <<6;
				}				
				else if(
						patternText3.getText().toString().equalsIgnoreCase(vibrationArray[2])
						&&
						patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])					
					  ){
					currentConfig = getVibrationType(patternText1.getText().toString());
					currentConfig |= getVibrationType(patternText2.getText().toString()) << 2;					
					currentConfig |= 0xFF <<4;
					currentConfig |= 0xFF <<6;
				}
				else if (
						patternText4.getText().toString().equalsIgnoreCase(vibrationArray[2])
						)
				{
					currentConfig = getVibrationType(patternText1.getText().toString());
					currentConfig |= getVibrationType(patternText2.getText().toString()) << 2;
					currentConfig |= getVibrationType(patternText3.getText().toString())<<4;
					currentConfig |= 0xFF <<6;
				}
				else{
					currentConfig = getVibrationType(patternText1.getText().toString());
					currentConfig |= getVibrationType(patternText2.getText().toString()) << 2;
					currentConfig |= getVibrationType(patternText3.getText().toString())<<4;
					currentConfig |= getVibrationType(patternText4.getText().toString())<<6;
				}

				// The pattern is handed to the service through the intent flags
				Intent configIntent = new Intent(AdvancedNotificationActivity.this, BuzzerConfigService.class);
				// addFlags ORs into the intent's flags, which start at zero on a new Intent, so
				// the flags equal currentConfig.
				configIntent.addFlags(currentConfig);
				// The service is started without saving anything; the stored pattern changes only
				// through Set.
				startService(configIntent);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AdvancedNotificationActivity.this);
				String connStatus = settings.getString(
						"connection_status",
						"Connection Status");
				if (!connStatus
						.equalsIgnoreCase(getResources().getString(
								R.string.connected))) {
					CharSequence text = getResources().getString(R.string.watch_and_app_are_not_connected);
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(AdvancedNotificationActivity.this, text, duration);
					toast.show();			
				}

				// A stored intensity of 0 gets a longer warning; when the key is missing, the
				// default of 10 avoids it.
				int buzzerIntensity = settings.getInt("new_buzzer_intensity", 10);
				if (buzzerIntensity == 0) {
					CharSequence text = getResources().getString(R.string.set_higher_vibration);
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(AdvancedNotificationActivity.this, text, duration);
					toast.show();
				}
			}
		});
		
		SharedPreferences buzzerConfigSettings = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored 0 cannot be told apart from a missing key, so both load the same starting
		// pattern.
		int savedConfig = buzzerConfigSettings.getInt(vibrationPrefName, 0);
		// Default pattern when nothing has been saved yet
		if (savedConfig == 0) {
			savedConfig = 0xFE;
		}
		// 0xFE unpacks to fields 2, 3, 3, 3; a saved 0x3FFF from four pauses unpacks to 3, 3, 3,
		// 3, since only the low two bits of each shift are kept.
		setVibrationType(patternText1,savedConfig & 0x03);
		setVibrationType(patternText2,(savedConfig >> 2) & 0x03);
		setVibrationType(patternText3,(savedConfig >> 4) & 0x03);
		setVibrationType(patternText4,(savedConfig >> 6) & 0x03);

		notificationVibrationDialog.show();
	}
	
	/**
	 * Shows the vibration_pattern_arrays entries as a list; tapping one copies its text into tv
	 * and closes the picker, so the slot's text is the only record of the choice.
	 */
	private void showVibrationTypesDialog(final TextView tv){
		vibrationTypesDialog = new Dialog(this);
		vibrationTypesDialog.setTitle(getResources().getString(R.string.vibration_pattern_prompt));
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.list_view, null, false);
		vibrationTypesDialog.setContentView(mView);
		vibrationTypesDialog.setCancelable(true);
		ListView mList = (ListView) vibrationTypesDialog.findViewById(R.id.listBody);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The item is the array string itself, so it matches exactly what getVibrationType
				// compares against.
				tv.setText(parent.getItemAtPosition(position).toString());
				vibrationTypesDialog.cancel();
			}
		});
		mList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.vibration_pattern_arrays)));
		vibrationTypesDialog.show();
		
	}


	/**
	 * Sets the notification flag for the row containing v from the current state of that row's
	 * appBox check box; getPositionForView gives the row index into mApps.
	 */
	public void onClick(View v) {
		ListView lv = getListView();
		int position = lv.getPositionForView(v);
		CheckBox tempBox = (CheckBox)v.findViewById(R.id.appBox);
		if (tempBox.isChecked()) {
			final String appPackage = mApps[position].getPackage();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor notifEditor = settings.edit();
			// The flag key uses the lowercased package while the name key keeps the original case;
			// Com.Example.App gives com.example.app_notifications and Com.Example.App?name.
			notifEditor.putBoolean(appPackage.toLowerCase() + "_notifications",true);
			notifEditor.putString(mApps[position].getPackage() +"?name", mApps[position].getName());
			notifEditor.commit();
			String connStatus = settings.getString(
					"connection_status",
					"Connection Status");
			// Only enabling warns about a missing connection; disabling just saves.
			if (!connStatus
					.equalsIgnoreCase(getResources().getString(
							R.string.connected))) {
				CharSequence text = getResources().getString(R.string.watch_and_app_are_not_connected);
				int duration = Toast.LENGTH_SHORT;
				Toast toast =  Toast.makeText(this, text, duration);
				toast.show();

			}
		}
		else {
			// Disabling still rewrites the name entry, so it stays present for the package.
			final String appPackage = mApps[position].getPackage();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor notifEditor = settings.edit();
			notifEditor.putBoolean(appPackage.toLowerCase() + "_notifications",false);
			notifEditor.putString(mApps[position].getPackage() +"?name", mApps[position].getName());
			notifEditor.commit();
		}
	}

}
