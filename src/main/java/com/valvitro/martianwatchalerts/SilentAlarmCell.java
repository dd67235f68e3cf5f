/*
 * Plain holder for one silent alarm. One constructor leaves every field at its default, and the
 * other copies its five arguments straight into the public fields.
 */
package com.valvitro.martianwatchalerts;

public class SilentAlarmCell {
    public String time;
    public String label;
    public int repeats;
    public String dismiss;
    public boolean isOn;

    public SilentAlarmCell() {
    }

    public SilentAlarmCell(String alarmTime, String title, int daysOfTheWeek, String phoneOrWatch, boolean itIsOn) {
        time = alarmTime;
        label = title;
        repeats = daysOfTheWeek;
        dismiss = phoneOrWatch;
        isOn = itIsOn;

    }
}
