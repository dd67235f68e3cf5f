package com.valvitro.martianwatchalerts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric (the host): the launcher activity, then the tab screen it opens,
 * and prints that screen's tabs and the Home tab's visible texts. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Runs this class through JUnit so the Robolectric runner sets up the Android environment.
	 * Prints each failure's trace and exits with 1 if any test failed.
	 */
	public static void main(String[] args) {
		// Must be set before JUnit starts the runner that reads it.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity launcher = Robolectric.buildActivity(MainVersionActivity.class, RuntimeEnvironment.getApplication()
				.getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()))
				.setup().get();
		// The launcher only routes: it opens a different tab screen by the stored firmware, so the
		// class is taken from its intent.
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Class<?> screen = Class.forName(next.getComponent().getClassName());
		// Both tab screens are SherlockFragmentActivity, which gives access to the action bar
		// tabs.
		SherlockFragmentActivity tabs = (SherlockFragmentActivity) Robolectric
				.buildActivity(screen.asSubclass(Activity.class), next).setup().get();
		ActionBar bar = tabs.getSupportActionBar();
		System.out.println("Screen: " + screen.getSimpleName());
		StringBuilder names = new StringBuilder("Tabs:");
		// The selected tab is printed in brackets.
		for (int i = 0; i < bar.getTabCount(); i++)
			names.append(i == bar.getSelectedNavigationIndex() ? " [" : " ").append(bar.getTabAt(i).getText())
					.append(i == bar.getSelectedNavigationIndex() ? "]" : "");
		System.out.println(names);
		System.out.println("Home tab:");
		print(tabs.findViewById(R.id.homeScrollView));
	}

	/**
	 * Prints non-empty texts depth first; an invisible view hides its whole subtree.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
