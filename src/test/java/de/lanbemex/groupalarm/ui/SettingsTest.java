/*
 * Drives the settings tab (tab 3) and its alarm-type screen. Values are set through radio-button
 * dialogs, and the test checks both PrefUtils and the views that show them. `choose` acts on the
 * latest dialog, so each call must come after whatever opened that dialog. The test alarm is
 * checked through the harness's `scheduled`, which is expected to find the CANCEL action while the
 * test alarm runs and nothing after it stops.
 */
package de.lanbemex.groupalarm.ui;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import de.lanbemex.groupalarm.AppHarness;
import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.Message;
import de.lanbemex.groupalarm.io.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Settings: muting for a chosen time, the values of an alarm type, and the test alarm.
 */
public class SettingsTest extends AppHarness {
	/**
	 * Action the test looks for with `scheduled`, to see whether cancelling the test alarm is
	 * pending.
	 */
	private static final String CANCEL = "de.lanbemex.groupalarm.ACTION_CANCEL_ALARM";

	@Test
	public void muteTabAsksForTheDuration() {
		MainActivity activity = main(3);
		// No click comes before this call, so opening the tab is expected to have shown the
		// duration dialog already.
		choose(activity.getString(R.string.sixty_minutes));
		assertTrue(PrefUtils.isAppMuted(app));
		assertTrue(((CompoundButton) activity.findViewById(R.id.mute_setting)).isChecked());

		((CompoundButton) activity.findViewById(R.id.mute_setting)).setChecked(false);
		assertFalse(PrefUtils.isAppMuted(app));
	}

	@Test
	public void alarmTypeValuesAreStoredShownAndTested() throws Exception {
		MainActivity activity = main(3);
		activity.findViewById(R.id.alarm_settings).performClick();
		assertTrue(shownTab(activity) instanceof SettingsTypeFragment);

		activity.findViewById(R.id.alarm_duration).performClick();
		choose(activity.getString(R.string.ten_seconds));
		// "Ten seconds" is stored in milliseconds for the alert type: 10 × 1000 = 10000.
		assertEquals(10000, PrefUtils.alarmDurationMilli(app, Message.TYPE_ALERT));
		assertEquals("10 s", ((TextView) activity.findViewById(R.id.current_alarm_duration)).getText().toString());

		TextView test = activity.findViewById(R.id.test_alarm);
		// The first click starts the test alarm, which relabels the button to "stop" and schedules
		// the cancel; the second click undoes both.
		test.performClick();
		assertEquals(activity.getString(R.string.fragment_settings_type_stoptest), test.getText().toString());
		assertNotNull(scheduled(CANCEL));
		test.performClick();
		assertEquals(activity.getString(R.string.test_alarm), test.getText().toString());
		assertNull(scheduled(CANCEL));

		// Back leaves the alarm-type screen and returns to the settings list.
		activity.onBackPressed();
		assertTrue(shownTab(activity) instanceof SettingsFragment);
	}

	@Test
	public void repeatSwitchSetsEveryAlarmType() {
		MainActivity activity = main(3);
		CompoundButton noRepeat = activity.findViewById(R.id.alarm_repeat_setting);
		// A checked switch means no repeats. Unchecking it sets every type to 2 (checked here on
		// TYPE_WEATHER), and checking it again resets every type to 0 (checked on TYPE_INFO).
		assertTrue("no type repeats yet", noRepeat.isChecked());
		noRepeat.setChecked(false);
		assertEquals(2, PrefUtils.alarmRepeatCount(app, Message.TYPE_WEATHER));
		noRepeat.setChecked(true);
		assertEquals(0, PrefUtils.alarmRepeatCount(app, Message.TYPE_INFO));

		// one type's own count stays when settings show again
		activity.findViewById(R.id.alarm_settings).performClick();
		assertTrue(shownTab(activity) instanceof SettingsTypeFragment);
		activity.findViewById(R.id.alarm_repetitions).performClick();
		choose(activity.getString(R.string.three));
		activity.onBackPressed();
		assertTrue(shownTab(activity) instanceof SettingsFragment);
		// Only the alert type takes the 3, and the info type keeps its 0.
		assertEquals(3, PrefUtils.alarmRepeatCount(app, Message.TYPE_ALERT));
		assertEquals(0, PrefUtils.alarmRepeatCount(app, Message.TYPE_INFO));
		// With one type repeating, the switch no longer reads as "no repeats".
		assertFalse(((CompoundButton) activity.findViewById(R.id.alarm_repeat_setting)).isChecked());
	}

	/**
	 * Clicks each radio button whose label equals `option`. If none matches, nothing is clicked
	 * and no error is raised, so a wrong label only shows up in the asserts that follow. Every
	 * child of the group is cast to RadioButton.
	 */
	private static void choose(String option) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup group = dialog.findViewById(R.id.radio_group);
		for (int i = 0; i < group.getChildCount(); i++)
			if (option.equals(((RadioButton) group.getChildAt(i)).getText().toString()))
				group.getChildAt(i).performClick();
	}
}
