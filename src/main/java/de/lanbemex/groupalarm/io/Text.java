/*
 * Sample alarm text with its id, written to and read back from a Parcel; the Parcel constructor
 * reads the id and then the text, the order in which writeToParcel writes them.
 */
package de.lanbemex.groupalarm.io;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sample alarm text of an account; shown by its text.
 */
public class Text implements Parcelable {
	public int id;
	public String text;

	public Text(int id, String text) {
		this.id = id;
		this.text = text;
	}

	/**
	 * Passes the read values to the public constructor, so both ways of creating a Text set the
	 * fields alike.
	 */
	private Text(Parcel in) {
		this(in.readInt(), in.readString());
	}

	@Override
	public String toString() {
		return text;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(text);
	}

	public static final Parcelable.Creator<Text> CREATOR = new Parcelable.Creator<Text>() {
		@Override
		public Text createFromParcel(Parcel in) {
			return new Text(in);
		}

		@Override
		public Text[] newArray(int size) {
			return new Text[size];
		}
	};
}
