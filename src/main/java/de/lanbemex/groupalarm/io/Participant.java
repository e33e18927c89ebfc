/*
 * One participant's answer to an alarm, written to and read back from a Parcel; writeToParcel and
 * the private Parcel constructor must keep the same order of name, text, date and status, or the
 * fields are read back into the wrong places.
 */
package de.lanbemex.groupalarm.io;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Answer of one participant to an alarm; status is an Answer constant.
 */
public class Participant implements Parcelable {
	public String name;
	public String text;
	public long date;
	public int status;

	public Participant() {}

	private Participant(Parcel in) {
		name = in.readString();
		text = in.readString();
		date = in.readLong();
		status = in.readInt();
	}

	/**
	 * Turns the stored int into its Answer through Answer.get.
	 */
	public Answer getStatus() {
		return Answer.get(status);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(text);
		out.writeLong(date);
		out.writeInt(status);
	}

	/**
	 * Android calls this to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<Participant> CREATOR = new Parcelable.Creator<Participant>() {
		@Override
		public Participant createFromParcel(Parcel in) {
			return new Participant(in);
		}

		@Override
		public Participant[] newArray(int size) {
			return new Participant[size];
		}
	};
}
