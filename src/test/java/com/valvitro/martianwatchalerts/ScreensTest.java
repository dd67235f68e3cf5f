package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.StandInServer;

/** Jobs 2, 5, 9 and 10: welcome, Repeater tab, Help tab, lock phone. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

	/** Selects a tab as the user taps it. */
	static void tab(Activity tabs, int index) {
		((SherlockFragmentActivity) tabs).getSupportActionBar().setSelectedNavigationItem(index);
	}

	private WelcomeActivity welcome() {
		Intent next = StartTest.launch(host.app);
		Activity tabs = Robolectric.buildActivity(MainFragmentActivity.class, next).setup().get();
		// Welcome is built from the activity the tab screen started. With welcome done, none is
		// started and this fails.
		return Robolectric.buildActivity(WelcomeActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
	}

	@Test
	public void welcomeRegistersAValidAddressOrNoThanks() throws Exception {
		final StandInServer server = new StandInServer(0).start();
		prefs.edit().putFloat("firmware_version", 2.0f).putString("registration_server", server.address()).commit();
		WelcomeActivity screen = welcome();
		// Cleared so that the check after the click sees only what the click started.
		shadowOf(host.app).clearStartedServices();
		((EditText) screen.findViewById(R.id.emailEditText)).setText("not an address");
		((RadioButton) screen.findViewById(R.id.updatesOnlyRadioButton)).setChecked(true);
		screen.findViewById(R.id.sendEmailButton).performClick();
		assertNull(shadowOf(host.app).peekNextStartedService());
		// An invalid address starts nothing and leaves the screen open.
		assertFalse(screen.isFinishing());

		((EditText) screen.findViewById(R.id.emailEditText)).setText("ann@example.com");
		screen.findViewById(R.id.sendEmailButton).performClick();
		// Registration reaches the server asynchronously; the server is stopped only after it has
		// arrived.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return server.registrations().size() == 1;
			}
		});
		server.stop();
		JSONObject account = server.registrations().get(0);
		assertEquals("ann@example.com", account.getString("email_address"));
		// The updates-only choice is sent as software_updates on and all_news off.
		assertTrue(account.getBoolean("software_updates"));
		assertFalse(account.getBoolean("all_news"));
		assertTrue(screen.isFinishing());
		assertTrue(prefs.getBoolean("welcome_done", false));

		// Reset so the tab screen shows the welcome again.
		prefs.edit().putBoolean("welcome_done", false).commit();
		WelcomeActivity again = welcome();
		((RadioButton) again.findViewById(R.id.noThanksRadioButton)).setChecked(true);
		again.findViewById(R.id.sendEmailButton).performClick();
		// "No thanks" closes the screen and still marks the welcome as done.
		assertTrue(again.isFinishing());
		assertTrue(prefs.getBoolean("welcome_done", false));
	}

	@Test
	public void repeaterTabSendsMinuteHoursAndLabelOrOff() throws Exception {
		Activity tabs = host.openConnected(2.0f);
		tab(tabs, 2);
		host.run();
		tabs.findViewById(R.id.hourRepeaterEnableLayout).performClick();
		// Enabling sends minute 0. The bytes that follow are kept through later changes.
		assertArrayEquals(new int[] { 73, 0, 6, 22, 0 }, host.await(73));

		tabs.findViewById(R.id.hourRepeaterMinuteLayout).performClick();
		ListView minutes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listBody);
		shadowOf(minutes).populateItems();
		// The second entry in the minute list is 15.
		minutes.performItemClick(minutes.getChildAt(1), 1, 1);
		assertArrayEquals(new int[] { 73, 15, 6, 22, 0 }, host.await(73));

		tabs.findViewById(R.id.hourRepeaterLabelLayout).performClick();
		Dialog label = ShadowDialog.getLatestDialog();
		EditText input = (EditText) label.findViewById(R.id.inputLabelText);
		input.setText("Tea");
		// Done on the keyboard commits the label without a button.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The label goes out as its character codes, before the closing zero.
		assertArrayEquals(new int[] { 73, 15, 6, 22, 'T', 'e', 'a', 0 }, host.await(73));
		assertEquals("Tea", ((TextView) tabs.findViewById(R.id.hourRepeaterLabelDetail)).getText().toString());

		tabs.findViewById(R.id.hourRepeaterEnableLayout).performClick();
		// Switching off sends only two bytes, 0x80 with no minute or label.
		assertArrayEquals(new int[] { 73, 0x80 }, host.await(73));
	}

	@Test
	public void helpTabOpens() throws Exception {
		Activity tabs = host.open(2.0f);
		tab(tabs, 6);
		host.run();
		View help = tabs.findViewById(R.id.helpText);
		assertTrue(help.isShown());
		assertEquals(host.app.getString(R.string.help_text), ((TextView) help).getText().toString());
	}

	@Test
	public void lockPhoneActivatesThenLocks() throws Exception {
		Activity tabs = host.open(2.0f);
		shadowOf(tabs).clickMenuItem(R.id.device_admin);
		Intent lockScreen = shadowOf(tabs).getNextStartedActivity();
		assertEquals(LockMeNowActivity.class.getName(), lockScreen.getComponent().getClassName());
		LockMeNowActivity lock = Robolectric.buildActivity(LockMeNowActivity.class, lockScreen).setup().get();
		lock.findViewById(R.id.activateLockButton).performClick();
		Intent ask = shadowOf(lock).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);

		// The user grants it.
		DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Without an active admin the watch's request could not lock the phone.
		shadowOf(dpm).setActiveAdmin(admin);
		// The watch asks to lock the phone.
		host.openConnected(2.0f);
		host.fromWatch(SpwatchService.REQUEST_LOCK_PHONE);
		// The app's start is only recorded; the lock activity is built here from it.
		LockMeNowActivity now = Robolectric.buildActivity(LockMeNowActivity.class,
				shadowOf(host.app).getNextStartedActivity()).setup().get();
		assertTrue(((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
		// Once the phone is locked, the activity finishes itself.
		assertTrue(now.isFinishing());
	}
}
