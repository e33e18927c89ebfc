/*
 * Stored SugarRecord row for one answer to a message. Message loads these rows by messageId,
 * newest date first, and maps status to an Answer.
 */
package de.lanbemex.groupalarm.io;

import com.orm.SugarRecord;

public class Feedback extends SugarRecord {
	public String messageId;
	public int status;
	public String feedback;
	public long date;
	
	public Feedback() {}
	
	public Feedback(String messageId, int status, String feedback, long date) {
		this.messageId = messageId;
		this.status = status;
		this.feedback = feedback;
		this.date = date;
	}
}
