/*
 * Lets the user set up one silent alarm, either new or loaded from SilentAlarmsDatabase at the
 * cursor row given by the "position" intent extra, and stores it on save. onCreate fills four
 * detail TextViews and the fields alarmTime, repeatsBitmap and isEnabled. onClick opens one dialog
 * per settings row, and each dialog writes its result back into those fields and views. The save
 * branch reads them back, adds or updates the row, starts SilentAlarmsService and finishes the
 * activity. repeatsBitmap holds one bit per weekday, from Monday as 1 up to Sunday as 64, plus 128
 * for the dismiss-only-from-phone choice.
 */
package com.valvitro.martianwatchalerts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.Calendar;

public class EditSilentAlarmActivity extends SherlockActivity {

	private static String TAG = "EditSilentAlarmActivity";

	/**
	 * These views both show the current choices and carry state: on save, the label and dismiss
	 * text are read back from them instead of from fields.
	 */
	private TextView silentAlarmTimeDetail;
	private TextView silentAlarmRepeatsDetail;
	private TextView silentAlarmLabelDetail;
	private TextView silentAlarmDismissDetail;

	/**
	 * Cursor row of the alarm being edited. It is -1, the default when the extra is absent, for a
	 * new alarm, and the save branch uses it to choose between update and add.
	 */
	private int alarmPosition;
	/**
	 * Set to 1 for a new alarm, otherwise copied from column 1 of the loaded row.
	 */
	private int isEnabled;
	/**
	 * Day bits plus the 128 flag. For example, 1 + 16 + 64 + 128 = 209 means Monday, Friday and
	 * Sunday with dismiss only from the phone.
	 */
	private int repeatsBitmap;
	/**
	 * Stored as 24-hour "hour:minute" with no zero padding, for example "7:5" for 07:05. Both
	 * onCreate and the time dialog parse it with split(":"), so any change to this format must
	 * keep both working.
	 */
	private String alarmTime;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_silent_alarm);
		setTitle(R.string.edit_silent_alarm);

		// text fields
		silentAlarmTimeDetail = (TextView) findViewById(R.id.silentAlarmTimeDetail);
		silentAlarmRepeatsDetail = (TextView) findViewById(R.id.silentAlarmRepeatsDetail);
		silentAlarmLabelDetail = (TextView) findViewById(R.id.silentAlarmLabelDetail);
		silentAlarmDismissDetail = (TextView) findViewById(R.id.silentAlarmDismissDetail);

		// see whether we're editing an existing alarm
		alarmPosition = getIntent().getIntExtra("position", -1);
		// An existing alarm: load its row and show each column in the matching detail view.
		if (alarmPosition >= 0) {
			// editing an existing alarm: populate UI with the alarm
			// details
			SilentAlarmsDatabase db = new SilentAlarmsDatabase(this);
			// The whole table is queried and then moved to the requested row. Columns 1 to 5 are
			// read as enabled, time, repeats, label and dismiss flag, so the query's column order
			// must match these indices.
			Cursor cursor = db.getSilentAlarmsCursor();
			cursor.moveToPosition(alarmPosition);

			isEnabled = cursor.getInt(1);
			alarmTime = cursor.getString(2);

			// split the stored "hour:minute" string
			String[] separatedTime = alarmTime.split(":");
			int alarmHour = Integer.parseInt(separatedTime[0]);
			int alarmMinute = Integer.parseInt(separatedTime[1]);

			// get the time in a formatted string for the user
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, alarmHour);
			cal.set(Calendar.MINUTE, alarmMinute);			
			silentAlarmTimeDetail.setText(DateFormat.format("h:mm a", cal.getTime()));

			silentAlarmRepeatsDetail.setText(getRepeatDetailText(cursor.getInt(3)));
			repeatsBitmap = cursor.getInt(3);

			silentAlarmLabelDetail.setText(cursor.getString(4));
			// A stored 1 shows "yes"; any other value shows "no". The save branch later compares
			// this text against the yes string.
			silentAlarmDismissDetail.setText(cursor.getInt(5) == 1 ? R.string.yes : R.string.no);

			cursor.close();
			db.close();
		} else {
			// adding a new alarm; show default settings
			isEnabled = 1;
			Calendar cal = Calendar.getInstance();
			silentAlarmTimeDetail.setText(DateFormat.format("h:mm a", cal
					.getTime()));
			alarmTime = String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + ":"
					+ String.valueOf(cal.get(Calendar.MINUTE));
			repeatsBitmap = 0;
			silentAlarmLabelDetail.setText("");
			silentAlarmDismissDetail.setText(R.string.no);
		}

	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case (R.id.silentAlarmTimeLayout): {
			// The picker is preloaded from alarmTime, so it opens on the last chosen or stored
			// time.
			final String[] separatedTime = alarmTime.split(":");

			final Dialog silentAlarmDialog = new Dialog(this);
			silentAlarmDialog.setTitle(R.string.set_time);

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View timeView = inflater.inflate(R.layout.time_picker, null, false);
			silentAlarmDialog.setContentView(timeView);
			silentAlarmDialog.setCancelable(true);

			// Lets long titles wrap instead of being cut to a single line.
			TextView title = ((TextView) silentAlarmDialog.findViewById(android.R.id.title));
			title.setSingleLine(false);

			final TimePicker tp = (TimePicker) silentAlarmDialog
					.findViewById(R.id.timePicker);
			tp.setCurrentHour(Integer.parseInt(separatedTime[0]));
			tp.setCurrentMinute(Integer.parseInt(separatedTime[1]));

			// There is no OK button. Every change rewrites alarmTime and the displayed time
			// immediately, so cancelling the dialog keeps the last value picked.
			tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay,
						int minute) {
					alarmTime = String.valueOf(hourOfDay) + ":"
							+ String.valueOf(minute);

					Calendar start = Calendar.getInstance();
					start.set(Calendar.HOUR_OF_DAY, hourOfDay);
					start.set(Calendar.MINUTE, minute);

					silentAlarmTimeDetail.setText(DateFormat.format("h:mm a", 
							start.getTime()));
				}
			});

			silentAlarmDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							tp.clearFocus();
						}
					});

			silentAlarmDialog.show();
			break;
		}
		case (R.id.silentAlarmRepeatsLayout): {
			final Dialog silentAlarmRepeatsDialog = new Dialog(this);
			silentAlarmRepeatsDialog
					.setTitle(getResources()
							.getString(R.string.select_days_of_week));

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View repeatsView = inflater.inflate(R.layout.alarm_repeats, null,
					false);
			silentAlarmRepeatsDialog.setContentView(repeatsView);
			silentAlarmRepeatsDialog.setCancelable(true);

			TextView title = ((TextView) silentAlarmRepeatsDialog.findViewById(android.R.id.title));
			title.setSingleLine(false);

			final CheckBox neverBox = (CheckBox) silentAlarmRepeatsDialog
					.findViewById(R.id.neverBox);
			final CheckBox sundayBox = (CheckBox) silentAlarmRepeatsDialog
					.findViewById(R.id.sundayBox);
			final CheckBox mondayBox = (CheckBox) silentAlarmRepeatsDialog
					.findViewById(R.id.mondayBox);
			final CheckBox tuesdayBox = (CheckBox) silentAlarmRepeatsDialog
					.findViewById(R.id.tuesdayBox);
			final CheckBox wednesdayBox = (CheckBox) silentAlarmRepeatsDialog
					.findViewById(R.id.wednesdayBox);
			final CheckBox thursdayBox = (CheckBox) silentAlarmRepeatsDialog
					.findViewById(R.id.thursdayBox);
			final CheckBox fridayBox = (CheckBox) silentAlarmRepeatsDialog
					.findViewById(R.id.fridayBox);
			final CheckBox saturdayBox = (CheckBox) silentAlarmRepeatsDialog
					.findViewById(R.id.saturdayBox);

			// A value of 0, or 128 alone, has no day bits, so only the never box is checked.
			// Otherwise each day box follows its bit, with index 0 for Monday through index 6 for
			// Sunday.
			if ((repeatsBitmap == 0) || (repeatsBitmap == 128)) {
				neverBox.setChecked(true);
			} else {
				sundayBox.setChecked(doesItRepeatOnDay(6, repeatsBitmap));
				mondayBox.setChecked(doesItRepeatOnDay(0, repeatsBitmap));
				tuesdayBox.setChecked(doesItRepeatOnDay(1, repeatsBitmap));
				wednesdayBox.setChecked(doesItRepeatOnDay(2, repeatsBitmap));
				thursdayBox.setChecked(doesItRepeatOnDay(3, repeatsBitmap));
				fridayBox.setChecked(doesItRepeatOnDay(4, repeatsBitmap));
				saturdayBox.setChecked(doesItRepeatOnDay(5, repeatsBitmap));
			}

			LinearLayout neverLayout = (LinearLayout) silentAlarmRepeatsDialog
					.findViewById(R.id.neverLayout);
			// Checking "never" clears every day box. Unchecking it leaves all days unchecked,
			// which still saves as no repeat days.
			neverLayout.setOnClickListener(new LinearLayout.OnClickListener() {
				public void onClick(View v) {
					if (neverBox.isChecked()) {
						neverBox.setChecked(false);
					} else {
						neverBox.setChecked(true);
						sundayBox.setChecked(false);
						mondayBox.setChecked(false);
						tuesdayBox.setChecked(false);
						wednesdayBox.setChecked(false);
						thursdayBox.setChecked(false);
						fridayBox.setChecked(false);
						saturdayBox.setChecked(false);
					}
				}
			});

			LinearLayout sundayLayout = (LinearLayout) silentAlarmRepeatsDialog
					.findViewById(R.id.sundayLayout);
			// Each day row toggles its own box, and checking a day clears "never". The other six
			// day rows below follow the same pattern.
			sundayLayout.setOnClickListener(new LinearLayout.OnClickListener() {
				public void onClick(View v) {
					if (sundayBox.isChecked()) {
						sundayBox.setChecked(false);
					} else {
						sundayBox.setChecked(true);
						neverBox.setChecked(false);
					}
				}
			});

			LinearLayout mondayLayout = (LinearLayout) silentAlarmRepeatsDialog
					.findViewById(R.id.mondayLayout);
			mondayLayout.setOnClickListener(new LinearLayout.OnClickListener() {
				public void onClick(View v) {
					if (mondayBox.isChecked()) {
						mondayBox.setChecked(false);
					} else {
						mondayBox.setChecked(true);
						neverBox.setChecked(false);
					}
				}
			});

			LinearLayout tuesdayLayout = (LinearLayout) silentAlarmRepeatsDialog
					.findViewById(R.id.tuesdayLayout);
			tuesdayLayout
					.setOnClickListener(new LinearLayout.OnClickListener() {
						public void onClick(View v) {
							if (tuesdayBox.isChecked()) {
								tuesdayBox.setChecked(false);
							} else {
								tuesdayBox.setChecked(true);
								neverBox.setChecked(false);
							}
						}
					});

			LinearLayout wednesdayLayout = (LinearLayout) silentAlarmRepeatsDialog
					.findViewById(R.id.wednesdayLayout);
			wednesdayLayout
					.setOnClickListener(new LinearLayout.OnClickListener() {
						public void onClick(View v) {
							if (wednesdayBox.isChecked()) {
								wednesdayBox.setChecked(false);
							} else {
								wednesdayBox.setChecked(true);
								neverBox.setChecked(false);
							}
						}
					});

			LinearLayout thursdayLayout = (LinearLayout) silentAlarmRepeatsDialog
					.findViewById(R.id.thursdayLayout);
			thursdayLayout
					.setOnClickListener(new LinearLayout.OnClickListener() {
						public void onClick(View v) {
							if (thursdayBox.isChecked()) {
								thursdayBox.setChecked(false);
							} else {
								thursdayBox.setChecked(true);
								neverBox.setChecked(false);
							}
						}
					});

			LinearLayout fridayLayout = (LinearLayout) silentAlarmRepeatsDialog
					.findViewById(R.id.fridayLayout);
			fridayLayout.setOnClickListener(new LinearLayout.OnClickListener() {
				public void onClick(View v) {
					if (fridayBox.isChecked()) {
						fridayBox.setChecked(false);
					} else {
						fridayBox.setChecked(true);
						neverBox.setChecked(false);
					}
				}
			});

			LinearLayout saturdayLayout = (LinearLayout) silentAlarmRepeatsDialog
					.findViewById(R.id.saturdayLayout);
			saturdayLayout
					.setOnClickListener(new LinearLayout.OnClickListener() {
						public void onClick(View v) {
							if (saturdayBox.isChecked()) {
								saturdayBox.setChecked(false);
							} else {
								saturdayBox.setChecked(true);
								neverBox.setChecked(false);
							}
						}
					});

			silentAlarmRepeatsDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							// The value is rebuilt from the seven day boxes only, so bit 128 is
							// dropped here. The save branch adds it back from the dismiss text.
							// For example, Monday, Friday and Sunday give 1 + 16 + 64 = 81.
							repeatsBitmap = ((mondayBox.isChecked() ? 1 : 0)
									+ (tuesdayBox.isChecked() ? 2 : 0)
									+ (wednesdayBox.isChecked() ? 4 : 0)
									+ (thursdayBox.isChecked() ? 8 : 0)
									+ (fridayBox.isChecked() ? 16 : 0)
									+ (saturdayBox.isChecked() ? 32 : 0) + (sundayBox
									.isChecked() ? 64 : 0));
							silentAlarmRepeatsDetail.setText(getRepeatDetailText(repeatsBitmap));
						}
					});

			silentAlarmRepeatsDialog.show();
			break;
		}
		case (R.id.silentAlarmLabelLayout): {
			final Dialog silentAlarmLabelDialog = new Dialog(this);
			silentAlarmLabelDialog.setTitle(R.string.set_label);
			
			LayoutInflater silentAlarmLabelLayout = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View silentAlarmLabelView = silentAlarmLabelLayout.inflate(
					R.layout.input_label, null, false);
			silentAlarmLabelDialog.setContentView(silentAlarmLabelView);
			silentAlarmLabelDialog.setCancelable(true);

			TextView title = ((TextView) silentAlarmLabelDialog.findViewById(android.R.id.title));
			title.setSingleLine(false);

			final EditText saUserInput = (EditText) silentAlarmLabelDialog
					.findViewById(R.id.inputLabelText);
			// Caps input at 16 characters. The watcher below then trims further by byte count.
			saUserInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
			saUserInput.addTextChangedListener(new TextWatcher() {

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// empty
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// empty
				}

				// Bytes are counted in the platform default charset. Above 15 bytes, the last
				// character is removed and the cursor is moved to the end. Because setText runs
				// this watcher again, trimming repeats until the label is at most 15 bytes.
				public void afterTextChanged(Editable editable) {
					String tempLabel = editable.toString();
					if (tempLabel.getBytes().length > 15) {
						saUserInput.setError("Max character limit."); 
						saUserInput.setText(tempLabel.substring(0, tempLabel.length() - 1));
						saUserInput.setSelection(saUserInput.getText().length());
					}
				}
			});
			// Preloads the current label. This runs after the watcher is attached, so the byte
			// limit also applies to the preloaded text.
			saUserInput.setText(silentAlarmLabelDetail.getText().toString());
			saUserInput.setOnEditorActionListener(new OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					// The label is committed only through this path: done, search, or an Enter
					// key-down. Closing the dialog any other way leaves the label unchanged.
					if (actionId == EditorInfo.IME_ACTION_SEARCH
							|| actionId == EditorInfo.IME_ACTION_DONE
							|| event.getAction() == KeyEvent.ACTION_DOWN
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						String tempLabel = v.getText().toString();
						byte[] labelData = tempLabel.getBytes();
						// Rebuilds a prefix one character at a time until it reaches at least 15
						// bytes. Fifteen ASCII characters come back unchanged, but a multi-byte
						// character can push the result past 15 bytes, for example 14 ASCII bytes
						// plus a 2-byte character gives 16.
						if (labelData.length >= 15) {
							String shorterLabel = "";
							int index = 0;
							while (shorterLabel.getBytes().length < 15) {
								shorterLabel = shorterLabel + tempLabel.charAt(index);
								index++;
							}
							tempLabel = shorterLabel;
						}
						silentAlarmLabelDetail.setText(tempLabel);
						// Cancelling also fires the dismiss listener, which toggles the keyboard
						// away.
						silentAlarmLabelDialog.cancel();
						handled = true;
					}
					return handled;
				}
			});

			/*
			 * Toggle the keyboard when the dialog is shown and again when it
			 * is dismissed.
			 */
			silentAlarmLabelDialog
					.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							// toggleSoftInput flips the keyboard's current state, so the same call
							// on show and on dismiss opens it and then hides it.
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(
									InputMethodManager.SHOW_IMPLICIT, 0);
						}
					});
			silentAlarmLabelDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(
									InputMethodManager.SHOW_IMPLICIT, 0);
						}
					});

			silentAlarmLabelDialog.show();
			break;
		}
		case (R.id.silentAlarmDismissLayout): {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dismiss_only_from_phone)
					.setMessage(R.string.dismiss_from_phone_body)
					.setCancelable(true)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									silentAlarmDismissDetail
											.setText(R.string.yes);
									// The bit is added only when it is clear, so pressing yes
									// again cannot add 128 twice and carry into bit 256.
									if ((repeatsBitmap & 128) == 0) {
										repeatsBitmap += 128;
									}
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									silentAlarmDismissDetail
											.setText(R.string.no);
									// The bit is removed only when it is set, so the value never
									// goes below the day bits.
									if ((repeatsBitmap & 128) != 0) {
										repeatsBitmap -= 128;
									}
								}
							});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
			break;
		}
		case (R.id.editSilentAlarmSaveButton): {
			SilentAlarmsDatabase db = new SilentAlarmsDatabase(this);
			// The dismiss choice is recovered from the displayed text, compared with the yes
			// string ignoring case. The repeats dialog may have dropped bit 128, so the bit is
			// recomputed below from this choice.
			boolean userWantsToDismiss = silentAlarmDismissDetail.getText().toString().
					equalsIgnoreCase(getResources().getString(R.string.yes));

			if (userWantsToDismiss) {
				if ((repeatsBitmap & 128) == 0) {
					repeatsBitmap += 128;
				}
			} else {
				if ((repeatsBitmap & 128) != 0) {
					repeatsBitmap -= 128;
				}
			}

			// A stored row is updated at its cursor position, and a new one is appended. The
			// enabled value is passed as 1 in both cases.
			if (alarmPosition >= 0) {
				db.updateSilentAlarm(1, alarmTime, repeatsBitmap,
						silentAlarmLabelDetail.getText().toString(), userWantsToDismiss ? 1 : 0, 
								alarmPosition);
			} else {
				db.addSilentAlarm(1, alarmTime, repeatsBitmap, 
						silentAlarmLabelDetail.getText().toString(), userWantsToDismiss ? 1 : 0);
			}
			db.close();

			// The service is started only after the database write and close, so it sees the saved
			// alarm.
			Intent i = new Intent(this, SilentAlarmsService.class);
			startService(i);

			finish();
			break;
		}
		}
	}

	/**
	 * Maps index 0 (Monday) through 6 (Sunday) to bits 1 through 64. Any other index returns
	 * false. For example, bitmap 69 = 64 + 4 + 1 is true for indices 0, 2 and 6.
	 */
	private Boolean doesItRepeatOnDay(int dayOfTheWeek, int bitmap) {
		return (dayOfTheWeek == 0 ? (bitmap & 1) != 0
				: (dayOfTheWeek == 1 ? (bitmap & 2) != 0
						: (dayOfTheWeek == 2 ? (bitmap & 4) != 0
								: (dayOfTheWeek == 3 ? (bitmap & 8) != 0
								: (dayOfTheWeek == 4 ? (bitmap & 16) != 0
								: (dayOfTheWeek == 5 ? (bitmap & 32) != 0
										: (dayOfTheWeek == 6 ? (bitmap & 64) != 0
												: false)))))));
	}

	/**
	 * Builds the summary by appending one day string per set bit, starting with Sunday and then
	 * Monday through Saturday. Three exact values then replace the result. For example, 21 = 1 + 4
	 * + 16 gives the m, w and f strings joined with no separator.
	 */
	private String getRepeatDetailText(int bitmap) {
		String detail = "";
		if ((bitmap & 64) != 0)
			detail += getResources().getString(R.string.s);
		if ((bitmap & 1) != 0)
			detail += getResources().getString(R.string.m);
		if ((bitmap & 2) != 0)
			detail += getResources().getString(R.string.t);
		if ((bitmap & 4) != 0)
			detail += getResources().getString(R.string.w);
		if ((bitmap & 8) != 0)
			detail += getResources().getString(R.string.th);
		if ((bitmap & 16) != 0)
			detail += getResources().getString(R.string.f);
		if ((bitmap & 32) != 0)
			detail += getResources().getString(R.string.sa);
		// Each special case also matches with bit 128 set: 159 is Monday to Friday (31) plus 128.
		// Other values that include 128 still list letters, because the letter checks ignore that
		// bit.
		if ((bitmap == 0) || (bitmap == 128)) {
			detail = getResources().getString(R.string.never);
		} else if ((bitmap == 127) || (bitmap == 255)) {
			detail = getResources().getString(R.string.every_day);
		} else if ((bitmap == 31) || (bitmap == 159)) {
			detail = getResources().getString(R.string.weekdays);
		}
		return detail;
	}
}
