/*
 * Parcelable group or list with an id, a name, a confirmation text and participants. The private
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them, and CREATOR
 * rebuilds instances from parcels.
 */
package de.lanbemex.groupalarm.io;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class GroupOrList implements Parcelable {

	public int id;
	public String name;
	public String confirmed;
	public List<Participant> participants = new ArrayList<>();
	
	public GroupOrList() {}
	
	private GroupOrList(Parcel in) {
		id = in.readInt();
		name = in.readString();
		confirmed = in.readString();
		participants = in.createTypedArrayList(Participant.CREATOR);
	}
	
	@Override
	public String toString() {
		// The name is the display text, and it is null when none was set.
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeString(confirmed);
		// A null participant list is written as a marker and read back as null, not as an empty
		// list.
		out.writeTypedList(participants);
	}
	
	public static final Parcelable.Creator<GroupOrList> CREATOR
	    = new Parcelable.Creator<GroupOrList>() {
	    @Override
	    public GroupOrList createFromParcel(Parcel in) {
	        return new GroupOrList(in);
	    }
	
	    @Override
	    public GroupOrList[] newArray(int size) {
	        return new GroupOrList[size];
	    }
	};
}
