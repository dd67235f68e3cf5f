/*
 * Stores silent alarms in one SQLite table and keeps its rows ordered by alarm time. Update and
 * remove find their row by list position, taking the nth row of a plain SELECT * and acting on
 * that row's id. After an add or an update, sortSilentAlarms reads every row into the shared
 * tempSilentAlarms list and sorts them with SilentAlarmObject.compareTo. It then rewrites the
 * whole table in that order, so the row order matches the positions callers use. Each write method
 * opens and closes its own database handle.
 */
package com.valvitro.martianwatchalerts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;

public class SilentAlarmsDatabase extends SQLiteOpenHelper{

    private static final String TAG = "SilentAlarmsDatabase";

    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "martian.db";
    private static final String TABLE_NAME = "silent_alarms";

    /**
     * Column order matters: sortSilentAlarms and the update and remove lookups read columns by
     * index, from 0 for id through 5 for dismiss.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "is_on INTEGER NOT NULL, " +
                    "alarm_time TEXT NOT NULL, " +
                    "repeats INTEGER NOT NULL, " +
                    "label TEXT NOT NULL, " +
                    "dismiss INTEGER NOT NULL);";

    /**
     * Holds the rows read by the latest sort; it is cleared at the start of each sort but not
     * afterwards, so it keeps the last snapshot.
     */
    LinkedList<Object> tempSilentAlarms = new LinkedList<>();

    public SilentAlarmsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so stored alarms are
        // discarded rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void addSilentAlarm(int isOn, String alarmTime, int repeats, String label, int dismiss) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues value = new ContentValues();
        value.put("is_on", isOn);
        value.put("alarm_time", alarmTime);
        value.put("repeats", repeats);
        value.put("label", label);
        value.put("dismiss", dismiss);

        db.insert(TABLE_NAME, null, value);
        db.close();

        // Re-sorting moves the new row from the end of the table to its place by time.
        sortSilentAlarms();
    }

    /**
     * The cursor is returned open; the caller must close it.
     */
    public Cursor getSilentAlarmsCursor() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        return db.rawQuery(query, null);
    }

    public void updateSilentAlarm(int isOn, String alarmTime, int repeats, String label, int dismiss, int position) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        // position must be less than the row count; if moveToPosition fails, getInt(0) throws
        // instead of updating.
        cursor.moveToPosition(position);

        ContentValues value = new ContentValues();
        value.put("is_on", isOn);
        value.put("alarm_time", alarmTime);
        value.put("repeats", repeats);
        value.put("label", label);
        value.put("dismiss", dismiss);

        db.update(TABLE_NAME, value, "id=?", new String[] {String.valueOf(cursor.getInt(0))});
        cursor.close();
        db.close();

        // The edited time may change the alarm's place, so the table is rewritten in sorted order,
        // which also gives the row a new id.
        sortSilentAlarms();
    }

    public void removeSilentAlarm(int position) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToPosition(position);
        db.delete(TABLE_NAME, "id=?", new String[] {String.valueOf(cursor.getInt(0))});
        cursor.close();
        db.close();
    }

    private void sortSilentAlarms() {
        SQLiteDatabase db = this.getWritableDatabase();

//        Just in case anything got left behind
        tempSilentAlarms.clear();

        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                // Only columns 1 to 5 are copied; the id is dropped, so the reinserted rows get
                // fresh AUTOINCREMENT ids.
                tempSilentAlarms.add(new SilentAlarmObject(cursor.getInt(1), cursor.getString(2), cursor.getInt(3),
                        cursor.getString(4), cursor.getInt(5)));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // The delete and the inserts are one transaction: if anything fails in between, the
        // rows stay as they were.
        db.beginTransaction();
        try {
            // A where clause of "1" is always true, so every row is removed before the sorted
            // copies go in.
            db.delete(TABLE_NAME, "1", null);

            SilentAlarmObject[] sortedAlarms = new SilentAlarmObject[tempSilentAlarms.size()];
            tempSilentAlarms.toArray(sortedAlarms);
            // Arrays.sort on objects is stable, so alarms with the same time keep the order they
            // were read in.
            Arrays.sort(sortedAlarms);

            if (!tempSilentAlarms.isEmpty()) {
                for (SilentAlarmObject tempAlarmObject : sortedAlarms) {
                    ContentValues value = new ContentValues();
                    value.put("is_on", tempAlarmObject.isOn);
                    value.put("alarm_time", tempAlarmObject.alarmTime);
                    value.put("repeats", tempAlarmObject.repeats);
                    value.put("label", tempAlarmObject.label);
                    value.put("dismiss", tempAlarmObject.dismiss);

                    db.insert(TABLE_NAME, null, value);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        db.close();
    }

    public class SilentAlarmObject implements Comparable<Object> {
        public int isOn;
        public String alarmTime;
        public int repeats;
        public String label;
        public int dismiss;

        public SilentAlarmObject(int checked, String targetTime, int daysOfTheWeek, String title, int dismissFromPhone) {
            isOn = checked;
            alarmTime = targetTime;
            repeats = daysOfTheWeek;
            label = title;
            dismiss = dismissFromPhone;
        }

        @Override
        public int compareTo(Object another) {
            // Compares by hour and minute only: alarmTime is split on ':' and both parts must
            // parse as integers, or parseInt throws. Both times are set on the current date with
            // seconds and milliseconds zeroed, so "7:05" against "13:00" gives -1, the reverse
            // gives 1, and equal times give 0.
            int result = 1;
            SilentAlarmObject other = (SilentAlarmObject) another;

            String[] separatedTime = this.alarmTime.split(":");
            Calendar cal1 = Calendar.getInstance();
            cal1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separatedTime[0]));
            cal1.set(Calendar.MINUTE, Integer.parseInt(separatedTime[1]));
            cal1.set(Calendar.SECOND, 0);
            cal1.set(Calendar.MILLISECOND, 0);

            separatedTime = other.alarmTime.split(":");
            Calendar cal2 = Calendar.getInstance();
            cal2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(separatedTime[0]));
            cal2.set(Calendar.MINUTE, Integer.parseInt(separatedTime[1]));
            cal2.set(Calendar.SECOND, 0);
            cal2.set(Calendar.MILLISECOND, 0);

            if (cal1.getTime().before(cal2.getTime())) {
                result = -1;
            } else if (cal1.getTime().after(cal2.getTime())) {
                result = 1;
            } else if (cal1.getTime().equals(cal2.getTime())) {
                result = 0;
            }

            return result;
        }
    }
}
