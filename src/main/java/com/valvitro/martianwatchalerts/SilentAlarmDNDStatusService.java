/*
 * Keeps the watch and the silent alarm list in step. Each start sends command 76 to the watch
 * through a bound SpwatchService, and a local receiver sets the switch value of expired alarm rows
 * to 0. A start that comes before the binding exists is held in pendingIntent and replayed from
 * onServiceConnected, so the watch write waits for the connection. The receiver acts only while no
 * silent alarm is active or snoozed. It then asks the alarm list to refresh and starts
 * SilentAlarmsService.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

public class SilentAlarmDNDStatusService extends Service {
    public SilentAlarmDNDStatusService() {
    }


    SpwatchService mService;
    boolean mBound = false;

    /**
     * Holds the latest start that came in while unbound. It is cleared after being replayed on
     * connection.
     */
    private Intent pendingIntent = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBound) {
            unbindService (mConnection);
            mBound = false;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(expiredAlarmsReceiver);
    }

    //Connection to SpwatchService to establish a channel to communicate to the watch
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,IBinder service) {
            //We've bounded to SpwatchService, cast the IBinder and get SpwatchService instance
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            if (pendingIntent != null) {
                // handleIntent ignores the intent's contents, so replaying it only triggers the
                // same watch write a bound start would.
                handleIntent(pendingIntent);

                pendingIntent = null;
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    private BroadcastReceiver expiredAlarmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("updateExpiredSilentAlarms")) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
                boolean silentAlarmActive = preferences.getBoolean("silent_alarm_active", false);
                boolean silentAlarmSnoozed = preferences.getBoolean("silent_alarm_snoozed", false);

                // Expired flags are ignored entirely while an alarm is ringing or snoozed, and no
                // refresh or restart happens either.
                if (!silentAlarmActive && !silentAlarmSnoozed) {
                    SilentAlarmsDatabase db = new SilentAlarmsDatabase(context);
                    Cursor c = db.getSilentAlarmsCursor();
                    ArrayList<Integer> indexTracker = new ArrayList<Integer>();
                    int counter = 0;


                    // Collects the cursor positions of rows whose column 1 holds 1. For example,
                    // column 1 values [1, 0, 1, 1] give positions [0, 2, 3].
                    if (c.moveToFirst()) {
                        do {
                            if (c.getInt(1) == 1) {
                                indexTracker.add(counter);
                            }
                            counter++;
                        } while (c.moveToNext());
                    }
                    c.close();
                    db.close();

                    // alarmNexpired refers to the N-th collected row. With positions [0, 2, 3],
                    // alarm2expired updates position 2. A flag whose N exceeds the number of
                    // collected rows is skipped by the size checks.
                    if (intent.getBooleanExtra("alarm1expired", false) && indexTracker.size() > 0) {
                        Integer row = indexTracker.get(0);
                        saveToDatabase(0, row);
                    }
                    if (intent.getBooleanExtra("alarm2expired", false) && indexTracker.size() > 1) {
                        Integer row = indexTracker.get(1);
                        saveToDatabase(0, row);
                    }
                    if (intent.getBooleanExtra("alarm3expired", false) && indexTracker.size() > 2) {
                        Integer row = indexTracker.get(2);
                        saveToDatabase(0, row);
                    }
                    if (intent.getBooleanExtra("alarm4expired", false) && indexTracker.size() > 3) {
                        Integer row = indexTracker.get(3);
                        saveToDatabase(0, row);
                    }
                    if (intent.getBooleanExtra("alarm5expired", false) && indexTracker.size() > 4) {
                        Integer row = indexTracker.get(4);
                        saveToDatabase(0, row);
                    }

                    // Tell the silent alarms list to refresh
                    Intent esaIntent = new Intent(getApplication(), SilentAlarmsFragment.class);
                    // The broadcast is addressed by its action, which the alarm list listens for.
                    esaIntent.setAction("updateSilentAlarms");
                    LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(esaIntent);

                    // Starts SilentAlarmsService after the updates have been written to the
                    // database.
                    startService(new Intent(SilentAlarmDNDStatusService.this, SilentAlarmsService.class));
                }
            }
        }
    };


    private void handleIntent(Intent intent) {
        // Checks the preference again, because a replay from onServiceConnected can come after the
        // setting has changed.
        Boolean spwatchStatus = this.getSharedPreferences("receiver_preferences", MODE_PRIVATE).getBoolean("spwatch_service", false);

        if (spwatchStatus) {
            if (mBound) {
                // Command 76 carries no payload, hence the null array and zero length.
                mService.writeToTheWatch(76, null, 0);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        Boolean spwatchStatus = this.getSharedPreferences("receiver_preferences", MODE_PRIVATE).getBoolean("spwatch_service", false);

        if (spwatchStatus) {
            if (!mBound) {
                //Bind to SpwatchService
                Intent bIntent = new Intent(this, SpwatchService.class);
                // Stored before binding so that onServiceConnected can replay this start once
                // mService is set.
                pendingIntent = intent;
                bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);

                // Unregistering first stops a repeated unbound start from adding the receiver
                // twice.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(expiredAlarmsReceiver);
                LocalBroadcastManager.getInstance(this).registerReceiver(expiredAlarmsReceiver, new IntentFilter("updateExpiredSilentAlarms"));
            } else {
                handleIntent(intent);
            }
        }

        return START_STICKY;
    }

    /**
     * Rewrites one alarm row, keeping columns 2 to 5 from a fresh cursor and replacing only the
     * switch value. alarmCellOffset is a cursor position, and it is also passed to
     * updateSilentAlarm as its last argument.
     */
    private void saveToDatabase(int switch_value, int alarmCellOffset) {
        SilentAlarmsDatabase db = new SilentAlarmsDatabase(this);

        Cursor c = db.getSilentAlarmsCursor();
        // Opens a new cursor for each update, because the receiver closed its own before calling
        // this method.
        c.moveToPosition(alarmCellOffset);

        // A negative offset skips the update, but the cursor and database are still closed.
        if (alarmCellOffset >= 0)
            db.updateSilentAlarm(switch_value, c.getString(2), c.getInt(3), c.getString(4), c.getInt(5), alarmCellOffset);

        c.close();
        db.close();
    }
}
