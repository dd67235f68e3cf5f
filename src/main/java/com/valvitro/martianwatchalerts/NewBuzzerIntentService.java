package com.valvitro.martianwatchalerts;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;

/**
 * IntentService runs onHandleIntent on a worker thread, but onServiceConnected runs on the main
 * thread, so a queued intent is handled there.
 */
public class NewBuzzerIntentService extends IntentService {
    SpwatchService mService;
    volatile boolean mBound = false;

    //below code included to allow a new buzzer activation when the app is
    //not already in memory
    private Intent pendingIntent = null;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to SpwatchService, cast the IBinder and get SpwatchService instance
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Only one intent is queued; the worker thread waits for it to be handled here.
            if(pendingIntent != null) {
                //if buzzer has been queued, start handling it
                onHandleIntent(pendingIntent);
                pendingIntent = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };


    public NewBuzzerIntentService() {
        super("NewBuzzerIntentService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinding only when bound or still binding avoids an exception for a connection that
        // was never asked for.
        if (mBound || pendingIntent != null) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //if it's off, get buzzer service, then come back and turn it on
        boolean spwatch_on = getSharedPreferences("receiver_preferences", Context.MODE_PRIVATE).getBoolean("spwatch_service", false);
        // With the preference off no bind is attempted, and since mBound stays false the writes
        // below are skipped.
        if(spwatch_on && !mBound) {
            Intent bIntent = new Intent(this, SpwatchService.class);
            //store this intent for when the service bind completes
            pendingIntent = intent;
            // Binding is asynchronous; the work resumes in onServiceConnected.
            bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
            // The service stops when this returns: the worker waits for the bind, whose callback
            // on the main thread handles the parked intent.
            try {
                for (int i = 0; i < 100 && !mBound; i++) Thread.sleep(20);
            } catch (InterruptedException e) {
                // the parked intent is then dropped
            }
        } else { //service is running, so handle the intent
            if (intent.getBooleanExtra("save", false)) {
                //this is a save button instead of a new buzzer
                ByteBuffer buf = ByteBuffer.allocate(1);
                // The save command sends the single byte 0xFE under the same 0x3C code as the
                // buzzer intensity.
                buf.put((byte) 0xFE);
                if (mBound) {
                    mService.writeToTheWatch(0x3C, buf.array(), buf.array().length);
                }
            } else {
                //turn buzzer on or off dependent on current state
                int newBuzzerIntensity = PreferenceManager.getDefaultSharedPreferences(this)
                        .getInt("new_buzzer_intensity", 0x0f);
                // Toggles only between 0x0f and 0x00; any other stored intensity is sent
                // unchanged. The new value is not saved back here.
                if (newBuzzerIntensity == 0x0f) {
                    newBuzzerIntensity = 0x00;
                } else if (newBuzzerIntensity == 0x00) {
                    newBuzzerIntensity = 0x0f;
                }
                ByteBuffer buf = ByteBuffer.allocate(1);
                buf.put((byte) newBuzzerIntensity);
                if (mBound) {
                    mService.writeToTheWatch(0x3C, buf.array(), buf.array().length);
                }
            }
        }

    }
}
