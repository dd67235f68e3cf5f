/*
 * Sends phone low-battery alerts to the watch while the "spwatch_service" preference is on.
 * onStartCommand binds SpwatchService and registers one receiver for both the battery-low and
 * battery-changed broadcasts. That receiver writes an alert through the bound service at most once
 * per hour and can also start a speech service for it. mBound, mService and lastAlert are shared
 * between the connection callbacks, the receiver and onStartCommand, and onDestroy undoes the
 * binding and the registration.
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
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class BatteryLowService extends Service {

    /**
     * Set to one hour in the past on start so the first alert passes the hourly check at once, and
     * moved to the send time after each alert.
     */
    private Date lastAlert;

    SpwatchService mService;
    boolean mBound = false;
    /**
     * Holds the start intent only until the binding completes, when it is cleared; nothing else
     * reads it.
     */
    private Intent pendingIntent = null;
    /** True while lowBatteryReceiver is registered with the platform. */
    private boolean receiverRegistered = false;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the SpwatchService instance
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            // mService may be used only while mBound is true, and the receiver checks mBound
            // before any write.
            mService = binder.getService();
            mBound = true;
            if(pendingIntent != null)
            {
                pendingIntent = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            // Clearing mBound stops writes until the service reconnects; mService keeps its old
            // reference.
            mBound = false;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding and unregistering are done only when the flags say they are active, since the
        // platform throws IllegalArgumentException for a connection that was never bound or a
        // receiver that was never registered.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
        if (receiverRegistered) {
            unregisterReceiver(lowBatteryReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        boolean spwatch_on = getSharedPreferences("receiver_preferences", MODE_PRIVATE).getBoolean("spwatch_service", false);
        // Repeated starts while already bound do nothing except return START_STICKY.
        if(spwatch_on && !mBound) // Start listening only if the relevant setting is enabled
        {
            Intent bIntent = new Intent(this, SpwatchService.class);
            pendingIntent = intent;
            bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);

            // Unregister lowBatteryReceiver
            if (receiverRegistered) {
                unregisterReceiver(lowBatteryReceiver);
            }

            // Battery broadcasts are system broadcasts, so the platform receiver is used here,
            // and onDestroy unregisters it there.
            registerReceiver(lowBatteryReceiver, new IntentFilter(
                    Intent.ACTION_BATTERY_LOW));
            // The same receiver instance is registered with two filters. Because
            // ACTION_BATTERY_CHANGED is sticky, its current value is delivered right after
            // registration, so a phone that is already low can raise an alert at once.
            registerReceiver(lowBatteryReceiver, new IntentFilter(
                    Intent.ACTION_BATTERY_CHANGED));
            receiverRegistered = true;

            Calendar calendar = Calendar.getInstance();
            // Moving back one hour makes the first delta at least 3600000 ms.
            calendar.add(Calendar.HOUR, -1);
            lastAlert = calendar.getTime();
        }
        // START_STICKY has the platform restart the service after it is killed, with a null
        // intent, which is only stored and never dereferenced.
        return START_STICKY;
    }

    private BroadcastReceiver lowBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_BATTERY_LOW))
            {
                // Registering with a null receiver registers nothing and returns the last sticky
                // battery intent, which carries the current level and scale.
                Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // For example, a level of 15 on a scale of 100 gives 0.15, which is shown as
                // "15%".
                float batteryPct = level / (float) scale;

                String message = getResources().getString(R.string.phone_battery_notif) + " = " + (int)(batteryPct * 100) + "%";
                // The text ends in a NUL character, and the buffer is sized from the encoded
                // bytes, so characters that take several bytes are counted correctly.
                message = message + (char) 0;
                ByteBuffer buf;
                buf = ByteBuffer.allocate(message.getBytes().length);
                buf.put(message.getBytes());
                Log.d("BatteryLowService", message);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BatteryLowService.this);

                // Nothing is sent, and lastAlert stays unchanged, unless the preference is on and
                // the service is bound.
                if(settings.getBoolean("phone_low_battery", false) && mBound)
                {
                    Date now;
                    now = new Date();
                    long delta = now.getTime() - lastAlert.getTime();
                    if(delta >= 3600000) // At most one alert per hour
                    {
                        // Firmware 2.0 or later gets command 5 with a single zero byte, and the
                        // text is passed to NotificationSenderService only when the stored
                        // connection status matches the connected string. Older firmware gets
                        // command 40 with the NUL-terminated text.
                        if (settings.getFloat("firmware_version", 0) >= 2.0f)
                        {
                            byte array[] = new byte[1];
                            array[0] = 0;
                            mService.writeToTheWatch(5, array, array.length);
                            if(settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected)))
                            {
                                Intent in = new Intent(BatteryLowService.this, NotificationSenderService.class);
                                in.putExtra("sender", "phone_low_battery");
                                in.putExtra("message", message);
                                startService(in);
                            }
                        }
                        else
                        {
                            mService.writeToTheWatch(40, buf.array(), buf.array().length);
                        }
                        // lastAlert now holds this exact Date object, and the speech check below
                        // tests for it by reference.
                        lastAlert = now;
                    }
                    // Speech goes only with an alert just sent (lastAlert is now), under the same
                    // hourly limit.
                    if(settings.getBoolean("tts", false) && lastAlert == now)
                    {
                        // Chooses the speech service by API level, splitting at API 15.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                        {
                            Intent in = new Intent(getApplication(), NewSpeechFileService.class);
                            in.putExtra("tts_message", message);
                            startService(in);
                        }
                        else
                        {
                            Intent in = new Intent(getApplication(), OldSpeechFileService.class);
                            in.putExtra("tts_message", message);
                            startService(in);
                        }
                    }
                }
            }
            else if(action.equals(Intent.ACTION_BATTERY_CHANGED))
            {
                // Rereads the sticky battery intent instead of using the delivered one, and then
                // uses the same level-to-fraction calculation as the low-battery branch.
                Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                float batteryPct = level / (float) scale;
                // This branch runs on every battery change but goes on only at or below one fifth;
                // for example, 20/100 qualifies and 21/100 does not. The hourly limit keeps
                // repeated changes from resending the alert.
                if(batteryPct <= 0.2)
                {
                    // Builds the same NUL-terminated message and buffer as the low-battery branch.
                    String message = getResources().getString(R.string.phone_battery_notif) + " = " + (int) (batteryPct * 100) + "%";
                    message = message + (char) 0;
                    ByteBuffer buf;
                    buf = ByteBuffer.allocate(message.getBytes().length);
                    buf.put(message.getBytes());
                    Log.d("BatteryLowService", message);
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BatteryLowService.this);

                    if (settings.getBoolean("phone_low_battery", false) && mBound)
                    {
                        Date now;
                        now = new Date();
                        long delta = now.getTime() - lastAlert.getTime();
                        // Uses the same hourly window as the low-battery branch, so an alert from
                        // either branch holds off the other one for an hour.
                        if (delta >= 3600000) // At most one alert per hour
                        {
                            if (settings.getFloat("firmware_version", 0) >= 2.0f)
                            {
                                byte array[] = new byte[1];
                                array[0] = 0;
                                mService.writeToTheWatch(5, array, array.length);
                                if(settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected)))
                                {
                                    Intent in = new Intent(BatteryLowService.this, NotificationSenderService.class);
                                    in.putExtra("sender", "phone_low_battery");
                                    in.putExtra("message", message);
                                    startService(in);
                                }
                            }
                            else
                            {
                                mService.writeToTheWatch(40, buf.array(), buf.array().length);
                            }
                            lastAlert = now;
                        }
                        // As in the low-battery branch, speech follows only an alert just sent, so
                        // the hourly limit applies to it too.
                        if (settings.getBoolean("tts", false) && lastAlert == now)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                            {
                                Intent in = new Intent(getApplication(), NewSpeechFileService.class);
                                in.putExtra("tts_message", message);
                                startService(in);
                            }
                            else
                            {
                                Intent in = new Intent(getApplication(), OldSpeechFileService.class);
                                in.putExtra("tts_message", message);
                                startService(in);
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding to this service is not supported; it runs only through startService.
        return null;
    }
}
