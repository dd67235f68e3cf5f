/*
 * Drives the app's home screen: it shows the watch connection state and version, and offers quick
 * controls for vibration, LED, do-not-disturb, silent-alarm dismissal and finding the watch. Every
 * control writes its value to the default SharedPreferences and then starts a service to act on
 * it, so the preferences are the state shared between this screen and those services. In the other
 * direction, services send local broadcasts that quickSettingsReceiver turns into UI refreshes,
 * and onResume re-reads the same preferences each time the screen returns. onCreateView must run
 * first, because it binds every view field the other methods touch. The stored firmware version
 * decides which vibration and do-not-disturb controls are visible.
 */
package com.valvitro.martianwatchalerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class HomeFragment extends SherlockFragment{
	
	public static final String TAG = "HomeFragment";
	
	/**
	 * Request code passed to startActivityForResult for the TTS data check; onActivityResult
	 * matches on it.
	 */
	private static final int REQUEST_CHECK_TTS = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	
	/**
	 * Extra key and action set on the SpwatchService start intent in connectTheWatch.
	 */
	public static final String BT_ADDRESS = "BTAddress";
	public static final String ACTION_BT_CLIENT = "BTClient";
	public static final String STATUS_DISPLAY = "com.valvitro.martianwatchalerts.STATUS_DISPLAY";
	public static final String WATCH_ALERTS = "com.valvitro.martianwatchalerts.WATCH_ALERTS";
	public static final String WATCH_SETTINGS = "com.valvitro.martianwatchalerts.WATCH_SETTINGS";
	public static final String CAMERA_MODE = "com.valvitro.martianwatchalerts.CAMERA_MODE";
	/**
	 * Name of a private preferences file, separate from the default one, that holds the
	 * "spwatch_service" flag.
	 */
	public static final String receiverPreferences = "receiver_preferences";
	
	/**
	 * Static, so all instances of this fragment share it; the shown code only resets it to false
	 * when the permission prompt is cancelled.
	 */
	private static boolean accessibilityDialogOn = false;
	
	private TextView versionNumber;
	private CheckBox mLedCheckBox;
	private BluetoothAdapter mBluetoothAdapter = null;
	
	private RadioGroup vibrationRadioGroup;
	private LinearLayout vibrationLayout;
	
	private SeekBar buzzerSlider;
	private TextView buzzerProgressText;
	
	private TextSwitcher connectionIndicator;
	
	private TextView vibrationFooterText;
	
	private Dialog deviceDialog;

	
	// Used to figure out when the buzzer slider stops changing
	private Boolean isIntensityChanged;
	/**
	 * A cancelled TimerTask cannot be scheduled again, so the slider listener swaps in a fresh
	 * instance each time it reschedules; this first instance is only there so cancel() has a
	 * target.
	 */
	private SaveIntensityTask task = new SaveIntensityTask();
	/**
	 * One Timer lives as long as the fragment and runs the delayed save of the slider value on its
	 * own background thread.
	 */
	private Timer timer = new Timer();
	
	private TextView silentAlarmDetail;
	private TextView accessibilityServiceDetail;
	private CheckBox dndCheckBox;
	private LinearLayout silentAlarmLinearLayout;
	private LinearLayout watchBatteryLayout;
	private View watchBatteryView;
	private TextView watchBatteryDetail;
	private LinearLayout dndLayout;
	private View dndView;
	private Button connectionButton;
	
	private Button dismissButton;
	
	/**
	 * Music-stream volume read just before the find-watch sound plays; the playback completion
	 * listeners set it back.
	 */
	private int originalVolume;
	private AudioManager audioManager;
	private MediaPlayer mediaPlayer;
	
	// Receives local broadcasts that update the quick settings UI
	private BroadcastReceiver quickSettingsReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A broadcast can arrive after the fragment is detached, when getActivity() is null
			// and the views can't be updated.
			if (getActivity() != null) {
				String action = intent.getAction();
				
				if (action.equals("updateQuickSettings")) {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// Firmware 2.0 and up shows do-not-disturb, silent alarm and the slider; above
					// 1.26 shows only the slider; anything else gets the three-step radio group
					// and footer. For example 1.26 itself takes the radio branch and 1.3 takes the
					// slider branch.
					if (settings.getFloat("firmware_version", 0) >= 2.0f) {
						dndLayout.setVisibility(View.VISIBLE);
						dndView.setVisibility(View.VISIBLE);
						silentAlarmLinearLayout.setVisibility(View.VISIBLE);
						vibrationLayout.setVisibility(View.VISIBLE);
						vibrationRadioGroup.setVisibility(View.GONE);
						buzzerProgressText.setVisibility(View.VISIBLE);
						buzzerSlider.setVisibility(View.VISIBLE);
						vibrationFooterText.setVisibility(View.GONE);
					} else if (settings.getFloat("firmware_version", 0) > 1.26f) {
						dndLayout.setVisibility(View.GONE);
						dndView.setVisibility(View.GONE);
						silentAlarmLinearLayout.setVisibility(View.GONE);
						vibrationLayout.setVisibility(View.VISIBLE);
						vibrationRadioGroup.setVisibility(View.GONE);
						buzzerProgressText.setVisibility(View.VISIBLE);
						buzzerSlider.setVisibility(View.VISIBLE);
						vibrationFooterText.setVisibility(View.GONE);
					} else {
						dndLayout.setVisibility(View.GONE);
						dndView.setVisibility(View.GONE);
						silentAlarmLinearLayout.setVisibility(View.GONE);
						vibrationLayout.setVisibility(View.VISIBLE);
						vibrationRadioGroup.setVisibility(View.VISIBLE);
						buzzerProgressText.setVisibility(View.GONE);
						buzzerSlider.setVisibility(View.GONE);
						vibrationFooterText.setVisibility(View.VISIBLE);
						
					}
						
					
					// Stored levels 2, 1 and 0 map to high, medium and off; any other value leaves
					// the high default.
					int buzzerIntensity = settings.getInt("buzzer_intensity", 2);	
					
					int checkedID = R.id.radioHigh;
					switch (buzzerIntensity){
					case 2:
						checkedID = R.id.radioHigh;
						break;
					case 1:							
						checkedID = R.id.radioMedium;
						break;
					case 0:
						checkedID = R.id.radioOff;
						break;
					}
					vibrationRadioGroup.check(checkedID);
					mLedCheckBox.setChecked(settings.getBoolean("led", false));
					// The slider and its label both default to 10 when nothing is stored.
					buzzerProgressText.setText(Integer.toString(settings.getInt("new_buzzer_intensity", 10)));
					buzzerSlider.setProgress(settings.getInt("new_buzzer_intensity", 10));
					
					try {
						String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
						// String.format with "%.2f" uses the default locale, so 2.0 shows as
						// "2.00", or with a comma in locales that use one.
						String firmwareVersion = String.format("%.2f", settings.getFloat("firmware_version", 0f)); 
						versionNumber.setText(getResources().getString(R.string.software_version) 
								+ " " + version + ", " + getResources().getString(R.string.firmware_version) + " " + firmwareVersion);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					
				}  else if (action.equals("updateConnectionStatus")) {
					
					// The label shows the extra, but the button state below comes from the stored
					// preference, so the two agree only when the sender has already written
					// "connection_status".
					String connectionStatus = intent.getStringExtra("connection_status");
					
					connectionIndicator.setText(connectionStatus);
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					// Compared, ignoring case, with the localized "connected" string; the connect
					// button stays disabled while connected.
					if(settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
						connectionButton.setEnabled(false);
					} else {
						connectionButton.setEnabled(true);
					}
				} else if (action.equals("askForNotification")) {
					// The prompt appears only when the sender asked for it and the app still lacks
					// access.
					boolean askForAccessibility = intent.getBooleanExtra("ask_accessibility", false);
					
					if (askForAccessibility) {
						if (!isAccessibilityEnabled()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

							// From API 18 the app needs notification listener access; older
							// releases use an accessibility service, so title, message and target
							// screen all switch on this check.
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
								builder.setTitle(R.string.notification_access);
								builder.setMessage(R.string.notification_access_popup);
							} else {
								builder.setTitle(R.string.accessibility_service);
								builder.setMessage(R.string.accessibility_service_popup);
							}
							
							builder.setCancelable(true);
							builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									final Intent intent;
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
										intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
									} else {
										intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
									}
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
									startActivity(intent);
								}
							});
							builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									accessibilityDialogOn = false;
								}
							});
							AlertDialog alert = builder.create();					
							alert.show();
						}
					}
					
				} else if (action.equals("updateDNDAndDismiss")) {
					updateDNDAndDismiss();
				} else if (action.equals("newerFirmwareVersion")) {
					// Title and message come straight from the broadcast; OK only closes the
					// dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(intent.getStringExtra("title"))
					.setMessage(intent.getStringExtra("message"))
					.setCancelable(true)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						
						public void onClick(DialogInterface dialog, int id) {
							
						}
					})
					;
					AlertDialog firmwareDialog = builder.create();
					firmwareDialog.show();
				}
			}
			
		}
	};
	
	
	private BroadcastReceiver alarmReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
		}
		
	};
	
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        //Set the userVisibleHint to true
        setUserVisibleHint(true);
    }
	
	
	
	/**
	 * Runs each time the screen returns, so changes that services stored while it was hidden show
	 * up. It applies the same firmware rules as the receiver and also hides the watch battery rows
	 * in every branch.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Updating UI
		if (settings.getFloat("firmware_version", 0) >= 2.0f) {
			dndLayout.setVisibility(View.VISIBLE);
			dndView.setVisibility(View.VISIBLE);
			watchBatteryLayout.setVisibility(View.GONE);
			watchBatteryView.setVisibility(View.GONE);
			silentAlarmLinearLayout.setVisibility(View.VISIBLE);
			vibrationLayout.setVisibility(View.VISIBLE);
			vibrationRadioGroup.setVisibility(View.GONE);
			buzzerProgressText.setVisibility(View.VISIBLE);
			buzzerSlider.setVisibility(View.VISIBLE);
			vibrationFooterText.setVisibility(View.GONE);
		} else if (settings.getFloat("firmware_version", 0) > 1.26f) {
			dndLayout.setVisibility(View.GONE);
			dndView.setVisibility(View.GONE);
			watchBatteryLayout.setVisibility(View.GONE);
			watchBatteryView.setVisibility(View.GONE);
			silentAlarmLinearLayout.setVisibility(View.GONE);
			vibrationLayout.setVisibility(View.VISIBLE);
			vibrationRadioGroup.setVisibility(View.GONE);
			buzzerProgressText.setVisibility(View.VISIBLE);
			buzzerSlider.setVisibility(View.VISIBLE);
			vibrationFooterText.setVisibility(View.GONE);
		} else {
			dndLayout.setVisibility(View.GONE);
			dndView.setVisibility(View.GONE);
			watchBatteryLayout.setVisibility(View.GONE);
			watchBatteryView.setVisibility(View.GONE);
			silentAlarmLinearLayout.setVisibility(View.GONE);
			vibrationLayout.setVisibility(View.VISIBLE);
			vibrationRadioGroup.setVisibility(View.VISIBLE);
			buzzerProgressText.setVisibility(View.GONE);
			buzzerSlider.setVisibility(View.GONE);
			vibrationFooterText.setVisibility(View.VISIBLE);
			
		}
				
		
		int buzzerIntensity = settings.getInt("buzzer_intensity", 2);
		
		int checkedID = R.id.radioHigh;
		switch (buzzerIntensity){
		case 2:
			checkedID = R.id.radioHigh;
			break;
		case 1:			
			checkedID = R.id.radioMedium;
			break;
		case 0:
			checkedID = R.id.radioOff;
			break;
		}
		vibrationRadioGroup.check(checkedID);
		mLedCheckBox.setChecked(settings.getBoolean("led", false));
		// The default "Connection Status" is shown until some status has been stored.
		connectionIndicator.setText(settings.getString("connection_status", "Connection Status"));
		buzzerProgressText.setText(Integer.toString(settings.getInt("new_buzzer_intensity", 10)));
		buzzerSlider.setProgress(settings.getInt("new_buzzer_intensity", 10));
		
		
		// Replaces the plain "Version" text set in onCreateView with both app and firmware
		// versions.
		try {
			String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			String firmwareVersion = String.format("%.2f", settings.getFloat("firmware_version", 0f)); 
			versionNumber.setText(getResources().getString(R.string.software_version) + " " 
					+ version + ", " + getResources().getString(R.string.firmware_version) + " " + firmwareVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Found through the activity's view tree, so this needs the fragment's view to be attached
		// under the activity with that id.
		ScrollView sv = (ScrollView) getActivity().findViewById(R.id.homeScrollView);
		sv.scrollTo(0, 0);
		
		
		// Both branches set the same on/off detail; only the toast text differs by API level.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			if (isAccessibilityEnabled()) {
				accessibilityServiceDetail.setText(R.string.on);
			} else {
				accessibilityServiceDetail.setText(R.string.off);
				Toast.makeText(getActivity(), getResources().getString(R.string.notification_access_is_off), Toast.LENGTH_SHORT).show();
			}
		} else {
			if (isAccessibilityEnabled()) {
				accessibilityServiceDetail.setText(R.string.on);
			} else {
				accessibilityServiceDetail.setText(R.string.off);
				Toast.makeText(getActivity(), getResources().getString(R.string.accessibility_service_is_off), Toast.LENGTH_SHORT).show();
			}
		}
		
		updateDNDAndDismiss();
		
		// Start check for battery service
		getActivity().startService(new Intent(getActivity(), CheckBatteryService.class));
		// End check for battery service
				
		if(settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
			connectionButton.setEnabled(false);
		} else {
			connectionButton.setEnabled(true);
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.home, container, false);
		
		
		// Large and xlarge screens follow the sensor, everything else stays in portrait
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
				|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			
			if (getActivity().getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Get bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		
		mLedCheckBox = (CheckBox) v.findViewById(R.id.ledCheckBox);
		versionNumber = (TextView) v.findViewById(R.id.versionTextView);
		
		Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in); 
		Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		
		connectionIndicator = (TextSwitcher) v.findViewById(R.id.connectionIndicator);
		// A TextSwitcher holds two views built by this factory and fades between them on each
		// setText.
		connectionIndicator.setFactory(new ViewSwitcher.ViewFactory() {

			public View makeView() {
				TextView text = new TextView(getActivity());
				text.setGravity(Gravity.CENTER);
				text.setTextSize(17);
				text.setTypeface(null, Typeface.BOLD);
				return text;
			}
			
		});
		
		
		connectionIndicator.setInAnimation(animFadeIn);
		connectionIndicator.setOutAnimation(animFadeOut);
		
		vibrationLayout = (LinearLayout) v.findViewById(R.id.vibrationLayout);
		
		vibrationRadioGroup = (RadioGroup) v.findViewById(R.id.vibrationRadioGroup);
		// Stores the chosen level and starts BuzzerIntentService. RadioGroup.check in onResume and
		// the receiver also fires this listener when the selection changes, so restoring the
		// stored value can start the service too.
		vibrationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				int vibrationIntensity = 2;
				
				switch (checkedId) {
			     case R.id.radioHigh:
			    	 vibrationIntensity = 2;
			         break;
			     case R.id.radioMedium:
			    	 vibrationIntensity = 1;
			         break;
			     case R.id.radioOff:
			    	 vibrationIntensity = 0;
			         break;		   			         
				}
				
				SharedPreferences pskeySettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor pskeyEditor = pskeySettings.edit();
				pskeyEditor.putInt("buzzer_intensity", vibrationIntensity);
				pskeyEditor.commit();
				getActivity().startService(new Intent(getActivity(), BuzzerIntentService.class));	
			}
		});
		
		buzzerProgressText = (TextView) v.findViewById(R.id.buzzerProgressText);
		buzzerSlider = (SeekBar) v.findViewById(R.id.buzzerSlider);
		// Dragging only updates the label; the value is stored and sent when the finger lifts.
		buzzerSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				// Label, preference and service are updated on release; a later pause or the timer
				// then asks the service to save it.
				buzzerProgressText.setText(Integer.toString(seekBar.getProgress()));
				
				SharedPreferences pskeySettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor pskeyEditor = pskeySettings.edit();
				pskeyEditor.putInt("new_buzzer_intensity", seekBar.getProgress());
				pskeyEditor.commit();
				getActivity().startService(new Intent(getActivity(), NewBuzzerIntentService.class));
				
				if (seekBar.getProgress() == 0) {
					Toast.makeText(getActivity(), getResources().getString(R.string.vibration_0), Toast.LENGTH_LONG).show();
				}
				
				// Every release restarts the 10-second countdown. For example, releases at 0 s and
				// 4 s cancel the first task and send one save at about 14 s.
				isIntensityChanged = true;
				task.cancel();
				task = new SaveIntensityTask();
				timer.schedule(task, 10000);

				
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			    buzzerProgressText.setText(Integer.toString(seekBar.getProgress()));
			}
		});
		
		vibrationFooterText = (TextView) v.findViewById(R.id.vibrationFooterText);
		
		
		
		
		try {
			String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			// Temporary text; onResume overwrites it with app and firmware versions.
			versionNumber.setText("Version " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Unregistering first drops any earlier registration of this receiver, so a recreated view
		// does not add the filters twice and get each broadcast more than once.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(quickSettingsReceiver);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quickSettingsReceiver,
				new IntentFilter("updateQuickSettings"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quickSettingsReceiver,
				new IntentFilter("updateConnectionStatus"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quickSettingsReceiver,
				new IntentFilter("askForNotification"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quickSettingsReceiver,
				new IntentFilter("updateDNDAndDismiss"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(quickSettingsReceiver,
				new IntentFilter("newerFirmwareVersion"));
		
		
		// Only below API 16 is the TTS data check started; onActivityResult offers an install when
		// the check doesn't pass.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		    try {
		        Intent checkIntent = new Intent();
		        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		        startActivityForResult(checkIntent, REQUEST_CHECK_TTS);
		    }
		    catch (ActivityNotFoundException e) {
		        Log.e(TAG, "Can't check for TTS data " + e.getLocalizedMessage()); 
		    }
		}
		 // Hardware volume keys then adjust the music stream, the stream the find-watch sound
		 // uses.
		 getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);   
		 
		 
		 accessibilityServiceDetail = (TextView) v.findViewById(R.id.accessibilityServiceDetail);
		 dndCheckBox = (CheckBox) v.findViewById(R.id.dndCheckBox);
		 
		 		 
		 silentAlarmDetail = (TextView) v.findViewById(R.id.silentAlarmStatusDetail);
		 dismissButton = (Button) v.findViewById(R.id.silentAlarmDismissButton);


		 // No slider change is pending for a new view, so onPause won't send a save.
		 isIntensityChanged = false;
		 dndLayout = (LinearLayout) v.findViewById(R.id.dndLayout);
		 dndView = v.findViewById(R.id.dndView);
		 
		 watchBatteryLayout = (LinearLayout) v.findViewById(R.id.watchBatteryLayout);
		 watchBatteryView = v.findViewById(R.id.watchBatteryView);
		 watchBatteryDetail = (TextView) v.findViewById(R.id.watchBatteryDetail);
		 
		 silentAlarmLinearLayout = (LinearLayout) v.findViewById(R.id.silentAlarmLinearLayout);


		 
		 getActivity().startService(new Intent(getActivity(), ConnectionStatusService.class));
		 
		 connectionButton = (Button) v.findViewById(R.id.connectButton);


		 // From API 18 the header reads as notification access, to match the permission checked
		 // there.
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			 TextView text = (TextView) v.findViewById(R.id.textView2);
			 text.setText(getResources().getString(R.string.notification_access));
		 }
		 
		 return v;
	}

	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(quickSettingsReceiver);
	}
	
	/**
	 * Stops any running SpwatchService, waits 500 ms, then starts it again with the client action
	 * and the given address, and records in the private preferences that the service should be
	 * running. The pause blocks the calling thread, which is the UI thread when it comes from
	 * onClick.
	 */
	public void connectTheWatch(String macAddress){
		
		getActivity().stopService(new Intent(getActivity(), SpwatchService.class));
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}						
		
		Intent i = new Intent(getActivity(), SpwatchService.class);
		i.setAction(ACTION_BT_CLIENT);
		i.putExtra(BT_ADDRESS, macAddress);
		getActivity().startService(i);
		SharedPreferences settings = getActivity().getSharedPreferences(receiverPreferences, Context.MODE_PRIVATE);
		SharedPreferences.Editor moreEditor = settings.edit();
		moreEditor.putBoolean("spwatch_service", true);
		moreEditor.commit();
		
		
	}
	
	/**
	 * Dispatches on the clicked view's id; ids not listed are ignored.
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.findWatchButton:
			findWatch();
			break;
			
		case R.id.connectButton:
			if (mBluetoothAdapter != null) {				
				// If the adapter is null, then Bluetooth is not supported
				// Is Bluetooth turned on?
				if (!mBluetoothAdapter.isEnabled()) {	
					// No
					// Ask the user to turn Bluetooth on in the system settings
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getResources().getString(R.string.watch_connection))
					.setMessage(R.string.please_turn_on_bluetooth)
					.setCancelable(true)
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						
						public void onClick(DialogInterface dialog, int id) {
								
							// Opens the system Bluetooth settings screen by explicit component
							// rather than asking to enable the adapter directly.
							Intent intent = new Intent(Intent.ACTION_MAIN, null);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							ComponentName cn = new ComponentName("com.android.settings","com.android.settings.bluetooth.BluetoothSettings");
							intent.setComponent(cn);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					})
					.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

						
						public void onClick(DialogInterface dialog, int id) {
							 dialog.cancel();
						}
					});
					
					AlertDialog bluetoothDialog = builder.create();
					bluetoothDialog.show();
					
				} else {
					// Yes
				
					// Connect to the watch
					Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();	
					// Stays false unless a bonded device with the watch's name is found, which
					// sends the user to the pairing prompt below.
					boolean isFound = false;

					// If there are paired devices
					if (pairedDevices.size() != 0) {
						// Loop through paired devices
						for (BluetoothDevice device : pairedDevices) {

							String deviceName = "";
							try {
								// Devices whose name is null or empty are skipped; the first name
								// that matches, ignoring case, is connected and the loop stops.
								deviceName = device.getName();
							} catch (NullPointerException e) {
								Log.e(TAG, "Device name is null. " + e.getLocalizedMessage());
							}

							if (null == deviceName || deviceName.isEmpty()) {
								continue;
							}

							if (deviceName.equalsIgnoreCase("Martian Watch")) {

								isFound = true;
								String macAddress = device.getAddress();
								connectTheWatch(macAddress);
								break;
							}
						}
					} 
					if (!isFound){
						// No paired watch, ask the user to pair it in the Bluetooth settings
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getResources().getString(R.string.cant_find_watch))
						.setMessage(getResources().getString(R.string.please_pair))
						.setCancelable(true)
						.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {


							public void onClick(DialogInterface dialog, int id) {
								
								Intent intent = new Intent(Intent.ACTION_MAIN, null);
								intent.addCategory(Intent.CATEGORY_LAUNCHER);
								ComponentName cn = new ComponentName("com.android.settings","com.android.settings.bluetooth.BluetoothSettings");
								intent.setComponent(cn);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);

							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {


							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

						AlertDialog connectionDialog = builder.create();
						connectionDialog.show();


					}

				}
				
				
			}
			
			break;
		case R.id.disconnectButton:
			// Stops the service, clears the flag and stores "disconnected", so onResume and the
			// receiver see the same state. The check below then enables the button, since the
			// stored value is now the "disconnected" string.
			getActivity().stopService(new Intent(getActivity(), SpwatchService.class));
			SharedPreferences settings = getActivity().getSharedPreferences(receiverPreferences, Context.MODE_PRIVATE);
			SharedPreferences.Editor moreEditor = settings.edit();
			moreEditor.putBoolean("spwatch_service", false);
			moreEditor.commit();
			connectionIndicator.setText(getResources().getString(R.string.disconnected));
			
			// store this in the shared preferences
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("connection_status", getResources().getString(R.string.disconnected));
			prefsEditor.commit();
			
			if(prefs.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
				connectionButton.setEnabled(false);
			} else {
				connectionButton.setEnabled(true);
			}
			break;
			
		case R.id.accessibilityServiceLayout:
			
			// If access is already granted the settings screen opens directly; otherwise a dialog
			// explains it first.
			if (isAccessibilityEnabled()) {
				Intent intent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
				} else {
					intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
				}
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				startActivity(intent);
			} else {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
					builder.setTitle(R.string.notification_access);
					builder.setMessage(R.string.notification_access_popup);
				} else {
					builder.setTitle(R.string.accessibility_service);
					builder.setMessage(R.string.accessibility_service_popup);
				}
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final Intent intent;	
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
							intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
						} else {
							intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
						}

						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

						startActivity(intent);
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.cancel), null);
				AlertDialog alert = builder.create();					
				alert.show();
			}
			break;
			
		case R.id.dndLayout:
			getActivity().startActivity(new Intent(getActivity(), DNDLeashOffActivity.class));
			break;
			
		case R.id.dndCheckBox:
			// The click has already toggled the box, so isChecked is the new wanted state. The
			// request goes to DNDService only while connected; otherwise the box stays toggled
			// until updateDNDAndDismiss sets it back from the stored "dnd" value.
			if(dndCheckBox.isChecked()) {
				
				SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
				if (settings2.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
				
					Toast.makeText(getActivity(), R.string.set_dnd_on, Toast.LENGTH_SHORT).show();
					
					Intent i = new Intent(getActivity(), DNDService.class);
					i.putExtra("isOn", true);
					getActivity().startService(i);
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
				}
				
			} else {
				
				SharedPreferences settings3 = PreferenceManager.getDefaultSharedPreferences(getActivity());
				if(settings3.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
				
					Toast.makeText(getActivity(), R.string.set_dnd_off, Toast.LENGTH_SHORT).show();
					
					Intent i = new Intent(getActivity(), DNDService.class);
					i.putExtra("isOn", false);
					getActivity().startService(i);
				} else {
					Toast.makeText(getActivity(), getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
				}
				
			}
			break;
			
		// The row acts as the toggle: the box is flipped by hand, the new value stored under
		// "led", and WatchSettingsService started whether or not the watch is connected.
		case R.id.quickLedLayout:
			
			if (mLedCheckBox.isChecked()) {
				mLedCheckBox.setChecked(false);
				SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor setupEditor = setupSettings.edit();
				setupEditor.putBoolean("led", false);
				setupEditor.commit();
				getActivity().startService(new Intent(getActivity(),WatchSettingsService.class));
			} else {
				mLedCheckBox.setChecked(true);
				SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor setupEditor = setupSettings.edit();
				setupEditor.putBoolean("led", true);
				setupEditor.commit();
				getActivity().startService(new Intent(getActivity(),WatchSettingsService.class));
			}
			
			
			// When not connected the change is still stored; the toast only warns that the watch
			// hasn't received it.
			SharedPreferences ledSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if(!ledSettings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected))) {
				Toast.makeText(getActivity(), getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
			}
			
			break;
			
		case R.id.silentAlarmDismissButton:
						
			// Both silent-alarm flags are cleared before the service starts, so
			// updateDNDAndDismiss will show the alarm as neither active nor snoozed.
			SharedPreferences prefs3 = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor prefsEditor3 = prefs3.edit();
			prefsEditor3.putBoolean("silent_alarm_active", false);
			prefsEditor3.putBoolean("silent_alarm_snoozed", false);
			prefsEditor3.commit();
			dismissButton.setTextColor(Color.BLACK);
			silentAlarmDetail.setText(" ");
			
			Intent i = new Intent(getActivity(), DismissSilentAlarmService.class);
			getActivity().startService(i);
			
			break;
		}
	}//end of on click
	
	/**
	 * Firmware 2.0 and up hands the job to FindWatchService. Otherwise a piano scale is played on
	 * this phone, with the audio routed according to the "a2dp" preference. Each call creates a
	 * new MediaPlayer and saves the volume afresh.
	 */
	public void findWatch() {
						
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (settings.getFloat("firmware_version", 0) >= 2.0f) {
			
			Intent i = new Intent(getActivity(), FindWatchService.class);
			getActivity().startService(i);
			
		} else if (settings.getBoolean("a2dp", false)) {
			
			// With "a2dp" set, normal mode and speakerphone are used and the music volume goes to
			// its maximum for the scale.
			audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);

			originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);

			mediaPlayer = MediaPlayer.create(getActivity(), R.raw.c4_major_scale_piano);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					// The volume saved before playback is restored, and this player (not a newer
					// one in the field) released, when it finishes.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_SHOW_UI);
					mp.release();
				}
			});
			mediaPlayer.start();

		} else {
			
			audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// At 70% of the maximum, cast down to an int: a maximum of 15 gives (int)10.5 = 10.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)((audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))*0.7), AudioManager.FLAG_SHOW_UI);
			// In-call mode with Bluetooth SCO started sends the sound over the phone's SCO link.
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			audioManager.setSpeakerphoneOn(true);			
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
			

			mediaPlayer = MediaPlayer.create(getActivity(), R.raw.c4_major_scale_piano);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Keeps the CPU awake during playback; MediaPlayer needs the WAKE_LOCK permission for
			// this.
			mediaPlayer.setWakeMode(getActivity(), PowerManager.PARTIAL_WAKE_LOCK);			

			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					// Restores the saved volume, returns to normal mode and turns SCO off, in the
					// reverse of the setup above, then releases the player that finished.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_SHOW_UI);
					audioManager.abandonAudioFocus(null);
					audioManager.setMode(AudioManager.MODE_NORMAL);
					audioManager.setBluetoothScoOn(false);
					audioManager.stopBluetoothSco();

					mp.release();

				}
			});

			mediaPlayer.start();

		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) 
        {
        case REQUEST_CHECK_TTS:
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                showPopUp();
            }
            break;
        }
    }
	
	/**
	 * Yes starts the platform's TTS data install activity; No only closes the dialog.
	 */
	private void showPopUp(){

		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(getActivity());
		helpBuilder.setTitle("Text-to-speech");
		helpBuilder.setMessage("Android TTS package is not detected. Download now?");
		helpBuilder.setPositiveButton("Yes", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent installIntent = new Intent();
				installIntent.setAction(
						TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);	
				startActivity(installIntent);
			}
		});
		helpBuilder.setNegativeButton("No", 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});

		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}
	
	/**
	 * From API 18 it returns the static flag held by NotificationListeningService. Before that,
	 * the system accessibility switch must be 1, and the colon-separated list of enabled services
	 * must contain this app's listener entry, compared ignoring case.
	 */
	public boolean isAccessibilityEnabled() {
		boolean accessibilityFound = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			accessibilityFound = NotificationListeningService.isNotificationAccessEnabled;
		} else {
			int accessibilityEnabled = 0;
			try {
				accessibilityEnabled = Settings.Secure.getInt(
						getActivity().getContentResolver(),
						android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
			} catch (Settings.SettingNotFoundException e) {
				Log.e("WatchAlertsActivity", "Error finding setting, default accessibility to not found: "
						+ e.getMessage());
			}
			// For example a stored value "a/a.X:b/b.Y" splits into the two entries "a/a.X" and
			// "b/b.Y".
			TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

			if (accessibilityEnabled == 1) {
				String settingValue = Settings.Secure.getString(
						getActivity().getContentResolver(),
						Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
				if (settingValue != null) {
					
					colonSplitter.setString(settingValue);
					
					while (colonSplitter.hasNext()) {
						String accessibilityService = colonSplitter.next();

						if (accessibilityService.equalsIgnoreCase("com.valvitro.martianwatchalerts/com.valvitro.martianwatchalerts.AccessibilityListenerService")) {
							accessibilityFound = true;
							break;
						}
					}
				}
			}
		}
		
		return accessibilityFound;
	}
	
	boolean isNotificationSettingEnabled(){
		
		return false;
	}
	
	
	private void openBrowser(String url) {		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}
	
	/**
	 * A slider value still waiting on the timer is saved right away, and the timer task is
	 * cancelled so it doesn't send a second save.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		if (isIntensityChanged) {
			 
			task.cancel();
			Intent saveIntent = new Intent(getActivity(), NewBuzzerIntentService.class);
			saveIntent.putExtra("save", true);
			getActivity().startService(saveIntent);
			
			// reset the boolean
			isIntensityChanged = false;
			
		}
		
	}
	
	/**
	 * Runs on the Timer's thread 10 s after the last slider release; it asks
	 * NewBuzzerIntentService to save and clears the pending flag that onPause checks.
	 */
	class SaveIntensityTask extends TimerTask {
		 
		public void run() {
			Intent saveIntent = new Intent(getActivity(), NewBuzzerIntentService.class);
			saveIntent.putExtra("save", true);
			getActivity().startService(saveIntent);
			
			// reset the boolean
			isIntensityChanged = false;
		    
		}
	}
	
	/**
	 * Mirrors three stored flags: the dismiss button text turns red while a silent alarm is
	 * active, the detail reads "snoozed" while one is snoozed, and the do-not-disturb box follows
	 * "dnd".
	 */
	public void updateDNDAndDismiss() {
		
		// Updating the silent alarm status detail in the UI
		SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (settings2.getBoolean("silent_alarm_active", false)) {
			dismissButton.setTextColor(Color.RED);
		} else {
			dismissButton.setTextColor(Color.BLACK);
		}
		
		if(settings2.getBoolean("silent_alarm_snoozed", false)){
			silentAlarmDetail.setText(R.string.snoozed);
		} else {
			silentAlarmDetail.setText(" ");
		}
		
		if(settings2.getBoolean("dnd", false)){
			dndCheckBox.setChecked(true);
		} else {
			dndCheckBox.setChecked(false);
		}
	} // end of update dnd and dismiss
	
}//end of home fragment
