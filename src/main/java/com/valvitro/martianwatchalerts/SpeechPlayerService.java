/*
 * Plays a spoken notification file after a delay each time the service is started, then stops
 * itself when playback ends or fails. onStartCommand reads a delay in seconds from the default
 * shared preferences and posts playNotification on a Handler. playNotification loads
 * synthesized_notification.wav from a "Martian Watch Music" folder under the public Music
 * directory and plays it on the music stream. The "a2dp" preference picks the routing: when true,
 * normal mode with speakerphone; otherwise in-call mode with Bluetooth SCO, which the listeners
 * and the missing-player path reset. The mediaPlayer and audioManager fields are shared between
 * playNotification and those listeners.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

public class SpeechPlayerService extends Service {
	
	/**
	 * Holds the player most recently created by playNotification; a listener clears it only if it
	 * still points to that listener's own player.
	 */
	private MediaPlayer mediaPlayer;
	private AudioManager audioManager;
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		// See if we want to delay the notification
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Delay in seconds, defaulting to 0; for example a stored 3 becomes 3000 ms below.
		int delaySeconds 	= prefs.getInt("delay_int", 0);
	    
		Runnable delayedPlayback = new Runnable() {
			public void run() {
				playNotification();
			}
		};
	    
		// A Handler built without a Looper uses the calling thread's looper; onStartCommand runs
		// on the main thread, so playNotification runs there too.
		Handler taskHandler = new Handler();
		// Each start command posts its own Runnable, so two starts within the delay lead to two
		// playNotification calls, the second replacing the mediaPlayer field.
		taskHandler.postDelayed(delayedPlayback, delaySeconds*1000);
		
		return START_STICKY; // run until explicitly stopped
    }
	
    /**
     * Binding is not offered, so the service is only used through start commands.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private void playNotification() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean useA2dp 	= prefs.getBoolean("a2dp", false);
		if (useA2dp) {
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// Only mode and speakerphone are changed on this path, so there is no SCO state for
			// the listeners to undo.
			audioManager.setMode(AudioManager.MODE_NORMAL); 
			audioManager.setSpeakerphoneOn(true);
								
			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
												Environment.DIRECTORY_MUSIC), "Martian Watch Music");
			File mediaFile;
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + 
									"synthesized_notification.wav");
			// Reset first so a failed or throwing create leaves null and leads to stopSelf below.
			mediaPlayer = null;
		    try {
		    	// MediaPlayer.create returns null when the file is missing or cannot be prepared.
		    	// Playback is then skipped and the service stops.
		    	mediaPlayer = MediaPlayer.create(this, Uri.fromFile(mediaFile));
		    } catch (Exception e) {
		    	// The player stays null after this, so the else branch stops the service.
		    	Log.e("SpeechPlayerService", "Speech service exception: "+e.getMessage());
		    }
				
			if (mediaPlayer != null) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion (MediaPlayer mp) {
						// The listener releases mp, its own player: a later playNotification that
						// replaced the field plays on.
						mp.release();
						if (mediaPlayer == mp) {
							mediaPlayer = null;
						}
						SpeechPlayerService.this.stopSelf();
					}
				});
				mediaPlayer.setOnErrorListener(new OnErrorListener() {
					public boolean onError (MediaPlayer mp, int what, int extra) {
						mp.release();
						if (mediaPlayer == mp) {
							mediaPlayer = null;
						}
						SpeechPlayerService.this.stopSelf();
						// Returning true marks the error as handled, so the completion listener is
						// not called afterwards.
						return (true);
					}
				});
				// start returns at once; playback goes on asynchronously and one of the two
				// listeners ends the service.
				mediaPlayer.start();
			} else {
				stopSelf();
			}
		} else {
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			// In-call mode plus SCO routes the stream to a Bluetooth headset's voice link.
			// Completion, error and a missing player undo the mode and SCO settings below.
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			audioManager.setSpeakerphoneOn(true);
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);

			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
												Environment.DIRECTORY_MUSIC), "Martian Watch Music");
			File mediaFile;
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + 
									"synthesized_notification.wav");
			mediaPlayer = null;
		    try {
		    	mediaPlayer = MediaPlayer.create(this, Uri.fromFile(mediaFile));
		    } catch (Exception e) {
		    	Log.e("SpeechPlayerService", "Speech service exception: "+e.getMessage());
		    }
				
			if (mediaPlayer != null) {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					public void onCompletion (MediaPlayer mp) {
						// Teardown runs in reverse of the setup: focus, mode, SCO flag, then the
						// SCO link itself, before the player is released.
						audioManager.abandonAudioFocus(null);
						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioManager.setBluetoothScoOn(false);
						audioManager.stopBluetoothSco();
						mp.release();
						if (mediaPlayer == mp) {
							mediaPlayer = null;
						}
						SpeechPlayerService.this.stopSelf();
					}
				});
				mediaPlayer.setOnErrorListener(new OnErrorListener() {
					public boolean onError (MediaPlayer mp, int what, int extra) {
						audioManager.abandonAudioFocus(null);
						audioManager.setMode(AudioManager.MODE_NORMAL);
						audioManager.setBluetoothScoOn(false);
						audioManager.stopBluetoothSco();
						mp.release();
						if (mediaPlayer == mp) {
							mediaPlayer = null;
						}
						SpeechPlayerService.this.stopSelf();
						return (true);
					}
				});
				mediaPlayer.start();
			} else {
				// No player: the routing set above is undone as on an error.
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
				stopSelf();
			}
		}
    }
}
