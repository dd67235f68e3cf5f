package com.valvitro.martianwatchalerts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Repeater tab: edits what HourRepeaterService sends to the watch (command 73) and starts it
 * after each change. Keys: "hour_repeater", "hour_repeater_minutes", "hour_repeater_active_from",
 * "hour_repeater_active_to" ("H:MM") and "hour_repeater_label" (at most 15 bytes).
 */
public class HourRepeaterFragment extends SherlockFragment {

	private CheckBox hourRepeaterBox;
	private TextView minuteDetail, fromDetail, toDetail, labelDetail;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hour_repeater, container, false);
		hourRepeaterBox = (CheckBox) view.findViewById(R.id.hourRepeaterBox);
		minuteDetail = (TextView) view.findViewById(R.id.hourRepeaterMinuteDetail);
		fromDetail = (TextView) view.findViewById(R.id.hourRepeaterFromDetail);
		toDetail = (TextView) view.findViewById(R.id.hourRepeaterToDetail);
		labelDetail = (TextView) view.findViewById(R.id.hourRepeaterLabelDetail);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Prefs are read again on each resume, so the tab shows values stored while it was away.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		hourRepeaterBox.setChecked(settings.getBoolean("hour_repeater", false));
		minuteDetail.setText(settings.getString("hour_repeater_minutes", "0"));
		// These defaults must match the ones passed to pickHour below.
		fromDetail.setText(settings.getString("hour_repeater_active_from", "6:00"));
		toDetail.setText(settings.getString("hour_repeater_active_to", "23:00"));
		labelDetail.setText(settings.getString("hour_repeater_label", ""));
	}

	/** Clicks forwarded by the tab activity; only this tab's ids are acted on. */
	public void onClick(View v) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (v.getId()) {
		case R.id.hourRepeaterEnableLayout:
			// The whole row toggles the box; the stored value follows its new state.
			hourRepeaterBox.setChecked(!hourRepeaterBox.isChecked());
			// commit is synchronous, so the new value is stored before the service starts.
			settings.edit().putBoolean("hour_repeater", hourRepeaterBox.isChecked()).commit();
			sendToWatch();
			break;
		case R.id.hourRepeaterMinuteLayout: {
			final Dialog dialog = new Dialog(getActivity());
			dialog.setTitle("Set minute");
			dialog.setContentView(inflater.inflate(R.layout.list_view, null, false));
			ListView list = (ListView) dialog.findViewById(R.id.listBody);
			list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
					getResources().getStringArray(R.array.hour_repeater_minutes)));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String minute = parent.getItemAtPosition(position).toString();
					// The chosen entry of R.array.hour_repeater_minutes is stored as it is shown.
					settings.edit().putString("hour_repeater_minutes", minute).commit();
					minuteDetail.setText(minute);
					dialog.dismiss();
					sendToWatch();
				}
			});
			dialog.show();
			break;
		}
		case R.id.hourRepeaterFromLayout:
			pickHour("hour_repeater_active_from", "6:00", fromDetail);
			break;
		case R.id.hourRepeaterToLayout:
			pickHour("hour_repeater_active_to", "23:00", toDetail);
			break;
		case R.id.hourRepeaterLabelLayout: {
			final Dialog dialog = new Dialog(getActivity());
			dialog.setTitle(getResources().getString(R.string.set_label));
			dialog.setContentView(inflater.inflate(R.layout.input_label, null, false));
			EditText input = (EditText) dialog.findViewById(R.id.inputLabelText);
			// LengthFilter counts characters, not bytes, so a byte check follows on Done.
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
			input.setText(settings.getString("hour_repeater_label", ""));
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
					// Only IME Done or an Enter key-down accepts the label; anything else is left
					// to default handling.
					if (actionId != EditorInfo.IME_ACTION_DONE && (event == null
							|| event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_ENTER))
						return false;
					// Returning true with an over-long label keeps the dialog open. For example,
					// "Café" is 4 characters but 5 UTF-8 bytes.
					String label = tv.getText().toString();
					// The watch takes at most 15 bytes.
					if (label.getBytes().length > 15) return true;
					settings.edit().putString("hour_repeater_label", label).commit();
					labelDetail.setText(label);
					dialog.dismiss();
					sendToWatch();
					return true;
				}
			});
			dialog.show();
			break;
		}
		default:
			break;
		}
	}

	/** Time picker for one end of the active hours; the hour is what the watch uses. */
	private void pickHour(final String key, String defaultTime, final TextView detail) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The stored value must be "H:MM": index 0 holds the hour and index 1 the minute.
		String[] time = settings.getString(key, defaultTime).split(":");
		Dialog dialog = new Dialog(getActivity());
		dialog.setTitle(getResources().getString(R.string.set_time));
		dialog.setContentView(((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.time_picker, null, false));
		TimePicker tp = (TimePicker) dialog.findViewById(R.id.timePicker);
		// The 24-hour view keeps hours 0 to 23, matching the stored form.
		tp.setIs24HourView(true);
		tp.setCurrentHour(Integer.parseInt(time[0]));
		tp.setCurrentMinute(Integer.parseInt(time[1]));
		// Each change is stored at once; the watch is only updated when the dialog closes.
		tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// The hour is unpadded and the minute has two digits: 7 and 5 give "7:05".
				String value = hourOfDay + ":" + (minute < 10 ? "0" : "") + minute;
				settings.edit().putString(key, value).commit();
				detail.setText(value);
			}
		});
		// Sends on any dismissal, even when the time was not changed.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				sendToWatch();
			}
		});
		dialog.show();
	}

	private void sendToWatch() {
		// The intent carries no values; each caller commits its pref before calling this.
		getActivity().startService(new Intent(getActivity(), HourRepeaterService.class));
	}
}
