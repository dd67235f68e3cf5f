package com.valvitro.martianwatchalerts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The names of the third-party apps that asked to use the watch, for the "third_party" list.
 * Its own file, apart from SilentAlarmsDatabase's martian.db.
 */
public class ThirdPartyDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "third_party.db";
	private static final int DATABASE_VERSION = 1;

	public ThirdPartyDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// name is the primary key, so storing the same name twice conflicts, which addName relies
		// on to skip it.
		db.execSQL("CREATE TABLE third_party_apps (name TEXT PRIMARY KEY)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Stores a name; a name already stored is not added again. */
	public void addName(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		// CONFLICT_IGNORE drops the new row instead of failing, so a repeated name keeps its first
		// rowid and list position.
		getWritableDatabase().insertWithOnConflict("third_party_apps", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public String[] getAllNames() {
		// Ordered by rowid, so names come back in the order they were first stored.
		Cursor cursor = getReadableDatabase().query("third_party_apps", new String[] { "name" }, null, null, null, null, "rowid");
		// Sized from the count first; an empty table gives an empty array, never null.
		String[] names = new String[cursor.getCount()];
		for (int i = 0; cursor.moveToNext(); i++) names[i] = cursor.getString(0);
		cursor.close();
		return names;
	}
}
