/*
 * Wakes the screen, shows over the lock screen, hands off to voice search and then finishes. On
 * API 16 and later the launch is posted to run 750 ms after creation; on older releases the
 * generic voice command action is started at once. A full wake lock taken in onCreate is held
 * until onDestroy, which also drops any launch still queued.
 */
package com.valvitro.martianwatchalerts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

public class GoogleNowActivity extends Activity {
	private PowerManager.WakeLock wl;
	private Runnable task = null;
	private Handler h;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voice);
        
        
        // The first argument sets the flags and the second is the mask, so exactly these four
        // window flags are switched on.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, 

                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        
        // Force activity to be in portrait mode
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Get the power manager
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		
        // Acquire a wake lock that is held until the activity is destroyed
        wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
        wl.acquire();
        
        if (task == null) {
        	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
        		Runnable task = new Runnable() {
	                 public void run() {
	                        Intent res = new Intent();

	                        String mPackage = "com.google.android.googlequicksearchbox";  
	                        String mClass = ".VoiceSearchActivity";  

	                        // On API 16 and later, voice search is opened by explicit component in
	                        // the Google search app; if that app is missing, nothing opens.
	                        res.setComponent(new ComponentName(mPackage, mPackage + mClass));
	                        res.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        try {
	                        	startActivity(res);
	                        } catch (ActivityNotFoundException e) {
	                        	Log.e("GoogleNowActivity", "No voice search", e);
	                        }
	                        // Finishes whether or not the launch succeeded, which leads to
	                        // onDestroy releasing the wake lock.
	                        GoogleNowActivity.this.finish();
	                 }
	               };
	        h = new Handler();
	        // postDelayed runs the Runnable on the main thread after 750 ms, and finish inside it
	        // then ends this activity.
	        h.postDelayed(task, 750);
        	}
        	else {
        		Intent voiceCommand = new Intent();
    			// Older releases use the platform VOICE_COMMAND action, resolved by whichever
    			// installed app handles it.
    			voiceCommand.setAction("android.intent.action.VOICE_COMMAND");
    			voiceCommand.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			try {
    				startActivity(voiceCommand);
    			} catch (ActivityNotFoundException e) {
    				Log.e("GoogleNowActivity", "No voice command", e);
    			}
    			// Finishing right away leads to onDestroy releasing the wake lock once the voice
    			// command activity is in front.
    			finish();
        	}
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // A launch still waiting is dropped with the screen.
        if (h != null) {
            h.removeCallbacksAndMessages(null);
        }
        // Pairs with the acquire in onCreate, which always runs first, so wl is set here.
        wl.release();
    }
}
