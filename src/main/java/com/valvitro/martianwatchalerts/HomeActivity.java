/*
 * Runs the watch companion app's home screen: it shows connection, buzzer, LED and accessibility
 * state, and turns taps into preference writes, service starts and AlarmManager schedules. Most
 * state lives in default SharedPreferences, which this screen, its broadcast receivers and the
 * started services all read and write. The "receiver_preferences" file holds only the
 * "spwatch_service" flag. onCreate binds views, registers local broadcast receivers and arms the
 * periodic alarms. onResume redraws the views from preferences, and onDestroy unregisters the
 * receivers. onClick dispatches on the tapped view's id to connect or disconnect the watch, toggle
 * features or open small edit dialogs whose dismiss listeners reschedule alarms.
 */
package com.valvitro.martianwatchalerts;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the SeekBar listener for buzzerSlider, so the three slider callbacks near the end of
 * the class run for that slider.
 */
public class HomeActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
  public final static String TAG = "HomeActivity";
  
  // Keys for communicating with the Spwatch service
  public final static String ACTION_BT_CLIENT = "BTClient";
  /**
   * Intent keys for SpwatchService: connectTheWatch sets ACTION_BT_CLIENT as the action and puts
   * the paired device's MAC address under BT_ADDRESS.
   */
  public final static String BT_ADDRESS = "BTAddress";
  public final static String ACTION_BT_TURNED_ON = "BTTurnedOn";
  
  // Intent action keys
  public final static String CAMERA_MODE = "com.valvitro.martianwatchalerts.CAMERA_MODE";
  public static final String WATCH_ALERTS = "com.valvitro.martianwatchalerts.WATCH_ALERTS";
  public static final String STATUS_DISPLAY = "com.valvitro.martianwatchalerts.STATUS_DISPLAY";
  public static final String WATCH_SETTINGS = "com.valvitro.martianwatchalerts.WATCH_SETTINGS";

  // Name of the receiver preferences file
  public static final String receiverPreferences      = "receiver_preferences";

  // Request code for the text-to-speech data check
  private static final int REQUEST_CHECK_TTS = 1;
  
  // Request enable Bluetooth
  private static final int REQUEST_ENABLE_BT = 2;
  
  private Dialog deviceDialog       = null;
  
  // Bluetooth Adapter
  private BluetoothAdapter mBluetoothAdapter = null;
  
  // Home layout views
  private TextView versionNumber;
  /**
   * The indicator text comes from the "connection_status" preference in onResume and from the
   * "updateConnectionStatus" broadcast while the screen is live.
   */
  private TextSwitcher connectionIndicator;
  private RadioGroup vibrationRadioGroup;
  private SeekBar buzzerSlider;
  private TextView buzzerProgressText;
  private TextView vibrationFooterText;
  private CheckBox mLedCheckBox; 
  private LinearLayout vibrationLayout;
  private CheckBox silentAlarmBox;
  private CheckBox hourlyRepeaterBox;
  private TextView silentAlarmTimeDetail;
  private TextView silentAlarmLabelDetail;
  private TextView silentAlarmRepeatsDetail;
  private TextView hourlyRepeaterMinuteDetail;
  private TextView hourlyRepeaterLabelDetail;
  private TextView accessibilityServiceDetail;
  
  // Timer variables
  private SaveIntensityTask task = new SaveIntensityTask();
  /**
   * The single Timer thread runs at most one pending SaveIntensityTask; onStopTrackingTouch
   * cancels and replaces task on each slider release. Cancelling the first, never-scheduled
   * instance is harmless, because TimerTask.cancel only returns false.
   */
  private Timer timer = new Timer();

  // Alarms
  private PendingIntent mDateTimeAlarm; 
  /**
   * Each PendingIntent is built in onCreate with request code 0. They stay distinct because each
   * wraps an Intent for a different service class, and intent equality compares the component but
   * not the extras.
   */
  private PendingIntent mCalendarAlarm;
  private PendingIntent mWorldClockAlarm;
  private PendingIntent mWeatherAlarm;
  private PendingIntent mSilentAlarm;
  private PendingIntent mHourlyRepeaterAlarm;
  /**
   * Shared by onCreate, the click handlers, the dialog dismiss listeners and alarmReceiver to set
   * and cancel the repeating alarms.
   */
  private AlarmManager am;
  
  // Audio variables
  private AudioManager audioManager;
  private MediaPlayer mediaPlayer;
  /**
   * Holds the music-stream volume read before findWatch raises it, so the completion listener can
   * put it back after the tone ends.
   */
  private int originalVolume;

  /**
   * Runs on the Timer's background thread. It only starts a service, so it touches no views.
   */
  class SaveIntensityTask extends TimerTask
  {
      @Override
      public void run() 
      {   
          // The "save" extra set to true separates this delayed send from the immediate send in
          // onStopTrackingTouch, which carries no extra.
          Intent saveIntent = new Intent(HomeActivity.this, NewBuzzerIntentService.class);
          saveIntent.putExtra("save", true);
          startService(saveIntent);
      }
  }
  
  /**
   * Redraws every quick setting from default preferences each time the screen returns, so changes
   * made by services or other screens while it was hidden show up.
   */
  @Override
  protected void onResume() {
      super.onResume();
      // When this activity resumes, restore the buzzer and LED settings.
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
      
      // Adjust layout depending on firmware version
      if(settings.getFloat("firmware_version", 0) > 1.26f)
      {
          // A firmware version above 1.26 shows the numeric slider and hides the three-step radio
          // group; 1.26 itself, or the default 0 when none is stored, shows the radio group and
          // footer. For example, 1.3 gets the slider.
          vibrationLayout.setVisibility(View.VISIBLE);
          vibrationRadioGroup.setVisibility(View.GONE);
          buzzerProgressText.setVisibility(View.VISIBLE);
          buzzerSlider.setVisibility(View.VISIBLE);
          vibrationFooterText.setVisibility(View.GONE);
      } else {
          vibrationLayout.setVisibility(View.VISIBLE);
          vibrationRadioGroup.setVisibility(View.VISIBLE);
          buzzerProgressText.setVisibility(View.GONE);
          buzzerSlider.setVisibility(View.GONE);
          vibrationFooterText.setVisibility(View.VISIBLE);
      }
      
      // Maps the stored level 0, 1 or 2 to the Off, Medium or High button. Any other value keeps
      // the radioHigh default. Checking the group here also fires its change listener, which
      // writes the same value back and starts BuzzerIntentService.
      int intensity = settings.getInt("buzzer_intensity", 2);
      int buzzerID = R.id.radioHigh;
      switch (intensity) {
      case 0: buzzerID = R.id.radioOff;
              break;
      case 1: buzzerID = R.id.radioMedium;
              break;
      case 2: buzzerID = R.id.radioHigh;
              break;
      }
      vibrationRadioGroup.check(buzzerID);
      mLedCheckBox.setChecked(settings.getBoolean("led", false));
      // "Connection Status" is only the fallback text before any status has been saved; disconnect
      // and the services overwrite this key.
      connectionIndicator.setText(settings.getString("connection_status", "Connection Status"));
      // 15 is the default slider level. setProgress also invokes onProgressChanged, which writes
      // the same number into buzzerProgressText.
      buzzerProgressText.setText(Integer.toString(settings.getInt("new_buzzer_intensity", 15)));
      buzzerSlider.setProgress(settings.getInt("new_buzzer_intensity", 15));

      // Replaces the plain "Version x" text set in onCreate with both the app version name and the
      // stored firmware version, for example a trailing "0.0" when no firmware version is saved.
      try {
          PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
          String versionName = pInfo.versionName;
          versionNumber.setText(getResources().getString(R.string.software_version) + " " + versionName + ", " + getResources().getString(R.string.firmware_version) + " "+ Float.toString(settings.getFloat("firmware_version", 0)));
      } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
      }
      
      // Scrolls back to the top on each resume rather than keeping the old scroll position.
      ScrollView scroll = (ScrollView)findViewById(R.id.homeScrollView);
      scroll.scrollTo(0, 0);
      
      // The status row reads "On" only when NotificationReaderService appears in the enabled
      // services list; otherwise a short toast also tells the user alerts are off.
      if(isAccessibilityEnabled())
      {
          accessibilityServiceDetail.setText("On");
      } else {
          accessibilityServiceDetail.setText("Off");
          Toast.makeText(getApplicationContext(), getResources().getString(R.string.accessibility_service_is_off), Toast.LENGTH_SHORT).show();
      }
  }

  /**
   * Binds views and listeners, registers the local receivers that onDestroy removes, and arms the
   * periodic service alarms. onResume runs after this, so the fields it uses, including
   * accessibilityServiceDetail, are set by then.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.home);

      mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

      // Use the system holo light checkbox drawable for the LED checkbox
      mLedCheckBox = (CheckBox)findViewById(R.id.ledCheckBox);
      // Looks up the platform's holo-light checkbox drawable by name at run time, because the id
      // is not exposed as a public constant.
      int id = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
      mLedCheckBox.setButtonDrawable(id);

      versionNumber = (TextView)findViewById(R.id.versionTextView);
      
      // Custom view to display connection status
      connectionIndicator = (TextSwitcher)findViewById(R.id.connectionIndicator);
      
      vibrationLayout = (LinearLayout)findViewById(R.id.vibrationLayout);
      vibrationRadioGroup = (RadioGroup)findViewById(R.id.vibrationRadioGroup);
      // Reverses the mapping in onResume: Off, Medium and High become 0, 1 and 2, and an unknown
      // id stays 2.
      vibrationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId) {
              int selected = 2;
              switch (checkedId) {
              case R.id.radioOff:      selected = 0;
                                       break;
              case R.id.radioMedium:   selected = 1;
                                       break;
              case R.id.radioHigh:     selected = 2;
                                       break;
              }
              SharedPreferences pskeySettings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
              SharedPreferences.Editor pskeyEditor = pskeySettings.edit();
              pskeyEditor.putInt("buzzer_intensity", selected);
              pskeyEditor.commit();
              // commit writes synchronously, so the new "buzzer_intensity" is stored before
              // BuzzerIntentService is started.
              startService(new Intent(HomeActivity.this, BuzzerIntentService.class));
          }
      });
    
      buzzerProgressText = (TextView)findViewById(R.id.buzzerProgressText);
      buzzerSlider = (SeekBar)findViewById(R.id.buzzerSlider);
      buzzerSlider.setOnSeekBarChangeListener(this);
      
      vibrationFooterText = (TextView)findViewById(R.id.vibrationFooterText);
      
      // Interim version text; onResume replaces it with the longer software and firmware string.
      try {
          PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
          String versionName = pInfo.versionName;
          versionNumber.setText("Version "+versionName);
      } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
      }
      
      // One receiver instance is registered under three actions, and another under the three
      // toggle actions below. onDestroy unregisters each instance once, which drops all of its
      // filters.
      LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(
              mNotificationReceiver, new IntentFilter("updateQuickSettings"));
      LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(
              mNotificationReceiver, new IntentFilter("updateConnectionStatus"));
      LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(
              mNotificationReceiver, new IntentFilter("askForNotification"));
      
      LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(
              alarmReceiver, new IntentFilter("toggleCalendar"));
      LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(
              alarmReceiver, new IntentFilter("toggleWorldClock"));
      LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(
              alarmReceiver, new IntentFilter("toggleWeather"));

      // Check if JellyBean is being used, turn TTS popup on if not
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
          // The TTS data check is only launched below Jelly Bean, so the REQUEST_CHECK_TTS result
          // in onActivityResult comes only on those versions.
          Intent checkIntent = new Intent();
          checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
          startActivityForResult(checkIntent, REQUEST_CHECK_TTS);
      }
      
      am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
      // Only the PendingIntents are built here. Which of them get scheduled depends on the
      // preferences checked just below and on later toggles.
      mCalendarAlarm = PendingIntent.getService(this, 0, new Intent(this, CalendarService.class), 0);
      mDateTimeAlarm = PendingIntent.getService(this, 0, new Intent(this, DateTimeService.class), 0);
      mWorldClockAlarm = PendingIntent.getService(this, 0, new Intent(this, WorldClockService.class), 0);
      Intent weatherIntent = new Intent(this, OpenWeatherService.class);
      weatherIntent.putExtra("hourly_weather", true);
      mWeatherAlarm = PendingIntent.getService(this, 0, weatherIntent, 0);
      mHourlyRepeaterAlarm = PendingIntent.getService(this, 0, new Intent(this, HourRepeaterService.class), 0);
      
      // Date/time alarm set by default
      am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_HOUR * 6, mDateTimeAlarm);
      
      // Trigger time 0 on the elapsed-realtime clock is already past, so each enabled alarm fires
      // soon after being set, then repeats inexactly. ELAPSED_REALTIME does not wake the device; a
      // firing due while asleep is delivered at the next wake.
      SharedPreferences featureSettings = PreferenceManager.getDefaultSharedPreferences(this);
      // 600000 ms is a 10-minute calendar refresh. World clock and weather refresh hourly. Setting
      // the same PendingIntent again on a later onCreate replaces the earlier schedule instead of
      // adding one.
      if(featureSettings.getBoolean("calendar", false)) am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, 600000L, mCalendarAlarm);
      if(featureSettings.getBoolean("world_clock", false)) am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_HOUR, mWorldClockAlarm);
      if(featureSettings.getBoolean("weather", false)) am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_HOUR, mWeatherAlarm);
      
      // Makes the hardware volume keys adjust the music stream while this screen is in front.
      // findWatch also plays on the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      // Looked up last in onCreate; onResume, which runs later, is the first place it is written.
      accessibilityServiceDetail = (TextView)findViewById(R.id.accessibilityServiceDetail);
  }

  /**
   * Unregisters both local receivers registered in onCreate. Otherwise a destroyed activity would
   * keep receiving broadcasts and touching its stale views.
   */
  @Override
  public void onDestroy() {
      // Unregister since the activity is about to be closed.
      super.onDestroy();
      LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(mNotificationReceiver);
      LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(alarmReceiver);
  }

  
  /**
   * Restarts SpwatchService against one device. It stops any running instance, waits 500 ms on the
   * calling thread, then starts it with the client action and MAC address, and records
   * "spwatch_service" = true in the receiver preferences file.
   */
  public void connectTheWatch(String macAddress) {
      stopService(new Intent(this, SpwatchService.class));
      try {
          // Short delay before restarting the Spwatch service
          Thread.sleep(500);
      } catch (InterruptedException e) {
          e.printStackTrace();
      }
      // The restart Intent carries ACTION_BT_CLIENT and the address, so the service can tell a
      // client connect from other starts.
      Intent i = new Intent(this, SpwatchService.class);
      i.setAction(HomeActivity.ACTION_BT_CLIENT);
      i.putExtra(HomeActivity.BT_ADDRESS, macAddress);
      startService(i);
      // Update the preferences with a service started status.
      SharedPreferences settings = getSharedPreferences(receiverPreferences, MODE_PRIVATE);
      // This flag lives in the separate "receiver_preferences" file, not default preferences. The
      // disconnect case writes false to the same key.
      SharedPreferences.Editor moreEditor = settings.edit();
      moreEditor.putBoolean("spwatch_service", true);
      moreEditor.commit();
  }
  
  /**
   * Dispatches on the tapped view's id; ids not listed fall to the default case and do nothing.
   */
  public void onClick(View v) {
      switch(v.getId()) {
      case R.id.findWatchButton:
          findWatch();
          break;
      case R.id.connectButton:
          // With no Bluetooth adapter on the device, the connect tap does nothing at all.
          if (mBluetoothAdapter != null) {
              if (!mBluetoothAdapter.isEnabled()) {
                  AlertDialog.Builder builder = new AlertDialog.Builder(this);
                  builder.setTitle(getResources().getString(R.string.watch_connection))
                  .setMessage(R.string.please_turn_on_bluetooth)
                  .setCancelable(true)
                  .setPositiveButton(getResources().getString(R.string.ok),
                          new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          Intent intent = new Intent(Intent.ACTION_MAIN,null);
                          intent.addCategory(Intent.CATEGORY_LAUNCHER);
                          // Opens the system Bluetooth settings screen by explicit component name,
                          // as a new task, so the user can turn Bluetooth on or pair.
                          ComponentName cn = new ComponentName("com.android.settings","com.android.settings.bluetooth.BluetoothSettings");
                          intent.setComponent(cn);
                          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                          startActivity(intent);
                      }
                  })
                  .setNegativeButton(getResources().getString(R.string.cancel),
                          new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          dialog.cancel();
                      }
                  });
                  AlertDialog alert = builder.create();
                  alert.show();
              } else {
                  // Looks only at already bonded devices; no discovery is started. An empty set
                  // goes straight to the "can't find watch" dialog.
                  Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                  boolean isFound = false;
                  if (pairedDevices.size() != 0) {
                      for (Iterator<BluetoothDevice> it = pairedDevices.iterator(); it.hasNext();) {
                          BluetoothDevice device = it.next();
                          String name = "";
                          try {
                              name = device.getName();
                          } catch (NullPointerException e) {
                              Log.e(TAG, "Device name is null. " + e.getLocalizedMessage());
                          }
                          if (name != null && ! name.isEmpty()) {
                              // Matches the name "Martian Watch" ignoring case and connects to the
                              // first match. A null or empty name, including one whose lookup
                              // threw, is skipped.
                              if(name.equalsIgnoreCase("Martian Watch")) {
                                  isFound = true;
                                  String address = device.getAddress();
                                  connectTheWatch(address);
                                  break;
                              }
                          }
                      }
                  }
                  // Reached with isFound false when no bonded device had the watch name; the
                  // dialog sends the user to the Bluetooth settings to pair.
                  if (!isFound) {
                      AlertDialog.Builder builder = new AlertDialog.Builder(this);
                      builder.setTitle(getResources().getString(R.string.cant_find_watch))
                      .setMessage(getResources().getString(R.string.please_pair))
                      .setCancelable(true)
                      .setPositiveButton(getResources().getString(R.string.ok),
                              new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              Intent intent = new Intent(Intent.ACTION_MAIN,null);
                              intent.addCategory(Intent.CATEGORY_LAUNCHER);
                              ComponentName cn = new ComponentName("com.android.settings","com.android.settings.bluetooth.BluetoothSettings");
                              intent.setComponent(cn);
                              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                              startActivity(intent);
                          }
                      })
                      .setNegativeButton(getResources().getString(R.string.cancel),
                              new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                          }
                      });
                      AlertDialog alert = builder.create();
                      alert.show();
                  }
              }
          }
          break;
      case R.id.disconnectButton:
          // Disconnect stops the service, clears the service flag, and stores the "disconnected"
          // string in both the indicator and "connection_status", so onResume and the LED warning
          // see the new state.
          stopService(new Intent(this, SpwatchService.class));
          SharedPreferences settings = getSharedPreferences(receiverPreferences, MODE_PRIVATE);
          SharedPreferences.Editor moreEditor = settings.edit();
          moreEditor.putBoolean("spwatch_service", false);
          moreEditor.commit();
          connectionIndicator.setText(getResources().getString(R.string.disconnected));
          // Default preferences, not the receiver file, carry connection_status for onResume and
          // the quick LED check.
          SharedPreferences quickSettings = PreferenceManager.getDefaultSharedPreferences(this);
          SharedPreferences.Editor newEditor = quickSettings.edit();
          newEditor.putString("connection_status", getResources().getString(R.string.disconnected));
          newEditor.commit();
          break;
      case R.id.accessibilityServiceLayout: 
          // Only prompts when the reader service is not enabled. Once it is on, tapping the row
          // does nothing.
          if((!isAccessibilityEnabled())) {
              AlertDialog.Builder accessibilityDialog = new AlertDialog.Builder(this);
              accessibilityDialog.setTitle("Accessibility Services");
              accessibilityDialog.setMessage("Accessibility services is needed to receive alerts. Turn on accessibility services for Martian Watches?");
              accessibilityDialog.setCancelable(true);
              accessibilityDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // Opens the system accessibility settings; request code 0 matches no case in
                      // onActivityResult, so no result is handled.
                      Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                      startActivityForResult(intent, 0);
                  }
              });
              accessibilityDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
              AlertDialog accessibilityAlert = accessibilityDialog.create();
              accessibilityAlert.show();
          }
          break;
      case R.id.quickLedLayout: 
          // Toggles the checkbox and the "led" preference together, then starts
          // WatchSettingsService in either direction so it can push the new LED state.
          if(mLedCheckBox.isChecked()) {
              mLedCheckBox.setChecked(false);
              
              SharedPreferences quickLedSettings = PreferenceManager.getDefaultSharedPreferences(this.getApplication());
              SharedPreferences.Editor quickLedEditor = quickLedSettings.edit();
              quickLedEditor.putBoolean("led", false);
              quickLedEditor.commit();
              startService(new Intent(this, WatchSettingsService.class));      
          } else {
              mLedCheckBox.setChecked(true);
              
              SharedPreferences quickLedSettings = PreferenceManager.getDefaultSharedPreferences(this.getApplication());
              SharedPreferences.Editor quickLedEditor = quickLedSettings.edit();
              quickLedEditor.putBoolean("led", true);
              quickLedEditor.commit();
              startService(new Intent(this, WatchSettingsService.class));
          }
          // Warn if the watch and app are not connected
          SharedPreferences quickLedRequest = PreferenceManager.getDefaultSharedPreferences(this);
          // The change is saved either way. The toast only warns when the stored status text
          // differs, ignoring case, from the "connected" string.
          String requestConnectionStatus = quickLedRequest.getString("connection_status", "Connection Status");
          if(!requestConnectionStatus.equalsIgnoreCase(getResources().getString(R.string.connected))){
              Toast.makeText(this, getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();  
          }
          
          break;
      case R.id.hourlyRepeaterEnableLayout:                 
          // Turning off cancels the hourly alarm. Turning on schedules it for the stored minute,
          // default "0", of the current or next hour, then every hour.
          if(hourlyRepeaterBox.isChecked())
          {
              hourlyRepeaterBox.setChecked(false);

              SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(this);
              SharedPreferences.Editor setupEditor = setupSettings.edit(); 
              setupEditor.putBoolean("hourly_repeater", false);       
              setupEditor.commit();
              
              am.cancel(mHourlyRepeaterAlarm);
          } else {
              hourlyRepeaterBox.setChecked(true);

              SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(this);
              SharedPreferences.Editor setupEditor = setupSettings.edit(); 
              setupEditor.putBoolean("hourly_repeater", true);       
              setupEditor.commit();
      
              // Delay to the chosen minute. With minute 45 at 12:10 it is 45-10 = 35 min,
              // 2,100,000 ms; with minute 15 at 12:40 it is 60-(40-15) = 35 min to 13:15. If the
              // minute equals now the delay is 0 and it fires at once. Seconds are ignored, so the
              // first firing can come up to a minute early.
              Calendar c = Calendar.getInstance();
              int minutes = c.get(Calendar.MINUTE);
              int hr = Integer.parseInt(setupSettings.getString("hourly_repeater_minutes", "0"));
              
              long millisTrigger;
              if(hr >= minutes)
              {
                  millisTrigger = (hr - minutes) * 1000 * 60;
              } else {
                  // If the minute has already passed this hour, then it triggers at that minute
                  // the next hour.
                  int delayMinutes = 60 - (minutes - hr);
                  millisTrigger = (delayMinutes) * 1000 * 60;
              }
              // Cancelling first drops any earlier schedule for the same PendingIntent before the
              // new start time is set.
              am.cancel(mHourlyRepeaterAlarm);
              // ELAPSED_REALTIME_WAKEUP wakes the device, and setRepeating keeps an exact hourly
              // interval measured from the first trigger.
              am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millisTrigger, AlarmManager.INTERVAL_HOUR, mHourlyRepeaterAlarm);
          }
          break;
      case R.id.hourlyRepeaterMinuteLayout:
          // Lists the minute choices from the hour_repeater_minutes array. A pick stores that
          // item's text under "hourly_repeater_minutes", which the scheduling code parses with
          // Integer.parseInt.
          Dialog repeaterDialog = new Dialog(HomeActivity.this);
          repeaterDialog.setTitle("Set minute");

          // Inflate the XML into the dialog popup
          LayoutInflater minuteLayout = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
          View minuteView = minuteLayout.inflate(R.layout.list_view, null, false);

          repeaterDialog.setContentView(minuteView);
          repeaterDialog.setCancelable(true);
          
          ListView minuteList = (ListView) repeaterDialog.findViewById(R.id.listBody);

          // The array entries are stored as the preference value, so each must read as a whole
          // number for the parse in the dismiss listener.
          ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.hour_repeater_minutes));
          minuteList.setAdapter(listAdapter);
          minuteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                  SharedPreferences.Editor setupEditor = setupSettings.edit();
                  // Stored as a string; the enable handler and the dismiss listener below parse it
                  // back to an int.
                  setupEditor.putString("hourly_repeater_minutes", parent.getItemAtPosition(position).toString());
                  setupEditor.commit();
                  hourlyRepeaterMinuteDetail.setText(parent.getItemAtPosition(position).toString());
                  repeaterDialog.cancel();
              }
          });
          // Any close, by pick or by cancel, reruns the same minute calculation as the enable
          // handler, but only while "hourly_repeater" is on, so a disabled repeater stays
          // unscheduled.
          repeaterDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Update hourly repeater alarm if hourly repeater enabled
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                if(settings.getBoolean("hourly_repeater", false))
                {
                    Calendar c = Calendar.getInstance();
                    int minutes = c.get(Calendar.MINUTE);
                    int hr = Integer.parseInt(settings.getString("hourly_repeater_minutes", "0"));
                    
                    long millisTrigger;
                    if(hr >= minutes)
                    {
                        millisTrigger = (hr - minutes) * 1000 * 60;
                    } else {
                        // If the minute has already passed this hour, then it triggers at that minute
                        // the next hour.
                        int delayMinutes = 60 - (minutes - hr);
                        millisTrigger = (delayMinutes) * 1000 * 60;
                    }
                    am.cancel(mHourlyRepeaterAlarm);
                    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millisTrigger, AlarmManager.INTERVAL_HOUR, mHourlyRepeaterAlarm);
                }
            }
          });
          repeaterDialog.show();
          break;
      case R.id.hourlyRepeaterLabelLayout:     
          // Asks for free text. The label is saved only when the keyboard's search, done or enter
          // action fires; dismissing otherwise keeps the old label.
          Dialog repeaterLabelDialog = new Dialog(HomeActivity.this);
          repeaterLabelDialog.setTitle("Set hourly repeater label");
  
          // Inflate the XML into the dialog popup
          LayoutInflater repeaterLabelLayout = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
          View repeaterLabelView = repeaterLabelLayout.inflate(R.layout.input_label, null, false);
  
          repeaterLabelDialog.setContentView(repeaterLabelView);
          repeaterLabelDialog.setCancelable(true);
          
          final EditText hrUserInput = (EditText) repeaterLabelDialog.findViewById(R.id.inputLabelText);

          hrUserInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                  boolean handled = false;
                  // Search, done, or an enter key-down each count as submit. It returns true then,
                  // so the editor does not handle the action again.
                  if (actionId == EditorInfo.IME_ACTION_SEARCH
                          || actionId == EditorInfo.IME_ACTION_DONE || (event.getAction() == KeyEvent.ACTION_DOWN
                          && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                      SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor setupEditor = setupSettings.edit();
                      setupEditor.putString("hourly_repeater_label", v.getText().toString());
                      setupEditor.commit(); 
                      hourlyRepeaterLabelDetail.setText(v.getText());
                      repeaterLabelDialog.cancel();
                      handled = true;
                  }
                  return handled;
              }
          });
          // Toggles the soft keyboard open as the dialog appears, so the user can type at once.
          repeaterLabelDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
          });
          // Toggles the keyboard again on dismiss, which flips the state that was shown on open.
          repeaterLabelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

              @Override
              public void onDismiss(DialogInterface dialog) {
                  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
              }
              
          });
          repeaterLabelDialog.show();
          break;
      case R.id.silentAlarmEnableLayout:                 
          // Mirrors the hourly repeater toggle, but for a daily alarm: off cancels it, on stores
          // the flag and schedules the stored time, default "6:00", every 24 hours.
          if(silentAlarmBox.isChecked())
          {
              silentAlarmBox.setChecked(false);

              SharedPreferences.Editor setupEditor = PreferenceManager.getDefaultSharedPreferences(this).edit(); 
              setupEditor.putBoolean("silent_alarm", false);       
              setupEditor.commit();
              
              am.cancel(mSilentAlarm);
          } else {
              silentAlarmBox.setChecked(true);

              SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(this);
              SharedPreferences.Editor setupEditor = setupSettings.edit(); 

              setupEditor.putBoolean("silent_alarm", true);       
              setupEditor.commit();
      
              // The time is stored as "H:M" without padding, for example "7:5" for 07:05.
              // Splitting on ':' and Integer.parseInt read both forms back.
              String silentAlarmTime = setupSettings.getString("silent_alarm_time", "6:00");
              String[] timeParts = silentAlarmTime.split(":");
              Calendar cal = Calendar.getInstance();
              cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
              cal.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));
  
              long nowMillis = Calendar.getInstance().getTimeInMillis();
              long targetMillis = cal.getTimeInMillis();
              
              long millisTrigger;
              // Only hour and minute are replaced, so the target keeps today's date and roughly
              // the current seconds. At 07:30 with "6:00" the target is 90 min past, giving
              // 86,400,000 - 5,400,000 = 81,000,000 ms, which is 22.5 hours, to 06:00 tomorrow.
              if(targetMillis >= nowMillis)
              {
                  millisTrigger = targetMillis - nowMillis;
              } else {
                  // If the alarm time has already passed today, then it triggers at the same time
                  // the next day.
                  long delayMillis = 1000 * 60 * 60 * 24;
                  long elapsedMillis = nowMillis - targetMillis;
                  millisTrigger = delayMillis - elapsedMillis;
              }
              
              am.cancel(mSilentAlarm);
              // Repeats every AlarmManager.INTERVAL_DAY from the first trigger and wakes the
              // device. The weekday flags saved in the repeats dialog are not read here.
              am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millisTrigger, AlarmManager.INTERVAL_DAY, mSilentAlarm);
          }
          break;
      case R.id.silentAlarmTimeLayout:                 
          SharedPreferences alarmSettings = PreferenceManager.getDefaultSharedPreferences(this);
          // Opens a time picker seeded from the stored time. Each wheel change saves at once, and
          // the dismiss listener reschedules the daily alarm if the silent alarm is on.
          String alarmTime = alarmSettings.getString("silent_alarm_time", "6:00");
          String[] separatedTime = alarmTime.split(":"); 

          Dialog silentAlarmDialog = new Dialog(HomeActivity.this);
          silentAlarmDialog.setTitle("Set silent alarm time");

          // Inflate the XML into the dialog popup
          LayoutInflater timePickLayout = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
          View timePickView = timePickLayout.inflate(R.layout.time_picker, null, false);

          silentAlarmDialog.setContentView(timePickView);
          silentAlarmDialog.setCancelable(true);

          // parseInt of the split parts restores the picker, for example "18:30" to hour 18,
          // minute 30.
          final TimePicker tp = (TimePicker) silentAlarmDialog.findViewById(R.id.timePicker);
          tp.setCurrentHour(Integer.parseInt(separatedTime[0]));
          tp.setCurrentMinute(Integer.parseInt(separatedTime[1]));

          tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
          {
              @Override
              public void onTimeChanged(TimePicker view, int hourOfDay, int minute) 
              {
                  // Built without zero padding, so 18:05 is saved as "18:5". The detail row
                  // instead shows a 12-hour form such as "6:05 PM".
                  String time = String.valueOf(hourOfDay) + ":" + String.valueOf(minute);
                  
                  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                  SharedPreferences.Editor editor = settings.edit(); 
                  
                  editor.putString("silent_alarm_time", time);       
                  editor.commit();
                  
                  Calendar start = Calendar.getInstance();
                  start.set(Calendar.HOUR_OF_DAY, hourOfDay);
                  start.set(Calendar.MINUTE, minute);
                  silentAlarmTimeDetail.setText(DateFormat.format("h:mm a", start.getTime()));
              }
          });
          // Runs the same next-occurrence calculation as the enable case, with the same 24-hour
          // wrap for a time already past today, but only when "silent_alarm" is true.
          silentAlarmDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Update silent alarm time if silent alarm enabled
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                if(settings.getBoolean("silent_alarm", false))
                {
                    String silentAlarmTime = settings.getString("silent_alarm_time", "6:00");
                    String[] timeParts = silentAlarmTime.split(":");
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeParts[0]));
                    cal.set(Calendar.MINUTE, Integer.parseInt(timeParts[1]));

                    Calendar c = Calendar.getInstance();
                    long nowMillis = c.getTimeInMillis();
                    
                    long targetMillis = cal.getTimeInMillis();
       
                    long millisTrigger;
                    if(targetMillis >= nowMillis)
                    {
                        millisTrigger = targetMillis - nowMillis;
                    } else {
                        // If the alarm time has already passed today, then it triggers at the same time
                        // the next day.
                        long delayMillis = 1000 * 60 * 60 * 24;
                        long elapsedMillis = nowMillis - targetMillis;
                        millisTrigger = delayMillis - elapsedMillis;
                    }
                    
                    am.cancel(mSilentAlarm);
                    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millisTrigger, AlarmManager.INTERVAL_DAY, mSilentAlarm);
                }
                // Clears focus on the picker as the dialog closes, whether or not the alarm was
                // rescheduled.
                tp.clearFocus();
            }
              
          });
          silentAlarmDialog.show();
          break;
      case R.id.silentAlarmRepeatsLayout:                 
          // Seven rows, Sunday to Saturday. Tapping a row flips its checkbox and commits that
          // day's "silent_alarm_<day>" flag at once, so cancelling the dialog keeps the edits.
          Dialog silentAlarmRepeatsDialog = new Dialog(HomeActivity.this);
          silentAlarmRepeatsDialog.setTitle(getResources().getString(R.string.select_days_of_week));

          // Inflate the XML into the dialog popup
          LayoutInflater defaultLayout = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
          View defaultView = defaultLayout.inflate(R.layout.alarm_repeats, null, false);

          silentAlarmRepeatsDialog.setContentView(defaultView);
          silentAlarmRepeatsDialog.setCancelable(true);
          
          final CheckBox sundayBox = (CheckBox) silentAlarmRepeatsDialog.findViewById(R.id.sundayBox);
          final CheckBox mondayBox = (CheckBox) silentAlarmRepeatsDialog.findViewById(R.id.mondayBox);
          final CheckBox tuesdayBox = (CheckBox) silentAlarmRepeatsDialog.findViewById(R.id.tuesdayBox);
          final CheckBox wednesdayBox = (CheckBox) silentAlarmRepeatsDialog.findViewById(R.id.wednesdayBox);
          final CheckBox thursdayBox = (CheckBox) silentAlarmRepeatsDialog.findViewById(R.id.thursdayBox);
          final CheckBox fridayBox = (CheckBox) silentAlarmRepeatsDialog.findViewById(R.id.fridayBox);
          final CheckBox saturdayBox = (CheckBox) silentAlarmRepeatsDialog.findViewById(R.id.saturdayBox);
          
          LinearLayout sundayLayout = (LinearLayout) silentAlarmRepeatsDialog.findViewById(R.id.sundayLayout);
          // The click listener is on the row layout, not the checkbox, so the setChecked calls
          // that load state further down write nothing back.
          sundayLayout.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  if(sundayBox.isChecked())
                  {
                      sundayBox.setChecked(false);
                      
                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_sunday", false);       
                      notifEditor.commit();
                  } else {
                      sundayBox.setChecked(true);
                      
                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_sunday", true);       
                      notifEditor.commit();
                  }
              }
          });
          LinearLayout mondayLayout = (LinearLayout) silentAlarmRepeatsDialog.findViewById(R.id.mondayLayout);
          mondayLayout.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  if(mondayBox.isChecked())
                  {
                      mondayBox.setChecked(false);
                      
                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_monday", false);       
                      notifEditor.commit();
                  } else {
                      mondayBox.setChecked(true);
                      
                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_monday", true);       
                      notifEditor.commit();
                  }
              }
          });
          LinearLayout tuesdayLayout = (LinearLayout) silentAlarmRepeatsDialog.findViewById(R.id.tuesdayLayout);
          tuesdayLayout.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  if(tuesdayBox.isChecked())
                  {
                      tuesdayBox.setChecked(false);

                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_tuesday", false);       
                      notifEditor.commit();
                  } else {
                      tuesdayBox.setChecked(true);

                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_tuesday", true);       
                      notifEditor.commit();
                  }
              }
          });
          LinearLayout wednesdayLayout = (LinearLayout) silentAlarmRepeatsDialog.findViewById(R.id.wednesdayLayout);
          wednesdayLayout.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  if(wednesdayBox.isChecked())
                  {
                      wednesdayBox.setChecked(false);

                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_wednesday", false);       
                      notifEditor.commit();
                  } else {
                      wednesdayBox.setChecked(true);

                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_wednesday", true);       
                      notifEditor.commit();
                  }
              }
          });
          LinearLayout thursdayLayout = (LinearLayout) silentAlarmRepeatsDialog.findViewById(R.id.thursdayLayout);
          thursdayLayout.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  if(thursdayBox.isChecked())
                  {
                      thursdayBox.setChecked(false);

                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_thursday", false);       
                      notifEditor.commit();
                  } else {
                      thursdayBox.setChecked(true);
                      
                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_thursday", true);       
                      notifEditor.commit();
                  }
              }
          });
          LinearLayout fridayLayout = (LinearLayout) silentAlarmRepeatsDialog.findViewById(R.id.fridayLayout);
          fridayLayout.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  if(fridayBox.isChecked())
                  {
                      fridayBox.setChecked(false);
                      
                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_friday", false);       
                      notifEditor.commit();
                  } else {
                      fridayBox.setChecked(true);
                      
                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_friday", true);       
                      notifEditor.commit();
                  }
              }
          });
          LinearLayout saturdayLayout = (LinearLayout) silentAlarmRepeatsDialog.findViewById(R.id.saturdayLayout);
          saturdayLayout.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  if(saturdayBox.isChecked())
                  {
                      saturdayBox.setChecked(false);
                      
                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_saturday", false);       
                      notifEditor.commit();
                  } else {
                      saturdayBox.setChecked(true);
                      
                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor notifEditor = settings.edit(); 
                      notifEditor.putBoolean("silent_alarm_saturday", true);       
                      notifEditor.commit();
                  }
              }
          });
          
          // Loads each day's saved flag, default false, after the listeners are attached; only row
          // taps change the stored values.
          SharedPreferences silentAlarmRepeatsSetting = PreferenceManager.getDefaultSharedPreferences(this);
          sundayBox.setChecked(silentAlarmRepeatsSetting.getBoolean("silent_alarm_sunday", false));
          mondayBox.setChecked(silentAlarmRepeatsSetting.getBoolean("silent_alarm_monday", false));
          tuesdayBox.setChecked(silentAlarmRepeatsSetting.getBoolean("silent_alarm_tuesday", false));
          wednesdayBox.setChecked(silentAlarmRepeatsSetting.getBoolean("silent_alarm_wednesday", false));
          thursdayBox.setChecked(silentAlarmRepeatsSetting.getBoolean("silent_alarm_thursday", false));
          fridayBox.setChecked(silentAlarmRepeatsSetting.getBoolean("silent_alarm_friday", false));
          saturdayBox.setChecked(silentAlarmRepeatsSetting.getBoolean("silent_alarm_saturday", false));

          silentAlarmRepeatsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                  SharedPreferences silentAlarmRepeatsSetting = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                  String repeatsDetail = "";
                  // Builds the summary in Sunday-to-Saturday order with short codes. Monday,
                  // Wednesday and Saturday give "MWSa"; no days gives an empty label.
                  if(silentAlarmRepeatsSetting.getBoolean("silent_alarm_sunday", false)) repeatsDetail += "S";
                  if(silentAlarmRepeatsSetting.getBoolean("silent_alarm_monday", false)) repeatsDetail += "M";
                  if(silentAlarmRepeatsSetting.getBoolean("silent_alarm_tuesday", false)) repeatsDetail += "T";
                  if(silentAlarmRepeatsSetting.getBoolean("silent_alarm_wednesday", false)) repeatsDetail += "W";
                  if(silentAlarmRepeatsSetting.getBoolean("silent_alarm_thursday", false)) repeatsDetail += "Th";
                  if(silentAlarmRepeatsSetting.getBoolean("silent_alarm_friday", false)) repeatsDetail += "F";
                  if(silentAlarmRepeatsSetting.getBoolean("silent_alarm_saturday", false)) repeatsDetail += "Sa";    
                  
                  silentAlarmRepeatsDetail.setText(repeatsDetail);
              }
          });

          silentAlarmRepeatsDialog.show();
          break;
      case R.id.silentAlarmLabelLayout:     
          // Same flow as the hourly repeater label dialog, but the submitted text goes to
          // "silent_alarm_label" and its detail row.
          Dialog silentAlarmLabelDialog = new Dialog(HomeActivity.this);
          silentAlarmLabelDialog.setTitle("Set silent alarm label");
  
          // Inflate the XML into the dialog popup
          LayoutInflater silentAlarmLabelLayout = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
          View silentAlarmLabelView = silentAlarmLabelLayout.inflate(R.layout.input_label, null, false);
  
          silentAlarmLabelDialog.setContentView(silentAlarmLabelView);
          silentAlarmLabelDialog.setCancelable(true);
          
          final EditText saUserInput = (EditText) silentAlarmLabelDialog.findViewById(R.id.inputLabelText);
          saUserInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                  boolean handled = false;
                  if (actionId == EditorInfo.IME_ACTION_SEARCH
                          || actionId == EditorInfo.IME_ACTION_DONE || (event.getAction() == KeyEvent.ACTION_DOWN
                          && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                      SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(HomeActivity.this);
                      SharedPreferences.Editor setupEditor = setupSettings.edit();
                      setupEditor.putString("silent_alarm_label", v.getText().toString());
                      setupEditor.commit(); 
                      silentAlarmLabelDetail.setText(v.getText());
                      silentAlarmLabelDialog.cancel();
                      handled = true;
                  }
                  return handled;
              }
          });
          silentAlarmLabelDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
          });
          silentAlarmLabelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
              
          });
          silentAlarmLabelDialog.show();
          break;
      default:
          break;
      }
  }

  /**
   * Plays a bundled scale so the user can hear where the watch is. Both branches save the music
   * volume in originalVolume, raise it, play, and restore it in the completion listener.
   */
  public void findWatch() {
      // Find the watch by playing a music tone.
      // The "a2dp" preference decides whether the sound is played
      // as media over a2dp or through the phone audio.
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
      // With "a2dp" set, audio stays in normal mode at full music volume, so it plays as media on
      // the connected audio output.
      if(settings.getBoolean("a2dp", false)) {
          Log.d(TAG, "Find watch playing through a2dp");
          audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
          audioManager.setMode(AudioManager.MODE_NORMAL);
          audioManager.setSpeakerphoneOn(true);
          
          // Saved before raising the volume. onCompletion reads the field back, so it must be set
          // before start.
          originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),AudioManager.FLAG_SHOW_UI); 
              
          // MediaPlayer.create returns an already prepared player, so start can be called straight
          // away.
          mediaPlayer = MediaPlayer.create(HomeActivity.this, R.raw.c4_major_scale_piano);
          mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mp) {
                  audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume,AudioManager.FLAG_SHOW_UI);
                  // Releasing on completion frees the player; each findWatch call creates a fresh
                  // one.
                  if(mediaPlayer != null) mediaPlayer.release();
              }
          });
          mediaPlayer.start();
      } else {
          Log.d(TAG, "Find watch playing through phone audio");
          audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
          originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
          // The phone-audio branch uses 70% of the maximum, truncated: a maximum of 15 gives (int)
          // 10.5 = 10.
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,(int) (0.7 * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),AudioManager.FLAG_SHOW_UI);
          audioManager.setMode(AudioManager.MODE_IN_CALL);
          audioManager.setSpeakerphoneOn(true);
          // In-call mode plus Bluetooth SCO routes the tone over the voice link; the completion
          // listener undoes the mode and SCO in reverse.
          audioManager.startBluetoothSco();
          audioManager.setBluetoothScoOn(true);

          mediaPlayer = MediaPlayer.create(HomeActivity.this, R.raw.c4_major_scale_piano);
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
          // A partial wake lock keeps the CPU running while the tone plays with the screen off.
          // WAKE_LOCK permission is required for this call.
          mediaPlayer.setWakeMode(HomeActivity.this, PowerManager.PARTIAL_WAKE_LOCK);
          mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mp) {
                  // Restores volume, then normal mode, then turns SCO off, leaving audio routing
                  // as it was before the tone.
                  audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,originalVolume,AudioManager.FLAG_SHOW_UI);
                  audioManager.abandonAudioFocus(null);
                  audioManager.setMode(AudioManager.MODE_NORMAL);
                  audioManager.setBluetoothScoOn(false);
                  audioManager.stopBluetoothSco();
                  if(mediaPlayer != null) mediaPlayer.release();
              }
          });
          mediaPlayer.start();
      }
  }

  /**
   * Only the TTS data check is handled. A result other than CHECK_VOICE_DATA_PASS offers to
   * install the voice data.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode) {
      case REQUEST_CHECK_TTS:
          if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) showPopUp();
          break;
      default:
          break;
      }
  }

  /**
   * A Yes and No prompt. Yes starts the system TTS data install activity, and No only closes the
   * dialog.
   */
  private void showPopUp() {
      AlertDialog.Builder helpBuilder = new AlertDialog.Builder(HomeActivity.this);
      helpBuilder.setTitle("Text-to-speech");
      helpBuilder.setMessage("Android TTS package is not detected. Download now?");
      helpBuilder.setPositiveButton("Yes",
              new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              Intent installIntent = new Intent();
              installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
              startActivity(installIntent);
          }
      });

      helpBuilder.setNegativeButton("No",
              new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
              // Do nothing
          }
      });

      // Remember, create doesn't show the dialog
      AlertDialog helpDialog = helpBuilder.create();
      helpDialog.show();
  }

  /**
   * Keeps the number label in step on every change, including the setProgress calls from onResume
   * and the quick-settings broadcast.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      buzzerProgressText.setText(Integer.toString(seekBar.getProgress()));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
      
  }

  /**
   * On release the level is saved and sent at once, and a 30-second save request is scheduled. The
   * immediate send lets the user feel the new level; the delayed one covers only the last level.
   */
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
      buzzerProgressText.setText(Integer.toString(seekBar.getProgress()));
      SharedPreferences pskeySettings = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor pskeyEditor = pskeySettings.edit();
      // Saved before the service starts, so NewBuzzerIntentService sees the new
      // "new_buzzer_intensity".
      pskeyEditor.putInt("new_buzzer_intensity", seekBar.getProgress());
      pskeyEditor.commit();
      // The new intensity is first sent without the "save" extra. SaveIntensityTask later sends it with
      // "save" set to true.
      startService(new Intent(this, NewBuzzerIntentService.class));
      // Restart the 30 second save timer
      task.cancel();
      // Each release pushes the save back. Releases at t=0 s and t=10 s cancel the first task, so
      // only one save runs, at t=40 s.
      task = new SaveIntensityTask();
      // The timer thread runs SaveIntensityTask, which only calls startService, so it does not touch any
      // views.
      timer.schedule(task, 30000);
  }
  
  /**
   * Handles the three local actions registered in onCreate on the main thread, so it can update
   * views directly.
   */
  private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          // Repeats the onResume redraw from default preferences. A service can broadcast this
          // after changing firmware or quick settings so a visible screen updates without a
          // resume.
          if(action.equals("updateQuickSettings"))
          {
              SharedPreferences quickSettings = PreferenceManager.getDefaultSharedPreferences(context);
              // Adjust layout depending on firmware version
              if(quickSettings.getFloat("firmware_version", 0) > 1.26f)
              {
                  vibrationLayout.setVisibility(View.VISIBLE);
                  vibrationRadioGroup.setVisibility(View.GONE);
                  buzzerProgressText.setVisibility(View.VISIBLE);
                  buzzerSlider.setVisibility(View.VISIBLE);
                  vibrationFooterText.setVisibility(View.GONE);
              } else {
                  vibrationLayout.setVisibility(View.VISIBLE);
                  vibrationRadioGroup.setVisibility(View.VISIBLE);
                  buzzerProgressText.setVisibility(View.GONE);
                  buzzerSlider.setVisibility(View.GONE);
                  vibrationFooterText.setVisibility(View.VISIBLE);
              }
              
              int intensity = quickSettings.getInt("buzzer_intensity", 2);
              int buzzerID = R.id.radioHigh;
              switch (intensity) {
              case 0: buzzerID = R.id.radioOff;
                      break;
              case 1: buzzerID = R.id.radioMedium;
                      break;
              case 2: buzzerID = R.id.radioHigh;
                      break;
              }
              vibrationRadioGroup.check(buzzerID);
              mLedCheckBox.setChecked(quickSettings.getBoolean("led", false));
              buzzerProgressText.setText(Integer.toString(quickSettings.getInt("new_buzzer_intensity", 15)));
              buzzerSlider.setProgress(quickSettings.getInt("new_buzzer_intensity", 15));
              try {
                  PackageInfo pInfo = HomeActivity.this.getPackageManager().getPackageInfo(HomeActivity.this.getPackageName(), 0);
                  String versionName = pInfo.versionName;
                  versionNumber.setText(HomeActivity.this.getResources().getString(R.string.software_version) + " " + versionName + ", " + getResources().getString(R.string.firmware_version) + " " + Float.toString(quickSettings.getFloat("firmware_version", 0)));
              } catch (PackageManager.NameNotFoundException e) {
                  e.printStackTrace();
              }
              
          } else if(action.equals("updateConnectionStatus")) {
              // Shows the text carried in the broadcast. That text is not saved here; the default
              // "connection_status" preference holds the value onResume uses.
              String status = intent.getStringExtra("connection_status");
              connectionIndicator.setText(status);
          } else if(action.equals("askForNotification")) {
              // Prompts only when the sender asked via "ask_accessibility" and the reader service
              // is still off, so repeated broadcasts do not re-prompt once it is enabled.
              boolean shouldAsk = intent.getBooleanExtra("ask_accessibility", false);
              if(shouldAsk && (!isAccessibilityEnabled())) {
                  AlertDialog.Builder accessibilityDialog = new AlertDialog.Builder(HomeActivity.this);
                  accessibilityDialog.setTitle("Accessibility Services");
                  accessibilityDialog.setMessage("Accessibility services is needed to receive alerts. Turn on accessibility services for Martian Watches?");
                  accessibilityDialog.setCancelable(true);
                  accessibilityDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          Intent intent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                          startActivityForResult(intent, 0);
                      }
                  });
                  accessibilityDialog.setNegativeButton(getResources().getString(R.string.cancel), null);
                  AlertDialog accessibilityAlert = accessibilityDialog.create();
                  accessibilityAlert.show();
              }
          }
      }
  };

  /**
   * Each toggle either starts the feature service once for an immediate refresh and arms its
   * repeating alarm, or cancels the alarm and starts the matching cancel service.
   */
  private BroadcastReceiver alarmReceiver = new BroadcastReceiver() 
  {
      @Override
      public void onReceive(Context context, Intent intent) 
      {
          String action = intent.getAction();
          
          if(action.equals("toggleCalendar"))
          {
              // On: refresh now, then every 600000 ms (10 min). Off: cancel the alarm first, then
              // run CancelCalendarService.
              if(intent.getBooleanExtra("calendarOn", false)) 
              {
                  startService(new Intent(HomeActivity.this, CalendarService.class));
                  am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, 600000L, mCalendarAlarm);
              } else {
                  am.cancel(mCalendarAlarm);
                  startService(new Intent(HomeActivity.this, CancelCalendarService.class));
              }
          } else if(action.equals("toggleWorldClock")) {
              if(intent.getBooleanExtra("worldClockOn", false)) {
                  startService(new Intent(HomeActivity.this, WorldClockService.class));
                  // Hourly, like weather. This path uses a plain Intent without the
                  // "hourly_weather" extra that the weather alarm's Intent carries.
                  am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_HOUR, mWorldClockAlarm);
              } else { 
                  am.cancel(mWorldClockAlarm);
                  startService(new Intent(HomeActivity.this, CancelWorldClockService.class));
                  // Restore Date time to default after cancelling world clock
                  startService(new Intent(HomeActivity.this, DateTimeService.class));
              }
          } else if(action.equals("toggleWeather")) {
              if(intent.getBooleanExtra("weatherOn", false)) {
                  startService(new Intent(HomeActivity.this, OpenWeatherService.class));
                  am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_HOUR, mWeatherAlarm);
              } else { 
                  // Turning weather off cancels the hourly alarm before CancelWeatherService is
                  // started.
                  am.cancel(mWeatherAlarm);
                  startService(new Intent(HomeActivity.this, CancelWeatherService.class));
              }
          }
      }
  };
  
  /**
   * Returns true only when accessibility is on globally and the colon-separated list of enabled
   * services holds this app's NotificationReaderService component, compared ignoring case. In
   * every other case it returns false.
   */
  public boolean isAccessibilityEnabled() {  
    int accessibilityEnabled = 0;  
    boolean accessibilityFound = false;  
    try {  
      accessibilityEnabled = Settings.Secure.getInt(
        this.getContentResolver(),  
        Settings.Secure.ACCESSIBILITY_ENABLED);  
    } catch (Settings.SettingNotFoundException e) {  
        Log.e("WatchAlertsActivity",   
                "Error finding setting, default accessibility to not found: "   
                + e.getMessage());  
    }  
    // The ENABLED_ACCESSIBILITY_SERVICES value is a ':'-separated list of "package/class" names,
    // one per enabled service.
    TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');  

    // A missing ACCESSIBILITY_ENABLED setting leaves the value at 0, so the list is never read and
    // the result is false.
    if (accessibilityEnabled == 1) {  
      String settingValue = Settings.Secure.getString(  
          this.getContentResolver(),  
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);  
      if (settingValue != null) {  
        colonSplitter.setString(settingValue);  
        while (colonSplitter.hasNext()) {  
          String accessibilityService = colonSplitter.next();  

          // Only an exact package/class match counts, for example
          // "com.valvitro.martianwatchalerts/com.valvitro.martianwatchalerts.NotificationReaderService".
          // Another app's service does not.
          if (accessibilityService.equalsIgnoreCase("com.valvitro.martianwatchalerts/com.valvitro.martianwatchalerts.NotificationReaderService")) {  
                return true;  
          }  
        }  
      }  
    }  

    // Reached when no entry matched or accessibility is off; accessibilityFound is not changed
    // anywhere, so this returns false.
    return accessibilityFound;  
  }

  boolean isNotificationSettingEnabled() {
      return false;
  }
}
