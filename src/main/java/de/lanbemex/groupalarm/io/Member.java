package de.lanbemex.groupalarm.io;

/**
 * Member of a list or group; shown by its name.
 */
public class Member {
	public int id;
	public String name;
	public String phone;

	public Member(int id, String name, String phone) {
		this.id = id;
		this.name = name;
		this.phone = phone;
	}

	/**
	 * Lists that render items by toString show only the name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
