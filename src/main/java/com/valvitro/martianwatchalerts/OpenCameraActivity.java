/*
 * Wakes the device, shows a screen over the lock screen, and after 750 ms opens CameraActivity in
 * a new task and closes itself. A full wake lock is held from onCreate until onDestroy, covering
 * both the delay and the handoff.
 */
package com.valvitro.martianwatchalerts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.WindowManager;

public class OpenCameraActivity extends Activity {
    private PowerManager.WakeLock wl;

    private Runnable task = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.voice);

        // The mask equals the flags, so exactly these four bits are set: full screen, keyguard
        // dismissed, shown over the lock screen, and screen turned on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                             WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                             WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                             WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN |
                                                                             WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                                                             WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                                                             WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // NO auto screen rotation

        // Get the Power Manager
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
        // Released in onDestroy, which follows the finish() call in the delayed task.
        wl.acquire();

        if(task == null) {

            task = new Runnable() {
                @Override
                public void run() {

                    Intent cIntent = new Intent(getApplication(), CameraActivity.class);
                    cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(cIntent);

                    // Finishing leads to onDestroy, where the wake lock is released;
                    // CameraActivity has already been started in its own task by then.
                    finish();
                }
            };

            Handler handler = new Handler();
            // The handler uses the main looper, so CameraActivity starts 750 ms after onCreate.
            handler.postDelayed(task, 750);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        wl.release();
    }
}
