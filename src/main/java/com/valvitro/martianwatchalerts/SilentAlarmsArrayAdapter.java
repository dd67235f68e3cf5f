/*
 * Turns each SilentAlarmCell in the supplied list into one row of the silent_alarm_table_cell
 * layout for a list view. getView reads the cell at the requested position and builds a title from
 * its time and optional label. It fills the repeat line through getRepeatDetailText and sets the
 * dismiss text and the on/off checkbox. The adapter reads the same list object it passed to
 * ArrayAdapter.
 */
package com.valvitro.martianwatchalerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class SilentAlarmsArrayAdapter extends ArrayAdapter<SilentAlarmCell> {

    private static final String TAG = "SilentAlarmsArrayAdapter";

    private final ArrayList<SilentAlarmCell> alarmsArrayList;
    private final Context context;

    public SilentAlarmsArrayAdapter(Context context, ArrayList<SilentAlarmCell> values) {
        super(context, R.layout.silent_alarm_table_cell, values);
        this.context = context;
        this.alarmsArrayList = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.silent_alarm_table_cell, parent, false);

        TextView alarmTimeText = (TextView) rowView.findViewById(R.id.silentAlarmsTimeText);
        TextView alarmRepeatsText = (TextView) rowView.findViewById(R.id.silentAlarmsRepeatsText);
        TextView alarmDismissText = (TextView) rowView.findViewById(R.id.silentAlarmsDismissText);
        CheckBox alarmOnBox = (CheckBox) rowView.findViewById(R.id.silentAlarmsOnBox);

        // The separator depends on the time string's length: a 5-character time like "12:30" gets
        // two spaces and two tabs before the label, while an 8-character time gets one tab. An
        // empty label leaves only the time.
        String labelText = alarmsArrayList.get(position).time;
        if (!alarmsArrayList.get(position).label.equalsIgnoreCase("")) {
            if (labelText.length() >= 8) {
                labelText += "  \t" + alarmsArrayList.get(position).label;
            } else {
                labelText += "  \t\t" + alarmsArrayList.get(position).label;
            }
        }
        alarmTimeText.setText(labelText);

        int repeats = alarmsArrayList.get(position).repeats;
        String subtitleText = getRepeatDetailText(repeats);

        alarmRepeatsText.setText(subtitleText);
        alarmDismissText.setText(alarmsArrayList.get(position).dismiss);
        alarmOnBox.setChecked(alarmsArrayList.get(position).isOn);

        return rowView;
    }

    /**
     * Builds the repeat line from the bits of repeats: each set bit among 0x40, 0x01, 0x02, 0x04,
     * 0x08, 0x10 and 0x20 appends its string in that order. The checks below then override the
     * result: 0 or 128 (only bit 0x80) give an empty line, 127 or 255 (all seven lower bits, with
     * or without 0x80) give every_day, and 31 or 159 (bits 0x01 to 0x10, with or without 0x80)
     * give weekdays.
     */
    private String getRepeatDetailText(int repeats) {
        String repeatText = "";
        if ((repeats & 0x40) != 0) {
            repeatText += context.getResources().getString(R.string.s);
        }
        if ((repeats & 0x01) != 0) {
            repeatText += context.getResources().getString(R.string.m);
        }
        if ((repeats & 0x02) != 0) {
            repeatText += context.getResources().getString(R.string.t);
        }
        if ((repeats & 0x04) != 0) {
            repeatText += context.getResources().getString(R.string.w);
        }
        if ((repeats & 0x08) != 0) {
            repeatText += context.getResources().getString(R.string.th);
        }
        if ((repeats & 0x10) != 0) {
            repeatText += context.getResources().getString(R.string.f);
        }
        if ((repeats & 0x20) != 0) {
            repeatText += context.getResources().getString(R.string.sa);
        }

        if (repeats == 0 || repeats == 128) {
            repeatText = "";
        } else if (repeats == 127 || repeats == 255) {
            repeatText = context.getResources().getString(R.string.every_day);
        } else if (repeats == 31 || repeats == 159) {
            repeatText = context.getResources().getString(R.string.weekdays);
        }

        return repeatText;
    }
}
