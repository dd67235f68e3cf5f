package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the launcher routes by firmware; the welcome screen opens on first run. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** Starts the app as its launcher does and returns the activity the launcher opened. */
	static Intent launch(Context context) {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity start = Robolectric.buildActivity(MainVersionActivity.class, launcher).setup().get();
		// Null when the launcher started nothing.
		return shadowOf(start).getNextStartedActivity();
	}

	/** The intent the launcher starts for the app's entry with this label. */
	static Intent entry(Context context, String label) {
		// Matches this package's launcher entries by label and fails the test when none has it.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0))
			if (label.equals(info.loadLabel(context.getPackageManager()).toString()))
				return new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
		throw new AssertionError("No launcher entry " + label);
	}

	@Test
	public void newFirmwareOpensSevenTabsAndWelcomeOnFirstRun() {
		// commit, not apply, so the value is written before the launcher reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("firmware_version", 2.0f).commit();
		Intent next = launch(context);
		// Firmware 2.0 routes to the seven-tab screen.
		assertEquals(MainFragmentActivity.class.getName(), next.getComponent().getClassName());
		SherlockFragmentActivity tabs = Robolectric.buildActivity(MainFragmentActivity.class, next).setup().get();
		assertEquals(7, tabs.getSupportActionBar().getTabCount());
		// welcome_done is unset, so the welcome screen is started right away.
		assertEquals(WelcomeActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void olderFirmwareOpensFiveTabsAndNoWelcomeOnceDone() {
		// 1.26 routes to the five-tab screen, and welcome_done keeps the welcome screen away.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("firmware_version", 1.26f)
				.putBoolean("welcome_done", true).commit();
		Intent next = launch(context);
		assertEquals(SupportFragmentActivity.class.getName(), next.getComponent().getClassName());
		SherlockFragmentActivity tabs = Robolectric.buildActivity(SupportFragmentActivity.class, next).setup().get();
		assertEquals(5, tabs.getSupportActionBar().getTabCount());
		Intent started;
		// Drains every started activity and fails only on the welcome screen; other screens may
		// start.
		while ((started = shadowOf(tabs).getNextStartedActivity()) != null)
			assertEquals(false, WelcomeActivity.class.getName().equals(started.getComponent().getClassName()));
		assertNull(shadowOf(tabs).getNextStartedActivity());
	}
}
