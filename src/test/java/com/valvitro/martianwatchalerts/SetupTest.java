package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Job 8: the Setup tab and the passcode restriction. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest extends AppTest {

	private Activity tabs;

	@Before
	public void setUp() throws Exception {
		// The connection is opened with firmware 2.0 before the Setup tab is shown.
		tabs = host.openConnected(2.0f);
		// The watch answers the sync's settings query: English, everything off.
		HomeTest.watchSettings(host, 0, 0, 0, 0);
		// The tests click views of the Setup tab, so it is selected and its pending work is run
		// first.
		ScreensTest.tab(tabs, 5);
		host.run();
	}

	@Test
	public void changedSettingsAreSentOnConfirm() throws Exception {
		tabs.findViewById(R.id.ledLayout).performClick();
		tabs.findViewById(R.id.dateFormatLayout).performClick();
		ListView formats = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listBody);
		shadowOf(formats).populateItems();
		formats.performItemClick(formats.getChildAt(1), 1, 1);
		host.frames();
		tabs.findViewById(R.id.confirmChangesButton).performClick();
		// Frame 45 carries the settings. Only the first four values and the 2 bit of the fifth are
		// checked, so other bits of the fifth may change.
		int[] sent = host.await(45);
		// Language 0; LED (1) and dd/mm (32); the character limit stays on.
		assertArrayEquals(new int[] { 45, 1, 0, 33, 0 }, new int[] { sent[0], sent[1], sent[2], sent[3], sent[4] & 2 });
		// The chosen format is stored as its text, not its position in the list.
		assertEquals("dd/mm", prefs.getString("date_format", null));
	}

	/**
	 * Fills the passcode dialog. Setting a passcode asks twice, so both fields are filled and the
	 * second one confirms. Removal has no second field, so second is ignored and the first field
	 * confirms.
	 */
	private void passcode(Activity screen, String first, String second) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText again = (EditText) dialog.findViewById(R.id.reInputLabelText);
		((EditText) dialog.findViewById(R.id.inputLabelText)).setText(first);
		if (again != null) {
			again.setText(second);
			again.onEditorAction(EditorInfo.IME_ACTION_DONE);
		} else {
			((EditText) dialog.findViewById(R.id.inputLabelText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
	}

	@Test
	public void passcodeIsSetAndRemoved() throws Exception {
		tabs.findViewById(R.id.characterLimitLayout).performClick();
		Intent next = shadowOf(tabs).getNextStartedActivity();
		Activity restriction = Robolectric.buildActivity(RestrictionControlActivity.class, next).setup().get();
		host.run();
		host.frames();

		restriction.findViewById(R.id.restrictionControlLayout).performClick();
		passcode(restriction, "1234", "4321");
		// Differing entries are refused with this toast.
		assertEquals(host.app.getString(R.string.passcode_same), ShadowToast.getTextOfLatestToast());
		passcode(restriction, "1234", "1234");
		// Frame 75: 1 to set, the four digits as characters, then a terminating 0.
		assertArrayEquals(new int[] { 75, 1, '1', '2', '3', '4', 0 }, host.await(75));
		host.fromWatch(75, 1, 1);
		// The preference is set once the watch's reply is handled, so the test polls for it rather
		// than asserting at once.
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.getBoolean("restriction_control", false);
			}
		});
		assertTrue(((CheckBox) restriction.findViewById(R.id.restrictionControlBox)).isChecked());

		restriction.findViewById(R.id.restrictionControlLayout).performClick();
		// Removal asks for the passcode once, so there is no second entry.
		passcode(restriction, "1234", null);
		// The same frame with 0 in place of 1 removes the passcode.
		assertArrayEquals(new int[] { 75, 0, '1', '2', '3', '4', 0 }, host.await(75));
		host.fromWatch(75, 0, 1);
		host.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !prefs.getBoolean("restriction_control", true);
			}
		});
		assertFalse(((CheckBox) restriction.findViewById(R.id.restrictionControlBox)).isChecked());
	}
}
