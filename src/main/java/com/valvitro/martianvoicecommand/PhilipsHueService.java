package com.valvitro.martianvoicecommand;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.valvitro.martianwatchalerts.ErrorResponseService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tachoknight.wantstobe.anearlyriser.LightsFactory;
import tachoknight.wantstobe.anearlyriser.model.State;

/**
 * Turns command codes from local HUE_CONTROL broadcasts into state changes on light group 0.
 */
public class PhilipsHueService extends Service {
    public static final String HUE_CONTROL = "com.valvitro.martianvoicecommand.HUE_CONTROL";
    private LightsFactory lightsFactory;

    private static final Logger logger = LoggerFactory.getLogger(PhilipsHueService.class);

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        if (lightsFactory == null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // The LightsFactory and the receiver are set up only when both "ip_address" and
            // "user_id" are saved.
            if (pref.getString("ip_address", null) != null && pref.getString("user_id", null) != null) {
                lightsFactory = new LightsFactory(pref.getString("ip_address",null), pref.getString("user_id",null));
                // Unregistering first keeps a start that repeats setup from registering the same
                // receiver twice.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(philipsHueReceiver);
                LocalBroadcastManager.getInstance(this).registerReceiver(philipsHueReceiver, new IntentFilter(HUE_CONTROL));
            } else {
                // If either setting is missing, a toast names what is missing, lightsFactory stays
                // null and no receiver is registered.
                if (pref.getString("ip_address", null) == null && pref.getString("user_id", null) == null) {
                    Toast.makeText(getApplication(), "Missing ip address and user ID.", Toast.LENGTH_LONG).show();
                } else if (pref.getString("ip_address", null) == null) {
                    Toast.makeText(getApplication(), "Missing ip address.", Toast.LENGTH_LONG).show();
                } else if (pref.getString("user_id", null) == null) {
                    Toast.makeText(getApplication(), "Missing user ID.", Toast.LENGTH_LONG).show();
                }
            }
        } else if (intent.getBooleanExtra("renew_lf", false)) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            if (pref.getString("ip_address", null) != null && pref.getString("user_id", null) != null) {
                lightsFactory = new LightsFactory(pref.getString("ip_address",null), pref.getString("user_id",null));
            }
        }
        return Service.START_STICKY;
    }

    private BroadcastReceiver philipsHueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver registers for HUE_CONTROL only, so this check always passes for
            // broadcasts that reach it.
            if (intent.getAction().equalsIgnoreCase(HUE_CONTROL)) {
                // A missing "control_hue" extra becomes -1, which matches no branch and does
                // nothing.
                int control_hue = intent.getIntExtra("control_hue", -1);
                // The bridge call runs off the main thread in an AsyncTask.
                new HueControlTask().execute(control_hue);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(philipsHueReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private class HueControlTask extends AsyncTask<Integer, Integer, Long> {

        // Applies the state selected by the command code to light group 0
        @Override
        protected Long doInBackground(Integer... params) {
            // Codes 1 to 11, 13 and 14 are handled; any other value changes nothing.
            int control_hue = params[0];
            if (control_hue == 1) {
                State groupZeroState = new State();
                groupZeroState.setOn(true);
                // A non-null result is treated as an error message and passed to
                // ErrorResponseService.
                String result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            } else if (control_hue == 2) {
                State groupZeroState = new State();
                groupZeroState.setOn(false);
                String result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            } else if (control_hue == 3) {
                State groupZeroState = new State();
                groupZeroState.setOn(true);
                // Codes 3 and 5 to 8 set full saturation with different hue values: 0, 12750,
                // 25500, 46920 and 56100.
                groupZeroState.setHue(0);
                groupZeroState.setSat(255);
                String result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            } else if (control_hue == 4) {
                State groupZeroState = new State();
                groupZeroState.setOn(true);
                List<Double> cieXY = new ArrayList<Double>();
                // Codes 4 and 9 set the colour as a CIE xy pair instead of a hue.
                cieXY.add(0.58);
                cieXY.add(0.38);
                groupZeroState.setXy(cieXY);
                String  result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            } else if (control_hue == 5) {
                State groupZeroState = new State();
                groupZeroState.setOn(true);
                groupZeroState.setHue(12750);
                groupZeroState.setSat(255);
                String  result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            } else if (control_hue == 6) {
                State groupZeroState = new State();
                groupZeroState.setOn(true);
                groupZeroState.setHue(25500);
                groupZeroState.setSat(255);
                String  result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            } else if (control_hue == 7) {
                State groupZeroState = new State();
                groupZeroState.setOn(true);
                groupZeroState.setHue(46920);
                groupZeroState.setSat(255);
                String  result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            } else if (control_hue == 8) {
                State groupZeroState = new State();
                groupZeroState.setOn(true);
                groupZeroState.setHue(56100);
                groupZeroState.setSat(255);
                String  result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            } else if (control_hue == 9) {
                State groupZeroState = new State();
                groupZeroState.setOn(true);
                List<Double> cieXY = new ArrayList<Double>();
                cieXY.add (0.4);
                cieXY.add (0.35);
                groupZeroState.setXy(cieXY);
                String  result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            } else if (control_hue == 10) {
                State groupZeroState = new State();
                groupZeroState.setOn(true);
                // Code 10 starts the "colorloop" effect, and code 11 ends it by setting "none".
                groupZeroState.setEffect("colorloop");
                groupZeroState.setSat(255);
                String  result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            } else if (control_hue == 11) {
                State groupZeroState = new State();
                groupZeroState.setOn(true);
                groupZeroState.setEffect("none");
                String  result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            } else if (control_hue == 13) {
                State groupZeroState = new State();
                groupZeroState.setOn(true);
                // Codes 13 and 14 set brightness to 10 and 255 and leave the colour unchanged.
                groupZeroState.setBri(10);
                String  result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            } else if (control_hue == 14) {
                State groupZeroState = new State();
                groupZeroState.setOn(true);
                groupZeroState.setBri(255);
                String  result = lightsFactory.setGroupState(0, groupZeroState);
                if (result != null) {
                    final Intent eIntent = new Intent (PhilipsHueService.this, ErrorResponseService.class);
                    eIntent.putExtra ("error_message", result);
                    startService(eIntent);
                }
            }
            // The result is never used; errors go through ErrorResponseService.
            return null;
        }

        protected void onProgressUpdate (Integer...progress) {
        }

        protected void onPostExecute (Long result) {
        }
    }
}
