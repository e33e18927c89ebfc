/*
 * Triggers an alarm to lists 11 and 12, answers yes with a text, and reads MainActivity's feedback
 * overview of it. The totals, each list's name and confirmed count, its participants' names and
 * texts, and the list's expansion on tap must all match that one answer.
 */
package de.lanbemex.groupalarm.ui;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.lanbemex.groupalarm.AppHarness;
import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.io.Answer;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.Feedback;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The feedback overview of an account's last alarm: totals, its lists and their participants.
 */
public class FeedbackTest extends AppHarness {

	@Test
	public void overviewSumsTheAnswersPerList() throws Exception {
		signIn(PHONE);
		int alarm = trigger("Übung", 11, 12);
		CommService.getSingleton(app).sendUserResponse(app, new Feedback(Integer.toString(alarm), Answer.ANSWER_YES.constant, "komme", 0), null);
		await(() -> server.answers(alarm).size() == 1);

		MainActivity activity = main(2);
		// the first account's tab is selected and its feedback loads without a tap
		TextView yes = activity.findViewById(R.id.fragment_feedback_yes);
		// Waits for the yes total to reach 1, which the awaited answer supplies; the other totals
		// are then read at once.
		await(() -> "1".equals(yes.getText().toString()));
		assertEquals(2, ((TabLayout) activity.findViewById(R.id.accounts)).getTabCount());
		assertEquals("0", ((TextView) activity.findViewById(R.id.fragment_feedback_no)).getText().toString());
		assertEquals("2", ((TextView) activity.findViewById(R.id.fragment_feedback_invalid)).getText().toString());

		// The first child of feedbacks is the report, holding one view per list.
		ViewGroup report = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.feedbacks)).getChildAt(0);
		ViewGroup lists = report.findViewById(R.id.feedback_lists);
		assertEquals(2, lists.getChildCount());
		View first = lists.getChildAt(0);
		assertEquals("Atemschutz", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("1/2", ((TextView) first.findViewById(R.id.confirmed)).getText().toString());
		View participant = ((ViewGroup) first.findViewById(R.id.feedbacks)).getChildAt(0);
		assertEquals("Anna Berger", ((TextView) participant.findViewById(R.id.feedback_name)).getText().toString());
		assertEquals("komme", ((TextView) participant.findViewById(R.id.feedback_text)).getText().toString());

		// Participant rows sit in a collapsed part that opens only when the list row is tapped.
		View expandable = first.findViewById(R.id.feedbacks_expandable);
		assertEquals(View.GONE, expandable.getVisibility());
		first.performClick();
		assertEquals(View.VISIBLE, expandable.getVisibility());
	}
}
