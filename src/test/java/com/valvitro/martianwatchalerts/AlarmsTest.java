package com.valvitro.martianwatchalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: the Alarms tab. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends AppTest {

	private Activity tabs;

	@Before
	public void setUp() throws Exception {
		// Opens the tabs connected, picks tab 3 and runs pending work before each test starts.
		tabs = host.openConnected(2.0f);
		ScreensTest.tab(tabs, 3);
		host.run();
	}

	/** Opens the edit screen the tab started, sets time and label, saves and comes back. */
	private void edit(int hour, int minute, String label) {
		EditSilentAlarmActivity editor = Robolectric
				.buildActivity(EditSilentAlarmActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
		editor.findViewById(R.id.silentAlarmTimeLayout).performClick();
		TimePicker picker = (TimePicker) ShadowDialog.getLatestDialog().findViewById(R.id.timePicker);
		picker.setHour(hour);
		picker.setMinute(minute);
		ShadowDialog.getLatestDialog().dismiss();
		editor.findViewById(R.id.silentAlarmLabelLayout).performClick();
		EditText input = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.inputLabelText);
		input.setText(label);
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		editor.findViewById(R.id.editSilentAlarmSaveButton).performClick();
		// Pauses and resumes the screen, as coming back from the editor does, then runs pending
		// work so the saved alarm reaches the watch.
		host.screen.pause().resume();
		host.run();
	}

	private View row(int position) {
		ListView list = (ListView) tabs.findViewById(R.id.silentAlarmsListView);
		// The ListView has no child rows in a test until populateItems lays them out.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/**
	 * Varargs hands back an int[] to compare with what host.await returns.
	 */
	private static int[] frame(int... values) {
		return values;
	}

	@Test
	public void addEditSwitchAndDeleteReachTheWatch() throws Exception {
		tabs.findViewById(R.id.silentAlarmsAddButton).performClick();
		edit(7, 30, "Wake");
		// Enabled, no repeats, 7:30 = 450 minutes, intensity 10, the label.
		assertArrayEquals(frame(0x48, 0, 0x01, 0xC2, 10, 'W', 'a', 'k', 'e', 0), host.await(0x48));

		row(0).findViewById(R.id.silentAlarmsTableCell).performClick();
		edit(8, 0, "Gym");
		// 8:00 is 480 minutes, 0x01E0, high byte first.
		assertArrayEquals(frame(0x48, 0, 0x01, 0xE0, 10, 'G', 'y', 'm', 0), host.await(0x48));

		row(0).findViewById(R.id.silentAlarmsOnBox).performClick();
		// Unticking sends a bare 0x48 frame, and command 76 follows it.
		assertArrayEquals(frame(0x48, 0), host.await(0x48));
		host.await(76);

		row(0).findViewById(R.id.silentAlarmsOnBox).performClick();
		// Ticked again before the delete, whose own frame is a bare 0x48 too.
		host.await(0x48);
		ListView list = (ListView) tabs.findViewById(R.id.silentAlarmsListView);
		list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run();
		assertArrayEquals(frame(0x48, 0), host.await(0x48));
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void intensityDismissAndTheFiveAlarmLimit() throws Exception {
		SeekBar slider = (SeekBar) tabs.findViewById(R.id.silentAlarmsVibrationSlider);
		slider.setProgress(15);
		// The command goes out on stop-tracking, so the test calls it as the end of a drag would.
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
		// The watch takes 0 as the strongest.
		assertArrayEquals(frame(0x3C, 0, 0), host.await(0x3C));

		tabs.findViewById(R.id.silentAlarmsDismissButton).performClick();
		assertArrayEquals(frame(72), host.await(72));

		// The add button stays enabled up to the fifth alarm and is disabled once five exist.
		for (int i = 0; i < 5; i++) {
			assertTrue(tabs.findViewById(R.id.silentAlarmsAddButton).isEnabled());
			tabs.findViewById(R.id.silentAlarmsAddButton).performClick();
			edit(6 + i, 0, "A" + i);
		}
		assertFalse(tabs.findViewById(R.id.silentAlarmsAddButton).isEnabled());
		tabs.findViewById(R.id.silentAlarmsAddButton).performClick();
		// With the button disabled, either nothing starts or it isn't the editor, and the list
		// stays at five.
		Intent none = shadowOf(tabs).getNextStartedActivity();
		assertTrue(none == null || !none.getComponent().getClassName().equals(EditSilentAlarmActivity.class.getName()));
		assertEquals(5, ((ListView) tabs.findViewById(R.id.silentAlarmsListView)).getAdapter().getCount());
	}
}
