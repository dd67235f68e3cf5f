package com.valvitro.martianvoicecommand;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/*
  This class takes a message and converts it into speech data. Then an AudioPlayerService
  is started and we play the audio file.
 */
public class OldTextToSpeechFileService extends Service implements TextToSpeech.OnInitListener {
    /**
     * Log tag used by onInit when the engine fails to initialize.
     */
    private static final String TAG = "OldTextToSpeechService";

    private TextToSpeech mTts;
    /** True once onInit reported the engine ready; a message that comes before waits in mPending. */
    private boolean mReady = false;
    private String mPending;

    public OldTextToSpeechFileService() {
    }

    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {

        if (mTts == null) {
            // The engine is created once; onInit runs later, and speaks the message kept till then.
            mTts = new TextToSpeech(getApplication(), this);
            mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                                                     @Override
                                                     public void onUtteranceCompleted(String utteranceId) {
                                                         // Each finished synthesis starts AudioPlayerService,
                                                         // which plays the fixed file just written.
                                                         startService(new Intent(OldTextToSpeechFileService.this, AudioPlayerService.class));
                                                     }
                                                 }
            );
        }

        // Starts with no "message" extra (or the null intent of a sticky restart) only make sure
        // the engine exists and speak nothing.
        String message = intent == null ? null : intent.getStringExtra("message");
        if (message != null) {
            if (mReady) {
                addTts(message);
            } else {
                mPending = message;
            }
        }
        return Service.START_STICKY;
    }

    /**
     * Stops and shuts down the engine so it is not left bound once the service ends.
     */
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
        } else if (status == TextToSpeech.ERROR) {
            Log.e(TAG, "Could not initialize TextToSpeech.");
        } else {
            Log.e(TAG, "Unknown error code" + status);
        }

    }

    public void addTts(String str) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Martian Watch Music");

        HashMap<String, String> params = new HashMap<String, String>();
        // The message text itself serves as the utterance ID.
        params.put (TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, str);

        // mkdir creates only the last directory, and its result is ignored.
        mediaStorageDir.mkdir();

        // Every message overwrites the same file, so a later synthesis can replace audio that has
        // not played yet.
        String fileName = "synthesized_speech.wav";
        String destFile = mediaStorageDir.getAbsolutePath() + File.separator + fileName;
        mTts.synthesizeToFile (str, params, destFile);
    }
}
