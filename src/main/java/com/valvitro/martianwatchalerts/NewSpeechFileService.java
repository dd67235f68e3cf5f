/*
 * Turns a text message from a starting intent into a WAV file with the platform text-to-speech
 * engine, then starts SpeechPlayerService once synthesis completes. onStartCommand creates the
 * engine on its first call and picks the completion listener by API level. Engine setup is
 * asynchronous, so a message that arrives before the engine reports success waits in
 * pendingMessage until speakPending runs from the init callback. Messages are accepted only while
 * the "tts" preference is on and "dnd" is off.
 */
package com.valvitro.martianwatchalerts;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.Engine;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * Service to create a new speech file
 * 
 */
public class NewSpeechFileService extends Service implements OnInitListener {
	private static final String TAG = "NewSpeechFileService";
    private TextToSpeech mTts;
    /**
     * Stays false until a message is accepted, so a completion callback before that starts no
     * player.
     */
    private boolean readAloud = false;
    /** True once the engine reported ready; a message that comes before waits in pendingMessage. */
    private boolean ready = false;
    /**
     * Holds a single message: a second message before init finishes replaces the first.
     */
    private String pendingMessage;


    @Override
    public void onCreate() {
	super.onCreate();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @SuppressLint("NewApi")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	
	//START TEXT TO SPEECH INITIALIZATION 
	// Initialize text-to-speech. This is an asynchronous operation.
	if (mTts == null) {
		// On API 15 and up this service is the init listener (onInit below) and completion arrives
		// through onDone. Lower levels use an anonymous init listener that also registers the
		// deprecated completion listener.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			//new onUtteranceCompleted for API level 15+
		    mTts = new TextToSpeech(getApplication(), this);
		    mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				
				@Override
				public void onStart(String utteranceId) {
					// not used, but required for interface	
				}
				
				@Override
				public void onError(String utteranceId) {
					// not used, but required for interface	
				}
				
				@Override
				public void onDone(String utteranceId) {
					if(readAloud) {
						// start player service
				    startService(new Intent(NewSpeechFileService.this, SpeechPlayerService.class));
						}
					
				}
			});
		} else { //old onUtteranceCompleted for API levels < 15
			mTts = new TextToSpeech(getApplication(), new OnInitListener(){
			
		@SuppressWarnings("deprecation")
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
		    
		    // Registered even when init failed, in which case no synthesis runs and it never
		    // fires.
		    mTts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener(){
	
				@Override
				public void onUtteranceCompleted(String uttId) {
					if(readAloud) {
				    startService(new Intent(NewSpeechFileService.this, SpeechPlayerService.class));
						}
				}});
		    // Does nothing unless ready was set above, so after a failed init the message stays
		    // parked.
		    speakPending();
			}});
			
		}
	}		
	
	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplication());
	if (settings.getBoolean("tts", false) && !settings.getBoolean("dnd", false)) {
		String message = null;
		try {
			// A sticky restart may pass a null intent; the exception is caught and message stays
			// null, so nothing is queued.
			message = intent.getStringExtra("tts_message");
		} catch (Exception e) {
		    Log.e(TAG, "New speech file service exception = " + e.getMessage());
		    
		}
		if (message != null) {
			// Before the asynchronous TextToSpeech init finishes the message waits for it.
			if (ready) {
				addTts(message);
			} else {
				pendingMessage = message;
			}
			// Set even when the message is only parked, so the player starts after the later
			// synthesis completes.
			readAloud = true;
		}
	}

	return START_STICKY;
    }
    
    
    @Override
    public void onDestroy() {
	super.onDestroy();
	// Clearing mTts means a later onStartCommand creates and initializes a fresh engine.
	if (mTts != null) {
		mTts.stop();
		mTts.shutdown();
		mTts = null;
	}
    }

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
	        // Set required text-to-speech locale.
	        mTts.setLanguage(Locale.getDefault());
	        ready = true;
	        speakPending();
		} else if (status == TextToSpeech.ERROR) {
	        // Initialization failed.
	        Log.e(TAG, "Could not initialize TextToSpeech.");
		} else {
	        // Unexpected error code from status.
	        Log.e(TAG, "Unknown error code" + status);
		}
	}

	/** Synthesizes the message that came before the engine was ready. */
	private void speakPending() {
		if (ready && pendingMessage != null) {
			// Cleared after the handoff so the parked message is synthesized once.
			addTts(pendingMessage);
			pendingMessage = null;
		}
	}

    // tts message is the speech message
	@SuppressWarnings("deprecation")
	public void addTts(String ttsMessage) {
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_MUSIC), "Martian Watch Music");
		
		HashMap<String,String> params = 
				new HashMap<String, String>();
		// The utterance id is the message text; both completion listeners ignore the id.
		params.put(Engine.KEY_PARAM_UTTERANCE_ID, ttsMessage);
				
				
		mediaStorageDir.mkdir();
				
		// Every call writes this same path, replacing the previous synthesis.
		String fileName = "synthesized_notification.wav";
		String destFile = mediaStorageDir.getAbsolutePath() + File.separator + fileName;
				
		// When this file is finished, onDone or onUtteranceCompleted fires and starts the player
		// if readAloud is set.
		mTts.synthesizeToFile( 
				ttsMessage,
				params,
				destFile); 
	    
	    
	}

	@SuppressWarnings("deprecation")
	public void voicemailTts(String ttsMessage) {
		HashMap<String,String> params = 
				new HashMap<String, String>();
		// A fixed utterance id, so completion callbacks for this file cannot be told apart by
		// message.
		params.put(Engine.KEY_PARAM_UTTERANCE_ID, "< file>");

		String exStoragePath = Environment.
		getExternalStorageDirectory().
		getAbsolutePath();

		File appTmpPath = new File(exStoragePath + "/Martian/");
		// mkdirs also creates missing parent directories, unlike the single-level mkdir in addTts.
		appTmpPath.mkdirs();

		String fileName = "tts.wav";
		String ttsFile = appTmpPath.getAbsolutePath() + "/" + fileName;

		mTts.synthesizeToFile(
				ttsMessage,
				params,
				ttsFile);
	}

}
