/*
 * Screen where the user turns the watch passcode restriction on or off. A tap on the row toggles
 * the check box and, unless the "restriction_penalty" preference is set, opens a dialog. Enabling
 * takes two matching masked phone-keypad entries of up to four characters, and disabling takes one
 * entry. The passcode goes to RestrictionControlService as "passcode_action" and "passcode"
 * extras. The box is reloaded from the "restriction_control" preference when a dialog closes, when
 * the screen resumes, or when a "Restriction control" local broadcast arrives.
 */
package com.valvitro.martianwatchalerts;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

public class RestrictionControlActivity extends SherlockActivity
{
	private static final String TAG = "RestrictionControlActivity";

	/**
	 * Shows the stored restriction_control value; onClick changes it only until a dialog closes or
	 * the preference is reloaded.
	 */
	private CheckBox restrictionControlBox;

	/**
	 * Registered in onCreate and removed in onDestroy, so broadcasts reach the box for the whole
	 * life of the activity, including while it is paused.
	 */
	private BroadcastReceiver restrictionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reloads rather than toggles, so the box ends up matching the stored preference
			// however many broadcasts arrive.
			if (intent.getAction().equals("Restriction control"))
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				restrictionControlBox.setChecked(settings.getBoolean("restriction_control", false));
			}
		}
	};

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.restriction_control);

		restrictionControlBox = (CheckBox) findViewById(R.id.restrictionControlBox);

		LocalBroadcastManager.getInstance(this).registerReceiver(restrictionReceiver, new IntentFilter("Restriction control"));

		// Started with no extras: RestrictionControlService only binds to SpwatchService (when
		// enabled), and its handleIntent finds no action, so nothing is sent to the watch yet.
		startService(new Intent(this, RestrictionControlService.class));
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Reloaded on every resume so changes made while another screen was in front show up here.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		restrictionControlBox.setChecked(settings.getBoolean("restriction_control", false));
		
		// Each resume starts RestrictionControlInfoService, which commits "security check" as
		// passcode_action and writes a fixed two-byte payload to the watch.
		startService(new Intent(this, RestrictionControlInfoService.class));
	}
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// The tap lands on the row layout, not on the box, so the box is toggled by hand here
			// and then read back to choose between enabling and disabling.
			case R.id.restrictionControlLayout:
				//Toggle the value of the restriction control check box
				restrictionControlBox.setChecked(!restrictionControlBox.isChecked());

				// Checked now means the user asks to enable. The penalty flag, set by
				// RestrictionPenaltyService after three failures in a row, blocks both directions
				// and puts the box back.
				if (restrictionControlBox.isChecked())
				{
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					if( settings.getBoolean("restriction_penalty", false))
					{
						Toast.makeText(this, getResources().getString(R.string.too_many_tries), Toast.LENGTH_SHORT).show();
						// Reset the checkbox to old entry
						restrictionControlBox.setChecked(settings.getBoolean("restriction_control", false));
					}
					else
						enableRestriction();
					// Runs right after the dialog opens, and the dismiss listener repeats the
					// check. It only warns: the dialog stays open and a passcode can still be
					// submitted.
					if( !settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected)) )
					{
						Toast.makeText(this, getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					// Unchecked now means the user asks to disable with the current passcode.
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
					if( settings.getBoolean("restriction_penalty", false))
					{
						Toast.makeText(this, getResources().getString(R.string.too_many_tries), Toast.LENGTH_SHORT).show();
						// Reset the checkbox to old entry
						restrictionControlBox.setChecked(settings.getBoolean("restriction_control", false));
					}
					else
						disableRestriction();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the set-passcode dialog from input_label_with2. Both fields use masked phone input
	 * and the same four-character cap, and only the second field submits. On a match it clears
	 * "no_sms_limit", starts WatchSettingsService, sends "enable passcode" with the code to
	 * RestrictionControlService, and cancels the dialog, whose dismiss listener then reloads the
	 * box.
	 */
	private void enableRestriction()
	{
		final Dialog restrictionControlDialog = new Dialog(this);
		restrictionControlDialog.setTitle(getResources().getString(R.string.set_passcode));

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View restrictionControlView = inflater.inflate(R.layout.input_label_with2, null, false);
		restrictionControlDialog.setContentView(restrictionControlView);
		restrictionControlDialog.setCancelable(true);

		// The title uses android.R.id.title from the default Dialog layout; allowing several lines
		// keeps a long set_passcode string from being cut to one line.
		TextView title = (TextView) restrictionControlDialog.findViewById(android.R.id.title);
		title.setSingleLine(false);

		final EditText passcodeInput = (EditText)restrictionControlDialog.findViewById(R.id.inputLabelText);
		final EditText reenterUserInput = (EditText)restrictionControlDialog.findViewById(R.id.reInputLabelText);

		passcodeInput.setInputType(InputType.TYPE_CLASS_PHONE);
		passcodeInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// One filter array is shared by both fields, giving each the same four-character cap.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(4);
		passcodeInput.setFilters(filterArray);
		passcodeInput.setHint(getResources().getString(R.string.enter_passcode));
		passcodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				//Search or done action from the keyboard
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE)
				{
					String passcode = v.getText().toString();

					if (passcode.length() > 4)
					{
						passcode = passcode.substring(0, 4);
					}

					return true;
				}

				return false;
			}
		});

		reenterUserInput.setInputType(InputType.TYPE_CLASS_PHONE);
		reenterUserInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		reenterUserInput.setFilters(filterArray);
		reenterUserInput.setHint(getResources().getString(R.string.reenter_passcode));
		reenterUserInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				//Search or done action from the keyboard, or the enter key
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					String passcode = v.getText().toString();

					if (passcode.length() > 4)
					{
						passcode = passcode.substring(0, 4);
					}

					// Emptiness is checked first: an empty entry in either field clears both and
					// shows passcode_empty.
					if( !passcode.equalsIgnoreCase("") && 
							!passcodeInput.getText().toString().equalsIgnoreCase("") )
					{
						// For example, "1234" then "1235" fails this comparison, clears both
						// fields and shows passcode_same, leaving the dialog open for another try.
						if( passcode.equalsIgnoreCase(passcodeInput.getText().toString()) )
						{
							SharedPreferences setupSettings = PreferenceManager.getDefaultSharedPreferences(RestrictionControlActivity.this);
							SharedPreferences.Editor setupEditor = setupSettings.edit();
							// commit() writes synchronously, so the value is already stored when
							// WatchSettingsService starts.
							setupEditor.putBoolean("no_sms_limit", false);
							setupEditor.commit();
							startService(new Intent(RestrictionControlActivity.this, WatchSettingsService.class));
		
							final Intent passcodeIntent = new Intent(RestrictionControlActivity.this, RestrictionControlService.class);
							passcodeIntent.putExtra("passcode_action", "enable passcode");
							passcodeIntent.putExtra("passcode", passcode);
							startService(passcodeIntent);
		
							// cancel() also dismisses the dialog, which fires the dismiss listener
							// below.
							restrictionControlDialog.cancel();
		
						}
						else
						{
							passcodeInput.setText("");
							reenterUserInput.setText("");
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.passcode_same), Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						passcodeInput.setText("");
						reenterUserInput.setText("");
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.passcode_empty), Toast.LENGTH_SHORT).show();
					}

					return true;
				}

				return false;
			}
		});

		// toggleSoftInput flips the keyboard state: it is shown when the dialog opens and toggled
		// again on dismiss.
		restrictionControlDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); 
			}
		});

		restrictionControlDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RestrictionControlActivity.this);
				// Restores the box from the stored value, so the box changes only once
				// restriction_control itself has changed, and a cancelled dialog leaves it as it
				// was.
				restrictionControlBox.setChecked(settings.getBoolean("restriction_control", false));
				if( !settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected)) )
				{
					Toast.makeText(RestrictionControlActivity.this, getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
				}

				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); 
			}
		});

		restrictionControlDialog.show();
	}

	/**
	 * Builds the one-field unlock dialog from input_label; a non-empty entry is sent to
	 * RestrictionControlService as "disable passcode" and the dialog is cancelled. The title
	 * reuses set_passcode, and the hint enter_passcode_unlock tells the two dialogs apart.
	 */
	private void disableRestriction()
	{
		final Dialog restrictionControlDialog = new Dialog(this);
		restrictionControlDialog.setTitle(getResources().getString(R.string.set_passcode));

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View restrictionControlView = inflater.inflate(R.layout.input_label, null, false);
		restrictionControlDialog.setContentView(restrictionControlView);
		restrictionControlDialog.setCancelable(true);

		TextView title = (TextView) restrictionControlDialog.findViewById(android.R.id.title);
		title.setSingleLine(false);

		final EditText passcodeInput = (EditText)restrictionControlDialog.findViewById(R.id.inputLabelText);

		passcodeInput.setInputType(InputType.TYPE_CLASS_PHONE);
		passcodeInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(4);
		passcodeInput.setFilters(filterArray);
		passcodeInput.setHint(getResources().getString(R.string.enter_passcode_unlock));
		passcodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				//Search or done action from the keyboard, or the enter key
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) )
				{
					String passcode = v.getText().toString();

					if (passcode.length() > 4)
					{
						passcode = passcode.substring(0, 4);
					}

					// An empty entry keeps the dialog open with passcode_empty; no match check is
					// done here, and the passcode is sent as typed.
					if( passcode.equalsIgnoreCase("") )
					{
						passcodeInput.setText("");
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.passcode_empty), Toast.LENGTH_SHORT).show();
					}
					else
					{
						final Intent passcodeIntent = new Intent(RestrictionControlActivity.this, RestrictionControlService.class);
						passcodeIntent.putExtra("passcode_action", "disable passcode");
						passcodeIntent.putExtra("passcode", passcode);
						startService(passcodeIntent);
	
						restrictionControlDialog.cancel();
					}
					
					return true;
				}
				return false;
			}
		});

		restrictionControlDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); 
			}
		});

		restrictionControlDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RestrictionControlActivity.this);
				restrictionControlBox.setChecked(settings.getBoolean("restriction_control", false));
				if( !settings.getString("connection_status", "Connection Status").equalsIgnoreCase(getResources().getString(R.string.connected)) )
				{
					Toast.makeText(RestrictionControlActivity.this, getResources().getString(R.string.watch_and_app_are_not_connected), Toast.LENGTH_SHORT).show();
				}

				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
		});

		restrictionControlDialog.show();
	}
	
	public void onDestroy()
	{
		super.onDestroy();

		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(restrictionReceiver);
	}
}
