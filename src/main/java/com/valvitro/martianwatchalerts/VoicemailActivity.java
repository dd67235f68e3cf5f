package com.valvitro.martianwatchalerts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Test screen that shows the watch status and speech, with buttons for test commands
 * and text to speech.
 * 
 * @see VoicemailService
 * @see Activity
 * @see View.OnClickListener
 */
public class VoicemailActivity extends Activity implements View.OnClickListener
{
	/**
	 * This tag is used for debugging and error logging purposes
	 */
	private final static String TAG = "VoicemailActivity";
	
    /**
     * These action and extra names must match the ones other components send and receive, or
     * broadcasts are silently missed.
     */
    public static final String SP_WATCH_STATUS = "silverplus.watch.status";
    public static final String SP_WATCH_STATUS_VALUE = "status.value";
    public static final String SP_WATCH_STATUS_CHECK = "silverplus.watch.status.check";
    public static final String SP_WATCH_SPEECH = "silverplus.watch.speech";
    public static final String SP_WATCH_SPEECH_VALUE = "speech.value";
    public static final String SP_COMMAND_TEST1 = "sp_command_test1";
    public static final String SP_COMMAND_TEST2 = "sp_command_test2";
	
	Button buttonTest, buttonTest2;
	Button buttonTts;
	TextView textStatus;
	TextView speechText;
	EditText ttsText;
	
	// For communicating with Spwatch service
    SpwatchService mService;
    boolean mBound = false;
    private boolean mBindAsked = false;

    
    /**
     * See {@link Activity#onCreate(Bundle)}
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voicemail);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        buttonTest = (Button)findViewById(R.id.buttonTest);
        buttonTest.setOnClickListener(this);
        
        buttonTest2 = (Button)findViewById(R.id.buttonTest2);
        buttonTest2.setOnClickListener(this);
        
        textStatus = (TextView) findViewById(R.id.textStatus);
        textStatus.setText("Disconnected");
        
        speechText = (TextView) findViewById(R.id.speechText);
        speechText.setMovementMethod(new ScrollingMovementMethod());
        
        ttsText = (EditText) findViewById(R.id.ttsText);
        buttonTts = (Button) findViewById(R.id.buttonTts);
    	buttonTts.setOnClickListener(this);
    	
    	IntentFilter filter = new IntentFilter(SP_WATCH_STATUS);
    	LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
    	
    	// The same receiver takes both actions; onReceive tells them apart by the action, and the
    	// single unregister in onDestroy removes it for both filters.
    	LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
    	        new IntentFilter(SP_WATCH_SPEECH));
    }
    
    
    /**
     * See {@link Activity#onStart()}
     */
    @Override
    public void onStart() {
    	super.onStart();
    	
    	// Ask for the watch connection status
    	Intent in2 = new Intent();
    	in2.setAction(SP_WATCH_STATUS_CHECK);
    	// Sent on every start so the status text, which begins as "Disconnected", is refreshed by
    	// a reply on SP_WATCH_STATUS.
    	LocalBroadcastManager.getInstance(this).sendBroadcast(in2);
    }
    
    
    /**
     * Here we determine if Spwatch service is turned on or off.
     * If this service is on, then bind to it.
     * 
     * See {@link Activity#onResume()}
     */
    @Override
    public void onResume() {
    	super.onResume();
        
    	boolean spwatch_on = false;
        
        SharedPreferences settings = getSharedPreferences("receiver_preferences", MODE_PRIVATE);
    	spwatch_on = settings.getBoolean("spwatch_service", false);
    	// mBound only becomes true in onServiceConnected, so a resume before the connection
    	// completes can issue a second bindService with the same connection.
    	if (spwatch_on && !mBound) {
    		Intent bIntent = new Intent(this, SpwatchService.class);
    		// See definition of mConnection
        	bindService(bIntent, mConnection, Context.BIND_NOT_FOREGROUND);
        	mBindAsked = true;
        }
    }
    
    
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            SpwatchService.LocalBinder binder = (SpwatchService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    
    
    /**
     * This method is being executed during destruction of the activity. 
     * Here we unbind from Spwatch service and we unregister local broadcasts.
     * 
     * See {@link Activity#onDestroy()}
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);

        // Unbound whenever a bind was asked for, connected now or not.
        if (mBindAsked) {
    		unbindService(mConnection);
    		mBound = false;
    	}
    }
    
    
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action.equals(SP_WATCH_STATUS)) {
            	String value = intent.getStringExtra(SP_WATCH_STATUS_VALUE);
            	if (value!=null) {
            		textStatus.setText(value);
            	}
            }
            else if (action.equals(SP_WATCH_SPEECH)) {
            	String value = intent.getStringExtra(SP_WATCH_SPEECH_VALUE);
            	if (value!=null) {
            		Time today = new Time(Time.getCurrentTimezone());
	            	today.setToNow();
	            	// Fields are not zero padded, so 9:05:03 shows as "9:5:3".
	            	speechText.append("\n" + today.hour + ":" + today.minute + ":" + today.second + " " + value);
	            	// The top of the line one past the last equals the full text height.
	            	// Subtracting the view height gives how far to scroll to show the last line;
	            	// for example, 900 minus 300 scrolls to 300.
	            	int scrollAmount = speechText.getLayout().getLineTop(speechText.getLineCount())
	                    - speechText.getHeight();
	            	// if there is no need to scroll, scrollAmount will be <=0
	            	if (scrollAmount > 0)
	            		speechText.scrollTo(0, scrollAmount);
	            	else
	            	    speechText.scrollTo(0, 0);
            	}
            }
        }
    };

    
    /**
     * This method implements the buttons Test, Test2 and TTS.
     * 
     * @see View.OnClickListener#onClick
     */
    public void onClick(View src) {
        switch (src.getId())
        {
            case R.id.buttonTest: {
            	// LocalBroadcastManager matches receivers only by IntentFilter, so the target
            	// class set here has no effect on delivery; only the action counts.
            	Intent test1 = new Intent(this, VoicemailService.class);
            	test1.setAction(SP_COMMAND_TEST1);
            	LocalBroadcastManager.getInstance(this).sendBroadcast(test1);
                break;
            }
            case R.id.buttonTest2: {
            	Intent test2 = new Intent(this, VoicemailService.class);
            	test2.setAction(SP_COMMAND_TEST2);
            	LocalBroadcastManager.getInstance(this).sendBroadcast(test2);
                break;
            }
            // User clicked the button TTS
            case R.id.buttonTts: {
            	String text = ttsText.getText().toString();
            	Intent in = new Intent();
            	// The typed text is sent for speaking first, then echoed into this screen's speech
            	// log with a "Me>" prefix through the same receiver.
            	in.setAction(VoicemailService.SP_WATCH_TTS);
            	in.putExtra("text",text);
            	LocalBroadcastManager.getInstance(this).sendBroadcast(in);	
            	
            	Intent in2 = new Intent();
            	in2.setAction(SP_WATCH_SPEECH);
            	text = "Me>"+text;
            	in2.putExtra(SP_WATCH_SPEECH_VALUE, text);
            	LocalBroadcastManager.getInstance(this).sendBroadcast(in2);
                break;
            }
        }
    }
}
