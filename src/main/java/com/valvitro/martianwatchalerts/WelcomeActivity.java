package com.valvitro.martianwatchalerts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Window;

/**
 * This class is used for displaying the welcome activity to the user after the 
 * user starts this application for the first time.
 * 
 * @see SherlockActivity
 */
public class WelcomeActivity extends SherlockActivity {
	/**
	 * This tag is used for debugging and error logging purposes
	 */
	private final static String TAG = "WelcomeActivity";
    private RadioGroup welcomeRadioGroup;
    private EditText emailEditText;

    
    /**
     * See {@link SherlockActivity#onCreate(Bundle)}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Only large and x-large screens may rotate with the sensor; all other screens are held in
        // portrait.
        if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE || (this.getResources().getConfiguration().
                		screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE) {
        	// Large or x-large.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Pan the window when the keyboard is shown
        this.getWindow().setSoftInputMode(
        		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Window features must be requested before setContentView, or the framework throws.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.welcome);
        
        TextView registerTextView = (TextView) findViewById(R.id.registerTextView);
        // LinkMovementMethod makes the links in these texts clickable.
        registerTextView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView tAndCsTextView = (TextView) findViewById(R.id.legalTextView);
        tAndCsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        
        welcomeRadioGroup = (RadioGroup) findViewById(R.id.welcomeRadioGroup);
        
        // Edit text for email address
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        emailEditText.addTextChangedListener(new TextWatcher() {
        
        	/**
        	 * See {@link TextWatcher#afterTextChanged(Editable)}
        	 */
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            /**
             * See {@link TextWatcher#beforeTextChanged(CharSequence, int, int, int)}
             */
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			/**
			 * See {@link TextWatcher#onTextChanged(CharSequence, int, int, int)}
			 */
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
        });

    }
    
    
    /**
     * This method is being executed when the user clicks "Send" button to send
     * his/her email address for registration purposes.
     * 
     * @param source A field of type <code>String</code> containing the email 
     * address to be registered.
     */
    public void sendEmail(String source) {
    	// Registration and finishing happen only for a valid address; an invalid one just logs,
    	// and the screen stays open.
    	if (isValidEmail(source)) {
    		Log.d(TAG, "Valid email");
    		// Send intent service for registration
    		Intent emailIntent = new Intent(this, EmailRegistrationService.class);
    		emailIntent.putExtra("email_address", source);
    		// The two flags are exclusive, because only one radio button is checked.
    		emailIntent.putExtra("software_updates", 
    				welcomeRadioGroup.getCheckedRadioButtonId() == 
    				R.id.updatesOnlyRadioButton);
    		emailIntent.putExtra("all_news", 
    				welcomeRadioGroup.getCheckedRadioButtonId() == 
    				R.id.allCommunicationsRadioButton);
    		startService(emailIntent);
    		
    		SharedPreferences preferences = PreferenceManager.
    				getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            // welcome_done is written only after the service is started, so the welcome screen is
            // not shown again.
            editor.putBoolean("welcome_done", true);
            editor.commit();
    		
    		finish();
    	}
    	else {
    		Log.d(TAG, "Not valid email");
    	}
    }
    
    
    /**
     * This method is responsible for checking if email address is non empty and written
     * in the correct format.
     * 
     * @param target A field of type <code>CharSequence</code> containing the email address
     * to be checked.
     * 
     * @return <code>true</code> if the email address is valid or <code>false</code> if it is not.
     */
    public final static boolean isValidEmail(CharSequence target) {
    	if (TextUtils.isEmpty(target)) {
    		return false;
    	}
    	else {
    		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    	}
    }


    /**
     * This method is being executed when the user clicks on one of the buttons.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendEmailButton: {
            	// When no option is selected, the click does nothing.
            	if (welcomeRadioGroup.getCheckedRadioButtonId() == 
        				R.id.updatesOnlyRadioButton || welcomeRadioGroup.
        				getCheckedRadioButtonId() == 
        				R.id.allCommunicationsRadioButton) {
            		sendEmail(emailEditText.getText().toString());
            	}
            	else if (welcomeRadioGroup.getCheckedRadioButtonId() ==
        				R.id.noThanksRadioButton) {
            		// Write welcome done in preferences and disable welcome screen
            		SharedPreferences preferences = PreferenceManager.
            				getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("welcome_done", true);
                    editor.commit();
                    
                    finish();
            	}
                break;
            }
        }
    }

    /**
     * Back is swallowed so the user cannot leave without choosing an option, which is what sets
     * welcome_done.
     */
    @Override
    public void onBackPressed() {
    	// Take no action when pressing back
    }
}
