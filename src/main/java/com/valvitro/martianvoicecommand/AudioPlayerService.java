package com.valvitro.martianvoicecommand;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays the synthesized speech file once per start command, then stops itself when playback
 * completes or fails.
 */
public class AudioPlayerService extends Service {
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private ScoPlaybackTask task = new ScoPlaybackTask();
    private Timer timer = new Timer();
    private File mediaFile;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The audio manager and file path are set up only on the first start; later starts reuse
        // them.
        if (audioManager == null) {
            audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Martian Watch Music");
            // This path must match the file that OldTextToSpeechFileService writes, or playback
            // finds nothing.
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "synthesized_speech.wav");
        }
        playNotification();
        return Service.START_STICKY;
    }

    private void playNotification() {
        // With A2DP active the file plays straight away on the music stream; otherwise it goes
        // through SCO after a delay.
        if (audioManager.isBluetoothA2dpOn()) {
            audioManager.setMode (AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);

            mediaPlayer = MediaPlayer.create(this, Uri.fromFile(mediaFile));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                    public void onCompletion(MediaPlayer mp) {
                                                        // Each player releases itself: a newer one
                                                        // stored in the field plays on.
                                                        mp.release();
                                                        stopSelf();
                                                    }
                                                }
            );
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                               @Override
                                               public boolean onError(MediaPlayer mp, int what, int extra) {
                                                   mp.release();
                                                   stopSelf();
                                                   // Returning true marks the error as handled, so the
                                                   // completion listener is not also invoked.
                                                   return true;
                                               }
                                           }
            );
            mediaPlayer.start();
        } else {
            // Route audio over Bluetooth SCO and give the link time to come up before playing
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(true);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            // Cancelling the pending task keeps repeated starts from queuing more than one delayed
            // playback.
            task.cancel();
            task = new ScoPlaybackTask();
            // Waits 2000 ms so the SCO link can connect before playback starts.
            timer.schedule(task, 2000);
        }
    }

    /**
     * Runs on the Timer thread, not the main thread, and plays the file after the SCO delay.
     */
    class ScoPlaybackTask extends TimerTask {
        public void run() {
            mediaPlayer = MediaPlayer.create(AudioPlayerService.this, Uri.fromFile(mediaFile));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                    @Override
                                                    public void onCompletion(MediaPlayer mp) {
                                                        // The SCO routing and in-call mode set before
                                                        // playback are undone here, before the service
                                                        // stops.
                                                        audioManager.abandonAudioFocus(null);
                                                        audioManager.setMode (AudioManager.MODE_NORMAL);
                                                        audioManager.setBluetoothScoOn(false);
                                                        audioManager.stopBluetoothSco();
                                                        mp.release();
                                                        stopSelf();
                                                    }
                                                }
            );
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                               @Override
                                               public boolean onError(MediaPlayer mp, int what, int extra) {
                                                   audioManager.abandonAudioFocus(null);
                                                   audioManager.setMode (AudioManager.MODE_NORMAL);
                                                   audioManager.setBluetoothScoOn(false);
                                                   audioManager.stopBluetoothSco();
                                                   mp.release();
                                                   stopSelf();
                                                   // Same cleanup as on completion; returning true
                                                   // suppresses the completion callback.
                                                   return true;
                                               }
                                           }
            );
            mediaPlayer.start();
        }
    }
}
