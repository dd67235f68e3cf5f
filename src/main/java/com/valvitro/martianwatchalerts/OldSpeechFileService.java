/*
 * Turns a notification's text into a WAV file with the platform TextToSpeech engine and, once
 * synthesis completes, starts SpeechPlayerService. The engine is created on the first start
 * command. Text that arrives before the init callback reports success is kept in pendingMessage
 * and synthesized from that callback; otherwise it is synthesized at once. Messages are accepted
 * only while the tts preference is on and dnd is off.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class OldSpeechFileService extends Service implements TextToSpeech.OnInitListener {

    // TTS
    private TextToSpeech mTts;
    private final static String TAG = "OldSpeechFileService";
    /**
     * Set by the first accepted message and never cleared; it lets the completion listener start
     * playback.
     */
    private boolean readAloud = false;
    /** True once the engine reported ready; a message that comes before waits in pendingMessage. */
    private boolean ready = false;
    /**
     * Holds only one message, so a second message arriving before init replaces the first.
     */
    private String pendingMessage;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Created once per service instance and reused by later start commands. The listener
        // passed here, not the class's own onInit, handles initialization.
        if(mTts == null) {
            mTts = new TextToSpeech(this.getApplication(),
                    new TextToSpeech.OnInitListener() {
                        @Override
                        public void onInit(int status) {
                            if (status == TextToSpeech.SUCCESS) {
                                mTts.setLanguage(Locale.getDefault());
                                ready = true;

                            } else if (status == TextToSpeech.ERROR) {
                                Log.e(TAG, "Could not initialize TextToSpeech.");

                            } else {
                                Log.e(TAG, "Unknown error code" + status);
                            }
                            // Registered whatever the status, and before the pending message is
                            // flushed, so that message's completion also triggers playback.
                            mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

                                @Override
                                public void onUtteranceCompleted(String utteranceId) {
                                    // Start new SpeechPlayerService to play file

                                    if(readAloud) {
                                        Intent in = new Intent(OldSpeechFileService.this, SpeechPlayerService.class);
                                        startService(in);
                                    }
                                }
                            });
                            if (ready && pendingMessage != null) {
                                addTts(pendingMessage);
                                pendingMessage = null;
                            }
                        }
                    }
            );
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
        boolean tts = settings.getBoolean("tts", false);
        if(tts) {
            boolean dnd = settings.getBoolean("dnd", false);
            if(!dnd) {
                // A message arriving before the engine has initialised waits for it; a sticky
                // restart's null intent carries none.
                String message = intent == null ? null : intent.getStringExtra("tts_message");
                if (message != null) {
                    if (ready) {
                        addTts(message);
                    } else {
                        pendingMessage = message;
                    }
                    readAloud = true;
                }
            }
        }

        // On a sticky restart the null intent only re-creates the engine.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any synthesis in progress and frees the engine's resources.
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
            mTts = null;
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            mTts.setLanguage(Locale.getDefault());

        } else if (status == TextToSpeech.ERROR) {
            Log.e(TAG, "Could not initialize TextToSpeech.");

        } else {
            Log.e(TAG, "Unknown error code" + status);
        }
    }

    public void addTts(String message){

        // Every call writes the same file name, so a new message overwrites the previous WAV;
        // mkdir creates only the last folder level.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Martian Watch Music");

        // The utterance id lets the completion listener fire for this file
        HashMap<String, String> params = new HashMap<>();
        // The message text itself serves as the utterance id.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, message);

        mediaStorageDir.mkdir();

        String fileName = "synthesized_notification.wav";
        String destFile = mediaStorageDir.getAbsolutePath()
                + File.separator
                + fileName;

        mTts.synthesizeToFile(message, params, destFile);
    }

    /**
     * Same synthesis, but into tts.wav under a Martian folder at the external storage root, with a
     * fixed utterance id; mkdirs also creates missing parent folders.
     */
    public void voicemailTts(String message) {
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "< file>");
        String extStorageDirectory =  Environment.getExternalStorageDirectory().getAbsolutePath();
        File appTmpPath = new File(extStorageDirectory + "/Martian/");
        appTmpPath.mkdirs();
        String fileName = "tts.wav";
        String destFile = appTmpPath.getAbsolutePath()
                + "/"
                + fileName;
        mTts.synthesizeToFile(message, params, destFile);
    }
}
