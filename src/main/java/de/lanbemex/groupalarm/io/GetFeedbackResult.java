/*
 * Result holder for feedback on one alarm: lists and groups with participants, the alarm's time
 * and text, and answer totals.
 */
package de.lanbemex.groupalarm.io;

import java.util.ArrayList;
import java.util.List;

public class GetFeedbackResult {
	public List<GroupOrList> lists = new ArrayList<>();
	public List<GroupOrList> groups = new ArrayList<>();

	public long alarmDateTime;
	public String alarmText;

	public int totalNo;
	public int totalInvalid;
	public int totalYes;
}
