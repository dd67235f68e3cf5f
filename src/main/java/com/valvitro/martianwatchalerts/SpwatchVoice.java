/*
 * Runs a voice session with a watch over a Bluetooth SCO link: onCreate gets the audio manager and
 * registers a local receiver for watch responses, onStart turns SCO on, waits for it and starts
 * speech recognition, and onResume binds to SpwatchService when a preference asks for it.
 * Recognition results are only logged, and a 15-second timeout finishes the activity. A
 * battery-status response plays one of several clips through playSample, which uses the voice-call
 * stream and can start recognition or finish the activity when the clip completes. appFinish marks
 * the end as normal before finishing, and onDestroy then restores normal audio mode, stops SCO,
 * releases the recognizer and player and unbinds.
 */
package com.valvitro.martianwatchalerts;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SpwatchVoice extends Activity {

	private final static String TAG = "SpwatchVoice";
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private MediaPlayer mediaPlayer = null;
    private SpeechRecognizer speechRecognizer = null;
    /**
     * Set only by appFinish; while false, onDestroy turns SCO on again before the shared teardown.
     */
    private boolean normalEnd = false;
    /**
     * When true, playSample's completion listener calls startVR and then clears it.
     */
    private boolean startVoiceRecognition = false;

    public static final String SP_WATCH_TTS 		= "silverplus.watch.tts";
    /**
     * Battery codes carried in the "value" extra of command 9; the responseReceiver maps them in
     * pairs to three clips.
     */
    private static final byte POWER_BATT_CRITICAL     = 0;
    private static final byte POWER_BATT_LOW          = 1;
    private static final byte POWER_BATT_LEVEL0       = 2;
    private static final byte POWER_BATT_LEVEL1       = 3;
    private static final byte POWER_BATT_LEVEL2       = 4;
    private static final byte POWER_BATT_LEVEL3       = 5;

	public static final String SP_WATCH_RESPONSE 	= "silverplus.watch.response";
	
	/**
	 * Types for playError; any value other than ERROR_RECOGNITION_ERROR falls to the default clip.
	 */
	private static final int ERROR_NO_VOICE_RECOGNITION		= 0;
	private static final int ERROR_RECOGNITION_ERROR		= 1;

	/**
	 * Created on the main thread, so the recognition timeout runs there.
	 */
	protected Handler taskHandler = new Handler();

	private AudioManager audioManager;

	private int mBluetoothVoiceVolume = -1;
	
	/**
	 * Set by mConnection on connection; mBound turns false on disconnection or in onDestroy after
	 * unbinding.
	 */
	SpwatchService mService;
	boolean mBound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.voice);
        
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    	// Get the local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getResources().getString(
                    R.string.no_bluetooth), Toast.LENGTH_LONG).show();
            // finish is called from onCreate here; onDestroy still runs, and leaves the audio
            // alone as audioManager stays null on this path.
            appFinish();
        } else {
            // Get the audio manager.
            audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
                    		
            // register to receive responses
            IntentFilter responseFilter = new IntentFilter(SP_WATCH_RESPONSE);
            // Unregistered in onDestroy only when audioManager is non-null, which matches this
            // branch.
            LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver, responseFilter);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
    	// Read from the private "receiver_preferences" file rather than the default preferences;
    	// with the key absent no binding happens.
    	SharedPreferences prefs = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
    	boolean spwatch_on = prefs.getBoolean("spwatch_service", false);
    	if (spwatch_on && (!mBound)) {
    		// Bind to local service if required
    		Intent bIntent = new Intent(SpwatchVoice.this, SpwatchService.class);
			// mBound becomes true only later, in onServiceConnected, not when bindService returns.
			bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
		} 
	}
	
	// The following code records a sample to a file for testing
	
	private void recordSample() {
		/**sampling frequency: 8000|11025|22050|44100*/
		 int sampleRateInHz = 8000;
		 /**音频通道: MONO mono 单声道|STEREO stereo 立体声*/
		 int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		 /**音频格式: ENCODING_PCM_16BIT 16bits|ENCODING_PCM_8BIT 8bits*/
		 int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		 
		  // Records 200 reads of 16-bit mono PCM at 8000 Hz from the voice-recognition source into
		  // msg.wav at the storage root, writing raw big-endian shorts with no header.
		  File sd = Environment.getExternalStorageDirectory();
		  File file = new File(sd, "msg.wav");
		  if (file.exists()) {
		   file.delete();
		  }
		  try {
		   file.createNewFile();
		  } catch (IOException e) {
		   Log.e("create file:", e.toString());
		  }
		  try {
		   OutputStream os = new FileOutputStream(file);
		   BufferedOutputStream bos = new BufferedOutputStream(os);
		   DataOutputStream dos = new DataOutputStream(bos);
		   //get the audio buffer size
		   int bufferSize = AudioRecord.getMinBufferSize(
		     sampleRateInHz, channelConfig, audioFormat);
		   //16bits shortsamplebuffer
		   short[] buffer = new short[bufferSize];
		   AudioRecord audioRecord = new AudioRecord(
		     MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRateInHz,
		     channelConfig, audioFormat, bufferSize);
		   audioRecord.startRecording();
		   // Length depends on the buffer size: if a read returns 640 shorts, that is 80 ms at
		   // 8000 Hz, so 200 reads give about 16 seconds.
		   for (int j = 0; j < 200; j++) {
		    Log.d(TAG,"sample"+j);
		    // A negative error code from read makes the inner loop run zero times, so that pass
		    // writes nothing.
		    int bufferReadResult = audioRecord.read(buffer, 0,bufferSize);
		    for (int i = 0; i < bufferReadResult; i++) {
		     try {
		      dos.writeShort(buffer[i]);
		     } catch (IOException e) {
		      e.printStackTrace();
		     }
		    }
		   }
		   try {
		    dos.close();
		   } catch (IOException e) {
		    e.printStackTrace();
		   }
		   audioRecord.stop();
		  } catch (FileNotFoundException e) {
		   e.printStackTrace();
		  }
		 }
	
	// Audio feedback
	
    private void playSample(int resid, final boolean isFinish) {
        // Raw resources sit inside the package file, so the descriptor needs the offset and
        // declared length used in setDataSource.
        AssetFileDescriptor afd = getResources().openRawResourceFd(resid);
        
        // Releasing the previous player first keeps at most one clip playing at a time.
        if (mediaPlayer != null) {
        	mediaPlayer.release();
        }
        
        mediaPlayer = new MediaPlayer();
        
        try {

            mediaPlayer.reset();

            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            
            // The voice-call stream is chosen so the clip goes over the SCO link set up elsewhere.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

            // prepare is synchronous, so start can follow directly.
            mediaPlayer.prepare();

            mediaPlayer.start();
            
            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

                @Override
                public void onCompletion (MediaPlayer arg0) {

                    Log.d("SpwatchVoice", "done playing");

                    // Order on completion: focus is given up and the player released before
                    // recognition starts or the activity finishes.
                    audioManager.abandonAudioFocus(audioListener);
                    
                    if (mediaPlayer != null) {
                    	mediaPlayer.release();                    	
                    	mediaPlayer = null;
                    }
                    if (startVoiceRecognition) {
                        startVR();
                        startVoiceRecognition = false;
                    }
                    if (isFinish)
                    	appFinish();
                }
            });

            afd.close();
        } catch (IllegalArgumentException e) {
            // On any of these exceptions the method only logs; no completion listener runs, so
            // neither startVR nor appFinish follows.
            Log.e(TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, "Unable to play audio queue do to exception: " + e.getMessage(), e);
        }
        
	}
	
	// Start voice recognition
    private void startVR() {
        // finish does not return, so with speechRecognizer null the code below still runs and
        // speechRecognizer.startListening throws.
        if (speechRecognizer == null) {
            finish();
        }

        // In-call mode is set to go with the SCO link that onStart or playError turned on.
        audioManager.setMode(AudioManager.MODE_IN_CALL);

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getClass().getPackage().getName());

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        // At most two candidate transcriptions are asked for; they arrive in
        // SpeechListener.onResults.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
        speechRecognizer.startListening(intent);
    }

	@Override
	public void onStart() {
		super.onStart();
        PackageManager pm = getPackageManager();
        // Counts activities that handle the speech action; zero means playError plays the disabled
        // clip and finishes when it ends.
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() == 0) {
            playError(ERROR_NO_VOICE_RECOGNITION);
            Toast.makeText(this, getResources().getString(
                    R.string.no_speech_recognition), Toast.LENGTH_LONG).show();
        } else {
    		// Start bluetooth HFP mode
            
    		audioManager.startBluetoothSco();
    		audioManager.setBluetoothScoOn(true);
    		int i;
    		// Wait up to a few seconds for bluetooth to be set up
    		for (i=0; i<25 && !audioManager.isBluetoothScoOn(); i++) {
    			try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    		// i reaches 25 only when every poll still saw SCO off.
    		if (i==25) { // fail
    			Log.d(TAG, "No SCO");
    			appFinish();
    		} else {
    			Log.d(TAG, "Voice start");
    			Toast.makeText(this, getResources().getString(
    					R.string.start_voice_recognition), Toast.LENGTH_LONG).show();
        	
    			speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
    			if (speechRecognizer != null) {
    				speechRecognizer.setRecognitionListener(new SpeechListener());
                    // The flag is not cleared here, so the first clip to complete afterwards also
                    // calls startVR before any finish.
                    startVoiceRecognition = true;
                    startVR();
    			} else {
    				Toast.makeText(this, getResources().getString(
                        R.string.fail_speech_recognition), Toast.LENGTH_LONG).show();
    				appFinish();
    			}
    		}
    	}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// audioManager stays null only when onCreate found no Bluetooth adapter; then nothing was
		// registered or started.
		if (audioManager == null) {
			return;
		}
		if (!normalEnd) {
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
		}
		if (speechRecognizer != null) {
			// Stop any listening session before releasing the recognizer.
			speechRecognizer.cancel();
			speechRecognizer.destroy();
		}
		audioManager.abandonAudioFocus(audioListener);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
        // Final audio state is normal mode with SCO off, whichever way the activity ended.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        if (mediaPlayer != null) {
        	mediaPlayer.release();                    	
        	mediaPlayer = null;
        }
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		
	}

	/**
	 * Releases any playing clip, turns SCO on so the clip reaches the headset, then plays a clip
	 * that finishes the activity when done.
	 */
	private void playError(int type) {
        if (mediaPlayer != null) {
        	mediaPlayer.release();                    	
        	mediaPlayer = null;
        }
		audioManager.setBluetoothScoOn(true);
		audioManager.startBluetoothSco();
        switch (type) {
        	case ERROR_RECOGNITION_ERROR: 
        		playSample(R.raw.beep, true);
        		break;
        	case ERROR_NO_VOICE_RECOGNITION: 
        	default:
        		playSample(R.raw.speechrecognitiondisabled, true);
        		break;
        }
	}
	
    /**
     * Only logs focus changes; it is passed when focus is abandoned.
     */
    AudioManager.OnAudioFocusChangeListener audioListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        	Log.e(TAG, "focus="+focusChange);
        }
    };
    
    class SpeechListener implements RecognitionListener {

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d(TAG, "onReadyForSpeech");
			// The test broadcast is sent only once the service connection has arrived.
			if (mBound) {
	            Intent test1 = new Intent(SpwatchVoice.this, VoicemailService.class);
	        	test1.setAction(VoicemailActivity.SP_COMMAND_TEST1);
				LocalBroadcastManager.getInstance(SpwatchVoice.this).sendBroadcast(test1);
			}	
            Runnable t = new Runnable() {
                @Override
				public void run() {
					Log.d(TAG, "response timeout");
					appFinish();
				}
            };
            // Each onReadyForSpeech posts another timeout; none is removed on results, so the
            // activity finishes 15 seconds later unless it ended first.
            taskHandler.postDelayed(t, 15000);
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d(TAG, "onBeginningOfSpeech");
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            // We don't use changing audio levels for anything so ignore it.
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.d(TAG, "onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            Log.d(TAG, "onEndofSpeech");
        }

        @Override
        public void onError(int error) {
            Log.d(TAG,"error " + error);
            // Any recognizer error code plays the beep and finishes after it.
            playError(ERROR_RECOGNITION_ERROR);
        }

        @Override
        public void onResults(Bundle results) {
            Log.d(TAG, "onResults " + results);
            ArrayList <String> data;
            // Each candidate is lowercased and logged; no command is acted on.
            data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            for (int i = 0; i < data.size(); i++)
            {
                String str = data.get(i).toLowerCase();
                Log.d(TAG, "result " + str);
            }
        }

        @Override
        public void onPartialResults(Bundle partialResults)
        {
            Log.d(TAG, "onPartialResults " + partialResults);
            ArrayList <String> data;
            data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for (int i = 0; i < data.size(); i++)
            {
                String str = data.get(i).toLowerCase();
                Log.d(TAG, "result " + str);
            }
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

    }
	
	/**
	 * Starts the given launcher component as a new task, which is needed when starting it outside
	 * this activity's task.
	 */
	private void launchComponent(String packageName, String name) {
    	Intent launch_intent = new Intent(Intent.ACTION_MAIN);
    	launch_intent.addCategory(Intent.CATEGORY_LAUNCHER);
    	launch_intent.setComponent(new ComponentName(packageName, name));
    	launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(launch_intent);
    }

    /**
     * BroadcastReceiver for receiving responses from the watch
     */
    private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
  	
        	if (intent.getAction().equals(SpwatchVoice.SP_WATCH_RESPONSE)) {
        		// A missing command defaults to 0, which goes to the default branch and finishes
        		// at once.
        		byte cmd = intent.getByteExtra("command", (byte)0);
	        	switch (cmd) {
		            case 9: { // battery status
		            	// A missing level gives -1, which plays the failed clip.
		            	byte level = intent.getByteExtra("value", (byte)-1);
	                    // Briefly start and stop a recording
	                    AudioRecord record;
	                    // The record is started and stopped at once, then released.
	                    record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 8000, AudioFormat.CHANNEL_IN_MONO,
	                    		                 AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(8000, 
	                    		                		                 AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
	                    record.startRecording();
	                    record.stop();
	                    record.release();
	
	                    // Report on battery level
		            	switch (level) {
		                // Mapping: 0 and 1 give the low clip, 2 and 3 the medium clip, 4 and 5 the
		                // high clip; for example level 3 plays batterymedium, then finishes.
		                case POWER_BATT_CRITICAL:
		                case POWER_BATT_LOW:
		                	playSample(R.raw.batterylow, true);
		                	break;
		                case POWER_BATT_LEVEL0:
		                case POWER_BATT_LEVEL1:
		                	playSample(R.raw.batterymedium, true);
		                	break;
		                case POWER_BATT_LEVEL2:
			            case POWER_BATT_LEVEL3:
		                	playSample(R.raw.batteryhigh, true);
		                	break;
			            default:
		                	playSample(R.raw.failed, true);
		                	break;
		            	}
		            	break;
		            }
		            // Any command other than 9 ends the activity with no sound.
		            default:
		            	appFinish();
	            }
        	}
        }
    };
    
	private void appFinish() {
        // Set before finish so onDestroy skips turning SCO back on.
        normalEnd = true;
		finish();		
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {
	        // We've bound to SpwatchService, cast the IBinder and get SpwatchService instance
	        SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
	        mService = binder.getService();
	        mBound = true;
	        }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        // Called on unexpected loss of the service, not on unbindService.
	        mBound = false;
	    }
	};

}
