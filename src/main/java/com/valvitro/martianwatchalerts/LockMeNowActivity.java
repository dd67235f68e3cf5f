/*
 * Locks the phone through device administration. It can enable AdminReceiver as a device admin,
 * open the system screen for setting a new password, and lock the screen at once when started with
 * the lockMeNow extra set to true.
 */
package com.valvitro.martianwatchalerts;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

public class LockMeNowActivity extends SherlockActivity{

	private DevicePolicyManager mgr=null;
	private ComponentName cn=null;
	private static final String TAG = "LockMeNowActivity";
	
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lock_me_now);
		setTitle(R.string.lock_phone);
		
		// Both fields are set here and used by lockMeNow and activateLockMeNow, so those methods
		// depend on onCreate having run first.
		cn=new ComponentName(this, AdminReceiver.class);
		mgr=(DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);
		
		boolean lockMe = getIntent().getBooleanExtra("lockMeNow", false);
		if (lockMe == true)
			lockMeNow();
	}
	
	/**
	 * Locks only when the admin is already active, and finishes in either case, so a lock request
	 * without admin rights just closes the screen.
	 */
	public void lockMeNow() {
		if (mgr.isAdminActive(cn))
		{
			mgr.lockNow();
			finish();
		} else
		{
			finish();
		}
		
	}
	
	public void activateLockMeNow(View v) {
		
		if (mgr.isAdminActive(cn)) {
				Toast.makeText(this, R.string.lock_is_activated,
					 Toast.LENGTH_LONG).show();
	    } else { 
	    	// Opens the system screen that asks the user to grant admin rights to AdminReceiver,
	    	// showing lock_description as the reason.
	    	Intent intent=new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
	    	intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn);
	    	intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.lock_description));
	    	
	    	startActivity(intent);
	    }
	}
	
	/** Called when the user clicks the buttons */
    public void onClick(View v) {
        // Clicks on views other than these two buttons do nothing.
        switch(v.getId()) {
        // Set new password
	        case R.id.setNewPasswordButton: {
	        	Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
	        	startActivity(intent);
	        	break;
	        }
	        // Activate lock
	        case R.id.activateLockButton: {
	        	activateLockMeNow(v);
	        	break;
	        }
        }
    }
	
}
