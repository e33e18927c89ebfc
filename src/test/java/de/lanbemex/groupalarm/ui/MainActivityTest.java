/*
 * Drives MainActivity under Robolectric. One test selects every tab of the bottom bar and checks
 * which fragment each shows. The other signs in, triggers an alarm, answers it YES through
 * CommService, and then edits that answer twice from the messages list through an AlertDialog,
 * checking what the test server records. The test reads the recorded answers by position: the
 * first is the direct YES, the second the first edit, and the third the answer from the dialog
 * rebuilt after `screen.recreate()`. Steps that finish later are waited for with `await`
 * conditions rather than asserted at once.
 */
package de.lanbemex.groupalarm.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import de.lanbemex.groupalarm.AppHarness;
import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.Answer;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.Feedback;
import de.lanbemex.groupalarm.io.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's tabs, and the messages tab with the user's own answers.
 */
public class MainActivityTest extends AppHarness {

	@Test
	public void bottomBarOpensEachTab() {
		MainActivity activity = main(0);
		assertTrue(shownTab(activity) instanceof MessagesFragment);
		TabLayout bar = activity.findViewById(R.id.bottom_bar);
		// The array must follow the bar's tab order, because the loop checks that tab i shows
		// `tabs[i]`.
		Class<?>[] tabs = { MessagesFragment.class, CreateAlarmFragment.class, FeedbackFragment.class, SettingsFragment.class, SystemCheckFragment.class };
		// Walking backwards from the last tab means every `select()` changes the tab, from 0 to 4
		// first and from 1 to 0 last. Selecting the tab that is already selected only counts as a
		// reselection in TabLayout, so a forward loop could start with a select that has no
		// effect.
		for (int i = tabs.length - 1; i >= 0; i--) {
			bar.getTabAt(i).select();
			assertEquals(tabs[i], shownTab(activity).getClass());
		}
	}

	@Test
	public void messagesTabShowsOwnAnswersAndEditsThemWithText() throws Exception {
		signIn(PHONE);
		int alarm = trigger("Übung am Gerätehaus", 11);
		Message message = new Message();
		// Only the id is set, and it is the decimal text of the number `trigger` returned, so the
		// answer belongs to that alarm.
		message.id = Integer.toString(alarm);
		CommService.getSingleton(app).sendUserResponse(app, message, Answer.ANSWER_YES, null, null);
		await(() -> Feedback.count(Feedback.class) == 1);

		// The controller is kept, not only the activity, so that the screen can be recreated
		// further down.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(MainActivity.EXTRA_TAB, 0)).setup();
		MainActivity activity = screen.get();
		ListView messages = activity.findViewById(R.id.messages);
		await(() -> messages.getAdapter() != null);
		// earlier alarms to the same phone are listed too; the pager shows the newest three
		int count = messages.getAdapter().getCount(), position = 0;
		// The triggered alarm need not be the first row, so its row is found by comparing ids.
		while (!message.id.equals(((Message) messages.getAdapter().getItem(position)).id))
			position++;
		// For example, 5 listed messages give a pager of 3 pages, while 2 give 2.
		assertEquals(Math.min(count, 3), ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
		View row = messages.getAdapter().getView(position, null, messages);
		assertEquals(1, ((ListView) row.findViewById(R.id.own_feedback)).getAdapter().getCount());
		// With an answer given, the row is expected to hide its answer state.
		assertEquals(View.GONE, row.findViewById(R.id.answer_state).getVisibility());

		row.findViewById(R.id.report_edit).performClick();
		await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's text field is found by searching its view tree, since the test has no id
		// for it.
		input(edit.getWindow().getDecorView()).setText("Komme später");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> server.answers(alarm).size() == 2);
		// The positive button sends the edit as a YES, which the server records as "JA".
		assertEquals("JA", server.answers(alarm).get(1).status);
		assertEquals("Komme später", server.answers(alarm).get(1).feedback);
		// `position` was changed in the loop, so the lambda below needs this effectively final
		// copy.
		int shown = position;
		await(() -> ((ListView) messages.getAdapter().getView(shown, null, messages).findViewById(R.id.own_feedback)).getAdapter().getCount() == 2);

		// the dialog is rebuilt with the screen, and still answers
		messages.getAdapter().getView(shown, null, messages).findViewById(R.id.report_edit).performClick();
		// A new dialog must be showing before the recreate, or `rebuilt` would be the old edit
		// dialog.
		await(() -> ShadowDialog.getLatestDialog() != edit);
		screen.recreate();
		AlertDialog rebuilt = (AlertDialog) ShadowDialog.getLatestDialog();
		input(rebuilt.getWindow().getDecorView()).setText("Doch nicht");
		rebuilt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await(() -> server.answers(alarm).size() == 3);
		assertEquals("Doch nicht", server.answers(alarm).get(2).feedback);
	}

	/**
	 * Depth-first search that returns the first EditText under `view`, or null if there is none.
	 */
	private static EditText input(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = input(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
