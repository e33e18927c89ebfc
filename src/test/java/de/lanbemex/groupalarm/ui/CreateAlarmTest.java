/*
 * Walks MainActivity's alarm screens: choosing lists, choosing a sample text and holding the
 * trigger button, with a hint dialog when a step is skipped. Further tests check that quick
 * account switches do not mix lists, that an account without SMS PIN can trigger, and that a
 * refused trigger offers an SMS. Steps wait on adapters and dialogs because lists and samples load
 * asynchronously.
 */
package de.lanbemex.groupalarm.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import de.lanbemex.groupalarm.AppHarness;
import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.GroupOrList;
import de.lanbemex.groupalarm.io.ResponseListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating an alarm: lists and groups, its text, holding the button, and the members it reached.
 */
public class CreateAlarmTest extends AppHarness {

	@Test
	public void selectionTextAndHoldTriggerTheAlarm() throws Exception {
		// a member of one account only: its tab is selected and its lists load without a tap
		signIn("4915100000002");
		// Only one account tab exists, and its two lists load without a tap.
		MainActivity activity = main(1);
		ListView lists = activity.findViewById(R.id.lists);
		await(() -> lists.getAdapter() != null && lists.getAdapter().getCount() == 2);
		assertEquals(1, ((TabLayout) activity.findViewById(R.id.accounts)).getTabCount());

		// Continuing with no list chosen shows the hint instead of moving on.
		activity.findViewById(R.id.button_continue).performClick();
		assertHint(R.string.fragment_alarm_alertdialog_message);

		((CompoundButton) lists.getAdapter().getView(0, null, lists).findViewById(R.id.select)).setChecked(true);
		activity.findViewById(R.id.button_continue).performClick();
		assertTrue(shownTab(activity) instanceof CreateAlarmDescriptionFragment);
		// back again, the choice is kept
		activity.onBackPressed();
		assertTrue(shownTab(activity) instanceof CreateAlarmFragment);
		ListView kept = activity.findViewById(R.id.lists);
		assertTrue(((CompoundButton) kept.getAdapter().getView(0, null, kept).findViewById(R.id.select)).isChecked());
		activity.findViewById(R.id.button_continue).performClick();
		assertTrue(shownTab(activity) instanceof CreateAlarmDescriptionFragment);

		// Continuing with no text shows the other hint; the first of the two samples then fills it
		// in.
		activity.findViewById(R.id.button_continue).performClick();
		assertHint(R.string.dialog_enter_text);

		ListView samples = activity.findViewById(R.id.samples);
		await(() -> samples.getAdapter() != null && samples.getAdapter().getCount() == 2);
		samples.performItemClick(null, 0, 0);
		activity.findViewById(R.id.button_continue).performClick();
		assertTrue(shownTab(activity) instanceof TriggerAlarmFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());

		int alarms = server.alarmCount();
		View button = activity.findViewById(R.id.trigger_alarm_immediately);
		// Sends ACTION_DOWN with no ACTION_UP and waits 3.1 s, which must count as a hold: one
		// more alarm on the server, then a dialog with its text and its two members.
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(3100);
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.members) != null
				&& ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.members)).getAdapter().getCount() == 2);
		assertEquals(alarms + 1, server.alarmCount());
		assertEquals("Brandeinsatz Hauptstraße 1, Musterstadt",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alarm_text)).getText().toString());
	}

	@Test
	public void switchingAccountsQuicklyShowsTheSelectedOnesListsOnly() throws Exception {
		signIn(PHONE);
		MainActivity activity = main(1);
		ListView lists = activity.findViewById(R.id.lists);
		await(() -> lists.getAdapter() != null && !lists.getAdapter().isEmpty());
		int first = lists.getAdapter().getCount();
		TabLayout accounts = activity.findViewById(R.id.accounts);
		accounts.getTabAt(1).select();
		accounts.getTabAt(0).select();
		// Tab 1 is selected and left at once; after a settling pause the count must still be tab
		// 0's, so a late answer for tab 1 must not replace its lists.
		await(() -> lists.getAdapter().getCount() == first);
		Thread.sleep(500);
		await(() -> true);
		assertEquals(first, lists.getAdapter().getCount());
	}

	@Test
	public void accountWithoutSmsPinTriggersToo() throws Exception {
		signIn(PHONE);
		int alarms = server.alarmCount();
		// The result of trigger must be one more than the alarm count read before it.
		assertEquals(alarms + 1, trigger("Rettungsdienst Nord", "Probe", 13));
	}

	@Test
	public void failingTriggerOffersTheSmsFallback() throws Exception {
		signIn(PHONE);
		MainActivity activity = main(0);
		GroupOrList list = new GroupOrList();
		list.id = 14;
		boolean[] failed = new boolean[1];
		// the server refuses alarms of an account without the permission to alert
		CommService.getConnector(app).triggerAlarm(activity, "Jugendfeuerwehr", new ArrayList<>(Collections.singletonList(list)), new ArrayList<>(), -1, "Treffen", false, new ResponseListener<Void>() {
			@Override
			public void response(Void response) {
			}

			@Override
			public void error(Throwable e) {
				failed[0] = true;
			}
		});
		// List 14 of this account is refused by the server; the test waits for the dialog, not for
		// the listener.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.fragment_triggeralarm_dialog_title), shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button opens an SMS to the account's number whose body ends with "*" and
		// the list id, then the text.
		Intent sms = nextActivity();
		assertEquals("sms:+4900000000000", sms.getDataString());
		assertEquals("11222 *14 Treffen", sms.getStringExtra("sms_body"));
	}

	/**
	 * Checks that the latest alert dialog shows the given string as its message, then dismisses it
	 * so the flow can continue.
	 */
	private static void assertHint(int message) {
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(hint.getContext().getString(message), shadowOf(hint).getMessage());
		hint.dismiss();
	}
}
