package de.lanbemex.groupalarm.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.widget.ListView;
import android.widget.TextView;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.adapters.MemberAdapter;
import de.lanbemex.groupalarm.io.CommService;
import de.lanbemex.groupalarm.io.GroupOrList;
import de.lanbemex.groupalarm.io.Member;
import de.lanbemex.groupalarm.io.Message;
import de.lanbemex.groupalarm.io.ResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A modal dialog that shows the alarm-sent confirmation.
 * <p>
 * Receives the members of lists and groups from the server using a {@link ResponseListener}
 * and then runs on the UI-thread to show the received members in a pop-up window.
 */
public class AlarmSentDialog implements ResponseListener<Member[]>, Runnable {
	private Activity context;
	private String account;
	private List<GroupOrList> lists;
	private List<GroupOrList> groups;
	private String alarmText;
	private DialogInterface.OnDismissListener onDismissListener;
	private List<Member> members = new ArrayList<>();

	// statemachine - counter
	// first query lists, then groups
	// list 1 -> list 2 -> list 3 -> group 1 -> group 2 -> group 3 -> show dialog
	private int position;

	/**
	 * Shows the template alarm sent dialog.
	 *
	 * @param account    Account identifier
	 * @param context    Context which we will get the alarm_sent dialog from
	 * @param lists      Selected lists
	 * @param groups     Selected groups
	 * @param alarmText  Transmitted alarm text
	 * @param onDismiss  When user closes the alarm_sent dialog
	 */
	public AlarmSentDialog(Activity context, String account, String alarmText,
						   List<GroupOrList> lists, List<GroupOrList> groups,
						   DialogInterface.OnDismissListener onDismiss) {
		this.context = context;
		this.account = account;
		this.alarmText = alarmText;
		this.lists = lists;
		this.groups = groups;
		this.onDismissListener = onDismiss;
		// Starts the request chain; the null error simply advances to the first step.
		error(null);
	}

	/**
	 * Collects the members of one list or group, then advances to the next request.
	 */
	@Override
	public void response(Member[] members) {
		this.members.addAll(Arrays.asList(members));
		error(null);
	}

	/**
	 * Failures advance the chain the same way as responses, so one failed list or group is skipped
	 * and the dialog still appears.
	 */
	@Override
	public void error(Throwable t) {
		// successively request the members of the selected lists
		if (position < lists.size()) {
			// position is incremented before the callback can run, so each list is requested once.
			CommService.getConnector(context).getListMembers(account,lists.get(position++), this);
		} else if (position - lists.size() < groups.size()) {
			// successively request the members of the selected groups
			CommService.getConnector(context).getGroupMembers(account,groups.get(position++ - lists.size()), this);
		} else {
			// Callbacks may arrive off the UI thread, and the dialog must be built on it.
			context.runOnUiThread(this);
		}
	}

	/**
	 * Runs once after every list and group has been queried; members holds all collected entries,
	 * duplicates included.
	 */
	@Override
	public void run() {

		// show alarm_sent dialog
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setView(R.layout.dialog_alarm_sent)
				.setPositiveButton(context.getString(R.string.ok), (a, b) -> a.dismiss())
				.setOnDismissListener(onDismissListener)
				.show();

		// set title
		if (alarmText == null) {
			// Uses the first selected list, or the first group when no list is selected; throws if
			// both are empty.
			String type = lists.isEmpty() ? "Gruppe" : "Liste";
			((TextView) dialog.findViewById(R.id.title))
					.setText(context.getString(R.string.dialog_alarmsent_title) + ' ' + type + ' ' + (lists.isEmpty() ? groups : lists).get(0).name);
			((TextView) dialog.findViewById(R.id.subtitle))
					.setText(context.getString(R.string.dialog_alarmsent_subtitle)
							+ ' ' + type);
		} else {
			// Views are looked up after show(), because the inflated layout exists only then.
			TextView tv = dialog.findViewById(R.id.alarm_text);

			// make links to locations clickable
			tv.setMovementMethod(LinkMovementMethod.getInstance());

			// show the alarm text with its locations spanned
			tv.setText(Message.spanLocations(alarmText));
		}

		((ListView) dialog.findViewById(R.id.members))
				.setAdapter(new MemberAdapter(context, members));
	}
}
