/*
 * Runs Android speech recognition in a long-lived service and forwards each result to
 * SpeechProcessingService. Listening starts when a START_LISTENING local broadcast arrives. First
 * it connects Bluetooth SCO audio when possible, then it starts the recognizer with free-form,
 * partial-result settings. SpeechListener handles the callbacks. Final results are broadcast as
 * PROCESS_COMMAND, and errors are spoken through a text-to-speech service. Both paths close the
 * SCO link again, so each listen request opens one round.
 */
package com.valvitro.martianvoicecommand;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

public class SpeechRecognizerService extends Service {
    public static final String START_LISTENING = "com.valvitro.martianvoicecommand.START_LISTENING";
    public static final String UPDATE_UI = "com.valvitro.martianvoicecommand.UPDATE_UI";
    private static final String TAG = "SpeechRecognizerService";

    private SpeechRecognizer speechRecognizer;
    private AudioManager mAudioManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The recognizer doubles as a first-start flag, so later start requests do not build a
        // second recognizer, listener or receiver. The receiver is registered in the same block,
        // which means the recognizer and audio manager already exist whenever it runs.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new SpeechListener());

            LocalBroadcastManager.getInstance(this).unregisterReceiver(speechRecognizerReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(speechRecognizerReceiver, new IntentFilter(START_LISTENING));
            // Starts the processing and light services, so PROCESS_COMMAND and HUE_CONTROL
            // broadcasts have receivers.
            startService(new Intent(this, SpeechProcessingService.class));
            startService(new Intent(this, PhilipsHueService.class));

            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (speechRecognizer != null)
        {
            // Stops capture, cancels the pending recognition, then releases the recognizer. The
            // null check covers a service destroyed before its first start request created one.
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(speechRecognizerReceiver);
        stopService(new Intent(getApplication(), SpeechProcessingService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Receives the recognizer's callbacks. Only errors and final results lead to further actions;
     * the other callbacks only log or do nothing.
     */
    class SpeechListener implements RecognitionListener
    {
        @Override
        public void onReadyForSpeech(Bundle params)
        {
            Log.d(TAG, "onReadyForSpeech");
        }
        @Override
        public void onBeginningOfSpeech()
        {
            Log.d(TAG, "onBeginningOfSpeech");
        }
        @Override
        public void onRmsChanged(float rmsdB)
        {

        }
        @Override
        public void onBufferReceived(byte[] buffer)
        {

        }
        @Override
        public void onEndOfSpeech()
        {
            Log.d(TAG, "onEndofSpeech");
        }
        @Override
        public void onError(int error)
        {
            Log.d(TAG,  "error " +  error);

            // Error codes not listed below keep this empty text, which is still passed on to be
            // spoken.
            String error_message = "";

            switch (error)
            {
                case SpeechRecognizer.ERROR_AUDIO:
                    error_message = "audio recording error";
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    error_message = "other client side errors";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    error_message = "insufficient permissions";
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    error_message = "other network related errors";
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    error_message = "network operation timed out";
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    error_message = "no recognition result matched";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    error_message = "recognition service is busy";
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    error_message = "server sends error status";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    error_message = "no speech input";
                    break;
                default:
                    break;
            }

            // Same version split as SpeechProcessingService: the readable error text goes to the
            // text-to-speech service for this API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                Intent ttsIntent = new Intent(getApplication(), NewTextToSpeechFileService.class);
                ttsIntent.putExtra("message", error_message);
                startService(ttsIntent);
            }
            else
            {
                Intent ttsIntent = new Intent(getApplication(), OldTextToSpeechFileService.class);
                ttsIntent.putExtra("message", error_message);
                startService(ttsIntent);
            }

            // Ends the SCO link the receiver opened, so the next START_LISTENING can open it
            // again.
            if (mAudioManager.isBluetoothScoOn())
            {
                mAudioManager.stopBluetoothSco();
            }
        }
        @Override
        public void onResults(Bundle results)
        {
            // The list can hold up to five phrases, the EXTRA_MAX_RESULTS requested below. All of
            // them are logged and forwarded, though the processing side reads only the first.
            ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            for (int i = 0; i < data.size(); i++)
            {
                Log.d(TAG, "Result = " + data.get(i));
            }

            Intent processIntent = new Intent(getApplication(), SpeechProcessingService.class);
            processIntent.setAction(SpeechProcessingService.PROCESS_COMMAND);
            processIntent.putExtra("data", data);
            LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(processIntent);

            if (mAudioManager.isBluetoothScoOn())
            {
                mAudioManager.stopBluetoothSco();
            }
        }
        @Override
        public void onPartialResults(Bundle partialResults)
        {
            ArrayList<String> data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Partial bundles may lack results or hold an empty list, so they are only logged when
            // a first entry exists.
            if (data != null && !data.isEmpty()) {
                Log.d(TAG, "Partial result = " + data.get(0));
            }
        }
        @Override
        public void onEvent(int eventType, Bundle params)
        {

        }
    }

    /**
     * Starts one recognition round for each START_LISTENING local broadcast.
     */
    private BroadcastReceiver speechRecognizerReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            if (intent.getAction().equals(START_LISTENING))
            {
                // Opens Bluetooth SCO only when the platform reports it usable outside a call and
                // it is not already on, so recognition can use a headset microphone.
                if (mAudioManager.isBluetoothScoAvailableOffCall() && !mAudioManager.isBluetoothScoOn()) {
                    mAudioManager.startBluetoothSco();
                }
                // The free-form language model suits open phrases rather than web-search style
                // queries.
                Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

                // The calling package is given explicitly because the recognizer is started from a
                // service, not an activity.
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.valvitro.martianvoicecommand");

                // Give some hopefully needed extras to the recognizer
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

                // Tell the service we want partial results if there are any
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

                // Start listening
                speechRecognizer.startListening(recognizerIntent);
            }
        }
    };

}
