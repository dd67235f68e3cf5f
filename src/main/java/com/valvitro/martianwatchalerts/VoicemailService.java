/*
 * Connects phone calls to a watch over Bluetooth. It plays audio to the watch and records the
 * 16-bit, 8 kHz audio that comes back. Each recording is trimmed, amplified, encoded to FLAC and
 * posted over HTTP, and the utterance text from the reply is broadcast locally. onStartCommand
 * binds to SpwatchService, registers the receivers and, on a "connect" command, either reconnects
 * the link or starts an AudioThread on the link's own socket. Phone-state and local broadcasts set
 * lastCaller, callActive and the mode flags, and they start playback or end a recording.
 * AudioThread's run loop fills a private capture file after a sound onset and calls stopRecording
 * when a length or silence limit is reached; continueAudio, ticking on taskHandler, streams
 * playback and afterwards either restarts recording or releases the watch.
 */
package com.valvitro.martianwatchalerts;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import silverplus.watch.httpPOST;
import silverplus.watch.javaFlacEncoder.FLAC_FileEncoder;

/**
 * Started rather than bound, since onBind returns null. It returns START_STICKY, so the system may
 * restart it with a null intent.
 */
public class VoicemailService extends Service
{
    /**
     * Local broadcast action whose "text" extra is turned into a speech file by one of the
     * speech-file services. Receiving it also puts playback into record mode.
     */
    public static final String SP_WATCH_TTS = "silverplus.watch.tts";

    private static final String TAG = "VoicemailService";

    /**
     * Bound SpwatchService instance; callers check mBound before using it. It stays set after a
     * disconnect.
     */
    SpwatchService mService;

    /**
     * Current audio thread, or null. It is cleared on the "disconnect" command, on a read failure
     * in run, and when normal mode ends a thread that shares the link's socket.
     */
    private AudioThread mAudioThread = null;

    /**
     * Non-null while a transcription request is running. The SpeechThread clears it when done, and
     * stopRecording starts a new one only while it is null.
     */
    private SpeechThread mSpeechThread = null;

    /**
     * Created on the main thread with the service, so playback ticks and delayed recording starts
     * posted here run on the main thread, not on the audio thread.
     */
    protected Handler taskHandler = new Handler();

    /**
     * Voicemail mode: captures run up to 30 s, the end of a call stops them, recording is not
     * restarted afterwards, and captions name lastCaller. Toggled by SP_COMMAND_TEST1 and saved
     * under "voicemail".
     */
    private boolean mVoiceMail = false;

    /**
     * Chosen when playback ends. Record mode schedules startRecording and normal mode releases the
     * watch; the TTS command sets record mode and SP_COMMAND_TEST2 sets normal mode.
     */
    private boolean mRecordMode = false;

    private boolean mNormalMode = false;

    /**
     * Path of the speech file read by downsample, which afterwards points it at its own output.
     */
    private String ttsFile = null;

    /**
     * Contact name of the last ringing call, or the raw number when no contact matches; used in
     * voicemail captions.
     */
    private String lastCaller = null;

    /**
     * Set from the "call_active" broadcast. Recording starts only while it is true, and playback
     * stops at its next tick once it is false.
     */
    private boolean callActive = false;

    boolean mBound = false;

    /**
     * Stores the bound SpwatchService instance, through which watch commands are written and the
     * link socket is reached.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service)
        {
            // Bound to SpwatchService, cast the IBinder and get the
            // service instance
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; mService keeps its old value.
            mBound = false;
        }
    };

    /** True once the phone-state receiver is registered. */
    private boolean phoneStateRegistered = false;

    /**
     * Receivers are registered once however often the service is started, and onDestroy
     * unregisters each of them once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The link service is bound only when the "spwatch_service" switch in receiver_preferences
        // is on and no binding exists yet.
        SharedPreferences settings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
        boolean spwatch_on = settings.getBoolean("spwatch_service", false);

        if (spwatch_on && !mBound)
        {
            Intent bIntent = new Intent(this, SpwatchService.class);
            // BIND_NOT_FOREGROUND keeps this binding from raising the bound service to foreground
            // scheduling priority.
            bindService(bIntent, mConnection, BIND_NOT_FOREGROUND);
        }

        if (!phoneStateRegistered)
        {
            registerReceiver(voicemailReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
            phoneStateRegistered = true;
        }
        // Registered once however often the service is started, so each command acts once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localVoicemailReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(localVoicemailReceiver,
                new IntentFilter(VoicemailActivity.SP_COMMAND_TEST1));
        LocalBroadcastManager.getInstance(this).registerReceiver(localVoicemailReceiver,
                new IntentFilter(VoicemailActivity.SP_COMMAND_TEST2));
        LocalBroadcastManager.getInstance(this).registerReceiver(localVoicemailReceiver,
                new IntentFilter(SP_WATCH_TTS));
        LocalBroadcastManager.getInstance(this).registerReceiver(localVoicemailReceiver,
                new IntentFilter("disconnect"));
        LocalBroadcastManager.getInstance(this).registerReceiver(localVoicemailReceiver,
                new IntentFilter("call_active"));
        LocalBroadcastManager.getInstance(this).registerReceiver(localVoicemailReceiver,
                new IntentFilter("play_audio"));

        // Restarts under START_STICKY deliver a null intent, hence the null check. With "data"
        // true the link is reconnected to the device whose address is in "device". Otherwise an
        // AudioThread is started on the link's own socket, which is the shared case that cancel
        // and continueAudio handle separately.
        if (intent != null && "connect".equalsIgnoreCase(intent.getAction()))
        {
            if (intent.getBooleanExtra("data", false) == true)
            {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = adapter.getRemoteDevice(intent
                        .getStringExtra("device"));
                connectAudio(device);
            }
            else
            {
                if (mBound == true)
                {
                    // Needs mService.mConnectThread to exist; the new thread reads from the same
                    // socket as the link.
                    mAudioThread = new AudioThread(mService.mConnectThread.getSocket());
                    mAudioThread.start();
                }
            }
        }
        return Service.START_STICKY;
    }

    /**
     * System phone-state receiver. RINGING records who is calling. IDLE ends an open capture in
     * voicemail mode, so processing runs here on the main thread. Other states are only logged.
     */
    private BroadcastReceiver voicemailReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("android.intent.action.PHONE_STATE"))
            {
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                {
                    String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                    Log.i(TAG, "Phone state = " + state);
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                    {
                        String number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        // Contact lookup first, then the raw number when no contact matches.
                        String res = getContactDisplayNameByAddr(number);
                        if (res != null)
                            lastCaller = res;
                        else
                            lastCaller = number;
                    }
                    else
                    {
                        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                        {
                            // A non-null tempAudio means a capture is open. stopRecording then
                            // does the whole trim, FLAC encode and speech hand-off on this thread.
                            if (mVoiceMail && mAudioThread != null && mAudioThread.tempAudio != null)
                                mAudioThread.stopRecording();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Each receiver is unregistered once, matching the once-only registration in
        // onStartCommand.
        unregisterReceiver(voicemailReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localVoicemailReceiver);
    }

    /**
     * Receiver for the local commands registered in onStartCommand. The two test commands act only
     * while an audio thread exists.
     */
    private BroadcastReceiver localVoicemailReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(VoicemailActivity.SP_COMMAND_TEST1)
                    || action.equals(VoicemailActivity.SP_COMMAND_TEST2))
            {
                if (mAudioThread != null)
                {
                    if (action.equals(VoicemailActivity.SP_COMMAND_TEST1))
                    {
                        // Toggles voicemail mode and saves it in the default preferences; commit
                        // writes synchronously.
                        mVoiceMail = !mVoiceMail;
                        SharedPreferences settings = PreferenceManager
                                .getDefaultSharedPreferences(getApplication());
                        SharedPreferences.Editor editMore = settings.edit();
                        editMore.putBoolean("voicemail", mVoiceMail);
                        editMore.commit();
                    }
                    else if (action.equals(VoicemailActivity.SP_COMMAND_TEST2))
                    {
                        // Plays the bundled voicemail clip (fileType 0). Setting the flags after
                        // playAudio still works, because the first playback tick is posted 200 ms
                        // later on this same main thread; normal mode then releases the watch when
                        // the clip ends.
                        mAudioThread.playAudio(0, null);
                        mRecordMode = false;
                        mNormalMode = true;
                    }
                }
            }
            else if (action.equals(SP_WATCH_TTS))
            {
                String message = intent.getStringExtra("text");
                // ICE_CREAM_SANDWICH_MR1 is API level 15. Both branches send the same
                // "voicemailTts" intent and differ only in which service renders the speech.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                {
                    Intent speechIntent = new Intent(VoicemailService.this,
                            NewSpeechFileService.class);
                    speechIntent.setAction("voicemailTts");
                    speechIntent.putExtra("tts_message", message);
                    startService(speechIntent);
                }
                else
                {
                    Intent speechIntent = new Intent(VoicemailService.this,
                            OldSpeechFileService.class);
                    speechIntent.setAction("voicemailTts");
                    speechIntent.putExtra("tts_message", message);
                    startService(speechIntent);
                }
                // Record mode makes the end of the next playback schedule startRecording.
                mRecordMode = true;
                mNormalMode = false;
            }
            else if (action.equals("android.intent.action.PHONE_STATE"))
            {
                // Same handling as the phone-state branch of voicemailReceiver.
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                {
                    String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                    Log.i(TAG, state);
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                    {
                        String number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        String res = getContactDisplayNameByAddr(number);
                        if (res != null)
                            lastCaller = res;
                        else
                            lastCaller = number;
                    }
                    else
                    {
                        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                        {
                            if (mVoiceMail && mAudioThread != null
                                    && mAudioThread.tempAudio != null)
                                mAudioThread.stopRecording();
                        }
                    }
                }
            }
            else if (action.equalsIgnoreCase("disconnect"))
            {
                // Ends the audio thread (see cancel). The field is cleared so later commands skip
                // the dead thread.
                if (mAudioThread != null)
                {
                    mAudioThread.cancel();
                    mAudioThread = null;
                }
            }
            else if (action.equalsIgnoreCase("call_active"))
            {
                // Defaults to false when the extra is absent. That blocks startRecording and stops
                // any playback at its next tick.
                callActive = intent.getBooleanExtra("is_call_active", false);
            }
            else if (action.equalsIgnoreCase("play_audio"))
            {
                // Plays the bundled clip without touching the mode flags, so what follows it
                // depends on the mode last set.
                if (mAudioThread != null)
                    mAudioThread.playAudio(0, null);
            }
        }
    };

    /**
     * Looks the number up through PhoneLookup's filter URI. It returns the first match's display
     * name, or null when nothing matches, and closes the cursor on both paths.
     */
    public String getContactDisplayNameByAddr(String address)
    {
        String displayMessage = null;
        Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(address));
        Cursor cur = getApplication().getContentResolver().query(personUri,
                new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
        // Get the display name from the first record
        if (cur.moveToFirst())
        {
            displayMessage = cur.getString(cur
                    .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            cur.close();
        }
        else
        {
            cur.close();
            displayMessage = null;
        }
        return displayMessage;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * IMA ADPCM step-index changes, indexed by the 3-bit magnitude code: small codes shrink the
     * step and large ones grow it. The sign bit joins the code only after the lookup, so only the
     * first eight entries are used.
     */
    private int[] adpcm_ima_index_table = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1,
            2, 4, 6, 8 };
    /**
     * IMA ADPCM step sizes, 89 entries. The step index is clamped to 0..88, so every lookup stays
     * inside the table.
     */
    private int[] adpcm_ima_step_table = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19,
            21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143,
            157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724,
            796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
            3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
            12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

    /**
     * Encoder state. predicted_value and step_index carry over between samples as shorts, the int_
     * copies are the working values for one sample, and step, delta, diff and vpdiff are scratch.
     */
    private int int_predicted_value;
    private int int_step_index;
    private short predicted_value;
    private short step_index;
    private int step;
    private int delta;
    private int diff;
    private int vpdiff;
    /**
     * Number of silent 200-byte chunks to send before playback starts reading its stream;
     * playAudio sets it to 15.
     */
    private int silenceCount;

    /**
     * Encodes one 16-bit sample against int_predicted_value. The sign of the difference becomes
     * bit 3, and the magnitude is reduced to three bits by testing it against step, step/2 and
     * step/4. vpdiff adds up the same amounts plus step/8, so the prediction follows what a
     * decoder would rebuild. The code is left in delta.
     */
    private void ADPCM_IMA_ENCODE_NIBBLE(int v_nibble)
    {
        int sign;

        step = adpcm_ima_step_table[int_step_index];

        diff = v_nibble - int_predicted_value;
        if (diff < 0)
        {
            sign = 8;
        }
        else
        {
            sign = 0;
        }

        if (sign == 8)
        {
            diff = -diff;
        }

        delta = 0;
        vpdiff = step >> 3;

        // Example with prediction 0, index 0 (step 7) and sample 10: diff 10 ≥ 7 gives delta 4,
        // diff 3, vpdiff 7; step 3 gives delta 6, vpdiff 10; step 1 adds nothing. The prediction
        // becomes 10 and the index rises by 4.
        if (diff >= step)
        {
            delta = 4;
            diff -= step;
            vpdiff += step;
        }

        step >>= 1;

        if (diff >= step)
        {
            delta |= 2;
            diff -= step;
            vpdiff += step;
        }
        step >>= 1;

        if (diff >= step)
        {
            delta |= 1;
            vpdiff += step;
        }

        if (sign == 8)
        {
            int_predicted_value -= vpdiff;
        }
        else
        {
            int_predicted_value += vpdiff;
        }

        // Clamped to the 16-bit range because the prediction is stored back into a short.
        if (int_predicted_value < -32768)
        {
            int_predicted_value = -32768;
        }
        else if (int_predicted_value > 32767)
        {
            int_predicted_value = 32767;
        }

        // The index update uses the magnitude alone; the sign bit is ORed into delta only
        // afterwards.
        int_step_index += adpcm_ima_index_table[delta];
        delta |= sign;

        if (int_step_index < 0)
        {
            int_step_index = 0;
        }
        else if (int_step_index > 88)
        {
            int_step_index = 88;
        }
    }

    /**
     * Runs the encoder for one sample. It loads the short state into the int working fields,
     * encodes, stores the state back and returns the 4-bit code, 0..15.
     */
    private char dsp_adpcm_ima_encode_nibble(short nibble)
    {
        int_predicted_value = predicted_value;
        int_step_index = step_index;
        ADPCM_IMA_ENCODE_NIBBLE(nibble);
        predicted_value = (short) int_predicted_value;
        step_index = (short) int_step_index;
        return (char) delta;
    }

    /**
     * Reads the 16-bit WAV at ttsFile, averages the two samples in each 4-byte frame into one,
     * ADPCM-encodes it and packs two codes per byte into Martian/tts8.wav on external storage.
     * ttsFile is then pointed at that path, even when an exception ended the work early.
     */
    private void downsample()
    {
        // An 800-byte read block holds 200 four-byte frames, which pack into 100 output bytes,
        // well inside conv.
        byte[] tmp = new byte[2 * 2 * 200];
        byte[] conv = new byte[400];
        InputStream in = null;
        DataOutputStream outFile = null;

        String tempFilename = Environment.getExternalStorageDirectory().getAbsolutePath();
        tempFilename += "/Martian/tts8.wav";

        try
        {
            in = new FileInputStream(ttsFile);

            File outputFile = new File(tempFilename);
            FileOutputStream outputStream = new FileOutputStream(outputFile);
            outFile = new DataOutputStream(outputStream);

            // The first 44 bytes are the canonical WAV header. Offsets 24, 28 and 40 hold sample
            // rate, byte rate and data size, each little-endian.
            in.read(tmp, 0, 44);
            tmp[24] = (byte) 0x40;
            tmp[25] = (byte) 0x1f; // change freq to 8000 in header
            tmp[28] = (byte) 0x80; // change byte rate to 16000 in header
            tmp[29] = (byte) 0x3e; // change byte rate to 16000 in header
            // Data size built little-endian from bytes 40..43, then halved.
            int size = ((tmp[40] & 0xFF) | (tmp[41] << 8 & 0xFF00) | (tmp[42] << 16 & 0xFF0000) | (tmp[43] << 24 & 0xFF000000));
            Log.e(TAG, "conv size=" + size);
            size /= 2;
            tmp[40] = (byte) (size & 0xFF);
            tmp[41] = (byte) ((size >> 8) & 0xFF);
            tmp[42] = (byte) ((size >> 16) & 0xFF);
            tmp[43] = (byte) ((size >> 24) & 0xFF);
            int nbytes;

            // Each file starts from a zero prediction and the smallest step.
            predicted_value = 0;
            step_index = 0;

            while ((nbytes = in.read(tmp)) > 0)
            {
                int outBytes = 0;

                // Each 4-byte frame gives one sample. Even frames (i & 4 == 0) start a new byte in
                // its high nibble and odd frames OR into its low nibble, so i/8 is the byte index.
                // Example: i=0 sets conv[0] high, i=4 fills conv[0] low, i=8 starts conv[1].
                for (int i = 0; i < nbytes - 4; i += 4)
                {
                    // The low byte is masked and the high byte stays signed, which gives a signed
                    // 16-bit value: bytes 0x00, 0xFF give -256.
                    int k = (tmp[i] & 0xFF) + (tmp[i + 1] << 8);
                    int j = (tmp[i + 2] & 0xFF) + (tmp[i + 3] << 8);

                    int avg = (k + j) / 2;

                    if ((i & 4) == 4)
                    {
                        conv[i / 8] |= (byte) dsp_adpcm_ima_encode_nibble((short) avg);
                    }
                    else
                    {
                        conv[i / 8] = (byte) (dsp_adpcm_ima_encode_nibble((short) avg) << 4);
                        // outBytes counts output bytes started in this block, and only those bytes
                        // are written.
                        outBytes++;
                    }
                }

                outFile.write(conv, 0, outBytes);
            }

            in.close();
            outFile.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        ttsFile = tempFilename;
    }

    /**
     * Acts only while the link reports STATE_CONNECTED. It ends any current audio thread and asks
     * the link service to reconnect to device; no new audio thread is started here.
     */
    private void connectAudio(BluetoothDevice device)
    {
        Log.d(TAG, "audio connect to: " + device);

        // not connected to watch
        if (mService.getState() != SpwatchService.STATE_CONNECTED)
        {
            Log.d(TAG, "Data not connected");
        }
        else
        {
            // start watch comm
            if (mAudioThread != null)
            {
                mAudioThread.cancel();
                mAudioThread = null;
            }

            if (mBound == true)
                mService.reConnectThread(device);
        }
    }

    /**
     * Owns one Bluetooth socket's audio streams. run captures incoming samples into a private file
     * once sound starts. The synchronized methods close, process and reopen that capture from
     * either thread, and continueAudio writes playback to the same output stream from taskHandler.
     */
    private class AudioThread extends Thread
    {
        private final BluetoothSocket mmSocket;

        private final InputStream mmInStream;

        private final OutputStream mmOutStream;

        /**
         * Sound onset needs this many loud samples among the last 20 samples seen.
         */
        public static final int SOUND_HITS = 10;

        public static final int DETECT_SOUND = 20;

        /**
         * 1600 consecutive quiet samples, 0.2 s at 8 kHz, end a stretch of sound in processAudio.
         */
        public static final int DETECT_SILENCE = 200 * 8;
        
        /**
         * A sample counts as loud when its value is above 32 or below -32.
         */
        public static final int THRESHOLD = 0x20;

        /**
         * Gain used in processAudio, with results clamped to the 16-bit range.
         */
        private static final int AMPLIFY_MULT = 8;

        /**
         * Open capture file, or null when not recording. run, stopRecording and the receivers all
         * treat non-null as a recording in progress.
         */
        public FileOutputStream tempAudio;

        /**
         * Ring of the last 20 samples (40 bytes) seen while waiting for sound. At onset it is
         * written oldest first, so the start of the sound is kept.
         */
        private byte[] cache = new byte[40];

        /**
         * Byte offset of the next slot to overwrite, which also holds the oldest sample. It steps
         * by 2 and wraps at 40.
         */
        private int cache_idx = 0;

        /**
         * Loud samples in the cache window. Each loud new sample raises it, and a loud sample
         * leaving the ring lowers it.
         */
        private int sound_hits = 0;

        /**
         * Bytes written to the capture since onset. 0 means run is still looking for sound, and
         * the length limits are checked against this value.
         */
        private int totalRecorded;

        /**
         * Consecutive quiet samples after onset. It counts up to 8000 and then holds there.
         */
        private int silenceStream;

        /**
         * Stream being played to the watch, or null. While it is non-null, stopRecording does not
         * restart recording.
         */
        private InputStream playStream;

        /**
         * Little-endian bytes, as WAV fields need: 8000 (0x1F40) gives 40 1F 00 00.
         */
        private byte[] intToByteArray(int i)
        {
            byte[] b = new byte[4];
            b[0] = (byte) (i & 0xFF);
            b[1] = (byte) ((i >> 8) & 0xFF);
            b[2] = (byte) ((i >> 16) & 0xFF);
            b[3] = (byte) ((i >> 24) & 0xFF);
            return b;
        }

        /**
         * Two little-endian bytes: 16 gives 10 00.
         */
        public byte[] shortToByteArray(short data)
        {
            return new byte[] { (byte) (data & 0xff), (byte) ((data >>> 8) & 0xff) };
        }

        /**
         * If the socket's streams cannot be obtained, the error is only logged and the stream
         * fields stay null.
         */
        public AudioThread(BluetoothSocket socket)
        {
            Log.d(TAG, "create AudioThread");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            totalRecorded = 0;
            silenceStream = 0;
            playStream = null;

            // Get the BluetoothSocket input and output streams
            try
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException e)
            {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Writes the 44-byte PCM WAV header: mono, 8000 Hz, 16000 bytes per second, 2-byte blocks,
         * 16 bits. Sizes come from totalRecorded, with the RIFF size equal to data plus 36;
         * processAudio patches modFile's sizes afterwards.
         */
        private void writeWaveHeader(DataOutputStream outFile)
        {
            try
            {
                outFile.writeBytes("RIFF");
                outFile.write(intToByteArray(totalRecorded + 36), 0, 4);
                outFile.writeBytes("WAVE");
                outFile.writeBytes("fmt ");
                outFile.write(intToByteArray(16), 0, 4);
                outFile.write(shortToByteArray((short) 1), 0, 2);
                outFile.write(shortToByteArray((short) 1), 0, 2);
                outFile.write(intToByteArray(8000), 0, 4);
                outFile.write(intToByteArray(16000), 0, 4);
                outFile.write(shortToByteArray((short) 2), 0, 2);
                outFile.write(shortToByteArray((short) 16), 0, 2);
                outFile.writeBytes("data");
                outFile.write(intToByteArray(totalRecorded), 0, 4);
            }
            catch (Exception ex)
            {
                Log.d(TAG, "write header fail");
            }
        }

        /**
         * Copies the raw capture into orig.wav and a trimmed version into modFile, both amplified.
         * Returns true only when at least 4800 data bytes, 0.3 s, reach modFile. bytesWritten
         * tracks the bytes written after the header so the sizes can be patched at the end.
         */
        private boolean processAudio(InputStream in, File modFile, File rootDir)
        {
            DataOutputStream outFile = null;
            DataOutputStream outFileOrig = null;
            byte[] buffer = new byte[1024];
            boolean keep = false;
            int bytesWritten;
            int i;
            int copyOffset = 0;
            int quietSamples = 0;
            int copySamples = 0;
            // inSound is 1 while inside sound, which copies samples through, and 0 while in
            // silence, which holds samples back until onset is seen again. The stream starts in
            // the sound state.
            int inSound = 1;

            Log.d(TAG, "Orig audio " + totalRecorded);
            try
            {
                File orig = new File(rootDir, "orig.wav");
                FileOutputStream origStream = new FileOutputStream(orig);
                outFileOrig = new DataOutputStream(origStream);

                FileOutputStream modStream = new FileOutputStream(modFile);
                outFile = new DataOutputStream(modStream);
                writeWaveHeader(outFile);
                writeWaveHeader(outFileOrig);

                // Resets the detector state shared with run. stopRecording has already cleared
                // tempAudio, so run is not using it.
                cache_idx = 0;
                sound_hits = 0;

                // leading silence
                bytesWritten = 200 * 8;
                outFile.write(buffer, 0, 200 * 4);
                outFile.write(buffer, 0, 200 * 4);
                while ((i = in.read(buffer)) > 0)
                {
                    for (int j = 0; j < i; j += 2)
                    {
                        // Signed 16-bit sample from a little-endian byte pair.
                        int k = (buffer[j] & 0xFF) | (buffer[j + 1] << 8);

                        // In silence, samples only go into the cache. Before a slot is
                        // overwritten, its old sample leaves the sound_hits count if it was loud.
                        if (inSound == 0)
                        {
                            int h = (cache[cache_idx] & 0xFF) | (cache[cache_idx + 1] << 8);
                            if (h > THRESHOLD || h < -(THRESHOLD))
                            {
                                if (sound_hits > 0)
                                    sound_hits--;
                            }

                            // found sound?
                            if (k > THRESHOLD || k < -(THRESHOLD))
                            {
                                sound_hits++;
                                if (sound_hits >= SOUND_HITS)
                                {
                                    // found N loud samples within the cache window
                                    inSound = 1;
                                    // At onset the cache goes out oldest first, and copying of
                                    // this block starts at j. Example: onset at j=100 in a
                                    // 1024-byte block gives copySamples 1 plus 461 more, so 924
                                    // bytes from offset 100 are written at the block's end.
                                    copyOffset = j;
                                    quietSamples = 0;
                                    copySamples = 1;
                                    bytesWritten += 20 * 2; // 20 samples
                                    outFile.write(cache, cache_idx, 20 * 2 - cache_idx);
                                    if (cache_idx > 0)
                                        outFile.write(cache, 0, cache_idx);
                                }

                                // amplify...
                                k *= AMPLIFY_MULT;
                                if (k > 32767)
                                    k = 32767;
                                else if (k < -32768)
                                    k = -32768;

                                buffer[j] = (byte) (k & 0xFF);
                                buffer[j + 1] = (byte) ((k >> 8) & 0xFF);
                            }

                            cache[cache_idx] = buffer[j];
                            cache[cache_idx + 1] = buffer[j + 1];
                            cache_idx += 2;
                            if (cache_idx == 20 * 2)
                                cache_idx = 0;
                        }
                        else
                        {
                            // copySamples counts samples of this block to copy from offset
                            // copyOffset at the end of the block.
                            copySamples++;
                            // quietSamples counts consecutive quiet samples; any loud sample
                            // resets it.
                            if (k > THRESHOLD || k < -(THRESHOLD))
                            {
                                quietSamples = 0; // reset on first detect of sound
                            }
                            else
                            {
                                quietSamples++;
                                // After DETECT_SILENCE quiet samples, the state returns to waiting
                                // with an empty cache and a zero hit count.
                                if (quietSamples >= DETECT_SILENCE)
                                {
                                    // end of sound data?
                                    inSound = 0;
                                    copySamples = 0;
                                    outFile.write(buffer, copyOffset, 0);
                                    bytesWritten += 0;
                                    cache_idx = 0;
                                    sound_hits = 0;
                                    Arrays.fill(cache, (byte) 0); // clear cache
                                }
                            }
                        }

                        k *= AMPLIFY_MULT;
                        if (k > 32767)
                            k = 32767;
                        else if (k < -32768)
                            k = -32768;

                        buffer[j] = (byte) (k & 0xFF);
                        buffer[j + 1] = (byte) ((k >> 8) & 0xFF);
                    }

                    // Only a block that ends in sound writes its copy. copyOffset is 0 unless
                    // onset fell inside this block.
                    if (inSound == 1 && copySamples > 0)
                    {
                        // write out data
                        outFile.write(buffer, copyOffset, copySamples * 2);
                        bytesWritten += copySamples * 2;
                    }

                    copyOffset = 0;
                    copySamples = 0;

                    // orig.wav gets every block after the in-place amplification, with nothing
                    // trimmed.
                    outFileOrig.write(buffer, 0, i);
                }

                in.close();
                outFile.close();
                outFileOrig.close();

                // Mode "rws" writes content and metadata synchronously. The RIFF size at offset 4
                // is bytesWritten + 36 and the data size at 40 is bytesWritten, low byte first;
                // writeByte keeps the low 8 bits of each shifted value. Example: 4800 gives 4836
                // and 4800.
                RandomAccessFile accessor = new RandomAccessFile(modFile, "rws");
                accessor.seek(4);
                i = bytesWritten + 36;
                accessor.writeByte(i);
                accessor.writeByte(i >> 8);
                accessor.writeByte(i >> 16);
                accessor.writeByte(i >> 24);
                accessor.seek(40);
                accessor.writeByte(bytesWritten);
                accessor.writeByte(bytesWritten >> 8);
                accessor.writeByte(bytesWritten >> 16);
                accessor.writeByte(bytesWritten >> 24);
                accessor.close();

                Log.d(TAG, "Speech audio " + bytesWritten);
                keep = bytesWritten >= 600 * 8;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Log.d(TAG, "write fail");
                keep = false;
            }

            return keep;
        }

        /**
         * Ends the capture and processes it on the calling thread while holding this thread's
         * lock, so run waits until trimming, FLAC encoding and the speech hand-off are done.
         * Returns at once without an open capture holding data.
         */
        public synchronized void stopRecording()
        {
            Log.d(TAG, "Stop recording " + totalRecorded);
            FileInputStream iStream;
            if (tempAudio == null || totalRecorded <= 0)
            {
                Log.e(TAG, "No audio data");
                return;
            }
            try
            {
                tempAudio.close();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            // Cleared before processing, so run stops writing and the same capture cannot be
            // processed twice.
            tempAudio = null;

            InputStream in = null;
            try
            {
                in = new BufferedInputStream(openFileInput("tempaudio"));
                try
                {
                    File root = new File(Environment.getExternalStorageDirectory(), "Martian");
                    Log.e(TAG, "file=" + Environment.getExternalStorageDirectory());
                    if (!root.exists())
                    {
                        root.mkdirs();
                    }

                    File trimmedFile = new File(root, "final.wav");

                    Log.e(TAG, "new ok");
                    // Encoding and upload happen only when processAudio kept enough speech.
                    if (processAudio(in, trimmedFile, root))
                    {
                        File flacfile = new File(root, "out.flac");
                        iStream = new FileInputStream(trimmedFile);
                        FLAC_FileEncoder fileenc = new FLAC_FileEncoder();
                        FLAC_FileEncoder.Status stat = fileenc.encode(iStream, flacfile);
                        Log.e(TAG, "stat=" + stat);
                        // Only one speech request runs at a time; a second one is dropped and a
                        // local "busy" message is sent.
                        if (mSpeechThread == null)
                        {
                            mSpeechThread = new SpeechThread(flacfile);
                            mSpeechThread.start();
                        }
                        else
                        {
                            Log.e(TAG, "Speech server busy");
                            Intent intent = new Intent();
                            intent.setAction(VoicemailActivity.SP_WATCH_SPEECH);
                            intent.putExtra(VoicemailActivity.SP_WATCH_SPEECH_VALUE,
                                    "Speech server busy");
                            LocalBroadcastManager.getInstance(VoicemailService.this)
                                    .sendBroadcast(intent);
                        }
                    }
                    // In voicemail mode recording is not restarted, and during a call a fixed
                    // command goes to the watch instead. Otherwise recording restarts unless
                    // playback is in progress.
                    if (mVoiceMail)
                    {
                        if (callActive)
                        {
                            byte[] noteAction = { (byte) 0x60, (byte) 0x08, (byte) 0x00,
                                    (byte) 0x00 };
                            if (mBound == true)
                                mService.writeToTheWatch(0x14, noteAction, 4);
                        }
                    }
                    else
                    {
                        if (playStream == null)
                        {
                            startRecording();
                        }
                    }
                }
                catch (Exception ex)
                {
                    Log.d(TAG, "write fail");
                }
            }
            catch (Exception e)
            {
                Log.d(TAG, "no file3");
                e.printStackTrace();
            }
        }

        /**
         * Opens a fresh capture only during a call in record mode, and does nothing otherwise. It
         * sends the watch a command, resets the detector, counters and cache, and closes any old
         * capture; MODE_PRIVATE truncates "tempaudio".
         */
        public synchronized void startRecording()
        {
            Log.d(TAG, "Start recording");
            if (callActive && mRecordMode)
            {
                byte[] noteAction = { (byte) 0x03 };
                if (mBound == true)
                    mService.writeToTheWatch(0x3d, noteAction, 1);
                totalRecorded = 0;
                silenceStream = 0;
                cache_idx = 0;
                sound_hits = 0;
                Arrays.fill(cache, (byte) 0); // clear cache
                if (tempAudio != null)
                {
                    try
                    {
                        tempAudio.close();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                }
                tempAudio = null;
                try
                {
                    tempAudio = openFileOutput("tempaudio", Context.MODE_PRIVATE);
                }
                catch (Exception e)
                {
                    Log.d(TAG, "no file");
                    e.printStackTrace();
                }
            }
        }

        public void run()
        {
            Log.i(TAG, "BEGIN mAudioThread");

            // Each read takes up to 1024 bytes, which is 512 samples.
            byte[] buffer = new byte[1024];
            int bytes_read = 0;

            // Keep listening to the InputStream while connected
            // wait for connection to stabilize
            try
            {
                // One second's pause before reading.
                Thread.sleep(1000);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
                interrupt(); // cancelled while settling: the loop below does not start
            }
            while (!isInterrupted())
            {
                try
                {
                    // Only what has come is read: a read that waits for data would still take the
                    // link's next frame after the thread has ended on the link's socket.
                    if (mmInStream.available() == 0)
                    {
                        Thread.sleep(10);
                        continue;
                    }
                    // Read from the InputStream
                    bytes_read = mmInStream.read(buffer);
                    // stopRecording and startRecording also run on the main thread: the capture is
                    // written under the same lock as they close and open it.
                    synchronized (this)
                    {
                        if (tempAudio != null)
                        {
                            int ii = 0;
                            // Before onset, each sample goes through the cache detector. After
                            // onset only quiet samples are counted, and scanning stops once 8000
                            // have been seen in a row.
                            while (ii + 2 < bytes_read)
                            {
                                int j = (buffer[ii] & 0xFF) | (buffer[ii + 1] << 8);
                                if (totalRecorded == 0)
                                {
                                    int h = (cache[cache_idx] & 0xFF) | (cache[cache_idx + 1] << 8);
                                    if (h > THRESHOLD || h < -(THRESHOLD))
                                    {
                                        if (sound_hits > 0)
                                            sound_hits--;
                                    }

                                    // detect sound start?
                                    if (j > THRESHOLD || j < -(THRESHOLD))
                                    {
                                        sound_hits++;
                                        if (sound_hits >= SOUND_HITS)
                                        {
                                            totalRecorded += 20 * 2;
                                            Log.d(TAG, "tot1=" + totalRecorded);
                                            tempAudio.write(cache, cache_idx, 20 * 2 - cache_idx);
                                            if (cache_idx > 0)
                                                tempAudio.write(cache, 0, cache_idx);
                                            // The rest of the block from the onset sample is
                                            // written here. bytes_read is set to zero so the
                                            // whole-block write below skips this block.
                                            tempAudio.write(buffer, ii, bytes_read - ii);
                                            totalRecorded += bytes_read - ii;
                                            bytes_read = 0;
                                            break;
                                        }
                                    }

                                    // save last 20 samples in cache
                                    cache[cache_idx] = buffer[ii];
                                    cache[cache_idx + 1] = buffer[ii + 1];
                                    cache_idx += 2;
                                    if (cache_idx == 20 * 2)
                                        cache_idx = 0;

                                    ii += 2;
                                }
                                else if (silenceStream < 8000)
                                {
                                    // detect silence (one second at 8 kHz)
                                    if (j > THRESHOLD || j < -(THRESHOLD))
                                        silenceStream = 0;
                                    else
                                    {
                                        silenceStream++;
                                        if (silenceStream == 8000)
                                            Log.d(TAG, "detected silence");
                                    }

                                    ii += 2;
                                }
                                else
                                {
                                    break;
                                }
                            }

                            // Blocks after the onset block are written whole.
                            if (totalRecorded > 0 && bytes_read > 0)
                            {
                                tempAudio.write(buffer, 0, bytes_read);
                                totalRecorded += bytes_read;
                            }

                            // Limits at 16000 bytes per second. Voicemail stops at 480000 bytes
                            // (30 s). Otherwise recording stops at 160000 (10 s), or from 48000 (3
                            // s) once a second of silence has been seen and no speech request is
                            // running. stopRecording re-enters the lock already held here.
                            if (mVoiceMail)
                            {
                                if (totalRecorded >= 30 * 8000 * 2)
                                    stopRecording();
                            }
                            else
                            {
                                if (totalRecorded >= 10 * 8000 * 2)
                                    stopRecording();
                                else if (totalRecorded >= 3 * 8000 * 2
                                        && mSpeechThread == null && silenceStream >= 8000)
                                    stopRecording();
                            }
                        }
                    }
                }
                catch (IOException e)
                {
                    // A read failure ends the thread: the capture is dropped without processing
                    // and the service forgets this thread.
                    Log.e(TAG, "disconnected audio", e);
                    if (tempAudio != null)
                    {
                        try
                        {
                            tempAudio.close();
                            tempAudio = null;
                            totalRecorded = 0;
                        }
                        catch (Exception ex)
                        {
                            Log.d(TAG, "no file2");
                            ex.printStackTrace();
                        }
                        tempAudio = null;
                    }
                    mAudioThread = null;
                    break;
                }
                catch (InterruptedException e)
                {
                    // Interrupted during the short poll sleep, as cancel does.
                    break;
                }
            }
        }

        /** True when the socket is the link's own (the shared path). */
        private boolean sharedWithLink()
        {
            // Compares socket identity. It is false whenever the link service is unbound or has no
            // connect thread.
            return mBound && mService.mConnectThread != null
                    && mService.mConnectThread.getSocket() == mmSocket;
        }

        /**
         * Ends the thread: the interrupt ends run's loop while it waits for data. The socket and
         * streams are closed only when they are not the link's own (the shared path), so that the
         * link goes on after the caller audio.
         */
        public synchronized void cancel()
        {
            boolean own = !sharedWithLink();
            interrupt();
            try
            {
                if (own) mmOutStream.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "close() of audio mmOutStream failed", e);
            }
            try
            {
                if (own) mmInStream.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "close() of audio mmInStream failed", e);
            }
            try
            {
                if (own) mmSocket.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "close() of audio connect socket failed", e);
            }
            // The capture is closed and dropped without processing. Because cancel is
            // synchronized, this cannot happen in the middle of run's write.
            if (tempAudio != null)
            {
                try
                {
                    tempAudio.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            tempAudio = null;
        }

        /**
         * One playback tick, run on the main thread from taskHandler. It sends up to 200 bytes and
         * reposts itself 49 ms later, about 4 KB per second, until the stream or the call ends.
         */
        public void continueAudio()
        {
            if (playStream != null)
            {
                int totalBytes = 0;
                int rawAudioSize = 200 * 4;
                byte[] filebuf = new byte[rawAudioSize];

                if (!callActive)
                {
                    // call was ended while playing...
                    try
                    {
                        playStream.close();
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                    playStream = null;
                }
                else
                {
                    // The first 15 ticks after playAudio send 200 bytes of the freshly zeroed
                    // filebuf, about 0.7 s of silence, before the stream is read.
                    if (silenceCount > 0)
                    {
                        silenceCount--;
                        totalBytes = 200;
                    }
                    else
                    {
                        try
                        {
                            // read returns -1 at the end of the stream and a read error leaves 0;
                            // both lead to the finish branch below.
                            totalBytes = playStream.read(filebuf, 0, 200);
                        }
                        catch (IOException e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                    if (totalBytes > 0)
                    {
                        try
                        {
                            // Write errors are only printed, and the tick is still rescheduled.
                            mmOutStream.write(filebuf, 0, totalBytes);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        try
                        {
                            mmOutStream.flush();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        Runnable t = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                continueAudio();
                            }
                        };
                        taskHandler.postDelayed(t, 49);
                    }
                    else
                    {
                        Log.e(TAG, "play done");
                        try
                        {
                            playStream.close();
                        }
                        catch (IOException e1)
                        {
                            e1.printStackTrace();
                        }
                        playStream = null;
                        // Record mode starts a new capture 200 ms after playback ends.
                        if (mRecordMode)
                        {
                            Runnable t = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    startRecording();
                                }
                            };
                            taskHandler.postDelayed(t, 200);
                        }
                        else if (mNormalMode)
                        {
                            Log.e(TAG, "Normal audio");
                            byte[] noteAction = { (byte) 0x00 };
                            // Back in normal mode the link reads its socket again, so a thread
                            // that shares it has ended before.
                            if (sharedWithLink())
                            {
                                // continueAudio runs on the main thread, not on this thread, so
                                // join waits for run to see the interrupt and return.
                                cancel();
                                try
                                {
                                    join();
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                mAudioThread = null;
                            }
                            if (mBound == true)
                                mService.writeToTheWatch(0x3d, noteAction, 1);
                        }
                    }
                }
            }
        }

        /**
         * Starts playback unless something is already playing. fileType 0 plays the bundled
         * voicemail resource and any other value plays fileName. A missing file returns without
         * stopping recording or scheduling a tick.
         */
        public void playAudio(int fileType, String fileName)
        {
            if (playStream == null)
            {
                byte[] noteAction = { (byte) 0x01 };
                if (mBound == true)
                    mService.writeToTheWatch(0x3d, noteAction, 1);
                if (fileType == 0)
                {
                    playStream = getResources().openRawResource(R.raw.voicemail);
                    silenceCount = 15;
                }
                else
                {
                    try
                    {
                        silenceCount = 15;
                        playStream = new BufferedInputStream(new FileInputStream(fileName));
                        Log.e(TAG, "play file=" + playStream);
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                        Log.e(TAG, "fail play");
                        return;
                    }
                }
                // playStream is already set, so stopRecording processes any open capture without
                // restarting recording. The first tick follows 200 ms later.
                stopRecording();
                Runnable t = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        continueAudio();
                    }
                };
                taskHandler.postDelayed(t, 200);
            }
        }
    }

    /**
     * Uploads one FLAC file and broadcasts the utterance text with its confidence locally, then
     * clears mSpeechThread so the next capture can be sent.
     */
    private class SpeechThread extends Thread
    {
        private File audiofile;

        public SpeechThread(File filename)
        {
            Log.d(TAG, "Speech thread");
            audiofile = filename;
        }

        public void run()
        {
            httpPOST flacPost = new httpPOST();
            FileInputStream iStream;
            try
            {
                iStream = new FileInputStream(audiofile);
                String resp = flacPost.postFile(iStream);
                // The reply is accepted only when it contains the "utterance" key.
                if (!resp.contains("\"utterance\":"))
                {
                    Log.d(TAG, "Bad Resp=" + resp);
                }
                else
                {
                    // The text is cut out by plain string search. It lies between "utterance":"
                    // and the quote before ,"confidence":. The confidence runs from there up to
                    // }]}.
                    int startIndex = resp.indexOf("\"utterance\":") + "\"utterance\":\"".length();
                    // Example: for {"utterance":"hi there","confidence":0.9}]} the first cut ends
                    // one place before ,"confidence":, at the closing quote, and gives hi there.
                    // Adding 15 moves past the colon, and the cut up to }]} gives 0.9.
                    int stopIndex = resp.indexOf(",\"confidence\":") - 1;
                    String finaltext = resp.substring(startIndex, stopIndex);
                    stopIndex += ",\"confidence\":".length() + 1;
                    startIndex = stopIndex;
                    stopIndex = resp.indexOf("}]}");

                    Double confidence = Double.parseDouble(resp.substring(startIndex, stopIndex));

                    Log.d(TAG, ">" + finaltext + "\nConfidence Level: " + (confidence * 100)
                            + "\n");
                    Intent in = new Intent();
                    in.setAction(VoicemailActivity.SP_WATCH_SPEECH);
                    // Voicemail captions name lastCaller; other captions are marked as the
                    // caller's words.
                    if (mVoiceMail)
                        finaltext = "Voice mail from " + lastCaller + ":\n" + finaltext + " (conf="
                                + confidence + ")";
                    else
                        finaltext = "Caller>" + finaltext + " (conf=" + confidence + ")";
                    in.putExtra(VoicemailActivity.SP_WATCH_SPEECH_VALUE, finaltext);
                    LocalBroadcastManager.getInstance(VoicemailService.this).sendBroadcast(in);
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (RuntimeException e)
            {
                // A reply that lacks a part cut out above is a bad reply too.
                Log.d(TAG, "Bad Resp", e);
            }
            // Reached after a good reply, a bad reply, a missing file or a runtime error.
            mSpeechThread = null;
        }
    }
}
