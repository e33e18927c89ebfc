/*
 * Builds and immediately shows a dialog with one radio button per Action, checking the one whose
 * tag matches the previous choice. Clicking a button reports its tag to the listener and dismisses
 * the dialog. The setters return this so listeners can be chained onto the constructor. The static
 * arrays are the option sets offered to callers, each tag a string value.
 */
package de.lanbemex.groupalarm.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.lanbemex.groupalarm.R;
import de.lanbemex.groupalarm.data.Action;

public class RadioButtonDialog {

	private OnActionSelectedListener onActionSelectedListener;
	private AlertDialog alertDialog;

	@FunctionalInterface
	public interface OnActionSelectedListener {
		void onActionSelected(String tag);
	}

	public static final Action[] vibrationTemplates = new Action[] {
			new Action("0", R.string.long_text),
			new Action("1", R.string.short_text),
			new Action("2", R.string.morse_sos),
			new Action("3", R.string.morse_group_alarm),
			new Action("4", R.string.morse_einsatz)
	};

	/**
	 * Tags ascend within each numeric array, which Action.clamp relies on since it reads the first
	 * and last tag as bounds.
	 */
	public static final Action[] durations = new Action[] {
			new Action("1", R.string.one_second),
			new Action("5", R.string.five_seconds),
			new Action("10", R.string.ten_seconds),
			new Action("20", R.string.twenty_seconds),
			new Action("30", R.string.thirty_seconds)
	};

	public static final Action[] repetitions = new Action[] {
			new Action("0", R.string.zero),
			new Action("2", R.string.two),
			new Action("3", R.string.three),
			new Action("4", R.string.four),
			new Action("5", R.string.five),
			new Action("6", R.string.six),
			new Action("7", R.string.seven),
			new Action("8", R.string.eight),
			new Action("9", R.string.nine),
			new Action("10", R.string.ten)
	};

	public static final Action[] waitingTimes = new Action[] {
			new Action("15", R.string.fifteen_seconds),
			new Action("30", R.string.thirty_seconds),
			new Action("45", R.string.fortyfive_seconds),
			new Action("60", R.string.sixty_seconds)
	};

	/**
	 * The final null-tag entry stands for a user-chosen ringtone and is checked when no earlier
	 * tag matches the selection.
	 */
	public static final Action[] soundFiles = new Action[] {
			new Action("android.resource://de.lanbemex.groupalarm/raw/buzz", R.string.buzz),
			new Action("android.resource://de.lanbemex.groupalarm/raw/house_fire", R.string.house_fire),
			new Action("android.resource://de.lanbemex.groupalarm/raw/school_fire", R.string.school_fire),
			new Action("android.resource://de.lanbemex.groupalarm/raw/sound_alarm", R.string.sound_alarm),
			new Action("android.resource://de.lanbemex.groupalarm/raw/fme_lang", R.string.fme_long),
			new Action("android.resource://de.lanbemex.groupalarm/raw/fme_kurz", R.string.fme_short),
			new Action(null, R.string.custom_ringtone)
	};

	/**
	 * Tags are milliseconds matching their labels, e.g. 1800000 = 30 × 60 × 1000.
	 */
	public static final Action[] muteTimes = new Action[] {
			new Action("1800000", R.string.thirty_minutes),
			new Action("3600000", R.string.sixty_minutes),
			new Action("7200000", R.string.two_hours),
			new Action("28800000", R.string.eight_hours),
			new Action("86400000", R.string.twentyfour_hours)
	};

	/**
	 * Shows a modal dialog with a set of possible actions.
	 *
	 * @param context        Context with which we get the 'dialog_radio_button' dialog
	 * @param title          Questiontext
	 * @param actions        Possible choices
	 * @param selectedTag    Last selected choice
	 */
	public RadioButtonDialog(Context context, final String title, Action[] actions, String selectedTag) {
		//create radio buttons
		alertDialog = new AlertDialog.Builder(context)
				.setView(R.layout.dialog_radio_button)
				.setNegativeButton(R.string.cancel, (a, b) -> a.cancel())
				.show();
		// Views are looked up only after show(), once the layout passed to setView exists in the
		// dialog.
		RadioGroup group = alertDialog.findViewById(R.id.radio_group);
		((TextView) alertDialog.findViewById(R.id.title)).setText(title);

		boolean hasChecked = false;

		for (Action action : actions) {
			RadioButton rb = new RadioButton(context);
			rb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			rb.setTag(action.getTag());
			rb.setText(action.getTextId());
			// A null-tag option is checked only if nothing before it was. For example, an unknown
			// or null selectedTag in soundFiles checks the custom ringtone entry.
			if (action.getTag() == null ? !hasChecked : action.getTag().equals(selectedTag)) {
				rb.setChecked(true);
				hasChecked = true;
			}
			// The listener field is read at click time, so setting it after construction still
			// takes effect.
			rb.setOnClickListener((View v) -> {
				if (onActionSelectedListener != null) {
					onActionSelectedListener.onActionSelected((String) v.getTag());
				}
				alertDialog.dismiss();
			});
			group.addView(rb);
		}
	}

	public RadioButtonDialog setOnActionSelectedListener(OnActionSelectedListener l) {
		this.onActionSelectedListener = l;
		return this;
	}

	/**
	 * Fires for the Cancel button, the back key or an outside touch. Picking an option calls
	 * dismiss, which does not invoke this listener.
	 */
	public RadioButtonDialog setOnCancelListener(DialogInterface.OnCancelListener l) {
		alertDialog.setOnCancelListener(l);
		return this;
	}
}
