/*
 * Describes one radio-dialog option as a tag and a string resource id, with static helpers to find
 * an option by tag, show a tag's label, and clamp a number between an array's end tags.
 */
package de.lanbemex.groupalarm.data;

import android.content.Context;

/**
 * Data class for an option (action) in a radio button dialog.
 */
public class Action {
	String tag;
	int textId;

	public Action(String tag, int textId) {
		this.tag = tag;
		this.textId = textId;
	}

	public String getTag() {
		return tag;
	}

	public int getTextId() {
		return textId;
	}

	/**
	 * Uses the first and last tags as bounds. For tags 1…30, an input of 45 yields "30", while 25
	 * stays "25" even though no option has that tag.
	 */
	public static String clamp(Action[] actions, long value) {
		long min = Long.parseLong(actions[0].getTag());
		long max = Long.parseLong(actions[actions.length - 1].getTag());
		value = Math.min(Math.max(value, min), max);
		return Long.toString(value);
	}

	/**
	 * A null tag matches an option whose tag is null; no match returns null.
	 */
	public static Action find(Action[] actions, String tag) {
		if (tag == null) {
			for (Action action : actions) {
				if (action.getTag() == null) {
					return action;
				}
			}
		} else {
			for (Action action : actions) {
				if (tag.equals(action.getTag())) {
					return action;
				}
			}
		}
		return null;
	}

	public static String toString(Context context, Action[] actions, String tag) {
		Action action = find(actions, tag);
		return (action != null) ? context.getString(action.getTextId()) : tag;
	}
}
