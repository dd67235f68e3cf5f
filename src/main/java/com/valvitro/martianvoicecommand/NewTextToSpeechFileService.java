package com.valvitro.martianvoicecommand;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/*
  The Android 4.0.3 and later twin of OldTextToSpeechFileService: converts a message into speech
  data with the UtteranceProgressListener API, then starts AudioPlayerService to play the file.
 */
public class NewTextToSpeechFileService extends Service implements TextToSpeech.OnInitListener {
    private static final String TAG = "NewTextToSpeechService";

    private TextToSpeech mTts;
    /** True once onInit reported the engine ready; a message that comes before waits in mPending. */
    private boolean mReady = false;
    private String mPending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The engine and its listener are made once per service instance; later starts reuse them.
        if (mTts == null) {
            // Engine setup finishes later in onInit; until then mReady stays false and messages
            // wait in mPending.
            mTts = new TextToSpeech(getApplication(), this);
            mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onError(String utteranceId) {
                    Log.e(TAG, "Could not synthesize " + utteranceId);
                }

                @Override
                public void onDone(String utteranceId) {
                    // Each finished synthesis starts AudioPlayerService, which plays the file.
                    startService(new Intent(NewTextToSpeechFileService.this, AudioPlayerService.class));
                }
            });
        }

        // A start with no "message" only makes sure the engine exists.
        String message = intent == null ? null : intent.getStringExtra("message");
        if (message != null) {
            if (mReady) {
                addTts(message);
            } else {
                // Only one message can wait: a second message before onInit replaces the first.
                mPending = message;
            }
        }
        // A sticky restart brings a null intent, which the check above turns into "no message".
        return Service.START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();
        if (mTts != null) {
            mTts.stop();
            mTts.shutdown();
            mTts = null;
        }
    }

    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            mTts.setLanguage(Locale.getDefault());
            mReady = true;
            if (mPending != null) {
                addTts(mPending);
                mPending = null;
            }
        } else {
            // On failure mReady stays false, so later messages keep replacing mPending and none is
            // synthesized.
            Log.e(TAG, "Could not initialize TextToSpeech: " + status);
        }
    }

    private void addTts(String message) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Martian Watch Music");
        // mkdir returns false when the directory already exists; the result is not needed.
        mediaStorageDir.mkdir();
        HashMap<String, String> params = new HashMap<String, String>();
        // The message text is the utterance id, so onError logs the text that failed.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, message);
        // Every message writes the same file, so each synthesis overwrites the one before.
        mTts.synthesizeToFile(message, params, new File(mediaStorageDir, "synthesized_speech.wav").getAbsolutePath());
    }
}
