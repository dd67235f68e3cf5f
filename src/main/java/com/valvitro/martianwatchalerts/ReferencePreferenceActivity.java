/*
 * Hosts the app's watch preference screens and turns preference changes and clicks into commands
 * sent through a bound SpwatchService. The activity chooses a screen from its intent action or, on
 * Android 3.0 and later, lists headers whose fragments each bind the service in onResume and
 * unbind in onPause. A fragment binds only while the spwatch_service flag in receiver_preferences
 * is true, and that flag is set or cleared when a device pick returns. Each command is a numeric
 * code and a byte payload passed to writeToTheWatch, and it is skipped while that screen's own
 * mBound is false. The alert screen also schedules repeating AlarmManager jobs, and the
 * file-system screen streams an asset to the watch in chunks, each paced by a local broadcast
 * acknowledgement.
 */
package com.valvitro.martianwatchalerts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

@SuppressLint("NewApi")
public class ReferencePreferenceActivity extends PreferenceActivity {
    /**
     * Intent actions that onCreate uses to pick a preference screen. WATCH_SETTINGS is also the
     * local broadcast action that WatchSettingsFragment's receiver listens for.
     */
    public static final String WATCH_ALERTS = "com.valvitro.martianwatchalerts.WATCH_ALERTS";
    public static final String WATCH_SETTINGS = "com.valvitro.martianwatchalerts.WATCH_SETTINGS";
    public static final String CAMERA_MODE = "com.valvitro.martianwatchalerts.CAMERA_MODE";
    public static final String CONFIG_BUTTONS = "com.valvitro.martianwatchalerts.CONFIG_BUTTONS";
    public static final String FILE_SYSTEM = "com.valvitro.martianwatchalerts.FILE_SYSTEM";
    public static final String CHANGE_NAME = "com.valvitro.martianwatchalerts.CHANGE_NAME";
    /**
     * Private preferences file holding the spwatch_service flag. Every screen reads this flag in
     * onResume before binding, and onActivityResult writes it.
     */
    public static final String receiverPreferences = "receiver_preferences";
    public static final String twPreferences = "twitter_preferences";
    public static final String fbPreferences = "facebook_preferences";
    /**
     * The extra key and the intent action used to hand a picked device address to SpwatchService
     * in onActivityResult.
     */
    public static final String BT_ADDRESS = "BTAddress";
    public static final String ACTION_BT_CLIENT = "BTClient";
    /**
     * Set in onCreate. It stays null on a device without Bluetooth, and onStart then skips the
     * enable request.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private static final String mpTAG = "MainPreferenceActivity";

    // Intent request codes
    private static final int REQUEST_CHECK_TTS = 1;
    /**
     * Results come back through onActivityResult. REQUEST_ENABLE_BT has no case there, so the
     * outcome of the enable prompt only reaches the superclass.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_CONNECT_DEVICE = 3;
    
    // Service
    SpwatchService mService;
    /**
     * Becomes true only inside onServiceConnected, so it lags bindService until the system
     * delivers the connection.
     */
    boolean mBound = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Binding happens only once the flag has been stored as true; a missing flag reads as
        // false and leaves the activity unbound. BIND_WAIVE_PRIORITY keeps the service's
        // scheduling and memory priority from being raised to match this activity.
        SharedPreferences settings = getSharedPreferences(receiverPreferences, MODE_PRIVATE);
        boolean spwatch_on = settings.getBoolean("spwatch_service", false);
        if (spwatch_on) {
            Intent bIntent = new Intent(this, SpwatchService.class);
            bindService(bIntent, mConnection, BIND_WAIVE_PRIORITY);            
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Unbinds only after a connection was reported. Resetting mBound makes later guarded code
        // treat the service as absent until the next resume reconnects.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;            
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getIntent().getAction();

        // The intent action picks which preference XML this activity loads. With no recognised
        // action on Honeycomb and later, nothing is added here: onBuildHeaders lists the screens.
        if ( (action != null) && (action.equals(WATCH_ALERTS)) ) {
            // Nothing to add for this action
        } else if ( (action != null) && (action.equals(WATCH_SETTINGS)) ) {
            // For showing a particular preferences screen given Intent 
            addPreferencesFromResource(R.xml.watch_settings);
        } else if ( (action != null) && (action.equals(CAMERA_MODE)) ) {
            // For showing a particular preferences screen given Intent 
            addPreferencesFromResource(R.xml.camera_mode);
        } else if ( (action != null) && (action.equals(CONFIG_BUTTONS)) ) {
            // CONFIG_BUTTONS loads the third_party XML, the same screen that
            // ConfigureButtonsFragment shows. FILE_SYSTEM, CHANGE_NAME and a missing action all
            // fall through to the SDK check, so on 3.0 and later they add nothing here.
            addPreferencesFromResource(R.xml.third_party);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // For devices older than Android 3.0
            addPreferencesFromResource(R.xml.preference_headers_legacy);
        }

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // Force TTS to be validated...probably need to put this someplace else
        Intent checkIntent = new Intent();
        // The TTS data check is launched on every creation of the activity. Its answer arrives in
        // onActivityResult under REQUEST_CHECK_TTS.
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, REQUEST_CHECK_TTS);         
        
    }
    
    /** Android 3.0 and later list the screens as headers; each opens its fragment or activity. */
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the TTS check and the device pick are handled here; any other request code just
        // passes through the superclass call above.
        switch (requestCode) {
        case REQUEST_CHECK_TTS:
            // Any result other than a pass offers to install voice data.
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                showPopUp();
            }
            break;
        case REQUEST_CONNECT_DEVICE:
            // If a device has been selected...
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address            
                String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // The service is started before it is bound, so it keeps running as a started
                // service after this activity unbinds in onPause.
                Intent i = new Intent(this, SpwatchService.class);
                i.setAction(ACTION_BT_CLIENT);
                i.putExtra(BT_ADDRESS, address);
                startService(i);
                // Set the Shared Preference accordingly
                SharedPreferences settings = getSharedPreferences(receiverPreferences, MODE_PRIVATE);
                SharedPreferences.Editor moreEditor = settings.edit();
                // Storing true here makes every screen's onResume bind from now on. commit writes
                // synchronously, so the flag is stored before the bind below is made.
                moreEditor.putBoolean("spwatch_service", true);
                moreEditor.commit();                   
                // Set the Optionsmenu accordingly
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Rebuilds the options menu on 3.0 and later.
                    invalidateOptionsMenu();
                }
                Intent intent = new Intent(this, SpwatchService.class);
                // Binds right away instead of waiting for the next onResume. mBound only turns
                // true when the connection is delivered.
                bindService(intent, mConnection, BIND_WAIVE_PRIORITY);
            } else if (resultCode != Activity.RESULT_CANCELED) {
                // Set the Shared Preference accordingly
                SharedPreferences settings = getSharedPreferences(receiverPreferences, MODE_PRIVATE);
                SharedPreferences.Editor moreEditor = settings.edit();
                // A result that is neither OK nor CANCELED clears the flag, drops this activity's
                // binding and stops the service. A plain cancel changes nothing.
                moreEditor.putBoolean("spwatch_service", false);
                moreEditor.commit();
                // Set the Optionsmenu accordingly
                invalidateOptionsMenu();
                if (mBound) {                
                    unbindService(mConnection);
                    mBound = false;
                }                
                Intent i = new Intent(this, SpwatchService.class);
                // stopService ends the started state. The service then goes away once any
                // remaining bindings are released.
                stopService(i);
            }
            break;
        }
    }
    
    /* On start, check the bluetooth and go from there */
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so if Bluetooth was turned off while the app was away, the enable
        // prompt comes back on return. With no adapter, nothing is asked.
        if(mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled() == false) {
                // Bluetooth is off            
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);                
            }
        }
    }    

    /**
     * Shown each time the TTS check reports anything other than a pass. Yes launches the system's
     * install-voice-data screen, and No only dismisses the dialog.
     */
    private void showPopUp() {
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
        helpBuilder.setTitle("Warning");
        helpBuilder.setMessage("This program needs to install a text-to-speech package for full functionality.  Download now?");
        helpBuilder.setPositiveButton("Yes",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Go to the market and download a TTS engine
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);                   
                }
            });
        helpBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing...user can download TTS at their leisure
            }
        });
        AlertDialog helpDialog = helpBuilder.create();
        helpDialog.show();        
    }    
    
    // Connect to the Martian Watch
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service's process is lost, not on unbindService.
            mBound = false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu keeps every item from preference_menu, since removeSomeItems leaves it
        // unchanged, and returning true displays it.
        inflater.inflate(R.menu.preference_menu, menu);   
        removeSomeItems(menu);
        return true;        
    }

    private void removeSomeItems(Menu menu) {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returning true keeps the menu shown after the superclass has prepared it.
        return true;
    }
        
    /* Deal with user selecting a menu item */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * This fragment shows "Watch Alerts" preferences only.
     */
    public static class WatchAlertsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {
        /**
         * Alarm handles are built once in onCreate, one per service. PendingIntent.getService
         * returns an equal token for an equal intent, so re-arming replaces an existing alarm
         * rather than adding a second one.
         */
        private AlarmManager am;
        private PendingIntent mDateTimeAlarm;
        private PendingIntent mWorldClockAlarm;
        private PendingIntent mWeatherAlarm;
        private PendingIntent mCalendarAlarm;
        /**
         * worldClock is looked up once in onCreate, while weather and calendar are looked up again
         * on each change.
         */
        private CheckBoxPreference worldClock;
        private CheckBoxPreference weather;
        private CheckBoxPreference calendar;
        
        // Service
        SpwatchService mService;
        /**
         * Each screen keeps its own mService and mBound, separate from the activity's and from the
         * other screens'.
         */
        boolean mBound = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.watch_alerts);
                    
            worldClock = (CheckBoxPreference) findPreference("world_clock");
            
            am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            // Request code 0 is shared, but each intent names a different service class, so the
            // four PendingIntents stay distinct.
            mWorldClockAlarm = PendingIntent.getService(getActivity(), 0, new Intent(getActivity(), WorldClockService.class), 0);            
            mWeatherAlarm = PendingIntent.getService(getActivity(), 0, new Intent(getActivity(), NDFDWeatherService.class), 0);
            mCalendarAlarm = PendingIntent.getService(getActivity(), 0, new Intent(getActivity(), CalendarService.class), 0);
            mDateTimeAlarm = PendingIntent.getService(getActivity(), 0, new Intent(getActivity(), DateTimeService.class), 0);
            
            // Launch DateTimeService once a day
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_DAY, mDateTimeAlarm);       
        }
        
        @Override
        public void onResume() {
            super.onResume();
            // The listener is attached only while the screen is resumed, so changes made while it
            // is paused neither schedule nor cancel anything here.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            SharedPreferences settings = getActivity().getSharedPreferences(receiverPreferences, Context.MODE_PRIVATE);
            boolean spwatch_on = settings.getBoolean("spwatch_service", false);
            if (spwatch_on) {
                Intent bIntent = new Intent(getActivity(), SpwatchService.class);
                getActivity().bindService(bIntent, mConnection, BIND_WAIVE_PRIORITY);            
            }
        }
        
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            if (mBound) {
                getActivity().unbindService(mConnection);
                mBound = false;            
            }

        }
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
            // Keys are compared ignoring case; any key other than the four below is ignored.
            if (key.equalsIgnoreCase("world_clock")) {
                // Check if preference is checked
                if (worldClock.isChecked()) {
                    // Checked arms a daily, inexact World Clock alarm from time 0, so it first
                    // fires promptly.
                    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_DAY, mWorldClockAlarm);
                } else {
                    // Cancel alarms
                    am.cancel(mWorldClockAlarm);
                    // Call service that activates Date/Time on watch
                    if (mBound) {                
                        // Command 41 has no payload and is sent only when bound. DateTimeService
                        // is started in the same branch, so with no binding neither happens,
                        // although the cancel above always runs.
                        mService.writeToTheWatch(41, null, 0);               
                        getActivity().startService( new Intent(getActivity(), DateTimeService.class));
                    }
                }
            } else if (key.equalsIgnoreCase("time_zone")) {
                // Check if preference is checked
                if (worldClock.isChecked()) {
                    // A time zone change re-arms the world clock alarm from time 0 so that it runs
                    // again promptly. With the clock unchecked, nothing is scheduled.
                    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_DAY, mWorldClockAlarm);
                } 
            } else if (key.equalsIgnoreCase("weather")) {
                // Check if preference is checked
                weather = (CheckBoxPreference) findPreference(key); 
                if (weather.isChecked()) {                  
                    // Weather repeats every fifteen minutes, inexactly.
                    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_FIFTEEN_MINUTES, mWeatherAlarm);
                } else {
                    // Cancel alarms
                    am.cancel(mWeatherAlarm);
                    // Stop forecast
                    if (mBound) {                
                        // Command 42 has no payload and is sent only when bound. The alarm is
                        // cancelled either way.
                        mService.writeToTheWatch(42, null, 0);
                    }

                }             
            } else if (key.equalsIgnoreCase("calendar")) {
                // Check if preference is checked
                calendar = (CheckBoxPreference) findPreference(key);
                if (calendar.isChecked()) {                  
                    // Calendar uses setRepeating, an exact repeat, also every fifteen minutes,
                    // unlike the inexact alarms above.
                    am.setRepeating(AlarmManager.ELAPSED_REALTIME, 0, AlarmManager.INTERVAL_FIFTEEN_MINUTES, mCalendarAlarm);
                } else {
                    // Cancel alarms
                    am.cancel(mCalendarAlarm);
                }
            }
            
        }        

        // Connect to the Martian Watch
        private ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
                mService = binder.getService();
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }
        };
    }
    
    /**
     * This fragment shows "Watch Settings" preferences only.
     */
    public static class WatchSettingsFragment extends PreferenceFragment {
        /**
         * Widget handles for the values packed into command 45. setupReceiver refreshes them from
         * stored settings.
         */
        private ListPreference language;
        private ListPreference dateFormat;
        private ListPreference timeFormat;
        private CheckBoxPreference led;
        private CheckBoxPreference leash;
        private CheckBoxPreference gesture;        
        
        // Service
        SpwatchService mService;
        boolean mBound = false;
                
        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences settings = getActivity().getSharedPreferences(receiverPreferences, Context.MODE_PRIVATE);
            boolean spwatch_on = settings.getBoolean("spwatch_service", false);
            if (spwatch_on) {
                Intent bIntent = new Intent(getActivity(), SpwatchService.class);
                // Binds when the flag is set, then tries command 45 with the single byte 0; the
                // update_settings click sends a first byte of 1 instead. Right after bindService,
                // mBound is normally still false, so this write happens only if a connection is
                // already in place.
                getActivity().bindService(bIntent, mConnection, BIND_WAIVE_PRIORITY);
                
                // Update receiver with current setting information upon bluetooth connection
                byte[] buf = new byte[1];
                buf[0] = 0;
                if (mBound) {                    
                    mService.writeToTheWatch(45, buf, buf.length);
                }
            }
        }
        
        @Override
        public void onPause() {
            super.onPause();
            if (mBound) {
                getActivity().unbindService(mConnection);
                mBound = false;            
            }
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With readAgain false, the XML defaults are written only if they have not been
            // applied before, so values the user has changed are kept.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.watch_settings, false); 
            addPreferencesFromResource(R.xml.watch_settings);
            language = (ListPreference) findPreference("language");
            dateFormat = (ListPreference) findPreference("date_format");
            timeFormat = (ListPreference) findPreference("time_format");
            led = (CheckBoxPreference) findPreference("led");
            leash = (CheckBoxPreference) findPreference("leash");
            gesture = (CheckBoxPreference) findPreference("gesture");
            Preference updateSettings = findPreference("update_settings");
            updateSettings.setOnPreferenceClickListener(new OnPreferenceClickListener() {                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    byte[] buffer = new byte[3];
                    // Payload layout: byte 0 is 1, byte 1 is the language index and byte 2 holds
                    // the option bits.
                    buffer[0] = 1;
                    String[] languageArray = getResources().getStringArray(R.array.language);

                    int languageIndex = 0;
                    String targetLanguage = language.getValue();
                    // The index is the position of the first entry in R.array.language that equals
                    // the chosen value, ignoring case. For a three-entry array whose second entry
                    // matches, the index is 1; with no match, the loop ends at the array's length,
                    // 3.
                    for (String item : languageArray) {
                        if (item.equalsIgnoreCase(targetLanguage)) {
                            break;
                        }
                        languageIndex++;
                    }
                    buffer[1] = (byte) languageIndex;
                    
                    // Each option adds its own bit. For example, led plus gesture plus 24H gives 1
                    // + 4 + 64 = 69.
                    int bits = 0;
                    bits += led.isChecked() ? 1 : 0;
                    bits += leash.isChecked() ? 2 : 0;
                    bits += gesture.isChecked() ? 4 : 0;
                    
                    // a2dp and voice_answer come from the default shared preferences, not from
                    // widgets on this screen.
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    if (settings.getBoolean("a2dp", false)) {
                        // a2dp sets two bits at once. With a2dp, led and 24H together, the total
                        // is 1 + 8 + 128 + 64 = 201; the byte cast stores it as -55, which has the
                        // same bit pattern 0xC9.
                        bits += 8; // Voice
                        bits += 128; // Audio file
                    }
                    
                    if (settings.getBoolean("voice_answer", false)) {
                        bits += 16;
                    }                  
                    
                    // Any date format other than dd/mm, and any time format other than 24H, leaves
                    // its bit clear.
                    if (dateFormat.getValue().equalsIgnoreCase("dd/mm"))
                        bits += 32;
                    
                    if (timeFormat.getValue().equalsIgnoreCase("24H"))
                        bits += 64;
                    
                    buffer[2] = (byte) bits;
                    
                    // Nothing is sent while unbound, but the click still returns true and counts
                    // as handled.
                    if (mBound) {                    
                        mService.writeToTheWatch(45, buffer, buffer.length);                
                    }
                    return true;
                }                
            });
            
            // Register local broadcast receiver
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(setupReceiver, new IntentFilter(WATCH_SETTINGS));

        }
        
        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregister receiver
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(setupReceiver);            
        }
        
        /* Receiver for updating Watch Settings after receiver and handset connect */
        private BroadcastReceiver setupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Copies the stored values into the widgets. A missing key falls back to English,
                // mm/dd, 12H, or unchecked.
                if (intent.getAction().equals(WATCH_SETTINGS)) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    language.setValue(settings.getString("language", "English"));
                    dateFormat.setValue(settings.getString("date_format", "mm/dd"));
                    timeFormat.setValue(settings.getString("time_format", "12H"));                    
                    led.setChecked(settings.getBoolean("led", false));
                    leash.setChecked(settings.getBoolean("leash", false));
                    gesture.setChecked(settings.getBoolean("gesture", false));
                }
            }
        };
        
        // Connect to the Martian Watch
        private ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
                mService = binder.getService();
                mBound = true;
                // The bind made in onResume completes here: ask the watch for its settings now.
                byte[] buf = new byte[1];
                // A new byte array is zero-filled, so this sends the same one-byte payload 0 that
                // onResume tries to send.
                mService.writeToTheWatch(45, buf, buf.length);
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }
        };
    }

    /**
     * This fragment shows "Camera Mode" preferences only.
     */
    @SuppressLint("SimpleDateFormat")
    public static class CameraModeFragment extends PreferenceFragment {
        private Preference cameraMode;

        // Service
        SpwatchService mService;
        boolean mBound = false;

        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences settings = getActivity().getSharedPreferences(receiverPreferences, Context.MODE_PRIVATE);
            boolean spwatch_on = settings.getBoolean("spwatch_service", false);
            if (spwatch_on) {
                Intent bIntent = new Intent(getActivity(), SpwatchService.class);
                getActivity().bindService(bIntent, mConnection, BIND_WAIVE_PRIORITY);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mBound) {
                getActivity().unbindService(mConnection);
                mBound = false;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceManager.setDefaultValues(getActivity(), R.xml.camera_mode, false);
            addPreferencesFromResource(R.xml.camera_mode);
            // Clicking this entry sends command 52 with payload {1, 0}, but only when bound.
            cameraMode = findPreference("camera_mode");
            cameraMode.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    byte[] data = new byte[2];
                    data[0] = 1;
                    data[1] = 0;
                    if (mBound) {
                        mService.writeToTheWatch(52, data, data.length);
                    }
                    return true;
                }
            });
        }
            
        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        // Connect to the Martian Watch
        private ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
                mService = binder.getService();
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }
        };
    }
    
    /**
     * This fragment shows Select Third Party Application preferences only.
     */
    public static class ConfigureButtonsFragment extends PreferenceFragment {
        private CheckBoxPreference configButtons;
        private ListPreference thirdParty;
        
        // Service
        SpwatchService mService;
        boolean mBound = false;
        
        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences settings = getActivity().getSharedPreferences(receiverPreferences, Context.MODE_PRIVATE);
            boolean spwatch_on = settings.getBoolean("spwatch_service", false);
            if (spwatch_on) {
                Intent bIntent = new Intent(getActivity(), SpwatchService.class);
                getActivity().bindService(bIntent, mConnection, BIND_WAIVE_PRIORITY);
            }
        }
        
        @Override
        public void onPause() {
            super.onPause();
            if (mBound) {
                getActivity().unbindService(mConnection);
                mBound = false;            
            }
        }
        
        /**
         * The sticky button table for the watch's manager (command 17): four buttons, each the
         * application number, what the manager shows, the action and the icon pointer.
         * ThirdPartyButtonsService sends the same table.
         */
        static ByteBuffer buttonTable() {
            // The 25 puts below fill the 25-byte buffer exactly. array() returns the whole backing
            // array whatever the position, so all 25 bytes are sent.
            ByteBuffer buttonBuf = ByteBuffer.allocate(25);
            buttonBuf.put((byte) 4);    // Tells SP Watch manager number of buttons                        
            buttonBuf.put((byte) 0);   // Application 0
            buttonBuf.put((byte) 1);    // What is displayed in the manager
            buttonBuf.put((byte) 1);    // Activates the application    
            buttonBuf.put((byte) 0x00); // Pointer to the icon (MSB)
            buttonBuf.put((byte) 0x88); // Pointer to the icon (LSB)                    
            buttonBuf.put((byte) 0x00);
            buttonBuf.put((byte) 0x00);
            buttonBuf.put((byte) 1);    // Application 1
            buttonBuf.put((byte) 1);    // What is displayed in the manager
            buttonBuf.put((byte) 0);
            buttonBuf.put((byte) 0x38); // Pointer to the icon (LSB)                    
            buttonBuf.put((byte) 1);
            buttonBuf.put((byte) 0x00);
            buttonBuf.put((byte) 2);    // Application 2
            buttonBuf.put((byte) 1);    // What is displayed in the manager
            buttonBuf.put((byte) 0);
            buttonBuf.put((byte) 0x88); // Pointer to the icon (LSB)                    
            buttonBuf.put((byte) 2);
            buttonBuf.put((byte) 0x00);
            buttonBuf.put((byte) 2);    // Application 2
            buttonBuf.put((byte) 1);    // What is displayed in the manager
            buttonBuf.put((byte) 0);
            buttonBuf.put((byte) 0x38); // Pointer to the icon (LSB)                    
            buttonBuf.put((byte) 3);
            
            // Byte #1 is the length of the sticky buffer in LE Out char
            // Byte #2 is the application #
            // Byte #3 is what is displayed.  3 is full app name, 1 is partial app name
            // Byte #4 is non-zero if Sony watch automatically jumps to application
            // Byte #5 is high alert pointer
            // Byte #6 is size of icon (# = size)
            return buttonBuf;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceManager.setDefaultValues(getActivity(), R.xml.third_party, false); 
            addPreferencesFromResource(R.xml.third_party);

            configButtons = (CheckBoxPreference) findPreference("config_buttons");
            configButtons.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // For a CheckBoxPreference the box toggles before this click listener runs, so
                    // isChecked already reports the new state.
                    if (configButtons.isChecked()) {
                        // Initialize applications on the Watch
                        ByteBuffer buttonBuf = buttonTable();
                        
                        byte[] buf = new byte[1];
                        buf[0] = 1;
                        
                        if (mBound) {
                            // When checked, the order is: the table as command 17, then commands
                            // 22 and 23, each with payload {1}. All three are skipped together
                            // when unbound.
                            mService.writeToTheWatch(17, buttonBuf.array(), buttonBuf.array().length);
                            // Set Button configuration offloadable
                            mService.writeToTheWatch(22, buf, buf.length);
                            // Preload camera application since there's no setting for this yet on the watch                    
                            mService.writeToTheWatch(23, buf, buf.length);
                        }
                    } else {
                        // Clear out the Sticky buffer
                        byte[] buf = new byte[5];
                        // When unchecked, command 19 goes with {1, 0xFF, 0xFF, 0xFF, 0xFF}, then
                        // command 22 with {0}. Each is guarded by mBound separately.
                        buf[0] = 1;
                        buf[1] = (byte) 0xFF;
                        buf[2] = (byte) 0xFF;
                        buf[3] = (byte) 0xFF;
                        buf[4] = (byte) 0xFF;
                        if (mBound) {
                            mService.writeToTheWatch(19, buf, buf.length);
                        }
                        // Stop offloading the button configuration
                        buf = new byte[1];
                        buf[0] = 0;
                        if (mBound) {
                            mService.writeToTheWatch(22, buf, buf.length);
                        } 
                    }
                    return true;
                }
            });

            // An intent_action extra on the launching intent is stored in ThirdPartyDatabase
            // before the list is filled, so it shows among the choices at once.
            String name = getActivity().getIntent().getStringExtra("intent_action");
            ThirdPartyDatabase db = new ThirdPartyDatabase(getActivity());
            if (name != null)
                db.addName(name);
            thirdParty = (ListPreference) findPreference("third_party");
            // Entries and entry values are the same names. An empty database shows the single none
            // string as both.
            if (db.getAllNames().length > 0) {
                thirdParty.setEntryValues(db.getAllNames());
                thirdParty.setEntries(db.getAllNames());
            } else {
                String[] none = {getResources().getString(R.string.none)};
                thirdParty.setEntryValues(none);
                thirdParty.setEntries(none);
            }
            // Closed once the names have been copied into the list preference.
            db.close();
        }

        // Connect to the Martian Watch
        private ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
                mService = binder.getService();
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }
        };
    }
    
    /**
     * This fragment shows "file system" preferences only.
     */
    public static class FileSystemFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {
        /**
         * Local broadcast action carrying a write acknowledgement, with byte extras named status
         * and bytes_written.
         */
        public static final String FILE_SYSTEM_WRITE = "com.valvitro.martianwatchalerts.file_system_write";        
        /**
         * Private preferences file where read and size requests record the file name and a read
         * flag.
         */
        public static final String fsPreferences = "file_system_preferences";
        /**
         * Chunk buffer: each write packet carries at most 100 file bytes after the three header
         * bytes partition, state and sequence.
         */
        private byte[] buffer = new byte[100];
        private int partition;
        private int sequence;
        private int writeLength;
        /**
         * State is 0 for the first chunk, 1 for later chunks and 2 for the closing packet. These
         * fields and the open stream carry progress from one acknowledgement to the next.
         */
        private int state;
        private int fileSize;
        private int totalWritten;
        private InputStream in;
                
        // Service
        SpwatchService mService;
        boolean mBound = false;
        
        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregister receiver
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fileSystemReceiver);            
        }
    
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceManager.setDefaultValues(getActivity(), R.xml.file_system, false); 
            addPreferencesFromResource(R.xml.file_system);
            // Register receiver
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fileSystemReceiver, new IntentFilter(FILE_SYSTEM_WRITE));
        }
        
        /* For this mode, no bluetooth communication unless there's a query */
        @Override
        public void onResume() {
            super.onResume(); 
            // As on the alerts screen, keys are watched only while resumed.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            SharedPreferences settings = getActivity().getSharedPreferences(receiverPreferences, Context.MODE_PRIVATE);
            boolean spwatch_on = settings.getBoolean("spwatch_service", false);
            if (spwatch_on) {
                Intent bIntent = new Intent(getActivity(), SpwatchService.class);
                getActivity().bindService(bIntent, mConnection, BIND_WAIVE_PRIORITY);
            }
            
        }
        
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            if (mBound) {
                getActivity().unbindService(mConnection);
                mBound = false;            
            }
        }
        
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            
            // A matching key runs its action on any change, whether the box was checked or
            // cleared.
            if (key.equalsIgnoreCase("info")) {
                fileSystemInfo();
            } else if (key.equalsIgnoreCase("size")) {
                fileSystemReadFileSize();
            } else if (key.equalsIgnoreCase("unmount")) {
                fileSystemUnmount();
            } else if (key.equalsIgnoreCase("write")) {
                fileSystemStartWrite();
            } else if (key.equalsIgnoreCase("read")) {
                fileSystemReadFile();
            }

        }
        
        private void fileSystemInfo() {
            if (mBound) {
                // Command 47 has no payload and is sent only when bound.
                mService.writeToTheWatch(47, null, 0);
            }       
        }
        
        private void fileSystemReadFileSize() {
            final String fileName = "headset_gatt_db2.txt";
            
            // Records the file name and read=false before sending. commit writes synchronously.
            SharedPreferences settings = getActivity().getSharedPreferences(fsPreferences, Context.MODE_PRIVATE);
            SharedPreferences.Editor moreEditor = settings.edit();
            moreEditor.putString("file_name", fileName);
            moreEditor.putBoolean("read", false);
            moreEditor.commit();
            
            // Layout is three header bytes, the name and a trailing 0. The 20-character name gives
            // 20 + 4 = 24 bytes, which fills the buffer exactly.
            ByteBuffer buf = ByteBuffer.allocate(fileName.length()+4);
            buf.put((byte) 0);
            buf.put((byte) 0);
            // The third byte is 0 here but 100 in the read request, which is otherwise built the
            // same way.
            buf.put((byte) 0);  // Jump to address???
            buf.put(fileName.getBytes());
            buf.put((byte) 0);
            
            if (mBound) {
                mService.writeToTheWatch(48, buf.array(), buf.array().length);                
            }
        }
        
        private void fileSystemReadFile() {
            final String fileName = "headset_gatt_db2.txt";
            
            SharedPreferences settings = getActivity().getSharedPreferences(fsPreferences, Context.MODE_PRIVATE);
            SharedPreferences.Editor moreEditor = settings.edit();
            moreEditor.putString("file_name", fileName);
            // Same stored name as the size request, but the read flag is true.
            moreEditor.putBoolean("read", true);
            moreEditor.commit();
            
            ByteBuffer buf = ByteBuffer.allocate(fileName.length()+4);
            buf.put((byte) 0);
            buf.put((byte) 0);
            buf.put((byte) 100); // Length to be read
            buf.put(fileName.getBytes());
            buf.put((byte) 0);
            
            if (mBound) {
                mService.writeToTheWatch(48, buf.array(), buf.array().length);
            }

        }
        
        private void fileSystemUnmount() {
            // Unmount and remount all the partitions, one at a time        
            final int partition = 1; 
            
            // With partition fixed at 1 the check always passes, so each call sends command 49
            // with the single byte 1.
            if (partition < 0x0F) {
                byte[] data = new byte[1];
                data[0] = (byte) partition;

                if (mBound) {
                    mService.writeToTheWatch(49, data, data.length);
                }
            }
            
        }
        
        private void fileSystemStartWrite() {
            // Resets progress and sends the first chunk as partition 1, state 0, sequence 0. The
            // remaining chunks are paced by acknowledgements arriving in fileSystemContinueWrite.
            partition = 1;
            in = null;
            try {
                in = getActivity().getAssets().open("crctest.");
                // The value from available() is taken as the file size. The closing packet is sent
                // only when the bytes read add up to it.
                fileSize = in.available();            
                state = 0;
                sequence = 0;
                writeLength = 0;
                totalWritten = 0; 

                // read fills at most 100 bytes. An empty asset returns -1, and then nothing is
                // sent.
                writeLength = in.read(buffer);
                if (writeLength != -1) {                                
                    totalWritten = totalWritten + writeLength;
                    ByteBuffer txBuf = ByteBuffer.allocate(writeLength + 3);
                    txBuf.put((byte) partition);
                    txBuf.put((byte) state);
                    txBuf.put((byte) sequence);
                    txBuf.put(Arrays.copyOfRange(buffer, 0, writeLength)); 
                    
                    if (mBound) {
                        mService.writeToTheWatch(50, txBuf.array(), txBuf.array().length);                
                    }
                 }
            } catch (IOException e) {}                
            
        }
        
        /**
         * Advances the transfer by one step per acknowledgement. For a 250-byte asset: sequence 0
         * carries 100 bytes at state 0, sequence 1 carries 100 at state 1, sequence 2 carries 50,
         * then end of stream with 250 counted sends sequence 3 at state 2.
         */
        private void fileSystemContinueWrite(byte status, byte bytes_written) {
            try {
                // Status 0x04 only logs and waits for another acknowledgement. Any other nonzero
                // status logs and sends nothing, so the transfer stops there.
                if (status == 0x04) {
                    Log.d(mpTAG, "Verifying");
                } else if (status != 0x00) {
                    Log.d(mpTAG, "Bad response = " + status);
                } else {
                    // A success after the closing packet only logs.
                    if (state == 2) {
                        Log.d(mpTAG, "Write successful.");
                    } else if ((state != 0) && (bytes_written != writeLength)) {
                        Log.d(mpTAG, "Repeat sequence # " + Integer.toString(sequence) + " Write length = " + Integer.toString(writeLength));
                        ByteBuffer txBuf = ByteBuffer.allocate(writeLength + 3);
                        txBuf.put((byte) partition);
                        txBuf.put((byte) state);
                        txBuf.put((byte) sequence);
                        txBuf.put(Arrays.copyOfRange(buffer, 0, writeLength)); 
                        
                        if (mBound) {
                            mService.writeToTheWatch(50, txBuf.array(), txBuf.array().length);
                        }
                    } else {
                        writeLength = 0;
                        // Reads the next chunk. Sequence is cast to a byte on the wire, so after
                        // 255 it wraps to 0.
                        writeLength = in.read(buffer);

                        if (writeLength != -1) {
                            ++sequence;
                            totalWritten = totalWritten + writeLength;
                            Log.d(mpTAG, "Sequence # " + Integer.toString(sequence) + " Write length = " + Integer.toString(writeLength));
                            state = 1;
                            ByteBuffer txBuf = ByteBuffer.allocate(writeLength + 3);
                            txBuf.put((byte) partition);
                            txBuf.put((byte) state);
                            txBuf.put((byte) sequence);
                            txBuf.put(Arrays.copyOfRange(buffer, 0, writeLength)); 

                            if (mBound) {
                                mService.writeToTheWatch(50, txBuf.array(), txBuf.array().length);
                            }

                        } else if (totalWritten == fileSize) {
                            ++sequence;
                            Log.d(mpTAG, "Sequence # " + Integer.toString(sequence) + " Write length = " + Integer.toString(writeLength));
                            state = 2;
                            ByteBuffer txBuf = ByteBuffer.allocate(7);
                            txBuf.put((byte) partition);
                            txBuf.put((byte) state);
                            txBuf.put((byte) sequence);
                            
                            txBuf.put((byte) 0x0064); // Date
                            txBuf.put((byte) 0x40); // Date
                            txBuf.put((byte) 0x2c);
                            txBuf.put((byte) 0xD4);

                            if (mBound) {
                                mService.writeToTheWatch(50, txBuf.array(), txBuf.array().length);
                            }

                            // The asset stream is closed only after the closing packet has been
                            // queued.
                            in.close();
                        }
                    } 
                }
            } catch (IOException e) {}
        }
        
        private BroadcastReceiver fileSystemReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(FILE_SYSTEM_WRITE)) {
                    // Missing extras default to 0, which reads as a success with zero bytes
                    // written.
                    byte status = intent.getByteExtra("status", (byte) 0x00);
                    byte bytes_written = intent.getByteExtra("bytes_written", (byte) 0x00);
                    fileSystemContinueWrite(status, bytes_written);
                }
            }
        };
        
        // Connect to the Martian Watch
        private ServiceConnection mConnection = new ServiceConnection() {
    
            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
                mService = binder.getService();
                mBound = true;
            }
    
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }
        };
    }
    
    /**
     * Sends a new watch name as command 51 whenever the name preference changes.
     */
    public static class ChangeNameFragment extends PreferenceFragment {
        private EditTextPreference changeName;
        
        // Service
        SpwatchService mService;
        boolean mBound = false;
        
        @Override
        public void onResume() {
            super.onResume();
            SharedPreferences settings = getActivity().getSharedPreferences(receiverPreferences, Context.MODE_PRIVATE);
            boolean spwatch_on = settings.getBoolean("spwatch_service", false);
            if (spwatch_on) {
                Intent bIntent = new Intent(getActivity(), SpwatchService.class);
                getActivity().bindService(bIntent, mConnection, BIND_WAIVE_PRIORITY);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (mBound) {
                getActivity().unbindService(mConnection);
                mBound = false;            
            }
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceManager.setDefaultValues(getActivity(), R.xml.change_name, false);
            addPreferencesFromResource(R.xml.change_name);
            changeName = (EditTextPreference) findPreference("change_name");
            changeName.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue != null) {
                        String name = newValue.toString();
                        Log.d(mpTAG, name);
                        // A name longer than 29 characters is cut to its first 28, then a NUL is
                        // appended, so a 40-character ASCII name goes out as 29 bytes. getBytes
                        // uses the platform default charset, so a non-ASCII character can take
                        // more than one byte.
                        if (name.length() > 29)
                            name = name.substring(0,28);
                        name = name + "\0";
                        if (mBound) {
                            mService.writeToTheWatch(51, name.getBytes(), name.getBytes().length);
                        }
                    }
                    // Returning true lets the preference store the full, untruncated text, even
                    // when nothing was sent.
                    return true;
                }
            });
        }

        // Connect to the Martian Watch
        private ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                    IBinder service) {
                // We've bound to LocalService, cast the IBinder and get LocalService instance
                SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
                mService = binder.getService();
                mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mBound = false;
            }
        };
    }
}
