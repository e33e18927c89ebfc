/*
 * An app message holding an id, display text with map links and an optional bold title, a send
 * time, a numeric type and the answers stored for it. A parcel carries a leading version byte and
 * the raw text, so reading one rebuilds the spans through setText and reloads the answers from the
 * database.
 */
package de.lanbemex.groupalarm.io;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.orm.query.Select;

import de.lanbemex.groupalarm.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class Message implements Comparable<Message>, Parcelable {
	private static final Object BOLD = new StyleSpan(Typeface.BOLD);

	public String id;
	public CharSequence text;
	private String textRaw;
	public long time;
	public int type = TYPE_ALERT;
	public List<Feedback> feedbacks = new ArrayList<>();
	
	public static final int TYPE_ALERT = -1;
	public static final int TYPE_INFO = -2;
	public static final int TYPE_WEATHER = -3;
	
	public Message() {}
	
	private Message(Parcel in) {
		in.readByte(); // version
		id = in.readString();
		setText(in.readString());
		time = in.readLong();
		type = in.readInt();
		loadFeedbacks();
	}
	
	public Message(String text, long sendTime, int type) {
		setText(text);
		
		this.time = sendTime;
		this.type = type;
	}
	
	public void loadFeedbacks() {
		try {
			feedbacks.clear();
			// Clearing first lets repeated calls refresh without duplicating rows; a failing query
			// is printed and leaves whatever was read so far.
			for (Object feedback : Select.from(Feedback.class).where("message_id=?", new String[] { id }).orderBy("date DESC")) {
				feedbacks.add((Feedback) feedback);
			}
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
	}
	
	public MessageType getType() {
		return MessageType.get(type);
	}
	
	/**
	 * Since feedbacks are sorted newest first, the first element is the current answer.
	 */
	public Answer getAnswer() {
		return feedbacks.size() > 0 ? Answer.get(feedbacks.get(0).status) : Answer.ANSWER_NONE;
	}
	
	public boolean isEditable() {
		// 20 * 60 * 1000 = 1,200,000 ms, so a message sent at time t stays editable until 20
		// minutes after t.
		return System.currentTimeMillis() < time + 20L * 60 * 1000;
	}

	@Override
	public int compareTo(@NonNull Message another) {
		// The arguments are swapped to sort newest first: with this at 100 and another at 200,
		// Long.compare(200, 100) > 0, so 200 comes first.
		return Long.compare(another.time, time);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByte((byte) 0);
		out.writeString(id);
		// The raw text excludes the title, so after a parcel round trip the text is rebuilt
		// without it.
		out.writeString(textRaw);
		out.writeLong(time);
		out.writeInt(type);
	}
	
	public void setText(String text) {
		setText(null, text);
	}
	
	public void setText(String title, String text) {
		this.textRaw = text;
		boolean hasTitle = title != null && !title.trim().isEmpty();
		// With title "Fire", the display text is "Fire", a blank line, then the body, and the bold
		// span covers 0 to 4.
		text = hasTitle ? title + "\n\n" + text : text;
		this.text = spanLocations(text);

		if (hasTitle)
			((Spannable) this.text).setSpan(BOLD, 0, title.length(), 0);
	}

	public static CharSequence spanLocations(String text) {
		// Hands the ** open and close markers to Utils.span with a factory that turns each found
		// range into a map search link for that range's text, URI-encoded.
		return Utils.span(
				text, "**", "**",
				(builder, input, start, end, mode) -> new URLSpan("http://maps.google.com/maps?q=" + Uri.encode(builder.subSequence(start, end).toString()))
		);
	}

	public static final Parcelable.Creator<Message> CREATOR
    = new Parcelable.Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
	        return new Message(in);
	    }
	
		@Override
	    public Message[] newArray(int size) {
	        return new Message[size];
	    }
	};
}
