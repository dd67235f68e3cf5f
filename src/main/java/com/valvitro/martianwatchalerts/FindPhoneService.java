/*
 * Plays a piano scale at full music volume through the speaker so the phone can be located, then
 * restores the earlier volume and speaker setting. isRunning keeps a second start from restarting
 * playback. The saved originalVolume is written back either when playback completes or in
 * onDestroy if the service is stopped early.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.IBinder;
import android.os.PowerManager;

public class FindPhoneService extends Service {

	/**
	 * True from the first start until onDestroy; while it is set, further starts only return.
	 */
	private boolean isRunning = false;
	AudioManager audioManager;
	MediaPlayer mediaPlayer;
	int originalVolume;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
        	mediaPlayer.release();
        }
        if (this.isRunning) {
        	// The volume and the speaker go back also when stopped before the scale ends.
        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  originalVolume, 0);
        	audioManager.setSpeakerphoneOn(false);
        }
        this.isRunning = false;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if(!this.isRunning) {
            this.isRunning = true;
            // Get original volume
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Saved before the volume is raised, so that both the completion listener and
            // onDestroy can restore it.
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
            
            // Set the volume to be MAX and the audio path through the speaker
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            audioManager.setSpeakerphoneOn(true); 
            
            mediaPlayer = MediaPlayer.create(this, R.raw.c4_major_scale_piano);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);            
            // A partial wake lock keeps the CPU running during playback with the screen off; it
            // needs the WAKE_LOCK permission.
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);                        
    		mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
    	        @Override
    	        public void onCompletion(MediaPlayer mp) {
    	        	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,  originalVolume, 0);
    	        	audioManager.setSpeakerphoneOn(false);
    	        	if (mediaPlayer != null) {
    		        	mediaPlayer.release();
    		        }		    		        	
    	            // Stopping here runs onDestroy, which restores the volume a second time
    	            // because isRunning is still true.
    	            stopSelf();
    	        }
    	    });		    		
    		mediaPlayer.start();
        }
        
        return START_STICKY;
    }
}
